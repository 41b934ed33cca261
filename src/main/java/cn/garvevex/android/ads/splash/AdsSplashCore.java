/*
 * Runs ad rotation for one AdsSplash. rotateRation asks a RationManager for the next ration and
 * posts an AdsSplashAdapterTask to the splash's Handler. buildAndRequestAdapter then creates the
 * adapter, finishes the previous one and registers this core as its listeners. Adapters report
 * back through requestAdFail, which schedules a retry on a fresh Timer, and requestAdSuccess,
 * which records the succeeding key and reports success. Adapters are held weakly in adapterMap
 * under their toString key, with currentKey the latest. Each count method fills the shared
 * AdsCount before starting a thread that runs a counter task.
 */
package cn.garvevex.android.ads.splash;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.adp.AdsAdapterFactory;
import cn.garvevex.android.ads.controller.RationManager;
import cn.garvevex.android.ads.controller.count.AdsCount;
import cn.garvevex.android.ads.controller.listener.AdsCoreListener;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.L;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;

/**
 * Implements both listener interfaces so that adapters report straight to the core, which relays
 * events to splashListener when it is non-null.
 */
public class AdsSplashCore implements AdsCoreListener, AdsSplashListener {

	private RationManager rationManager;
	AdsSplash splash;
	/**
	 * Maps adapter toString keys to WeakReferences in insertion order, so the last key iterated is
	 * the most recently requested adapter. Nothing here removes entries.
	 */
	LinkedHashMap adapterMap;
	AdsCount adCount;

	/**
	 * rotateRation passes isInit true to getNextRation only when its flag equals this value.
	 * startRotate uses it, while requestAdFail builds its retry task with 0.
	 */
	private int requestType = 1;
	private AdsSplashListener splashListener;

	String currentKey;
	/**
	 * Copied from currentKey on each success. onSplashSucceed uses it to find the ration whose
	 * exposure it counts.
	 */
	private String succeedKey;
	/**
	 * Reset on every successful request, so one click is counted per shown ad.
	 */
	private boolean clicked = false;
	private Timer timer;

	public AdsSplashCore(AdsSplash splash, AdsSplashListener splashListener) {
		this.splash = splash;
		this.splashListener = splashListener;
		this.rationManager = new RationManager(splash.getAdsConfigCenter());
		this.adCount = new AdsCount((Context) splash.getActivityReference().get());
		adapterMap = new LinkedHashMap<>();
	}

	private void rotateRation(int flag) {
		if (timer != null) {
			// A retry runs here on the timer's thread; cancelling lets that thread end after this run.
			timer.cancel();
		}

		// Checks run in order (missing manager, then no rations). Each one reports an error then a
		// close and stops rotation.
		if (rationManager == null) {
			L.e("AdsMOGO SDK", "splash core rationManager is null");
			if (splashListener != null) {
				splashListener.onSplashError("Gets the configuration failed msg : rationManager is null");
				splashListener.onSplashClose();
			}
			return;
		}
		if (!rationManager.hasRations()) {
			L.e("AdsMOGO SDK", "splash Sum of ration weights is 0 - no ads to be shown");
			if (splashListener != null) {
				splashListener.onSplashError("Gets the configuration failed msg : no ads");
				splashListener.onSplashClose();
			}
			return;
		}

		Ration ration = null;
		boolean isInit = false;
		if (flag == this.requestType) {
			isInit = true;
		}
		try {
			ration = rationManager.getNextRation(isInit);
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "full core getNextRation err:" + e);
		}
		L.i("AdsMOGO SDK", "private void core ration -->" + ration);
		if (ration != null) {
			// Building the adapter is posted to the splash's Handler, which belongs to the thread
			// that built the AdsSplash. This keeps adapter work on that thread even when a retry
			// runs this on a timer thread.
			splash.handler.post(new AdsSplashAdapterTask(this,ration));

		} else {
			// When the rotation runs out, a block is counted for the current adapter's ration, if
			// that adapter is still reachable, before the error and close callbacks.
			L.e("AdsMOGO SDK", "adsmogosplashcore ration is null");
			if (splash != null) {
				Context context = (Context) splash.getActivityReference().get();
				WeakReference tempRef = (WeakReference) adapterMap.get(currentKey);
				if (null != tempRef && null != tempRef.get()) {
					Ration actualRation = ((AdsAdapter) tempRef.get()).getRation();
					if (null != actualRation && null != context) {
						countBlock(context, actualRation);
					}
				}

			}

			if (splashListener != null) {
				splashListener.onSplashError("Gets the configuration failed msg : ration is null");
				splashListener.onSplashClose();
			}
		}
	}

	static void rotateNext(AdsSplashCore core, int flag) {
		core.rotateRation(flag);
	}

	/**
	 * 创建并请求广告适配器
	 * 
	 * @param ration
	 */
	static void buildAndRequestAdapter(AdsSplashCore core, Ration ration) {
		L.d_developer("AdsMOGO SDK", "bulidAndRequestAdapter:  " + ration.name + "  " + ration.type);
		// The adapter gets a clone of the ration. A null adapter goes to requestAdFail, which
		// schedules another rotation.
		AdsAdapter adapter = AdsAdapterFactory.createAdapter(core.splash, ration.clone(), false);
		if (adapter == null) {
			L.d_developer("AdsMOGO SDK", "Request Adapter is null");
			core.requestAdFail(null);
			return;
		}
		if (core.adCount == null) {
			core.adCount = new AdsCount((Context) core.splash.getActivityReference().get());
		}
		// Only this fixed set of ration types is given the shared AdsCount.
		if (9 == ration.type || 27 == ration.type || 45 == ration.type || 48 == ration.type || 54 == ration.type
				|| ration.type == 2000) {
			adapter.setAdCount(core.adCount);
		}
		L.d_developer("AdsMOGO SDK",
				String.format("request ad info: \nkey: %s\nnid: %s\ntype: %s\nname:%s", ration.key, ration.nid,
						Integer.valueOf(ration.type), ration.name));

		// 结束上一个广告适配器
		if (core.adapterMap != null && core.adapterMap.size() > 0) {
			// Walks every key to reach the last inserted one. That previous adapter is finished
			// before the new adapter is registered.
			Iterator iterator = core.adapterMap.keySet().iterator();
			String lastKey = null;
			while (iterator.hasNext()) {
				lastKey = (String) iterator.next();
			}
			if (!TextUtils.isEmpty(lastKey)) {
				AdsAdapter lastAdapter = (AdsAdapter) ((WeakReference) core.adapterMap.get(lastKey)).get();
				if (lastAdapter != null) {
					lastAdapter.finish();
				}
			}
		}

		core.currentKey = adapter.toString();
		WeakReference adapterRef = new WeakReference<>(adapter);
		core.adapterMap.put(core.currentKey, adapterRef);
		// The three setters run before handle, so callbacks fired during the request already reach
		// this core.
		adapter.setAdsCoreListener(core);
		adapter.setAdsSplashListener(core);
		adapter.setAdsSplashCore(core);
		adapter.handle();

		Context context = core.splash != null ? (Context) core.splash.getActivityReference().get() : null;
		if (ration == null) {
			L.e("AdsMOGO SDK", "Shlash send Exrequest ration is null ");
		} else {
			L.i("AdsMOGO SDK", "Shlash send Exrequest type:" + ration.type);
			try {

				// The request count reuses the shared AdsCount. Its fields are set before the
				// thread starts, and a failure here is only logged.
				core.adCount.setAid(core.splash.configCenter.getAppid());
				core.adCount.setNid(ration.nid);
				core.adCount.setType(ration.type + "");

				new Thread(new AdsSplashRequestCounter(core, context)).start();
			} catch (Exception e) {
				L.e("AdsMOGO SDK", "Exception e:" + e
						.getMessage());
			}
		}
	}

	private void countBlock(Context context, Ration ration) {
		if (ration == null) {
			L.e("AdsMOGO SDK", "Shlash send countBlk ration is null ");
			return;
		}
		L.i("AdsMOGO SDK", "Shlash send countBlk type:" + ration.type);
		try {

			adCount.setAid(splash.configCenter.getAppid());
			adCount.setNid(ration.nid);
			adCount.setType(ration.type + "");

			new Thread(new AdsSplashBlockCounter(this,context)).start();

		} catch (Exception e) {
			L.e("AdsMOGO SDK", "Exception e:" + e
					.getMessage());
		}
	}

	/**
	 * A missing map entry or a cleared reference throws inside the try, which is logged. The close
	 * callback still fires afterwards.
	 */
	@Override
	public void ErrorPlayEnd() {
		L.d("AdsMOGO SDK", "ErrorPlayEnd");
		try {
			if (splash != null) {
				Context context = (Context) splash.getActivityReference().get();
				Ration actualRation = ((AdsAdapter) ((WeakReference) adapterMap.get(currentKey)).get()).getRation();
				countBlock(context, actualRation);
			}
		} catch (Exception e) {
			L.d("AdsMOGO SDK", "ErrorPlayEnd Exception :" + e
					.getMessage());
		}
		if (splashListener != null) {
			splashListener.onSplashClose();
		}

	}

	@Override
	public void playEnd() {
		if (splashListener != null) {
			splashListener.onSplashClose();
		}

	}

	/**
	 * 开始轮换广告
	 */
	public final void startRotate() {

		L.d_developer("AdsMOGO SDK", "core startRotate");

		try {

			rotateRation(requestType);
		} catch (Exception e) {

			L.e("AdsMOGO SDK", "splash Core core err:" + e);

		}

	}

	/**
	 * 上传展示统计
	 * 
	 * @param ration
	 */
	public final void countExposure(Context context, Ration ration) {
		if (ration == null) {
			L.e("AdsMOGO SDK", "Shlash send Exmet ration is null ");
			return;
		}
		L.i("AdsMOGO SDK", "Shlash send Exmet type:" + ration.type);
		try {

			adCount.setAid(splash.configCenter.getAppid());
			adCount.setNid(ration.nid);
			adCount.setType(ration.type + "");

			new Thread(new AdsSplashExposureCounter(this,context)).start();
		} catch (Exception e) {

			L.e("AdsMOGO SDK", "Exception e:" + e
					.getMessage());

		}

	}

	/**
	 * 单独跳转统计
	 * 
	 * @param ration4click
	 */
	public final void countAction(Ration ration4click, Context context) {
		if (ration4click == null) {
			L.e("AdsMOGO SDK", "Shlash send CountClick ration is null ");
			return;
		}
		try {

			adCount.setAid(splash.configCenter.getAppid());
			adCount.setNid(ration4click.nid);
			adCount.setType(ration4click.type + "");
			adCount.setActionTag(ration4click.tag);

			new Thread(new AdsSplashActionCounter(this,context)).start();
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "Exception e:" + e
					.getMessage());
		}

	}

	public final AdsSplashListener getSplashListener() {
		return splashListener;
	}

	public final void setSplashListener(AdsSplashListener splashListener) {
		this.splashListener = splashListener;
	}

	/**
	 * onSplashRealClickAd fires on every click. onSplashClickAd and the click counter fire only on
	 * the first click since the last successful request.
	 */
	public void countClick(Ration ration) {

		// 每次点击都回调
		if (splashListener != null) {
			splashListener.onSplashRealClickAd(ration.name);
		}

		// 过滤多次点击统计
		if (!clicked) {
			clicked = true;
			if (splashListener != null) {
				splashListener.onSplashClickAd(ration.name);
			}
			if (splash != null) {

				Context context = (Context) splash.getActivityReference().get();

				new Thread(new AdsSplashClickCounter(this,ration, context)).start();
			}
		}

	}

	@Override
	public void onSplashError(String error) {

		if (splashListener != null) {
			splashListener.onSplashError(error);
		}

	}

	/**
	 * Exposure is counted only when a success key exists and its adapter is still reachable. The
	 * listener is told of success either way.
	 */
	@Override
	public void onSplashSucceed() {

		if (succeedKey != null) {
			WeakReference tempRef = (WeakReference) adapterMap.get(succeedKey);
			Context context = null;
			if (splash != null) {
				context = (Context) splash.getActivityReference().get();
			}
			if (null != tempRef && null != tempRef.get()) {
				countExposure(context, ((AdsAdapter) tempRef.get()).getRation());
			}

		}
		if (splashListener != null) {
			splashListener.onSplashSucceed();
		}

	}

	@Override
	public void onSplashClose() {

		if (splashListener != null) {
			splashListener.onSplashClose();
		}

	}

	@Override
	public void onSplashClickAd(String name) {

		if (splashListener != null) {
			splashListener.onSplashClickAd(name);
		}

	}

	@Override
	public void onSplashRealClickAd(String name) {

		if (splashListener != null) {
			splashListener.onSplashRealClickAd(name);
		}

	}

	@Override
	public void requestAdFail(ViewGroup adContainer) {
		// Each failure cancels the old Timer and creates a new one. The retry task has zero delay,
		// so it runs at once on the new timer's thread.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new AdsSplashRetryTask(this,0), 0L);

	}

	@Override
	public void requestAdSuccess(ViewGroup adContainer, int adType) {
		clicked = false;
		succeedKey = currentKey;
		// For these types the listener is told directly, which skips onSplashSucceed and so skips
		// the exposure count made there. Other types go through onSplashSucceed.
		if (9 == adType || 27 == adType
				|| 45 == adType
				|| 48 == adType
				|| 54 == adType
				|| adType == 2000) {

			L.e("AdsMOGO SDK", "mogo");
			if (splashListener != null) {
				splashListener.onSplashSucceed();
			}
		} else {

			onSplashSucceed();
		}

	}

	/**
	 * This overload with a size does nothing for splash ads.
	 */
	@Override
	public void requestAdSuccess(ViewGroup adContainer, int adType, int width, int height) {
		
		
	}

}
