/*
 * Bridges a third-party video ad into the SDK's interstitial flow. handle() resolves the activity
 * and config through weak references, sets the static AdManager options, and for ad type 8 arms a
 * timeout and starts an AdVideo keyed by the ration key, with this adapter as its listener. The
 * listener callbacks turn video events into the base adapter's request-result, show, click and
 * close reports. startVideo() then shows the loaded video and finish() stops it; both depend on
 * fields that only handle() sets.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.ycm.android.ads.api.AdVideo;
import cn.garvevex.android.ads.ycm.android.ads.api.AdVideoListener;
import cn.garvevex.android.ads.ycm.android.ads.common.AdManager;

import java.lang.ref.WeakReference;

/**
 *  互联视频
 * 
 */

public class AXdXCXhXiXnXaVideoApiAdapter extends AdsAdapter implements
		AdVideoListener {

	/**
	 * Sent as the request result when AdManager setup throws; nothing changes it from false.
	 */
	private boolean defaultResult = false;
	private AdsConfigInterface configInterface;
	/**
	 * Created only by handle() for ad type 8, so finish() and startVideo() check it for null.
	 */
	private AdVideo video;
	private AdsConfigCenter configCenter;

	public AXdXCXhXiXnXaVideoApiAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
		super(adsConfigInterface, ration);
	}

	@Override
	public void clearCache() {
		super.clearCache();
		L.d("AdsMOGO SDK", "AdChina clearCache");
		// Runs after the base cleanup and drops the core listener reference held by the base
		// adapter.
		adsMogoCoreListener = null;
	}

	@Override
	public Ration click() {

		return this.getRation();

	}

	@Override
	public void finish() {//重写
		L.d("AdsMOGO SDK", "AdChina api video finish");
		// Stopping is skipped when handle() returned early or rejected the ad type, since no video
		// was created.
		if (video != null)
			video.stop();
	}


	@Override
	public void handle() {
		L.i("AdsMOGO SDK", "adchina api video handle");
		// Each early return below ends handle() without sending any request result and without
		// starting a timer.
		configInterface = adsMogoConfigInterfaceReference.get();
		if (configInterface == null) {
			return;
		}

		WeakReference<Activity> reference = configInterface
				.getActivityReference();

		if (reference == null) {
			return;
		}

		Activity activity = reference.get();
		if (activity == null) {
			return;
		}

		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}
		try {
			// AdManager is configured through static calls. Any exception here fails the request
			// with defaultResult before a timer is armed.
			AdManager.setAnimation(false);
			AdManager.setLocationManager((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)); //设置外部的定位位置
			AdManager.setDebugMode(false);
			AdManager.setLogMode(true);
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "adhcina err :" + e);
			this.sendInterstitialRequestResult(defaultResult);
			return;
		}

		try {
			// Only ad type 8 is served; any other type fails the request at once and no timer is
			// started.
			if (configCenter.getAdType() == 8) {
				try {
					// If the full timer throws, the plain timer is started instead, so a timeout
					// is armed before loading begins.
					startFullTimer();
				} catch (Exception e) {
					startTimer();
				} 
				video = new AdVideo(activity, getRation().key);
				// The listener is attached before start() so load callbacks reach this adapter.
				video.setAdVideoListener(this);
				video.start();
			} else {
				L.e("AdsMOGO SDK", "nonsupport type");
				this.sendInterstitialRequestResult(false);
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is caught here; other exceptions from creating or
			// starting the video are not handled in this method.
			this.sendInterstitialRequestResult(false);
			L.e("AdsMOGO SDK", "adchina err :" + e);
		}

	}

 
	// ----------------------------------------------以下为AdVideoListener

	@Override
	public void onClickVideo ()
	{
		L.d("AdsMOGO SDK", "AdChina video onClickVideo");
		this.sendInterstitialClickCount();
	}
	
	
	@Override
	public void onFailedToPlayVideoAd() 
	{
		L.d("AdsMOGO SDK", "AdChina onFailedToPlayVideoAd");
		// A playback failure is reported the same way as a failed load.
		this.sendInterstitialRequestResult(false);

	}

	@Override
	public void onFailedToReceiveVideoAd() {
		L.d("AdsMOGO SDK", "AdChina onFailedToReceiveVideoAd");
		this.sendInterstitialRequestResult(false);
	}

	@Override
	public void onFinishVideo() {
		L.d("AdsMOGO SDK", "AdChina video finished");
		this.sendInterstitialCloseed(false);

	}

	@Override
	public void onPlayVideoAd() {
		L.i("AdsMOGO SDK", "adchina onPlayVideoAd");
		this.sendInterstitialShowSucceed();
	}

	@Override
	public void onReceiveVideoAd() {
		L.d("AdsMOGO SDK", "AdChina VideoScreenAd onReceiveVideoAd");
		this.sendInterstitialRequestResult(true);

	}

	@Override
	public void requestTimeOut() {
		// Base timeout handling runs first, then the request is reported as failed.
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "AdChina Time out");
		this.sendInterstitialRequestResult(false);
	}

	/**
	 * Left empty because display goes through startVideo().
	 */
	@Override
	public void showInterstitialAd() {
	}
	
	
	@Override
	public void startVideo() {
		L.d("AdsMOGO SDK", "AdChina Video startVideo");
		// configInterface is assigned only in handle(), so this must run after handle() has
		// resolved it.
		WeakReference<Activity> reference = configInterface
				.getActivityReference();
		if (reference == null) {
			return;
		}
		Activity activity = reference.get();
		// Showing is skipped when the activity is gone or finishing, or when no video was created.
		if (activity == null || activity.isFinishing() || video == null) {
			return;
		}
		// Base bookkeeping runs before the video is shown.
		super.startVideo();
		video.showVideo();
	}
}
