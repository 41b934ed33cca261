/*
 * Splash adapter that plays an AdFullScreen ad for the ration key and relays its lifecycle to the
 * splash core listener. handle() resolves the weakly held config and Activity, starts the splash
 * timer and starts the ad. When the ad is received the timer stops and the ad is shown, display
 * reports success, and finishing reports the play end. Failure and timeout both report
 * ErrorPlayEnd and drop the listener, and playEndPending keeps the finish callback from reporting
 * more than once per handle().
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.splash.AdsSplashCore;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.ycm.android.ads.api.AdFsListener;
import cn.garvevex.android.ads.ycm.android.ads.api.AdFullScreen;

import java.lang.ref.WeakReference;

public class AXdXCXhXiXnXaSplashApiAdapter extends AdsAdapter implements AdFsListener{

    private AdFullScreen fullScreenAd;
    /**
     * Every handle() resets it to true, and the first onFinishFullScreenAd clears it.
     */
    private boolean playEndPending = true;
	private AdsConfigInterface configInterface;
	private Activity activity;
    private AdsConfigCenter configCenter;
    
	public AXdXCXhXiXnXaSplashApiAdapter(AdsConfigInterface adsSplashConfigInterface,
			Ration ration) {
		super(adsSplashConfigInterface, ration);
	}

	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void finish() {
		if (fullScreenAd != null) {
			// Stops any running ad; the listener is then dropped so no later callback reports to
			// it.
			fullScreenAd.stop();
		}
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener = null;
		}
	}

	@Override
	public void handle() {
		L.d("AdsMOGO SDK", "adchina api splash handle");
		configInterface = adsMogoConfigInterfaceReference
				.get();
		if (configInterface == null) {
			return;
		}
		WeakReference<Activity> activityReference = configInterface
				.getActivityReference();
		if (activityReference == null
				|| (activity = activityReference.get()) == null) {
			return;
		}
		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}
		// The timer starts before the ad request and covers the load.
		startSplashTimer();
		playEndPending = true;
		fullScreenAd = new AdFullScreen(activity,getRation().key);
		fullScreenAd.setAdFsListener(this);
		fullScreenAd.start();
	}

	@Override
	public void onClickFullScreenAd() {
		L.d("AdsMOGO SDK"," adchana splash onClickFullScreenAd");
		// The weak reference may be empty once the splash core is gone; the click is counted only
		// while the core is still there.
		AdsSplashCore adsMogoCore = (AdsSplashCore) adsmogosplashCoreReference
				.get();
		if (adsMogoCore != null) {
			adsMogoCore.countClick(getRation());
		}
	}

	@Override
	public void onDisplayFullScreenAd() {
		L.d_developer("AdsMOGO SDK", "adchinaSplash onDisplayFullScreenAd");
		// The timer is stopped and success is reported with code 21, the same value the banner
		// adapter in this package passes.
		shoutdownTimer();
		if(adsMogoCoreListener!=null){
			adsMogoCoreListener.requestAdSuccess(null, 21);
		}
	}

	@Override
	public void onEndFullScreenLandpage() {
	}

	@Override
	public void onFailedToReceiveFullScreenAd() {
		L.e("AdsMOGO SDK", "adchina splash onFailedToReceiveFullScreenAd");
		shoutdownTimer();
		// Exceptions from the listener are caught, so the listener is still dropped afterward.
		try {
			if(adsMogoCoreListener!=null){
				adsMogoCoreListener.ErrorPlayEnd();
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK",
					"adchina splash onFailedToReceiveFullScreenAd  "
							+ e.getMessage());
		}
		adsMogoCoreListener = null;
	}

	@Override
	public void onFinishFullScreenAd() {
		// A second finish callback returns here and cannot call playEnd again.
		if (!playEndPending) {
			return;
		}
		L.d("AdsMOGO SDK", "adchina splash onFinishFullScreenAd");
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.playEnd();
			adsMogoCoreListener = null;
		}				
		playEndPending = false;
	}

	@Override
	public void onReceiveFullScreenAd() {
		L.d("AdsMOGO SDK", "adchina splash onReceiveFullScreenAd ");
		shoutdownTimer();
		// The ad is shown only once it has arrived, right after the timer stops.
		if(fullScreenAd != null){
			fullScreenAd.showFs();
		}
	}

	@Override
	public void onStartFullScreenLandPage() {
		
	}
	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "AdChina splash Time out");
		try {
			// Any exception from the listener, including a missing one, is caught. Detaching the
			// fullscreen listener keeps a late load from calling back into this adapter.
			adsMogoCoreListener.ErrorPlayEnd();
			if(fullScreenAd != null){
				fullScreenAd.setAdFsListener(null);
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "AdChina splash error " + e.getMessage());
		}
		adsMogoCoreListener = null;
	}

}
