package cn.garvevex.android.ads.ycm.android.ads.api;

import android.app.Activity;

import cn.garvevex.android.ads.ycm.android.ads.controller.AdVideoController;

/**
 * Public entry for a video ad: the constructor builds an AdVideoController for the activity and ad
 * space, then registers a controller listener holding this instance, which can read
 * mVideoListener. showVideo, start and stop forward straight to the controller.
 */
public class AdVideo {

	private AdVideoController mController;

	AdVideoListener mVideoListener;

	public AdVideo(Activity activity, String adspaceId) {
		mController = new AdVideoController(activity, adspaceId);
		initListener();
	}

	private void initListener() {
		mController.setAdVideoControllerListener(new AdVideoControllerListener2(
				this));
	}

	public void setAdVideoListener(AdVideoListener listener) {
		mVideoListener = listener;
	}

	public void showVideo() {
		mController.showVideo();
	}

	public void start() {
		mController.start();
	}

	public void stop() {
		mController.stop();
	}
}
