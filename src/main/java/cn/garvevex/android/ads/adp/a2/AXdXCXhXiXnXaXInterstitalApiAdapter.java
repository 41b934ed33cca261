/*
 * Bridges a third-party interstitial ad into the SDK's interstitial flow. handle() resolves the
 * activity and config through weak references, sets the static AdManager options, and for ad type
 * 128 arms a timeout and starts an AdInterstitial keyed by the ration key, with this adapter as
 * its listener. The listener callbacks map load, display, click and close events onto the base
 * adapter's reports. showInterstitialAd() displays the loaded ad afterwards and finish() stops it;
 * both rely on state that handle() sets.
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
import cn.garvevex.android.ads.ycm.android.ads.api.AdInterstitial;
import cn.garvevex.android.ads.ycm.android.ads.api.AdInterstitialListener;
import cn.garvevex.android.ads.ycm.android.ads.common.AdManager;

import java.lang.ref.WeakReference;

/**
 *  互联插屏
 * 
 */

public class AXdXCXhXiXnXaXInterstitalApiAdapter extends AdsAdapter implements
		AdInterstitialListener {

	/**
	 * Sent as the request result when AdManager setup throws; nothing changes it from false.
	 */
	private boolean defaultResult = false;
	private AdsConfigInterface configInterface;
	/**
	 * Created only by handle() for ad type 128, so finish() and showInterstitialAd() check it for
	 * null.
	 */
	private AdInterstitial interstitial;
	private AdsConfigCenter configCenter;

	public AXdXCXhXiXnXaXInterstitalApiAdapter(AdsConfigInterface adsConfigInterface,
			Ration ration) {
		super(adsConfigInterface, ration);
	}

	@Override
	public void clearCache() {
		super.clearCache();
		L.d("AdsMOGO SDK", "ycmInterstital clearCache");
		// Runs after the base cleanup and drops the core listener reference held by the base
		// adapter.
		adsMogoCoreListener = null;
	}

	@Override
	public Ration click() {

		return this.getRation();

	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "ycmInterstital finish");
		// Nothing is stopped if handle() never created the interstitial.
		if (interstitial != null)
			interstitial.stop();
	}


	@Override
	public void handle() {
		L.i("AdsMOGO SDK", "ycmInterstital api  handle");
		// Each early return below ends handle() without sending a request result and without
		// arming a timer.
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
			// Any exception from these static AdManager calls fails the request with defaultResult
			// before a timer starts.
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
			// Only ad type 128 is served; any other type fails the request immediately with no
			// timer.
			if (configCenter.getAdType() == 128) {
				try {
					// Falls back to the plain timer if the full timer throws, so a timeout is
					// armed before loading starts.
					startFullTimer();
				} catch (Exception e) {
					startTimer();
				} 
				interstitial = new AdInterstitial(activity, getRation().key);
				// The listener is set before start() so load callbacks reach this adapter.
				interstitial.setAdInterstitialListener(this);
				interstitial.start();
			} else {
				L.e("AdsMOGO SDK", "nonsupport type");
				this.sendInterstitialRequestResult(false);
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is caught; other exceptions from creating or starting
			// the interstitial are not handled here.
			this.sendInterstitialRequestResult(false);
			L.e("AdsMOGO SDK", "ycmInterstital err :" + e);
		}

	}


	// ----------------------------------------------以下为AdInterstitialListener

	@Override
	public void onClickItst() {
		this.sendInterstitialClickCount();

	}

	@Override
	public void onCloseItst() {
		L.d("AdsMOGO SDK", "ycmInterstital FullScreenAd onCloseItst");
		// A close is reported with false as its argument.
		this.sendInterstitialCloseed(false);

	}

	@Override
	public void onDisplayItst() {
		L.d_developer("AdsMOGO SDK", "ycmInterstital onDisplayItst");
		this.sendInterstitialShowSucceed();
	}

	@Override
	public void onFailedToReceiveItstAd() {
		L.d("AdsMOGO SDK", "ycmInterstital onFailedToReceiveItstAd");
		this.sendInterstitialRequestResult(false);

	}

	@Override
	public void onReceivedItstAd() {
		L.d("AdsMOGO SDK", "ycmInterstital onReceivedItstAd");
		this.sendInterstitialRequestResult(true);

	}

	@Override
	public void requestTimeOut() {
		// Base timeout handling runs first, then the request is reported as failed.
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "ycmInterstital Time out");
		this.sendInterstitialRequestResult(false);
	}

	@Override
	public void showInterstitialAd() {
		L.d("AdsMOGO SDK", "ycmInterstital FullScreenAd success");
		// configInterface comes only from handle(), so this method must be called after handle().
		WeakReference<Activity> reference = configInterface
				.getActivityReference();
		if (reference == null) {
			return;
		}
		Activity activity = reference.get();
		// If the activity is gone or finishing, the method returns without reporting anything.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		// Base bookkeeping runs before display. A missing interstitial is reported as a failed
		// request instead of being shown.
		super.showInterstitialAd();
		if (interstitial != null) {
			interstitial.showItst();
		}else{
			this.sendInterstitialRequestResult(false);
		}
	}
	
 
}
