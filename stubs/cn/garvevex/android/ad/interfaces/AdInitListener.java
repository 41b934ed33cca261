// Stand-in for the AdView ad SDK's init listener: the app only passes one to the managers' init, and
// the stand-in managers never call it, so it declares no method.
package cn.garvevex.android.ad.interfaces;

public interface AdInitListener {
}
