/*
 * Callbacks for full-screen ad events, from loading or failing to load, through display and
 * clicks, to the landing page and closing.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

public interface AdFsListener {

	void onClickFullScreenAd();

	/**
	 * 显示全屏/拉屏广告时调用. 显示全屏/拉屏广告时回传接口
	 */
	void onDisplayFullScreenAd();

	/**
	 * 当退出全屏广告落地页时调用
	 */
	void onEndFullScreenLandpage();

	void onFailedToReceiveFullScreenAd();

	/**
	 * 关闭全屏广告时调用
	 */
	void onFinishFullScreenAd();

	/**
	 * 加载全屏广告成功时调用
	 */
	void onReceiveFullScreenAd();

	/**
	 * 当启动全屏广告落地页时调用
	 */
	void onStartFullScreenLandPage();

}
