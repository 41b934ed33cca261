package cn.garvevex.android.ads.adp.a2;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.garvevex.android.ads.util.AdsLog;

public final class AdsameApiAdapter$MyJavaScriptInterface {
	final AdsameApiAdapter adapter;
	public AdsameApiAdapter$MyJavaScriptInterface(AdsameApiAdapter adapter) {
		this.adapter = adapter;
	}
	@JavascriptInterface
	public final void imageOnError(){
		AdsLog.e("AdsMOGO SDK", "AdSame image err");
		adapter.notifyResult(false, adapter.webView);
	}
	
	@JavascriptInterface
	public final void imageOnload(){
		Handler handler = adapter.configInterface.getHandler();
		if (handler == null) return;
		handler.post(new ImageLoadRunnable(adapter));
	}
}
