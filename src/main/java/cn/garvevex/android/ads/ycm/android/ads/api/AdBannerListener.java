/*
 * Callbacks for banner ad events, each passing the AdView concerned.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

public interface AdBannerListener {

	@Deprecated
	void onClickBanner(AdView v);

	/**
	 * 广告加载失败时调用
	 */
	void onFailedToReceiveAd(AdView v);

	/**
	 * 加载广告成功时调用
	 */
	void onReceiveAd(AdView v);

}
