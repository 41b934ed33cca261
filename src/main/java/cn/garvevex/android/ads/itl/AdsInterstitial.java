/*
 * Drives an interstitial or video ad for an activity. Each constructor builds a Handler and
 * TaskScheduler, then initialize resolves the top-level activity, checks that the web view
 * activity and two services are declared, and queues a LoadTask. When isReadyLoadAd is called, it
 * marks info as finished and lazily builds the AdsInterstitialCore. It then either starts rotation
 * or leaves it to refreshAd in manual-refresh mode. Most public methods forward to the core and do
 * nothing until it exists.
 */
package cn.garvevex.android.ads.itl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.service.CountService;
import cn.garvevex.android.ads.controller.service.UpdateService;
import cn.garvevex.android.ads.util.AdsCacheHelper;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AdsInterstitial implements AdsConfigInterface
{
    public AdsConfigCenter configCenter;
    public WeakReference activityReference;
    public final Handler handler;
    public final TaskScheduler scheduler;
    /**
     * Set true by isReadyLoadAd and never reset here; refreshAd refuses to run until then.
     */
    private boolean infoFinished;
    /**
     * Static, so it is shared by all instances: only the first isReadyLoadAd call in the process
     * schedules the RefreshTask.
     */
    private static boolean firstLoad = true;
    private AdsInterstitialCore core;
    private AdsInterstitialListener listener;
    /**
     * Holds a state listener given before the core exists; isReadyLoadAd hands it to the core when
     * it builds it.
     */
    private AdsInterstitialStateListener stateListener;
    
    /**
     * adType picks the product: 3 is the video form with its ViewGroup, 1 the plain interstitial.
     */
    private void initialize(final Activity activity, final String appId, final boolean isManualRefresh, final int adType, final ViewGroup viewGroup) {
        L.i("AdsMOGO SDK", "AdsInterstitial isManualRefresh：" + isManualRefresh);
        // use the top-level activity when hosted inside an activity group
        Activity parent = activity;
        try {
            while (parent.isChild()) {
                parent = parent.getParent();
            }
        }
        catch (Exception ex) {
            // If walking up the parent chain throws, falls back to the activity that was passed
            // in.
            parent = activity;
        }
        if (adType == 3) {
            L.d_developer("AdsMOGO SDK", "Welcome to use MogoVideo SDK 1.5.6\nYour appId is " + appId);
        }
        else if (adType == 1) {
            L.d_developer("AdsMOGO SDK", "Welcome to use MogoInterstitial SDK 1.5.6\nYour appId is " + appId);
        }
        L.d("AdsMOGO SDK", "Internal version number :330");
        // Held weakly so this object does not keep the activity from being garbage collected;
        // isGetinfoRefresh and changeCurrentActivity read it.
        this.activityReference = new WeakReference<>(parent);
        if (activity != null) {
            try {
                final Intent intent = new Intent(activity, AdsWebView.class);
                // Checks that the manifest declares AdsWebView. If it doesn't, errors are logged
                // and a toast is shown, then initialization continues; any exception here is
                // ignored.
                if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Log.e("AdsMOGO SDK", "You havn't register AdsWebView at AndroidManifest");
                    Toast.makeText(activity, "You havn't register AdsWebView at AndroidManifest", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {}
        }
        final Intent updateIntent = new Intent(activity, UpdateService.class);
        final Intent cpaIntent = new Intent(activity, CountService.class);
        // The flag is "0" only when both UpdateService and CountService resolve; if either one is
        // missing it is "1".
        if (activity.getPackageManager().resolveService(updateIntent, 0) != null && activity.getPackageManager().resolveService(cpaIntent, 0) != null) {
            L.d("AdsMOGO SDK", "cpaServiec  is  configured");
            AdsUtil.cpaServiceFlag = "0";
        }
        else {
            L.e("AdsMOGO SDK", "cpaServiec  is not configured");
            AdsUtil.cpaServiceFlag = "1";
        }
        // Queues LoadTask with no delay, passing this object twice plus the app id, refresh mode,
        // ad type and view group.
        this.scheduler.schedule(new LoadTask(this, this, appId, isManualRefresh, adType, viewGroup), 0L, TimeUnit.SECONDS);
        AdsUtilTool.checkBaiduSdkVersion(activity);
    }
    
    public AdsInterstitial(final Activity activity, final String appId, final boolean isManualRefresh) {
        this.infoFinished = false;
        // new Handler() binds to the Looper of the constructing thread, so construct on a thread
        // that has one, normally the main thread.
        this.handler = new Handler();
        this.scheduler = new TaskScheduler();
        L.i("AdsMOGO SDK", "AdsInterstitial isManualRefresh：" + isManualRefresh);
        this.initialize(activity, appId, isManualRefresh, 1, null);
    }
    
    /**
     * Video form: adType 3, with the ViewGroup the video is shown in.
     */
    public AdsInterstitial(final Activity activity, final String appId, final ViewGroup viewGroup, final boolean isManualRefresh) {
        this.infoFinished = false;
        this.handler = new Handler();
        this.scheduler = new TaskScheduler();
        this.initialize(activity, appId, isManualRefresh, 3, viewGroup);
    }
    
    /**
     * Static and process-wide: empties the config cache, the cache helper and the adapter list
     * shared by every instance.
     */
    public static void clear() {
        L.d_developer("AdsMOGO SDK", "cache Is Cleaning");
        if (AdsConfigCenter.configCache != null && !AdsConfigCenter.configCache.isEmpty()) {
            AdsConfigCenter.configCache.clear();
        }
        AdsCacheHelper.clearCache();
        AdsAdapter.mogoAdapterList.clear();
    }
    
    /**
     * Does nothing before isReadyLoadAd has created the core.
     */
    public final void notifyCoreReady() {
        if (this.core != null) {
            L.d("AdsMOGO SDK", "interstitialMogoS");
            this.core.setReadyToShow(true);
        }
    }
    
    /**
     * Empty for this class, as are setCloseButtonVisibility and isSplashNotGetInfo.
     */
    @Override
    public void addMogoView(final ViewGroup viewGroup, final RelativeLayout.LayoutParams layoutParams) {
    }
    
    public final AdsInterstitialListener getListener() {
        return this.listener;
    }
    
    /**
     * Normalizes to the top-level activity as initialize does. It replaces the weak reference only
     * when it is cleared or points to another activity, so passing the current activity again
     * doesn't notify the core.
     */
    public void changeCurrentActivity(Activity activity) {
    	if(activity!=null){
	        Activity parent = activity;
	        try {
	            while (parent.isChild()) {
	                parent = parent.getParent();
	            }
	            activity = parent;
	        }
	        catch (Exception e) {}
	        if (this.activityReference == null | this.activityReference.get() == null | this.activityReference.get() != activity) {
	            this.activityReference = null;
	            this.activityReference = new WeakReference<>(activity);
	            if (this.core != null) {
	                L.i("AdsMOGO SDK", "changeCurrentActivity");
	                this.core.onActivityChanged();
	            }
	        }
    	}
    }
    
    /**
     * Swaps the view only when a config center exists and the view differs from the current one; a
     * null view is ignored.
     */
    public void changeCurrentVideoViewGroup(final ViewGroup view) {
        L.i("AdsMOGO SDK", "changeCurrentVideoViewGroup");
        if (view != null && this.configCenter != null && this.configCenter.getView() != view) {
            this.configCenter.setView(view);
        }
    }
    
    /**
     * Cancels queued tasks, then shuts the scheduler down; the field is final, so this instance
     * keeps the same scheduler afterwards.
     */
    public void clearThread() {
        L.d("AdsMOGO SDK", "Thread Is Cleaning");
        if (this.scheduler != null) {
            this.scheduler.cancelAll();
            this.scheduler.shutdown();
        }
    }
    
    public void closeAdsInterstitial() {
        if (this.core != null) {
            this.core.closeInterstitial();
        }
    }
    
    @Override
    public WeakReference getActivityReference() {
        return this.activityReference;
    }
    
    @Override
    public AdsConfigCenter getAdsConfigCenter() {
        return this.configCenter;
    }
    
    /**
     * Fixed answers for the interstitial: no download dialog here and no other sizes below.
     */
    @Override
    public boolean getDownloadIsShowDialog() {
        return false;
    }
    
    @Override
    public Handler getHandler() {
        return this.handler;
    }
    
    @Override
    public boolean getIsOtherSizes() {
        return false;
    }
    
    /**
     * Reports false until the core exists.
     */
    public boolean getSateIsWait() {
        if (this.core != null) {
            return this.core.isWaiting();
        }
        return false;
    }
    
    @Override
    public TaskScheduler getScheduler() {
        return this.scheduler;
    }
    
    /**
     * No-op before the core exists; otherwise showing is disabled first and then the cancel is
     * issued.
     */
    public void interstitialCancel() {
        if (this.core != null) {
            L.d("AdsMOGO SDK", "InterstitialCancel");
            this.core.setShowEnabled(false);
            this.core.cancelInterstitial();
        }
    }
    
    public void interstitialShow(final boolean isWait) {
        if (this.core != null) {
            L.d("AdsMOGO SDK", "InterstitialShow isWait" + isWait);
            this.core.showInterstitial(isWait);
        }
    }
    
    @Override
    public boolean isGetinfoRefresh() {
        // True only while the referenced activity exists and isn't finishing; a cleared reference
        // or any exception gives false.
        boolean refresh = false;
        try {
            if (this.activityReference != null && this.activityReference.get() != null && !((Activity)this.activityReference.get()).isFinishing()) {
                refresh = true;
            }
        }
        catch (Exception ex) {
            refresh = false;
        }
        return refresh;
    }
    
    @Override
    public void isReadyLoadAd() {
        L.i("AdsMOGO SDK", "getInfo finish");
        // The first call in the process, across all instances, also schedules RefreshTask right
        // away.
        if (AdsInterstitial.firstLoad) {
            AdsInterstitial.firstLoad = false;
            this.scheduler.schedule(new RefreshTask(this), 0L, TimeUnit.SECONDS);
        }
        this.infoFinished = true;
        // The core is created once, and the state listener stored earlier is handed over here.
        if (this.core == null) {
            this.core = new AdsInterstitialCore(this);
            this.core.setStateListener(this.stateListener);
        }
        try {
            // Rotation starts automatically unless the config is in manual-refresh mode with insc
            // at least 30000. For example, manual mode with insc 20000 still rotates, while insc
            // 30000 waits for refreshAd. With no config center the manual branch is taken.
            if (this.configCenter != null && (!this.configCenter.isManualRefresh() || this.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra().insc < 30000)) {
                L.i("AdsMOGO SDK", "Interstitial is not ManualRefresh mode ！");
                this.core.startRotate();
            }
            else {
            	L.i("AdsMOGO SDK", "Interstitial is ManualRefresh mode ！");
            }
        }
        catch (Exception ex) {
            // If reading the config throws, rotation starts anyway.
            this.core.startRotate();
        }
        // The listener is told only after the rotation decision has been made.
        if (this.listener != null) {
            this.listener.onInitFinish();
        }
    }
    
    @Override
    public void isSplashNotGetInfo() {
    }
    
    public void pauseVideoAD() {
        if (this.core != null) {
            this.core.pauseVideo();
        }
    }
    
    public void refreshAd() {
        try {
            // Checks run in order: info finished, then manual-refresh mode with insc at least
            // 30000 (the case where isReadyLoadAd didn't rotate), then a core whose request has
            // finished. If any check fails, an error is logged and nothing starts.
            if (!this.infoFinished) {
                L.e("AdsMOGO SDK", "getInfoFinishFlag is false,call refreshAd fail");
            }
            else if (this.configCenter == null || !this.configCenter.isManualRefresh() || this.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra().insc < 30000) {
                L.e("AdsMOGO SDK", "interstitial is not ManualRefresh mode,call refreshAd fail");
            }
            else if (this.core != null && this.core.requestFinished) {
                this.core.startRotate();
            }
            else {
                L.e("AdsMOGO SDK", "interstitial is requesting, call refreshAd fail");
            }
        }
        catch (Exception ex) {
            // Exceptions, such as those from reading the config, are logged and swallowed.
            L.e("AdsMOGO SDK", "interstitial refreshAd Exception:" + ex.getMessage());
        }
    }
    
    public void resumeVideoAD() {
        if (this.core != null) {
            this.core.resumeVideo();
        }
    }
    
    public void setAdsInterstitialListener(final AdsInterstitialListener listener) {
        this.listener = listener;
    }
    
    /**
     * Before the core exists, the listener is stored for isReadyLoadAd; afterwards it goes
     * straight to the core and the stored field is left unchanged.
     */
    public void setAdsInterstitialStateListener(final AdsInterstitialStateListener adsInterstitialStateListener) {
        if (this.core != null) {
            this.core.setStateListener(adsInterstitialStateListener);
        }
        else {
            this.stateListener = adsInterstitialStateListener;
        }
    }
    
    @Override
    public void setCloseButtonVisibility(final int visibility) {
    }
    

}
