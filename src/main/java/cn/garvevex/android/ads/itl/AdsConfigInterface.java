/*
 * Contract between an ad host and the configuration loading code. The host exposes its scheduler,
 * config center, weak activity reference and handler, and gets a callback when configuration
 * loading finishes.
 */
package cn.garvevex.android.ads.itl;

import android.os.Handler;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;

public interface AdsConfigInterface {
	TaskScheduler getScheduler();
	AdsConfigCenter getAdsConfigCenter();
	WeakReference getActivityReference();
	Handler getHandler();
	void addMogoView(ViewGroup view,RelativeLayout.LayoutParams params);
	boolean getDownloadIsShowDialog();
	boolean getIsOtherSizes();
	void isReadyLoadAd();
	boolean isGetinfoRefresh();
	void setCloseButtonVisibility(int visibility);
	void isSplashNotGetInfo();
}
