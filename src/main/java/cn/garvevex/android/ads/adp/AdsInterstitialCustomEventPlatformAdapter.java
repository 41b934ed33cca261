/*
 * Base class for interstitial adapters that wrap an external ad platform. handle() starts the full
 * timer and then asks the subclass to request an ad, and showInterstitialAd() runs the parent's
 * show step before the subclass's. Subclasses report outcomes through the notify methods, which
 * forward them to the parent as request result, show, click and close events. A successful show
 * arms a 90-second Timer, and either an explicit close notification or that timer's expiry cancels
 * it and sends one close event, so closeTimer is the only state the close paths share.
 * Configuration values are read on demand from the ration key, parsed as JSON.
 */
package cn.garvevex.android.ads.adp;

import android.app.Activity;

import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.L;

import java.lang.ref.WeakReference;
import java.util.Timer;

import org.json.JSONObject;

public abstract class AdsInterstitialCustomEventPlatformAdapter extends AdsAdapter {
	/**
	 * Null whenever no close countdown is pending; only notifyAdsmogoAdShowSuccess sets it and
	 * only cancelCloseTimer clears it.
	 */
	private Timer closeTimer = null;

	public AdsInterstitialCustomEventPlatformAdapter(
			AdsConfigInterface adsMogoConfigInterface, Ration ration) {
		super(adsMogoConfigInterface, ration);
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform start,name:" + ration.name);
	}
	/**
	 * Parses the ration key as a JSON object on every call and returns the string stored under
	 * key. A key that is not JSON or a missing field ends in the catch and yields an empty string
	 * instead of an exception.
	 */
	private String getKeyValue(String key) {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform getAPPID");
		String APPID = "";
		try {
			JSONObject json;
			json = new JSONObject(getRation().key);
			APPID = json.getString(key);
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "CustomEventPlatform getAPPID error:"
					+ e.getMessage());
		}
		return APPID;
	}
	/**
	 * Can be called more than once: after cancelling, the field is nulled, so a second call or a
	 * later close path finds nothing to cancel.
	 */
	final void cancelCloseTimer() {
        L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform shoutdownColseedTimer");
        if (closeTimer != null) {
                closeTimer.cancel();
                closeTimer = null;
        }
	}

	/**
	 * 关闭计时器到时后，通知广告已关闭
	 */
	void onCloseTimeOut() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform colseedTimeOut");
		// The Timer whose task led here is discarded before the close is reported.
		cancelCloseTimer();
		sendInterstitialCloseed(false);
	}

	public void clearCache() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform onFinishClearCache");
		// The subclass hook runs only after the parent's clearCache has returned.
		super.clearCache();
		onFinishClearCache();
	}

	public Ration click() {
		// Do nothing.
		return null;
	}

	public void finish() {
		// Do nothing.
	}
	
	
	/**
	 * 获取AdsMOGO后台添加的"APPID-1"字段的值
	 */
	public String getAPPID_1() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform getAPPID_1");
		return getKeyValue("APPID-1");
	}
	
	/**
	 * 获取AdsMOGO后台添加的"APPID-2"字段的值
	 */
	public String getAPPID_2() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform getAPPID_2");
		return getKeyValue("APPID-2");
	}
	
	/**
	 * 获取当前所在的广告平台名称
	 * @return the AdsName
	 */
	protected String getAdsPlatformName() {
		String adsPlatfromName = "";
		// Falls back to an empty string when no ration is set, so callers can concatenate the
		// result without a null check.
		if(null != getRation()){
			adsPlatfromName = getRation().name;
		}
        L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform getAdsPlatformName:" + adsPlatfromName);
		return adsPlatfromName;
	}
	
	/**
	 * 获取AdsMOGO当前Activity对象
	 * @return the current Activity, or null
	 */
	protected Activity getCurrActivity() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform getAdsActivity");
		// Both the config interface and its Activity are held through weak references and may
		// already be gone; each missing step returns null instead of throwing.
		AdsConfigInterface configInterface = adsMogoConfigInterfaceReference
				.get();
		if (configInterface == null) {
			return null;
		}

		WeakReference<Activity> activityReference = configInterface
				.getActivityReference();
		if (activityReference == null) {
			return null;
		}
		return activityReference.get();

	}
	
	public void handle() {
		// The full timer is started before the subclass begins its request, so it covers the whole
		// request.
		startFullTimer();
    	L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform startRequestInterstitialAd");
		startRequestInterstitialAd();
	}

	public void showInterstitialAd() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform startShowInterstitialAd");
		super.showInterstitialAd();
		startShowInterstitialAd();
	}
	
	/**
	 * 外接广告平台 展示广告成功通知AdsMOGO Sdk，并启动90秒的关闭计时器
	 */
	protected void notifyAdsmogoAdShowSuccess() {
		sendInterstitialShowSucceed();
        L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform startColseedTimer");
        // Any earlier countdown is cancelled first, so repeated show notifications leave only one
        // close pending. A cancelled java.util.Timer cannot be scheduled again, hence the new
        // instance.
        cancelCloseTimer();
        closeTimer = new Timer();
        // Delay is 1000 * 90 ms, that is 90 000 ms or 90 seconds.
        closeTimer.schedule(new CloseTimerTask(this), 1000 * 90);
	}
	
	
	@Override
	public void requestTimeOut() {
		// After the parent's timeout handling, the timeout is reported to the core as a failed
		// request.
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "ad : " + getAdsPlatformName() + " time out");
		sendInterstitialRequestResult(false);
	}
	/**
	 *  外接广告平台 请求广告失败通知AdsMOGO Sdk
	 */
	protected void notifyAdsmogoAdRequestAdFail() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform notifyAdsmogoAdRequestAdFail");
		sendInterstitialRequestResult(false);
	}
	
	/**
	 * 外接广告平台 请求广告成功通知AdsMOGO Sdk
	 */
	protected void notifyAdsmogoAdRequestAdSuccess() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform notifyAdsmogoAdRequestAdSuccess");
		sendInterstitialRequestResult(true);
	}
	
	protected void notifyAdsmogoAdClicked() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform notifyAdsmogoAdClicked");
		sendInterstitialClickCount();
	}
	
	protected void notifyAdsmogoAdCloseed() {
		L.d("AdsMOGO SDK", "AdsInterstitialCustomEventPlatform notifyAdsmogoAdCloseed");
		// Cancelling here keeps the 90-second timer from sending a second close after the platform
		// has already reported one.
		cancelCloseTimer();
		sendInterstitialCloseed(false);
	}
	/**
	 * Called by clearCache; implemented by subclasses.
	 */
	public abstract void onFinishClearCache();
	
	/**
	 * Implemented by subclasses to request the ad.
	 */
	public abstract void startRequestInterstitialAd();
	
	/**
	 * Implemented by subclasses to show the ad.
	 */
	public abstract void startShowInterstitialAd();

}
