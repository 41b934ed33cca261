/*
 * Banner adapter that drives the AdView from the ycm package and relays its callbacks to the core
 * listener. handle() resolves the weakly held config and Activity and sets global AdManager
 * options. For ad type 2 it then builds an AdView from the ration key, picks layout parameters
 * from the configured ad size, adds the view centered in the host and starts it with manual
 * refresh. onReceiveAd, onFailedToReceiveAd and requestTimeOut all end in notifyRequestResult.
 * That method stops the timer, reports once and drops the listener, so later callbacks are
 * ignored.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.ycm.android.ads.api.AdBannerListener;
import cn.garvevex.android.ads.ycm.android.ads.api.AdView;
import cn.garvevex.android.ads.ycm.android.ads.common.AdManager;

import java.lang.ref.WeakReference;

public class AXdXCXhXiXnXaApiAdapter extends AdsAdapter implements AdBannerListener{

	private Activity activity;
	private AdView adView;
	private boolean adSuccess = true;
	private AdsConfigInterface configInterface;
	private AdsConfigCenter configCenter;


	public AXdXCXhXiXnXaApiAdapter(AdsConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}
	
	/**
	 * A failure also drops the interstitial-closed listener before requestAdFail is called; a
	 * success reports code 21.
	 */
	private void notifyRequestResult(boolean isSuccess, ViewGroup viewGroup){
		shoutdownTimer();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (adsMogoCoreListener == null) {
			return;
		}
		if(!isSuccess){
			if(adsMogoInterstitialCloseedListener !=null){
				adsMogoInterstitialCloseedListener = null;
			}
			adsMogoCoreListener.requestAdFail(viewGroup);
		}else{
			adsMogoCoreListener.requestAdSuccess(viewGroup,21);
		}
		adsMogoCoreListener = null;
	}
	
	
	
	@Override
	public void clearCache() {
		// After the parent's cleanup, the view's children are removed and the listener is dropped,
		// so a callback still in flight reports nothing.
		super.clearCache();
		L.d("AdsMOGO SDK", "ycm banner clearCache");
		if (adView != null) {
			adView.removeAllViews();
			adView = null;
		}
		adsMogoCoreListener = null;
	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "ycm banner finish");
	}

	@Override
	public void handle() {
		L.i("AdsMOGO SDK", "ycm banner api handle");
		configInterface = adsMogoConfigInterfaceReference
				.get();
		if (configInterface == null) {
			return;
		}
		WeakReference<Activity> activityReference = configInterface
				.getActivityReference();
		if (activityReference == null
				|| (activity = activityReference.get()) == null) {
			return;
		}
		
		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}
		
		// AdManager options are set through static calls. Any failure here fails the request
		// before a timer has been started.
		try {
			//关闭ADView动画
			AdManager.setAnimation(false);
			AdManager.setLocationManager((LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE));
			AdManager.setDebugMode(false);
			AdManager.setLogMode(true);
		}catch (Exception e){
			L.e("AdsMOGO SDK", "adhcina err :"+e);
			notifyRequestResult(false, null);
			return;
		}
		
		try{
			// Only ad type 2 is served; other types fail without starting the timer.
			if (configCenter.getAdType() != 2) {
				L.e("AdsMOGO SDK", "nonsupport type");
				notifyRequestResult(false, null);
			}else{
				startTimer();
				adView = new AdView(activity, getRation().key, true, false);
				double density = AdsScreenCalc.getDensity(activity);
				RelativeLayout.LayoutParams layoutParams = null;
				// Size 0 is a fixed 320 x 50 dp box converted to pixels. Sizes 1 and 2 are served
				// only when the config allows other sizes. Sizes 1 to 3 wrap their content and
				// turn on AdManager's screen-rotation setting.
				if (configCenter.getAdSize() == 0) {
					int layoutWidth = AdsScreenCalc.convertToScreenPixels(320,
							density);
					int layoutHeight = AdsScreenCalc.convertToScreenPixels(50,
							density);
					layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
				}else if (configCenter.getAdSize() == 1) {
					if(!configInterface.getIsOtherSizes()){//是否支持多种尺寸
						notifyRequestResult(false, adView);
						return;
					}
					AdManager.setRelateScreenRotate(activity, true);
					layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
				}else if (configCenter.getAdSize() == 2) {
					if(!configInterface.getIsOtherSizes()){//是否支持多种尺寸
						notifyRequestResult(false, adView);
						return;
					}
					AdManager.setRelateScreenRotate(activity, true);
					layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);					
				}else if (configCenter.getAdSize() == 3) {
					AdManager.setRelateScreenRotate(activity, true);
					layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);				
				} 
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE); 
				configInterface.addMogoView(this.adView,layoutParams);
				adSuccess = true;
				adView.setAdRefreshTime(-1);// 设置为手动刷新
				// The listener is attached before start(), so no callback from the first load can
				// be missed.
				adView.setAdBannerListener(this);
				adView.start(); // 开始展示广告view
			}
		}catch(IllegalArgumentException e){
			notifyRequestResult(false, adView);
			L.e("AdsMOGO SDK", "ycm banner err :"+e);
		}
	}
	
	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "ycm banner Time out");
		notifyRequestResult(false, adView);
	}

	@Override
	public void onClickBanner(AdView view) {
		
	}

	@Override
	public void onFailedToReceiveAd(AdView view) {
		L.d("AdsMOGO SDK", "ycm banner onFailedToReceiveAd");
		notifyRequestResult(false, adView);
		// The failure is reported with the adapter's own adView field, and the view passed to the
		// callback then drops its drawing cache.
		view.destroyDrawingCache();
	}

	@Override
	public void onReceiveAd(AdView view) {
		L.d_developer("AdsMOGO SDK", "ycm banner BannerAd success");
		// Success is reported only while the Activity is not finishing.
		if(!activity.isFinishing()){
			notifyRequestResult(true, view);
		}
	}

}
