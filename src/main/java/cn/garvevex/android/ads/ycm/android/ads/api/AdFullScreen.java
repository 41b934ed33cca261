/*
 * Public entry for a full-screen ad: the constructor builds an AdFsController for the activity and
 * ad space, then registers a controller listener that holds this instance and can reach
 * mFsListener. showFs, start and stop pass straight to the controller.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

import android.app.Activity;

import cn.garvevex.android.ads.ycm.android.ads.controller.AdFsController;

public class AdFullScreen {

	private AdFsController mController;

	AdFsListener mFsListener;

	public AdFullScreen(Activity activity, String adspaceId) {
		mController = new AdFsController(activity, adspaceId);
		initListener();
	}

	private void initListener() {
		mController.setAdFsControllerListener(new AdFullScreenControllerListener(
				this));
	}

	public void setAdFsListener(AdFsListener listener) {
		mFsListener = listener;
	}

	public void showFs() {
		mController.showFs();
	}

	public void start() {
		mController.start();
	}

	public void stop() {
		mController.stop();
	}

}
