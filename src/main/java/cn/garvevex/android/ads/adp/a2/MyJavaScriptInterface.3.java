package cn.garvevex.android.ads.adp.a2;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.garvevex.android.ads.util.AdsLog;

public final class MyJavaScriptInterface
{
	final PublicCustomInterstitialAdapter adapter;
	
	public MyJavaScriptInterface(PublicCustomInterstitialAdapter publicCustomInterstitialAdapter)
	{
		this.adapter = publicCustomInterstitialAdapter;
	}

	@JavascriptInterface
	public final void adsmogoImageOnError()
	{
		AdsLog.e("AdsMOGO SDK", "image err");
		adapter.sendInterstitialRequestResult(false);
	}

	@JavascriptInterface
	public final void adsmogoImageOnload()
	{
		Handler handler = adapter.configInterface3.getHandler();
		if (handler != null)
		{
			handler.post(new ImageOnloadTask(this.adapter));
		}
	}

}
