/*
 * Builds the host for a splash ad. It adds a FrameLayout to the activity's content, then schedules
 * an AdsSplashLoadTask on its own TaskScheduler, passing this object in two roles. The
 * AdsConfigInterface callbacks decide what happens next: isReadyLoadAd creates an AdsSplashCore
 * once per instance and starts rotating rations, while isSplashNotGetInfo closes the splash
 * through the listener. The listener, the first-request flag, and the cache and adapter list
 * emptied by clear are static, so every instance shares them. hideSplash empties and hides both
 * containers, and clearThread stops the scheduler.
 */
package cn.garvevex.android.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.util.AdsCacheHelper;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsSplashMode;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AdsSplash implements AdsConfigInterface {
	final TaskScheduler scheduler = new TaskScheduler();
	protected AdsConfigCenter configCenter;
	protected final Handler handler = new Handler();
	private AdsSplashCore core;
	/**
	 * Static, so it is shared by every instance: setAdsSplashListener on any instance replaces it
	 * for all, and a core takes whatever value it holds when that core is created.
	 */
	public static AdsSplashListener listener = null;// 开屏监听器
	private WeakReference activityRef;
	private ViewGroup secondContainer;
	private ViewGroup container;

	/**
	 * This is static, so only the first isReadyLoadAd in the process schedules
	 * AdsSplashFirstRequestTask, across all instances.
	 */
	private static boolean firstRequest = true; // 判断是否第一次请求广告

	/**
	 * 初始化开屏
	 * 
	 * @param activity 宿主Activity
	 * @param appId 宿主ID
	 * @param adsClose 外部传入的容器
	 * @param timeOut 开屏超时时间
	 * @param countTime 计时参数
	 * @param splashMode 开屏广告占屏种类
	 */
	public AdsSplash(Activity activity, String appId, ViewGroup adsClose, int timeOut, int countTime, AdsSplashMode splashMode) {

		// The created container holds the ad. The caller's adsClose is kept as secondContainer so
		// that hideSplash clears and hides it too.
		this.container = createContainer(activity, splashMode);
		this.secondContainer = adsClose;

		startSplash(activity, appId, container, adsClose, timeOut, countTime, splashMode);

	}

	/**
	 * 初始化开屏
	 * 
	 * @param activity 宿主Activity
	 * @param appId 宿主ID
	 * @param splashMode 开屏广告占屏种类
	 */
	public AdsSplash(Activity activity, String appId, AdsSplashMode splashMode) {

		this.container = createContainer(activity, splashMode);

		// The container is passed as both containers, with zero timeout and count time.
		// secondContainer stays null here, so hideSplash only touches container.
		startSplash(activity, appId, container, container, 0, 0, splashMode);

	}

	/**
	 * TOP and BOTTOM get 70% of one screen dimension: index 0 of the array in landscape and index
	 * 1 in portrait. For example, portrait with {1080, 1920} gives (int)(1920 * 0.7f) = 1344 px,
	 * pinned to the top. If the array has fewer than two entries, the height stays FILL_PARENT but
	 * the gravity is still set. Any other mode fills the parent, centered.
	 */
	private static ViewGroup createContainer(Activity activity,
			AdsSplashMode splashMode) {
		FrameLayout container = new FrameLayout(activity);
		int whereShow = Gravity.CENTER;
		int[] width_height = AdsScreenCalc.getWidthAndHeight(activity);// 获取宽高信息
		int height = LayoutParams.FILL_PARENT;
		if (splashMode.equals(AdsSplashMode.TOP)) {
			whereShow = Gravity.TOP;

			if (width_height.length > 1) {

				if (AdsScreenCalc.getScreenIsHorizontal(activity)) {
					// 横屏
					height = (int) (width_height[0] * 0.7f);

				} else {
					// 竖屏
					height = (int) (width_height[1] * 0.7f);
				}

			}

		} else if (splashMode.equals(AdsSplashMode.BOTTOM)) {
			whereShow = Gravity.BOTTOM;
			if (width_height.length > 1) {

				if (AdsScreenCalc.getScreenIsHorizontal(activity)) {
					// 横屏
					height = (int) (width_height[0] * 0.7f);

				} else {
					// 竖屏
					height = (int) (width_height[1] * 0.7f);
				}

			}

		} else

		{
			height = LayoutParams.FILL_PARENT;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
		params.gravity = whereShow;

		// addContentView layers the container over the activity's existing content instead of
		// replacing it.
		activity.addContentView(container, params);

		return container;
	}

	private void startSplash(Activity activity, String appId, ViewGroup container, ViewGroup adsClose, int timeOut, int countTime, AdsSplashMode splashMode) {

		// Climbs from a child activity to its top-level parent, which becomes the activity held
		// weakly and handed to the load task. If the climb throws, the activity passed in is used.
		Activity permActivity = activity;
		try {
			while (permActivity.isChild()) {
				permActivity = permActivity.getParent();
			}
		} catch (Exception e) {

			permActivity = activity;
		}

		// 判断SD卡上是否存在指定文件, 以确定是否是SD卡开屏
		File file = new File("/sdcard/adwo/entryad");
		// Sets the global SD-card splash flag in AdsUtil from whether this marker file exists.
		// Every instance overwrites it.
		if (!file.exists()) {
			// 兼容SD卡开屏 且仅适用于adwo
			AdsUtil.isAdwoSplashSD = false;
		} else {

			AdsUtil.isAdwoSplashSD = true;
		}

		L.d_developer("AdsMOGO SDK", "Welcome to use MogoSplash SDK 1.5.6\nYour appId is " + appId);
		L.d("AdsMOGO SDK", "Internal version number :330");
		activityRef = new WeakReference(permActivity);
		// Zero delay: the load task is queued at once, and this object is passed both as the
		// splash and as its configuration interface.
		scheduler.schedule(new AdsSplashLoadTask(this,this, permActivity, appId, container, adsClose, timeOut, countTime, splashMode), 0L, TimeUnit.SECONDS);

		AdsUtilTool.checkBaiduSdkVersion(activity);
	}

	/**
	 * 清除缓存
	 */
	public static void clear()
	{
		// Static, so it drops the cache and the shared adapter list for all splash instances at
		// once.
		L.d_developer("AdsMOGO SDK", "cache Is Cleaning");
		AdsCacheHelper.clearCache();
		AdsAdapter.mogoAdapterList.clear();

	}

	/**
	 * 清理线程
	 */
	public void clearThread() {
		L.d("AdsMOGO SDK", "Thread Is Cleaning");
		if (scheduler != null) {
			scheduler.clearTasks();
			scheduler.shutdown();
		}

	}

	@Override
	public WeakReference getActivityReference() {
		return activityRef;
	}

	@Override
	public AdsConfigCenter getAdsConfigCenter() {
		return configCenter;
	}

	@Override
	public boolean getDownloadIsShowDialog() {

		return false;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public boolean getIsOtherSizes() {

		return false;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public void isReadyLoadAd() {
		L.d_developer("AdsMOGO SDK", "getInfo finish");
		if (firstRequest) {
			firstRequest = false;
			scheduler.schedule(new AdsSplashFirstRequestTask(this), 0L, TimeUnit.SECONDS);
		}

		// The core is built once per instance and reused, so later calls restart rotation on the
		// same core. It keeps the listener it was created with unless setAdsSplashListener fills
		// an empty one.
		if (core == null)
			core = new AdsSplashCore(this, listener);
		core.startRotate();

	}

	/**
	 * 是否没取到配置
	 */
	@Override
	public void isSplashNotGetInfo() {

		L.e("AdsMOGO SDK", "rom and service not configured");
		// With no listener set, a missing configuration is only logged.
		if (listener != null) {

			listener.onSplashClose();
		}

	}

	@Override
	public boolean isGetinfoRefresh() {

		return false;
	}

	// 设置开屏监听
	public void setAdsSplashListener(AdsSplashListener listener) {
		this.listener = listener;
		// The static field is always replaced, but an existing core only receives the new listener
		// if it has none yet, so a core's listener is never overwritten here.
		if (core != null && core.getSplashListener() == null) {

			core.setSplashListener(this.listener);
		}
	}

	

	@Override
	public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {

	}

	/**
	 * 隐藏开屏
	 */
	public void hideSplash() {
		// Child views are removed before hiding, so the ad views are detached and not just
		// invisible.
		if (this.container != null) {

			this.container.removeAllViews();
			this.container.setVisibility(View.GONE);
		}
		if (this.secondContainer != null) {

			this.secondContainer.removeAllViews();
			this.secondContainer.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void setCloseButtonVisibility(int visibility) {
		
	}
}
