package cn.garvevex.android.ads.ycm.android.ads.listener;

import android.app.Activity;

/**
 * @des 落地页的动作 监听
 */
public interface OnLandingPageListener {

	/**
	 * Only OnShare receives an Activity. The other callbacks take no arguments.
	 */
	void OnBack(); // 退出back
	
	void OnForward();//前进
	
	void OnClose();//关闭
	
	void OnExpand();//expand
	
	void OnUnExpand();//unexpand
	
	void OnShare(Activity context);//分享
	
	void OnShareJSInit();//分享 初始化
}
