/*
 * Loads an interstitial ad whose HTML is fetched on a background thread and later shown in a
 * full-screen dialog. handle() resolves the config, activity and config center through weak
 * references, accepts only ad type 128, prepares the user agent, density and dialog, arms a
 * timeout and starts RenrenKeyRequestTask with the ids parsed from the ration key.
 * showInterstitialAd() then loads the inherited htmlContent into webView, and reports failure if
 * either has not been set by then.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.webkit.WebView;

import cn.garvevex.android.ads.av.ShowFullScreenDialog;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * renren interstitial api
 * 
 */
public class RenrenInterstitialApiAdapter extends RenrenSuperAdapter {

	/* 广告窗口大小 */
	protected int adWidth;
	protected int adHeight;
	WebView webView;
	ShowFullScreenDialog fullScreenDialog;

	public RenrenInterstitialApiAdapter(AdsConfigInterface adsMogoConfig,
			Ration ration) {
		super(adsMogoConfig, ration);
	}

	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void closeInterstitialAD() {
		super.closeInterstitialAD();
		L.d("AdsMOGO SDK", "Renren api closeInterstitialAD");
		if (fullScreenDialog != null) {
			fullScreenDialog.closeDialog();
		}
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Renren api finish");
		if (webView != null) {
			webView.clearCache(true);
		}
	}

	@Override
	public void handle() {
		L.i("AdsMOGO SDK", "renren API handle");
		configInterface = adsMogoConfigInterfaceReference.get();
		if (null != configInterface) {
			WeakReference<Activity> atyRef = configInterface.getActivityReference();
			if (null != atyRef) {
				activity = atyRef.get();
				if (null != activity) {
					if (configInterface.getScheduler() != null) {
						adsConfigCenter = configInterface.getAdsConfigCenter();
						if (null != adsConfigCenter) {
							if (adsConfigCenter.getAdType() != 128) {
								L.e("AdsMOGO SDK", "nonsupport type");
							} else {
								userAgent = getUserAgent(activity);
								density = AdsScreenCalc.getDensity(activity);
								fullScreenDialog = new ShowFullScreenDialog(activity);
								fullScreenDialog.setAdsAdapter(this);
								try {
									// If the request has not finished within TIMEOUT_TIME plus
									// 15000, requestTimeOut() fires and reports failure.
									startTimer(TIMEOUT_TIME + 15000);
									// The ration key must be JSON holding both "publisher ID" and
									// "adzoneid" strings; a missing field or bad JSON throws into
									// the catch below, which reports failure at once.
									JSONObject jSON = new JSONObject(getRation().key);
									final String publisherid = jSON.getString("publisher ID");
									final String adzoneid = jSON.getString("adzoneid");
									new Thread(new RenrenKeyRequestTask(this, publisherid, adzoneid)).start();
								} catch (Exception e) {
									L.e("AdsMOGO SDK", "renren api get key err:"
											+ e);
									sendInterstitialRequestResult(false);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onPageComplete() {
		// A completed page load in the dialog is counted as an interstitial click.
		sendInterstitialClickCount();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "renren API time out");
		sendInterstitialRequestResult(false);
	}

	@Override
	public void showInterstitialAd() {
		// Relies on configInterface having been assigned by handle(); the activity is re-checked
		// because it may have finished since the request began.
		WeakReference<Activity> atyRef = configInterface.getActivityReference();
		if (null != atyRef) {
			Activity atyTemp = atyRef.get();
			if (null != atyTemp) {
				if (!atyTemp.isFinishing()) {
					// The superclass call runs before the HTML is loaded into the WebView.
					super.showInterstitialAd();
					if (webView == null || htmlContent == null) {
						sendInterstitialRequestResult(false);
					} else {
						webView.loadDataWithBaseURL(null,
								htmlContent, "text/html", "UTF-8", null);
					}
				}
			}
		}
	}
}
