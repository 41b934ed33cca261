package cn.garvevex.android.ads.ycm.android.ads.api;

import android.app.Activity;

import cn.garvevex.android.ads.ycm.android.ads.controller.AdItstController;

/**
 * Public entry for an interstitial ad: the constructor builds an AdItstController for the activity
 * and ad space, then registers a controller listener holding this instance; the show, start and
 * stop methods just forward to it.
 */
public class AdInterstitial {

	private AdItstController mController;

	/**
	 * Package-private so the controller listener in this package can read it; null until
	 * setAdInterstitialListener is called.
	 */
	AdInterstitialListener mItstListener;

	public AdInterstitial(Activity activity, String adspaceId) {
		mController = new AdItstController(activity, adspaceId);
		initListener();
	}

	private void initListener() {
		mController.setAdItstControllerListener(new AdInterstitialControllerListener(
				this));
	}

	public void setAdInterstitialListener(AdInterstitialListener listener) {
		mItstListener = listener;
	}

	public final void showItst() {
		mController.showItst();
	}

	public final void start() {
		mController.start();
	}

	public final void stop() {
		mController.stop();
	}
}
