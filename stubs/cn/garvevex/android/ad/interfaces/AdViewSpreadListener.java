// Stand-in for the AdView ad SDK's splash (spread) ad listener: the six methods SplashActivity implements.
package cn.garvevex.android.ad.interfaces;

import android.view.ViewGroup;

public interface AdViewSpreadListener {

    void onAdRecieved(String key);

    void onAdFailed(String key);

    void onAdDisplay(String key);

    void onAdClose(String key);

    void onAdClick(String key);

    void onAdSpreadNotifyCallback(String key, ViewGroup container, int containerHeight, int logoId);
}
