/*
 * Callbacks for video ad events: loading, failing to load or play, start of playback, click and
 * the end of the video.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

public interface AdVideoListener {

	/**
	 * 点击视频广告时调用
	 */
	void onClickVideo();

	void onFailedToPlayVideoAd();

	void onFailedToReceiveVideoAd();

	/**
	 * 视频结束时调用
	 */
	void onFinishVideo();

	/**
	 * 视频开始播放时调用
	 */
	void onPlayVideoAd();

	void onReceiveVideoAd();

}
