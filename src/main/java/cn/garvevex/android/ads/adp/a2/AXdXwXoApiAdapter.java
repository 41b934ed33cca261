/*
 * Fetches a single banner ad from a remote ad server over HTTP and handles clicks on it for the ad
 * core. handle gathers the activity, scheduler and config from the weakly held config interface,
 * starts a timeout timer, reads the WebView user agent and schedules a RequestTask. requestAd
 * posts device and screen parameters, parses the JSON reply with parseAd, and on success posts a
 * ShowAdTask to the config handler. Every outcome goes through notifyResult, which stops the timer
 * and reports to the core listener at most once. The static fields carry the previous ad's id,
 * shown flag and click flag into the next request, and handleClick acts on the ad's action type.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.SendClickRegistry;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.service.UpdateService;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.AXdXwXo;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AXdXwXoApiAdapter extends AdsAdapter {
	Activity activity;
	String userAgent;
	AdsConfigCenter configCenter;
	AdsConfigInterface configInterface;
	/**
	 * Parsed ad. parseAd sets it and sets it back to null when parsing fails, and requestAd and
	 * handleClick check it before use.
	 */
	AXdXwXo ad;
	private double density;
	private WebView userAgentWebView;
	/**
	 * Banner size in screen pixels, computed in handle from 320 by 50 and the screen density. It
	 * is reported to the listener on success.
	 */
	private int adHeight;
	private int adWidth;
	WebView webView;
	
	/**
	 * These are shared by every instance. notifyResult stores the ad id and "1" on success,
	 * handleClick sets clickReported to "1", and requestAd sends all three as "id|shown|clicked"
	 * and then clears them. A first request therefore sends "||".
	 */
	static String cachedAdId = "";
	static String cachedAdShown = "";
	static String clickReported = "";

	@Override
	public void clearCache(){
		// Clears the shown content and drops the reference so the view can be released.
		if ( (webView != null)){
			webView.clearView();
			webView = null;
		}
	}

	public AXdXwXoApiAdapter(AdsConfigInterface configInterface,
			Ration ration){
		super(configInterface, ration);
		L.i("AdsMOGO SDK", "Create AXdXwXoApiAdapter");
	}

	@Override
	public Ration click(){
		// Clicks are handled by the static handleClick instead, so this always returns null.
		return null;
	}

	@Override
	public void finish(){
	}

	@Override
	public void handle(){
		// Each dependency comes from a weak or nullable reference. If any one is missing, the
		// method returns without starting a timer or reporting any result.
		configInterface = adsMogoConfigInterfaceReference.get();
		if (configInterface == null)
			return;
		WeakReference activityReference = configInterface
				.getActivityReference();
		if (activityReference == null)
			return;
		activity = ((Activity) activityReference.get());
		if (activity == null)
			return;
		TaskScheduler taskScheduler = configInterface.getScheduler();
		if (taskScheduler == null)
			return;
		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}
		// Only ad type 2 is served. Any other type is reported as a failure before a timer or
		// request is started.
		if (configCenter.getAdType() != 2){
			L.e("AdsMOGO SDK", "nonsupport type");
			notifyResult(false,null);	
			return;
		}
		// The timer allows 8000 beyond TIMEOUT_TIME because the HTTP request itself uses
		// TIMEOUT_TIME for both connect and read. If no result arrives in time, requestTimeOut
		// reports failure.
		startTimer(TIMEOUT_TIME + 8000);
		density = AdsScreenCalc.getDensity(activity);
	    	adHeight = AdsScreenCalc.convertToScreenPixels(50, density);
	    	adWidth = AdsScreenCalc.convertToScreenPixels(320, density);
		String ua;
		if (this.activity == null) {
			ua = "";
		} else {
			// a throwaway WebView is only used to read the default user agent
			userAgentWebView = new WebView(this.activity);
			String userAgentString = userAgentWebView.getSettings().getUserAgentString();
			userAgentWebView.destroy();
			userAgentWebView = null;
			// The user agent is URL-encoded before it is stored. requestAd later sends it as the
			// ua parameter.
			ua = encodeUrl(userAgentString);
		}
		userAgent = ua;
		if (taskScheduler.schedule(new RequestTask(this,
				getRation()), 0L, TimeUnit.SECONDS))
			notifyResult(false,null);
	}

	@Override
	public void onPageComplete(){
		reportClick();
	}
	
	/**
	 * Stops the timer first so a late timeout cannot fire after a result. The method returns
	 * without reporting if the activity is gone or finishing, or if the listener was already
	 * cleared. Clearing the listener at the end makes later calls do nothing except stop the
	 * timer. This covers a timeout after a result and requestAd's second failure call after a JSON
	 * error.
	 */
	final void notifyResult(boolean success,ViewGroup  adsViewGroup){
		shoutdownTimer();
		if ((this.activity == null) || (activity.isFinishing())
				|| (adsMogoCoreListener == null)){
			return;
			}
		if (!success) {
			adsMogoCoreListener.requestAdFail(adsViewGroup);
		} else {
			// A success records this ad's id and a shown flag, so the next request can report
			// them.
			if (ad != null) {
				cachedAdId = ad.getAdid();
				cachedAdShown = "1";
			}
			adsMogoCoreListener.requestAdSuccess(adsViewGroup,
					33, this.adWidth, this.adHeight);
		}
		adsMogoCoreListener = null;
	}

	@Override
	public void requestTimeOut(){
		L.e("AdsMOGO SDK", "axdxwxo API time out");
		notifyResult(false,webView);
	}
	
	final void reportClick(){
        // The click is counted through the core only while the core is still reachable. Otherwise
        // it is dropped.
        AdsCore core =this.adsMogoCoreReference.get();
        if(core!=null){
                core.countClick(getRation());
        }
	}

	/**
	 * Runs the whole blocking exchange on the calling thread. Every failure path, including a
	 * thrown exception, ends in notifyResult(false, null).
	 */
	static void requestAd(AXdXwXoApiAdapter adapter, String pid) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// TIMEOUT_TIME bounds both the connection setup and each socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		if (TextUtils.isEmpty("http://a-ad.adwo.com:18080/adserver")) {
			L.w("AdsMOGO SDK", "axdxwxo request Fail at URl is null");
			adapter.notifyResult(false, null);
			return;
		}
		HttpPost post = new HttpPost("http://a-ad.adwo.com:18080/adserver");
		ArrayList<BasicNameValuePair> params = null;
		// The form parameters are built only when the activity is present.
		if (adapter.activity != null) {
			params = new ArrayList<BasicNameValuePair>();
			String ipAddress = GetUserInfo.getIpAddress();
			String imei = GetUserInfo.getImei(adapter.activity);
			String androidId = GetUserInfo.getAndroidId(adapter.activity);
			double screenDensity = AdsScreenCalc.getDensity(adapter.activity);
			String sdCard = GetUserInfo.IsCanUseSdCard() ? "1" : "0";
			// A network type of "2" is sent as net=1, and any other value as net=0.
			String net = GetUserInfo.getNetworkType(adapter.activity).equals("2") ? "1" : "0";
			String osVersion = Build.VERSION.RELEASE;
			String manufacturer = encodeUrl(Build.MANUFACTURER);
			String model = encodeUrl(Build.MODEL);
			String mccMnc = GetUserInfo.getMccInfo(adapter.activity) + "_" + GetUserInfo.getMncInfo(adapter.activity);
			String languageCountry = GetUserInfo.getLanguageCountry();
			String latitudeAndlongitude = adapter.configCenter.getLatitudeAndlongitude();
			String os = encodeUrl("android");
			params.add(new BasicNameValuePair("pid", pid));
			params.add(new BasicNameValuePair("pit", "6"));
			params.add(new BasicNameValuePair("muip", ipAddress));
			params.add(new BasicNameValuePair("muid", imei));
			params.add(new BasicNameValuePair("aid", androidId));
			params.add(new BasicNameValuePair("s", "" + screenDensity));
			params.add(new BasicNameValuePair("ua", adapter.userAgent));
			params.add(new BasicNameValuePair("sd", sdCard));
			params.add(new BasicNameValuePair("net", net));
			params.add(new BasicNameValuePair("osv", osVersion));
			params.add(new BasicNameValuePair("manu", manufacturer));
			params.add(new BasicNameValuePair("bn", model));
			params.add(new BasicNameValuePair("mcc_mnc", mccMnc));
			// report the previous ad's id, show and click state, then reset them
			params.add(new BasicNameValuePair("ads", cachedAdId + "|" + cachedAdShown + "|" + clickReported));
			cachedAdId = "";
			cachedAdShown = "";
			clickReported = "";
			params.add(new BasicNameValuePair("l", languageCountry));
			params.add(new BasicNameValuePair("loc", latitudeAndlongitude));
			params.add(new BasicNameValuePair("os", os));
			// Width and height are added only when the helper returns at least two values.
			int[] widthAndHeight = AdsScreenCalc.getWidthAndHeight(adapter.activity);
			if (widthAndHeight.length > 1) {
				String width = "" + widthAndHeight[0];
				String height = "" + widthAndHeight[1];
				params.add(new BasicNameValuePair("w", width));
				params.add(new BasicNameValuePair("h", height));
			}
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			// Any status other than 200 is a failure, and the body is not read.
			if (response.getStatusLine().getStatusCode() != 200) {
				L.w("AdsMOGO SDK",
						"axdxwxo request Fail at StatusCode:" + response.getStatusLine().getStatusCode());
				adapter.notifyResult(false, null);
				return;
			}
			String json = EntityUtils.toString(response.getEntity());
			if (TextUtils.isEmpty(json)) {
				L.w("AdsMOGO SDK", "axdxwxo request Fail at json is null");
				adapter.notifyResult(false, null);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(json);
					// getString throws when resultcode is missing, and that is caught below. Only
					// "1" counts as success, so {"resultcode":"0"} is logged and reported as a
					// failure.
					String resultcode = jsonObject.getString("resultcode");
					if (resultcode.equals("1")) {
						// parseAd leaves ad null when the ad object is malformed. That case falls
						// through to the null check below.
						adapter.parseAd(jsonObject.getJSONObject("ad"));
					} else {
						L.e("AdsMOGO SDK", "axdxwxo fail at:" + resultcode);
						adapter.notifyResult(false, null);
					}
				} catch (JSONException e) {
					L.w("AdsMOGO SDK", "axdxwxo analysis json Fail :" + e);
					adapter.notifyResult(false, null);
				}
			}
			// A parsed ad is shown later on the handler's thread, and success is not reported
			// here. Any earlier failure also reaches the null check below, where the repeated
			// notifyResult finds the listener already cleared.
			if (adapter.ad != null) {
				if (adapter.configInterface != null) {
					Handler handler = adapter.configInterface.getHandler();
					if (handler != null) {
						handler.post(new ShowAdTask(adapter));
					}
				}
				return;
			}
			L.e("AdsMOGO SDK", "axdxwxo fail at axdxwxo is null");
			adapter.notifyResult(false, null);
		} catch (Exception e) {
			L.w("AdsMOGO SDK", "axdxwxo request Fail :" + e);
			adapter.notifyResult(false, null);
		} finally {
			// The finally block shuts down the client on every path, including the early returns
			// inside the try.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * First requests the charge URL, then acts according to the ad's action type and finally fires
	 * the click beacons. The early returns for a missing activity, ad, action type or malformed
	 * click info skip the beacons.
	 */
	static void handleClick(AXdXwXoApiAdapter adapter) {
		if (adapter.activity == null) {
			L.e("AdsMOGO SDK", "axdxwxo click activity is null");
			return;
		}
		if (adapter.ad == null) {
			L.e("AdsMOGO SDK", "axdxwxo click axdxwxo is null");
			return;
		}
		String chargeurl = adapter.ad.getChargeurl();
		if (!TextUtils.isEmpty(chargeurl)) {
			// loadUrl blocks until the charge request finishes or times out, before any action is
			// launched.
			loadUrl(chargeurl);
		}
		String actiontype = adapter.ad.getActiontype();
		if (TextUtils.isEmpty(actiontype)) {
			L.e("AdsMOGO SDK", "axdxwxo click actiontype is null");
			return;
		}
		String adclickinfo = adapter.ad.getAdclickinfo();
		// The click flag is set as soon as an action type exists, even if no branch below launches
		// anything.
		clickReported = "1";
		if (!TextUtils.isEmpty(adclickinfo)) {
			// Type 1 opens the link in the in-app web view. The adapter is registered under its
			// toString key, and that key travels in the extras. If launching throws, the
			// registration is removed, the system viewer is opened and the click is counted
			// directly.
			if (actiontype.equals("1")) {
				SendClickRegistry.init();
				String key = adapter.toString();
				try {
					SendClickRegistry.getAdapters().put(key, adapter);
					Intent intent = new Intent(adapter.activity, AdsWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("link", adclickinfo);
					bundle.putString("sendClickSingleton", key);
					intent.putExtras(bundle);
					adapter.activity.startActivity(intent);
				} catch (Exception e) {
					SendClickRegistry.getAdapters().remove(key);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(adclickinfo));
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				}
			} else if (actiontype.equals("3")) {
				// Type 3 links that end in ".apk", in any case such as "X.APK", go to the download
				// service. Other type 3 links are handled the same way as type 1.
				if (adclickinfo.toLowerCase().endsWith(".apk")) {
					try {
						Intent intent = new Intent(adapter.activity, UpdateService.class);
						intent.putExtra("mogo_title", "APK");
						intent.putExtra("mogo_link", adclickinfo);
						adapter.activity.startService(intent);
						adapter.reportClick();
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(adclickinfo));
						adapter.activity.startActivity(intent);
						adapter.reportClick();
					}
				} else {
					SendClickRegistry.init();
					String key = adapter.toString();
					try {
						SendClickRegistry.getAdapters().put(key, adapter);
						Intent intent = new Intent(adapter.activity, AdsWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("link", adclickinfo);
						bundle.putString("sendClickSingleton", key);
						intent.putExtras(bundle);
						adapter.activity.startActivity(intent);
					} catch (Exception e) {
						SendClickRegistry.getAdapters().remove(key);
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(adclickinfo));
						adapter.activity.startActivity(intent);
						adapter.reportClick();
					}
				}
			} else if (actiontype.equals("8")) {
				try {
					// Type 8 opens the dialer with the click info as the number, without placing
					// the call.
					Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + adclickinfo));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.e("AdsMOGO SDK", "Can't call");
				}
			} else if (actiontype.equals("9")) {
				// Type 9 expects "lat;lng|extra". For example, "39.9;116.4|Shop" becomes
				// geo:39.9,116.4. If the first part has fewer than two ';' pieces, the method
				// returns and no beacons are sent.
				String[] parts = adclickinfo.split("[|]");
				if (parts == null || parts.length <= 0) {
					return;
				}
				String[] coordinates = parts[0].split(";");
				if (coordinates == null || coordinates.length < 2) {
					return;
				}
				try {
					Uri uri = Uri.parse("geo:" + coordinates[0] + "," + coordinates[1]);
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.e("AdsMOGO SDK", "Can't open map");
				}
			} else if (actiontype.equals("10")) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.WEB_SEARCH");
					// Type 10 starts a web search with the click info as the query.
					intent.putExtra("query", adclickinfo);
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.e("AdsMOGO SDK", "Can't search");
				}
			} else if (actiontype.equals("12")) {
				try {
					// Type 12 expects "number|body". If there are fewer than two parts, nothing is
					// launched, but the beacons still fire.
					String[] parts = adclickinfo.split("[|]");
					if (parts.length >= 2) {
						Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + parts[0]));
						intent.putExtra("sms_body", parts[1]);
						adapter.activity.startActivity(intent);
						adapter.reportClick();
					}
				} catch (Exception e) {
					L.e("AdsMOGO SDK", "Cannot send a message");
				}
			} else if (actiontype.equals("13")) {
				// Type 13 expects "to|subject|body": parts[1] becomes the subject and parts[2] the
				// text. If there are fewer than three parts, the method returns before the
				// beacons.
				String[] parts = adclickinfo.split("[|]");
				if (parts.length < 3) {
					return;
				}
				try {
					Intent intent = new Intent("android.intent.action.SENDTO");
					intent.setData(Uri.parse("mailto:" + parts[0]));
					intent.putExtra("android.intent.extra.TEXT", parts[2]);
					intent.putExtra("android.intent.extra.SUBJECT", parts[1]);
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.e("AdsMOGO SDK", "Can't send email");
				}
			} else if (actiontype.equals("14")) {
				try {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(adclickinfo));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// setDataAndType replaces the data set in the constructor and adds the MIME
					// type. Type 14 uses video and type 15 uses audio.
					intent.setDataAndType(Uri.parse(adclickinfo), "video/*");
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.w("AdsMOGO SDK", "onclick open activity err:" + e);
				}
			} else if (actiontype.equals("15")) {
				try {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(adclickinfo));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse(adclickinfo), "audio/*");
					adapter.activity.startActivity(intent);
					adapter.reportClick();
				} catch (Exception e) {
					L.w("AdsMOGO SDK", "onclick open activity err:" + e);
				}
			}
		}
		// Click beacons are sent on a separate BeaconThread. Action types that match no branch
		// above still reach this point.
		String[] beaconurl = adapter.ad.getBeaconurl();
		int beaconurlCount = beaconurl.length;
		new BeaconThread(adapter, beaconurlCount, beaconurl).start();
	}

	/**
	 * All six string fields and both arrays are required. Each array entry must be an object with
	 * a "url" key. Any missing key throws, and ad is then reset to null instead of being left half
	 * filled.
	 */
	private void parseAd(JSONObject jsonAdData){
		try{
			ad = new AXdXwXo();
			ad.setActiontype(jsonAdData.getString("actiontype"));
			ad.setAdclickinfo(jsonAdData.getString("adclickinfo"));
			ad.setAdid(jsonAdData.getString("adid"));
			ad.setAdtype(jsonAdData.getString("adtype"));
			ad.setAdurl(jsonAdData.getString("adurl"));
			ad.setChargeurl(jsonAdData.getString("chargeurl"));
			JSONArray showbeaconurlArray = jsonAdData.getJSONArray("showbeaconurl");
			int showbeaconurlCount = showbeaconurlArray.length();
			String[] showbeaconurl = new String[showbeaconurlCount] ;
			for(int i=0;i<showbeaconurlCount;i++){
				showbeaconurl[i] = showbeaconurlArray.getJSONObject(i).getString("url");
			}
			ad.setShowbeaconurl(showbeaconurl);
			JSONArray beaconurlArray = jsonAdData.getJSONArray("beaconurl");
			int beaconurlCount = beaconurlArray.length();
			String[] beaconurl = new String[beaconurlCount] ;
			for(int i=0;i<beaconurlCount;i++){
				beaconurl[i] = beaconurlArray.getJSONObject(i).getString("url");
			}
			ad.setBeaconurl(beaconurl);
		}catch(Exception e){
			L.e("AdsMOGO SDK", "axdxwxo analysisAdsJson err :"+e);
			ad = null;
		}
	}
	
	public static void loadUrl(String link) {// 发送url请求
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_TIME);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);
			HttpClient httpclient = new DefaultHttpClient(
					httpParams);
			// Only '|' and spaces are escaped. For example, "a|b c" becomes "a%7Cb+c". The
			// response is ignored, and any error is only logged.
			String url = link.replace("|", "%7C").replace(" ", "+");
			HttpGet getMethod = new HttpGet(
					url);
			@SuppressWarnings("unused")
			HttpResponse response = httpclient.execute(getMethod);
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "axdxwxo load URL err:" + e);
		}
	}
	
	static String encodeUrl(String s) {
		try {
			// If the charset is not supported, the input is returned unencoded.
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
