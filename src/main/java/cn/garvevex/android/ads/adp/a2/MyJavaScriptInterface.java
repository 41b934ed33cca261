package cn.garvevex.android.ads.adp.a2;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.util.L;

public final class MyJavaScriptInterface {
		final BeiJingMobileApiAdapter adapter;
		
		public MyJavaScriptInterface(BeiJingMobileApiAdapter param) {
			adapter = param;
		}
		
		@JavascriptInterface
		public final void adsmogoImageOnload() {
			AdsConfigInterface configInterface;
			Handler handler;
			configInterface = adapter.configInterface;
			handler = configInterface.getHandler();
			if (handler != null)
				handler.post(new ImageLoadedRunnable(adapter));
		}
		
		@JavascriptInterface
		public final void adsmogoImageOnError() {
			L.e("AdsMOGO SDK", "image err");
			adapter.notifyResult(false, adapter.webView);
		}
		
}
