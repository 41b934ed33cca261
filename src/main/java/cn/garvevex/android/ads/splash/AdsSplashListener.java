/*
 * Callbacks a host app implements to follow a splash ad: failure, shown, closed, and two click
 * events that differ in how often they fire.
 */
package cn.garvevex.android.ads.splash;

public interface AdsSplashListener {

	/**
	 * 开屏展示失败
	 * @param msg
	 */
	public void onSplashError(String msg);
	
	/**
	 * 广告展示成功
	 */
	public void onSplashSucceed();
	
	/**
	 * 开屏结束
	 */
	public void onSplashClose();
	
	/**
	 * 广告被点击(每次展示只回调一次)
	 */
	public void onSplashClickAd(String name);
	
	/**
	 * 广告被点击(每次点击都会有回调)
	 */
	public void  onSplashRealClickAd(String name);
	
}
