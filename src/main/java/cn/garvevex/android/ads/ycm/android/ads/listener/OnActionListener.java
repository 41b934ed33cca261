/*
 * Callbacks for JS initialization and sharing, each receiving the current Activity.
 */
package cn.garvevex.android.ads.ycm.android.ads.listener;

import android.app.Activity;

/**
 * @des 操作接口
 */
public interface OnActionListener {
  	void OnJSInit(Activity activity);//js初始化
	void OnShare(Activity activity);//分享
}
