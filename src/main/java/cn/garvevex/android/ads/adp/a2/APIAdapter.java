/*
 * Banner adapter that fetches an ad from an HTTP ad API rather than from a third-party SDK view.
 * handle() checks that the weakly held config, Activity, scheduler and config center are all
 * present and that the ad type is 2. It then sizes a 320 x 50 dp banner in pixels, captures the
 * WebView user agent and hands the request to an ApiRequestTask on the config's scheduler.
 * Response JSON becomes an AxPxIxAxD item, the creative is rendered in a JavaScript-enabled
 * WebView, and links open in AdsWebView or, failing that, in the system browser.
 * notifyRequestResult delivers a single outcome to the core listener and then drops it, while
 * reportClick sends its event report at most once per adapter.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.controller.AdapterHolder;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.AxPxIxAxD;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class APIAdapter extends AdsAdapter {
	
	Activity activity;
    WebView webView;
    private double bannerWidth;
    private double bannerHeight;
    String sdkVersion = "1.0.1";
    /**
     * Exists only while handle() reads the default user agent through getUA, and is set back to
     * null right after.
     */
    private static WebView uaWebView;
    /**
     * Shared by all instances and overwritten on every handle().
     */
    static String userAgent = "";

    /**
     * Each %s is a positional slot, 23 in all, filled in the order of the query parameters.
     */
    static String adUrlFormat = "https://api.adsmogo.net/ad.mh?appid=%s&width=%s&height=%s&imei=%s&" +
                "mac=%s&v=%s&imsi=%s&net=%s&mno=%s&manu=%s&device=%s&os=%s&screen_w" +
                "=%s&screen_h=%s&la=%s&ua=%s&cell=%s&lac=%s&sd=%s&desity=%s&pkg=%s&pn=%s&androidid=%s";
    static String eventUrlFormat = "http://api.adsmogo.net/Event.mh?type=%s&appid=%s&sessionid=%s";
    /**
     * A single thread shared by every instance; here it runs the click event report away from the
     * caller's thread.
     */
    public static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	String sessionId;  
	private double density;
	/**
	 * Limits the event report to the first reportClick on this adapter; the core click count has
	 * no such limit.
	 */
	private boolean clickReported = false;
	AdsConfigInterface configInterface;
	
	public APIAdapter(AdsConfigInterface config,Ration ration) {
		super(config,ration);
	}
	
	/**
	 * Returns 0 both for a missing field and for a value that cannot be read as an int, so callers
	 * cannot tell the two apart.
	 */
	static int getJsonInt(final JSONObject json, final String name) {
        try {
            if (json.has(name)) {
                return json.getInt(name);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same contract as getJsonInt, with an empty string as the default.
     */
    private static String getJsonString(final JSONObject json, final String name) {
        try {
            if (json.has(name)) {
                return json.getString(name);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    AdsConfigCenter adsMogoConfigCenter;
    AxPxIxAxD adItem;

    /**
     * 打开广告链接，优先使用内置的AdsWebView，失败时交给系统浏览器并上报点击
     */
    void openLink(Context context, String link) {
    	// The adapter is stored in AdapterHolder under its toString() key, and that key travels as
    	// the "sendClickSingleton" extra.
    	AdapterHolder.getInstance();
    	String key = toString();
    	try {
    		AdapterHolder.getAdapterMap().put(key, this);
    		Intent intent = new Intent(context, AdsWebView.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("link", link);
    		bundle.putString("sendClickSingleton", key);
    		intent.putExtras(bundle);
    		context.startActivity(intent);
    	} catch (Exception e) {
    		// Fallback path: the map entry is removed so it does not keep the adapter, the link
    		// goes to whichever app handles ACTION_VIEW, and the click is reported here because
    		// AdsWebView never started.
    		AdapterHolder.getAdapterMap().remove(key);
    		Intent intent = new Intent();
    		intent.setAction("android.intent.action.VIEW");
    		intent.setData(Uri.parse(link));
    		context.startActivity(intent);
    		reportClick();
    	}
    }

    /**
     * 解析广告返回的json
     */
    void parseAdJson(String json) {
    	// Null or empty input counts as a failed request. Absent fields become empty strings or 0
    	// through the helpers rather than failing the parse.
    	if (TextUtils.isEmpty(json)) {
    		L.w("AdsMOGO SDK", "API request Fail at json is null");
    		notifyRequestResult(false, null);
    		return;
    	}
    	try {
    		JSONObject object = new JSONObject(json);
    		adItem = new AxPxIxAxD();
    		adItem.setId(getJsonString(object, "sid"));
    		adItem.setText(getJsonString(object, "ad_text"));
    		adItem.setImg(getJsonString(object, "ad_img"));
    		adItem.setLink_Url(getJsonString(object, "link_url"));
    		adItem.setApk(getJsonString(object, "apk"));
    		adItem.setType(getJsonInt(object, "ad_type"));
    		adItem.setLink_Type(getJsonInt(object, "link_type"));
    	} catch (JSONException e) {
    		L.w("AdsMOGO SDK", "API analysis json Fail :" + e);
    		notifyRequestResult(false, null);
    	}
    }

    /**
     * 用返回的html创建banner WebView
     */
    void createBannerWebView(String html) {
    	// Without an Activity there is no context for the WebView, so nothing is built.
    	if (activity == null) {
    		return;
    	}
    	L.d("AdsMOGO SDK", "Serving API type: banner");
    	webView = new WebView(activity);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.setHorizontalScrollBarEnabled(false);
    	webView.setVerticalScrollBarEnabled(false);
    	webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    	webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	webView.setWebViewClient(new BannerWebViewClient(this));
    }

	@Override
	public void handle() {
		// Each early return happens before startTimer, so a missing config, Activity, scheduler or
		// config center leaves no timer running.
		configInterface =adsMogoConfigInterfaceReference.get();
		if (configInterface == null) {
			return;
		}
		WeakReference<Activity> activityReference = configInterface.getActivityReference();
		if (activityReference == null || (activity = activityReference.get()) == null ) {
			return;
		}
		TaskScheduler scheduler = configInterface.getScheduler();
		if (scheduler == null) {
			return;
		}
		adsMogoConfigCenter = configInterface.getAdsConfigCenter();
		if (adsMogoConfigCenter == null) {
			return;
		}
		// Only ad type 2 is served; any other type fails the request at once.
		if (adsMogoConfigCenter.getAdType() != 2) {
			L.e("AdsMOGO SDK", "nonsupport type");
			notifyRequestResult(false,null);
			return ;
		}
		// The timeout is TIMEOUT_TIME plus 8000 ms.
		startTimer(TIMEOUT_TIME+8000);
        density = AdsScreenCalc.getDensity(activity);
        // The banner is a fixed 320 x 50 dp slot converted to pixels with the screen density;
        // these are the sizes a success reports.
        bannerHeight = AdsScreenCalc.convertToScreenPixels(50, density);
        bannerWidth = AdsScreenCalc.convertToScreenPixels(320, density);
        adsMogoConfigCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
        // A throwaway WebView is created only so getUA can read its default user agent, and it is
        // dropped immediately afterward.
        uaWebView = new WebView(activity);
        userAgent = getUA();
        uaWebView = null;
        if (scheduler.schedule(new ApiRequestTask(this, this, getRation()), 0L, TimeUnit.SECONDS)) {
        	notifyRequestResult(false, null);
        }

	}
	
	/**
	 * 通知请求结果，只通知一次
	 */
	void notifyRequestResult(boolean isSuccess,ViewGroup view){
		// The timer is shut down first, even when the result is then dropped because the Activity
		// is finishing or no listener is left. Nulling the listener at the end makes every later
		// call return early, so a request yields at most one result.
		shoutdownTimer();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (adsMogoCoreListener == null) {
			return;
		}
		if(!isSuccess){
			adsMogoCoreListener.requestAdFail(view);
		}else{
			// Success passes 66 together with the banner pixel size; the int casts truncate any
			// fractional pixels.
			adsMogoCoreListener.requestAdSuccess(view,66,(int)bannerWidth,(int)bannerHeight);
		}
		adsMogoCoreListener = null;
	}
	
	private String getUA() {
        if (activity == null) {
            return "";
        }
        return uaWebView.getSettings().getUserAgentString();
    }

    @Override
    public Ration click() {
        return null;
    }

    public final void reportClick() {
    	// The core click count runs on every call; only the remote event report is limited to
    	// once.
    	AdsCore adsMogoCore = adsMogoCoreReference.get();
        if (adsMogoCore != null) {
        	adsMogoCore.countClick(getRation());
        }
    	if (!clickReported) {
    		clickReported = true; 
    		// Event type "2" is sent with the session id and ad id on the shared executor, with no
    		// delay.
    		executor.schedule(new ClickEventTask(this, "2", sessionId, adItem.id), 0L, TimeUnit.MILLISECONDS);
    	}
    }

    @Override
    public void clearCache() {
    	if(webView != null) {
    		// The WebView is cleared and released, so a later createBannerWebView builds a fresh
    		// one.
    		webView.clearView();
    		webView = null;
    	}
    }

    @Override
    public void onPageComplete() {
        // Page completion counts as a click and shares reportClick's once-only event report.
        reportClick();
    }
    
	@Override
	public void finish() {
        L.d("AdsMOGO SDK", "API Finished");
        // With the listener dropped, any result that arrives after finish is ignored by
        // notifyRequestResult.
        adsMogoCoreListener = null;
	}
	
	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "API time out");
		// The current webView is passed to the failure callback and may still be null.
		notifyRequestResult(false, webView);
	}

}
