/*
 * Fetches one ad for this network, turns the JSON reply into a BXeXiXJXiXnXgMobile, shows it in a
 * WebView and handles clicks on it. handle() checks the config, activity, scheduler and config
 * center, resets the click state, and for banners (ad type 2) starts a timeout and works out the
 * pixel size. It then schedules an ApiRequestTask. The result reaches the core listener once
 * through notifyResult, which clears the listener. Clicks go through openClickTarget, which picks
 * a system intent or an in-app AdsWebView from the ad's click type and counts the click through
 * reportClick.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.controller.AdapterRegistry2;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.itl.AdsInterstitialCore;
import cn.garvevex.android.ads.model.obj.BXeXiXJXiXnXgMobile;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 北京移动API
 */
public class BeiJingMobileApiAdapter extends AdsAdapter {
		
	Activity activity;	
    WebView webView;	
	AdsConfigInterface configInterface;
	AdsConfigCenter configCenter;
	/**
	 * Parsed ad being served; null until one is set, and every user of it checks for null first
	 * except the web-view branch of openClickTarget.
	 */
	BXeXiXJXiXnXgMobile adInfo = null;   //当前广告投中
	/**
	 * density, adHeight and adWidth are set only for banner requests in handle() and read by
	 * notifyResult when it reports a banner success.
	 */
	private double density;
	private double adHeight;
	private double adWidth;
	/**
	 * Format template with seventeen %s slots, which must be filled in this order with
	 * String.format; the sign slot takes a value such as the one signParams returns.
	 */
	public String dispatchUrlTemplate = "https://app.4mp.cn/dispatch?key=%s&plat=%s&appid=%s&packagename=%s&uuid=%s&client=%s&operator=%s&adspacetype=%s&ip=%s&os_version=%s&aw=%s&ah=%s&timestamp=%s&sign=%s&density=%s&pw=%s&ph=%s";
	// click trackers are sent only once per handled ad
	private boolean clickPending = true;
	
    public BeiJingMobileApiAdapter(AdsConfigInterface configInterface, Ration ration) {
        super(configInterface, ration);
    }

    /**
     * Reads data.ad[0].creative and returns null if any required key is missing, because
     * JSONException is caught. Display type 1 and 4 keep "img", 2 keeps the text, icon and
     * background colour, and 3 keeps the HTML "body". Any other type fills none of these fields.
     */
    static BXeXiXJXiXnXgMobile parseAd(String json) {
        BXeXiXJXiXnXgMobile newAd = new BXeXiXJXiXnXgMobile();
        try {
            JSONObject jsonResult = new JSONObject(json);
            JSONObject data;
            data = jsonResult.getJSONObject("data");
            JSONArray ad = data.getJSONArray("ad");
            JSONObject adJsonObject = (JSONObject) ad.get(0);
            JSONObject creativeObject = adJsonObject.getJSONObject("creative");
            JSONObject displayinfo = creativeObject.getJSONObject("displayinfo");
            int ad_type = displayinfo.getInt("type");
            newAd.setAd_type(ad_type);
            displayinfo = creativeObject.getJSONObject("displayinfo");

            switch (ad_type) {
                case 1:// img
                    String img = displayinfo.getString("img");
                    newAd.setImg(img);
                    break;
                case 2:// text
                    JSONObject text = displayinfo.getJSONObject("text");
                    JSONObject icon = displayinfo.getJSONObject("icon");
                    String backgroundcolor = displayinfo.getString("backgroundcolor");
                    String adtext = text.getString("adtext");
                    String iconurl = icon.getString("iconurl");

                    newAd.setBackgroundcolor(backgroundcolor);
                    newAd.setAdtext(adtext);
                    newAd.setIconurl(iconurl);

                    break;
                case 3:
                    String body = displayinfo.getString("body");
                    newAd.setBody(body);
                    break;
                case 4:
                    String video_img = displayinfo.getString("img");
                    newAd.setImg(video_img);
                    break;
            }

            // Every URL from every entry in trackers.clicks is added to one flat click list;
            // openClickTarget fires the whole list once per handled ad.
            JSONObject trackers = creativeObject.getJSONObject("trackers");
            JSONArray clicks = trackers.getJSONArray("clicks");
            for (int i = 0; i < clicks.length(); i++) {
                JSONObject clicks_urls = (JSONObject) clicks.get(i);
                JSONArray urls = clicks_urls.getJSONArray("urls");
                for (int j = 0; j < urls.length(); j++) {
                    String urlstr = urls.getString(j);
                    newAd.getClick_count().add(urlstr);
                }
            }
            trackers = creativeObject.getJSONObject("trackers");
            JSONObject display_urls = trackers.getJSONObject("display");
            JSONArray urls = display_urls.getJSONArray("urls");
            for (int k = 0; k < urls.length(); k++) {
                newAd.getDisplay_count().add(urls.getString(k));
            }

            // Only the first click info is used. Types 1, 2, 4, 6 and 7 store "url", type 3 stores
            // "tel:" followed by the number, type 5 stores an SMS number and text but no URL, and
            // any other type leaves the URL unset.
            JSONArray clkinfos = creativeObject.getJSONArray("clkinfos");
            JSONObject clk = (JSONObject) clkinfos.get(0);
            int click_type = clk.getInt("type");
            newAd.setClick_type(click_type);
            switch (click_type) {
                case 1:
                    newAd.setUrl(clk.getString("url"));
                    break;
                case 2:
                    newAd.setAppname(clk.getString("appname"));
                    newAd.setUrl(clk.getString("url"));
                    break;
                case 3:
                    newAd.setUrl("tel:" + clk.getString("tel"));
                    break;
                case 4:
                    newAd.setUrl(clk.getString("url"));
                    break;
                case 5: {
                    String tel = clk.getString("tel");
                    String text = clk.getString("text");
                    newAd.setSms_tel(tel);
                    newAd.setSms_text(text);
                    break;
                }
                case 6:
                    newAd.setUrl(clk.getString("url"));
                    break;
                case 7:
                    newAd.setUrl(clk.getString("url"));
                    break;
            }
            return newAd;
        } catch (JSONException e1) {
            e1.printStackTrace();
            newAd = null;
            return null;
        }
    }


	/**
	 * Keys and values must be Strings, or the casts below throw ClassCastException. Copying into a
	 * TreeMap sorts the keys, so the output does not depend on insertion order.
	 */
	public static String signParams(HashMap parameters,String secretKey)
	{
		Set paraSet = new TreeMap(parameters).entrySet();
		StringBuilder stringBuilder = new StringBuilder();
		for (Object item : paraSet) {
			Map.Entry entry = (Map.Entry) item;
			// Pairs are joined with no separator, so {b=2, a=1} with key "k" gives the text
			// "a=1b=2k".
			stringBuilder.append((String) entry.getKey()).append("=").append((String) entry.getValue());
		}
		stringBuilder.append(secretKey);
		byte digest[] = null;
		try {
			// Hashes the UTF-8 bytes with MD5, which gives a 16-byte digest.
			digest = MessageDigest.getInstance("MD5").digest(stringBuilder.toString().getBytes("UTF-8"));
        } catch (GeneralSecurityException e) {
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        StringBuilder hexBuilder = new StringBuilder();
        for (byte digestByte : digest) {
            // The mask turns the signed byte into 0..255, so byte -1 gives "ff". Byte 10 gives
            // "a", and the zero pad makes it "0a", so the result is always 32 lowercase hex
            // characters.
            String hex = Integer.toHexString(digestByte & 0xff);
            if (hex.length() == 1)
                hexBuilder.append("0");
            hexBuilder.append(hex);
        }
		return hexBuilder.toString();		

	}
    
    /**
     * 
     * @param success true if Advertisement is presented, otherwise false.
     */
    void notifyResult(boolean success, final ViewGroup adView) {
        // Stops the request timeout first, so a timeout cannot follow a result that has already
        // been given.
        shoutdownTimer();
        if (activity == null || activity.isFinishing())
            return;
        if (adsMogoCoreListener == null)
        	return;
		if (!success) {
			adsMogoCoreListener.requestAdFail(adView);
		} else {
			// A banner success also passes the pixel size worked out in handle(). An interstitial
			// (128) success passes only the view. Any other ad type gets no success callback.
			if (configCenter.getAdType() == 2) {
				adsMogoCoreListener.requestAdSuccess(adView, 115, (int) adWidth,(int) adHeight);
			} else if (configCenter.getAdType() == 128) {
				adsMogoCoreListener.requestAdSuccess(adView, 115);
			}
		}
		// Clearing the listener makes any later call stop at the null check above, so each handled
		// request reports at most one result.
		adsMogoCoreListener = null;
	}

	/**
	 * Builds the ad web view and loads the given html into it.
	 */
	void createWebView(String html) {
		if (activity != null) {
			webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			// The page can call adsmogoImageOnload and adsmogoImageOnError through the name
			// "javaScriptInterface" to report whether its image loaded.
			webView.addJavascriptInterface(new MyJavaScriptInterface(this), "javaScriptInterface");
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setWebViewClient(new AdWebViewClient(this, (byte) 0));
			// Only HTML-body ads (display type 3) get a touch listener on the whole view.
			if (adInfo != null && adInfo.getAd_type() == 3) {
				webView.setOnTouchListener(new AdTouchListener(this));
			}
		}
	}
	
	/**
	 * Sends the click count to the banner or interstitial core, matching the config's ad type.
	 * Nothing is counted if the weak reference is missing or cleared.
	 */
	private void reportClick() {
		if (configCenter.getAdType() == 2) {
			if (adsMogoCoreReference != null) {
				AdsCore adsCore = adsMogoCoreReference.get();
				if (adsCore != null) {
					adsCore.countClick(getRation());
				}
			}
		} else if (configCenter.getAdType() == 128) {
			if (adsMogoInterstitialCoreReference != null) {
				AdsInterstitialCore adsCore = adsMogoInterstitialCoreReference.get();
				if (adsCore != null) {					
					adsCore.countClick(getRation());
				}
			}
		}
	}
	/**
	 * response click
	 */
	public final void openClickTarget() {
		// The interstitial is closed before the activity check, so it closes even when no click
		// target can be opened.
		if(configCenter.getAdType() == 128){
			closeInterstitialAD();
		}
        if (activity == null)
            return;
        if (adInfo!=null && adInfo.getClick_count().size() > 0) {
        	// clickPending is reset to true only in handle(), so trackers go out at most once
        	// between two requests, however many times the ad is clicked.
        	if (clickPending) {
	    		ClickEventTask clickTask = new ClickEventTask(this, adInfo.getClick_count());
	    		clickTask.start();
        		clickPending = false;
        	}
        }
        // SMS (5), video (4) and audio (6) clicks count the click at once, before the intent is
        // started, so the count stands even if no app can take the intent.
        if(adInfo != null && adInfo.getClick_type() == 5 ){
            reportClick();
            try {
                Uri smsToUri = Uri.parse("smsto:" + adInfo.getSms_tel());
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", adInfo.getSms_text());
                activity.startActivity(intent); // start send sms
            } catch (Exception e) {
                L.w("AdsMOGO SDK", "beiJingMoblie API send sms error ",e);
            }
        }else if (adInfo != null && adInfo.getClick_type() == 4 ){
            reportClick();
            try{
                Intent mIntent   =   new   Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.setDataAndType(Uri.parse(adInfo.getUrl()), "video/*");
                activity.startActivity(mIntent);
            }catch(Exception e){
                L.w("AdsMOGO SDK", "beiJingMoblie API video error ", e);
            }
        }else if (adInfo != null && adInfo.getClick_type() == 6 ){
            reportClick();
            try{
                Intent mIntent   =   new   Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.setDataAndType(Uri.parse(adInfo.getUrl()), "audio/*");
                activity.startActivity(mIntent);
            }catch(Exception e){
                L.w("AdsMOGO SDK", "BeiJingMobile API audio error ", e);
            }
        }
        else{

            // For all other click types the link opens in AdsWebView. This adapter is registered
            // under its toString() key so the web view can reach it, and onPageComplete counts the
            // click later.
            AdapterRegistry2.getInstance();
            String key = toString();
            try {
                Intent intent = new Intent(activity, AdsWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("link", adInfo.getUrl());
                AdapterRegistry2.getAdapters().put(key, this);
                bundle.putString("sendClickSingleton", key);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                // If AdsWebView cannot start, the registry entry is removed, the URL is sent to
                // any app that can view it, and the click is counted here instead.
                AdapterRegistry2.getAdapters().remove(key);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(adInfo.getUrl()));
                activity.startActivity(intent);
                reportClick();

            }
        }
    }
		
    @Override
    public void finish() {}
    
    @Override
    public void onPageComplete() {
        // Counts the click for links opened in AdsWebView, which finish through this callback.
        reportClick();
    }

    @Override
    public Ration click() {
        return null;
    }
    
    @Override
    public void handle() {
        L.d("AdsMOGO SDK", "BeiJingMobile API");
        // Each missing dependency ends the call silently, with no failure reported to the
        // listener.
        configInterface = adsMogoConfigInterfaceReference.get();
        if (configInterface == null)
            return;
        WeakReference activityReference = configInterface.getActivityReference();
        if (activityReference == null)
            return;
        activity = (Activity) activityReference.get();
        if (activity == null)
            return;
        TaskScheduler scheduler = configInterface.getScheduler();
        if (scheduler == null)
            return;
        configCenter = configInterface.getAdsConfigCenter();
        if(configCenter == null)
    		return;
        // Re-arms the click trackers for the new ad.
        clickPending = true;
        if (configCenter.getAdType() == 2) {
			// Only banners get a timeout, eight seconds longer than TIMEOUT_TIME, and a 320 by 50
			// size scaled to screen pixels by density.
			startTimer(TIMEOUT_TIME + 8000);
			density = AdsScreenCalc.getDensity(activity);
			adHeight = AdsScreenCalc.convertToScreenPixels(50, density);
			adWidth = AdsScreenCalc.convertToScreenPixels(320, density);
		}
        ApiRequestTask apiRequest = new ApiRequestTask(this);
        // The request runs with no delay. A true return from schedule is treated as a failure and
        // reported at once with no view.
        if (scheduler.schedule(apiRequest, 0L, TimeUnit.SECONDS)) {
            notifyResult(false, null);
        }
    }
    
    @Override
    public void clearCache() {
        // Only drops the reference; the WebView itself is not destroyed here.
        if (webView != null) {
            webView = null;
        }
    }
}
