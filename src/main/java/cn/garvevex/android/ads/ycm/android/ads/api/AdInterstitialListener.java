/*
 * Callbacks for interstitial ad events: loading success or failure, display, click and tapping the
 * close button.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

public interface AdInterstitialListener {

	/**
	 * 插屏广告被点击时调用
	 */
	void onClickItst();

	/**
	 * 点击插屏广告关闭按钮时调用
	 */
	void onCloseItst();

	/**
	 * 当显示插屏广告时调用
	 */
	void onDisplayItst();

	void onFailedToReceiveItstAd();

	/**
	 * 加载插屏广告成功时调用
	 */
	void onReceivedItstAd();

}
