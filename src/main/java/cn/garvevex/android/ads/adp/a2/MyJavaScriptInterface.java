/*
 * Bridges page JavaScript in the ad WebView to exactly one adapter, chosen by the constructor
 * used. Calls on the bridge arrive off the UI thread, so the load callback posts a task to the
 * owner's Handler. The error callback reports failure directly.
 */
package cn.garvevex.android.ads.adp.a2;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.L;

// The bridge of BeiJingMobileApiAdapter, PublicCustomAdapter and PublicCustomInterstitialAdapter: one owner is set, the others are null
public final class MyJavaScriptInterface {
		final BeiJingMobileApiAdapter adapter;
		final PublicCustomAdapter owner;
		final PublicCustomInterstitialAdapter interstitialAdapter;
		
		public MyJavaScriptInterface(BeiJingMobileApiAdapter param) {
			adapter = param;
			owner = null;
			interstitialAdapter = null;
		}
		
		public MyJavaScriptInterface(PublicCustomAdapter param) {
			adapter = null;
			owner = param;
			interstitialAdapter = null;
		}
		
		public MyJavaScriptInterface(PublicCustomInterstitialAdapter param) {
			adapter = null;
			owner = null;
			interstitialAdapter = param;
		}
		
		/**
		 * Checks the owners in a set order: PublicCustomAdapter, then the interstitial, then
		 * BeiJingMobileApiAdapter. If the owner's handler is null, the load event is dropped.
		 */
		@JavascriptInterface
		public final void adsmogoImageOnload() {
			AdsConfigInterface configInterface;
			Handler handler;
			if (owner != null) {
				handler = owner.configInterface.getHandler();
				if (handler != null)
					handler.post(new ImageLoadRunnable(owner));
				return;
			}
			if (interstitialAdapter != null) {
				handler = interstitialAdapter.configInterface.getHandler();
				if (handler != null)
					handler.post(new ImageOnloadTask(interstitialAdapter));
				return;
			}
			configInterface = adapter.configInterface;
			handler = configInterface.getHandler();
			if (handler != null)
				handler.post(new ImageLoadedRunnable(adapter));
		}
		
		@JavascriptInterface
		public final void adsmogoImageOnError() {
			if (interstitialAdapter != null) {
				AdsLog.e("AdsMOGO SDK", "image err");
				interstitialAdapter.sendInterstitialRequestResult(false);
				return;
			}
			L.e("AdsMOGO SDK", "image err");
			if (owner != null)
				owner.notifyAdResult(false, owner.webView);
			else
				adapter.notifyResult(false, adapter.webView);
		}
		
}
