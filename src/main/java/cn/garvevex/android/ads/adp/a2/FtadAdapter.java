/*
 * Requests one banner ad over HTTP, parses the first ad entry of the JSON reply and turns it into
 * a 320 by 50 HTML snippet for a WebView. handle() runs first. It resolves the activity, scheduler
 * and config center from weak references, reads the device user agent from a short-lived WebView,
 * starts the timeout timer and schedules an FtadRequestTask bound to this adapter. requestAd
 * builds the POST, parses the reply into adResult and posts the HTML through the config
 * interface's handler as an FtadDisplayRunnable; loadAdContent builds the WebView that shows it.
 * Failures inside requestAd go to notifyResult, which stops the timer and reports to the listener
 * at most once.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.FtadAd;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;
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

/**
 * ad platform  FXrXaXcXtXaXl Api Adapter class <br>
 * control the processing flow of FXrXaXcXtXaXl <br>
 * eg. <br>
 * 1.reset the settings of FXrXaXcXtXaXl<br>
 * 2.request API <br>
 * 3.parse the result of API<br>
 *
 */
public class FtadAdapter extends AdsAdapter {

	/**
	 * Filled in by handle; requestAd and notifyResult read them afterwards.
	 */
	Activity activity;
	AdsConfigInterface configInterface;
	AdsConfigCenter configCenter;

	/**
	 * Comma-separated type lists sent as the adtype and adclicktype form fields; handle resets
	 * them to these same values.
	 */
	String adTypes = "1,2,3";
	String adClickTypes = "1,2,3,4";

	/**
	 * Set by requestAd from parseAd and read when choosing the HTML layout.
	 */
	FtadAd adResult = null;

	/**
	 * Banner size in screen pixels, converted in handle from 320 by 50 at the device density and
	 * reported to the listener on success.
	 */
	private int adWidth;

	private int adHeight;

	/**
	 * the UA sent with the API request
	 */
	String userAgent = "";
	/**
	 * Device density from AdsScreenCalc, used only for the size conversion in handle.
	 */
	private double density;
	/**
	 * Exists only inside handle, long enough to read the default user agent string; it is then
	 * destroyed and set back to null.
	 */
	private static WebView uaWebView;
	/**
	 * Created by loadAdContent, released by clearCache and handed to the listener on timeout, so
	 * it is null until content has loaded.
	 */
	private WebView adWebView;

	public FtadAdapter(AdsConfigInterface configInterface, Ration ration) {
		super(configInterface, ration);
		L.i("AdsMOGO SDK", "Create FXrXaXcXtXaXlApiAdapter");
	}

	@Override
	public void finish() {
		// With the listener gone, any later notifyResult still stops the timer but skips the
		// callback.
		adsMogoCoreListener = null;
	}

	/**
	 * analysis FXrXaXcXtXaXl JSON data
	 * @param ads JSON data of FXrXaXcXtXaXl
	 * @return Ad built from the first entry, null if there is no entry or it lacks a field
	 */
	private static FtadAd parseAd(JSONArray ads) {
		FtadAd result = null;
		// An empty array returns null before any field is read, and only the entry at index 0 is
		// used; later entries are ignored.
		if (ads == null | TextUtils.isEmpty(ads.toString())
				| ads.length() <= 0)
			return null;
		try {
			JSONObject ad = null;
			// getString and getInt throw when a key is absent, so a single missing field discards
			// the whole ad through the catch below.
			result = new FtadAd();
			ad = ads.getJSONObject(0);
			result.setAdviewparam1(ad.getString("adviewparam1"));
			result.setAdviewparam2(ad.getString("adviewparam2"));
			result.setAdviewurl1(ad.getString("adviewurl1"));
			result.setAdviewurl2(ad.getString("adviewurl2"));
			result.setAdclicktype(ad.getString("adclicktype"));
			result.setAdclickslogan(ad.getString("adclickslogan"));
			result.setAdclickurl1(ad.getString("adclickurl1"));
			result.setAdclickurl2(ad.getString("adclickurl2"));
			result.setAdclickurl3(ad.getString("adclickurl3"));
			result.setAdviewtype(ad.getInt("adviewtype"));
			result.setAdtitle(ad.getString("adtitle"));
			result.setBeacon(ad.getString("beacon"));
			result.setAddesc(ad.getString("addesc"));

		} catch (JSONException e) {
			L.w("AdsMOGO SDK", "FXrXaXcXtXaXl analysis ftad Fail :" + e);
			result = null;
		}
		return result;
	}

	/**
	 * request the API, parse the ad and post its HTML for display
	 * @param pid placement id sent to the API
	 */
	void requestAd(String pid) {
		// Connect and read timeouts both use TIMEOUT_TIME from the base adapter; each call builds
		// its own client and shuts it down in finally.
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		if (TextUtils.isEmpty("http://www.admarket.mobi/ftad/apiadreq")) {
			L.w("AdsMOGO SDK",
					"FXrXaXcXtXaXl request Fail at URl err:http://www.admarket.mobi/ftad/apiadreq");
			notifyResult(false, null);
			return;
		}
		HttpPost httpPost = new HttpPost("http://www.admarket.mobi/ftad/apiadreq");
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("version", "2.0"));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("adtype", adTypes));
		params.add(new BasicNameValuePair("adclicktype", adClickTypes));
		params.add(new BasicNameValuePair("devicename", Build.MODEL));
		params.add(new BasicNameValuePair("deviceos", "android" + Build.VERSION.RELEASE));
		// deviceua is sent only when handle captured a non-empty user agent.
		if (!TextUtils.isEmpty(userAgent)) {
			params.add(new BasicNameValuePair("deviceua", userAgent));
		}
		// udid carries the config center's app id and mac carries the MAC-derived id, both only
		// when handle found an activity.
		if (activity != null) {
			params.add(new BasicNameValuePair("udid", configCenter.getAppid()));
			params.add(new BasicNameValuePair("mac", GetUserInfo.getIDByMAC(activity)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String json = EntityUtils.toString(response.getEntity());
				if (TextUtils.isEmpty(json)) {
					L.w("AdsMOGO SDK", "FXrXaXcXtXaXl request Fail at json is null");
					notifyResult(false, null);
				} else {
					try {
						// The reply must nest an adcontent array under ftad and then adcontents; a
						// missing level raises JSONException here.
						adResult = parseAd(new JSONObject(json).getJSONObject("ftad")
								.getJSONObject("adcontents").getJSONArray("adcontent"));
					} catch (JSONException e) {
						L.w("AdsMOGO SDK", "FXrXaXcXtXaXl analysis json Fail :" + e);
						notifyResult(false, null);
					}
				}
				if (adResult != null) {
					// The bare header and style are kept unchanged when the view type is none of 1
					// to 3.
					String html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
					// Type 1 centres the title in a 320x50 box, type 2 puts a 45x45 image from
					// adviewurl2 beside adviewparam1, and type 3 shows adviewurl1 as a 320x50
					// image; these are CSS sizes, not the density-scaled adWidth and adHeight.
					switch (adResult.getAdviewtype()) {
					case 1:
						// Values pass through htmlText, so quotes and angle brackets in ad text
						// are entity-encoded before they reach the markup.
						html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
								+ String.format("<a href='www.baidu.com'><div style='width:%dpx;height:%dpx;'><p style='line-height:%dpx;text-align:center'>%s</p></div></a>",
										Integer.valueOf(320), Integer.valueOf(50), Integer.valueOf(50),
										htmlText(adResult.getAdtitle()));
						break;
					case 2:
						html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
								+ String.format("<a href='www.baidu.com'><div style='width:%dpx;height:%dpx;'><img style='width:%dpx;height:%dpx;float:left;padding:2px' src='%s'></img> <p style='line-height:%dpx;color:#000;'>%s</p></div></a>",
										Integer.valueOf(320), Integer.valueOf(50), Integer.valueOf(45),
										Integer.valueOf(45), htmlText(adResult.getAdviewurl2()), Integer.valueOf(50),
										htmlText(adResult.getAdviewparam1()));
						break;
					case 3:
						html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
								+ String.format("<a href='www.baidu.com'><img width='%d' height='%d' src='%s'></img></a>",
										Integer.valueOf(320), Integer.valueOf(50), htmlText(adResult.getAdviewurl1()));
						break;
					default:
						break;
					}
					// view type 4 is not displayed
					if (configInterface != null && adResult.getAdviewtype() != 4) {
						Handler handler = configInterface.getHandler();
						if (handler != null) {
							handler.post(new FtadDisplayRunnable(this, html));
						}
					}
				} else {
					// This can follow an earlier notifyResult for the same reply; since
					// notifyResult clears the listener, only the first report reaches it.
					L.w("AdsMOGO SDK", "FXrXaXcXtXaXl request Fail at ftadAD is null");
					notifyResult(false, null);
				}
			} else {
				L.w("AdsMOGO SDK",
						"FXrXaXcXtXaXl request Fail at StatusCode:" + response.getStatusLine().getStatusCode());
				notifyResult(false, null);
			}
		} catch (Exception e) {
			L.w("AdsMOGO SDK", "FXrXaXcXtXaXl request Fail :" + e);
			notifyResult(false, null);
		} finally {
			// Runs on every path, including after an exception, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Null is passed through unchanged instead of being handed to TextUtils.htmlEncode.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * send the result，cancel the timer
	 * @param success is success or not
	 * @param view you need to show view
	 */
	final void notifyResult(boolean success, ViewGroup view) {

		// The timer is stopped on every call, even when no listener remains to hear the result.
		shoutdownTimer();
		// Reports only while the activity is alive and a listener is set; clearing the listener
		// afterwards makes the result one-shot.
		if (activity != null && !activity.isFinishing()
				&& adsMogoCoreListener != null) {
			if (!success) {
				adsMogoCoreListener.requestAdFail(view);
			} else {
				adsMogoCoreListener.requestAdSuccess(view,
						50, adWidth, adHeight);
			}
			adsMogoCoreListener = null;
		}
	}
	
	/**
	 * Fires a GET and discards the response; errors are only logged. Being static, it needs no
	 * adapter instance.
	 */
	public static void loadUrl(String url) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(url);
		try {
			httpclient.execute(httpGet);
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "FXrXaXcXtXaXl load URL err:" + e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * count the click
	 */
	public final void countClick() {
		// Clicks are counted only for ad type 2, and only while the core can still be reached
		// through its weak reference.
		if (configCenter != null && configCenter.getAdType() == 2) {
			AdsCore core = adsMogoCoreReference.get();
			if (core == null) {
				return;
			}
			core.countClick(getRation());
		}
	}

	public final void loadAdContent(String content) {
		// Does nothing for empty content or before handle has set the activity; otherwise each
		// call replaces adWebView with a new WebView.
		if (TextUtils.isEmpty(content) || activity == null)
			return;
		adWebView = new WebView(activity);
		// Color.alpha(0) yields 0, which as an ARGB colour is fully transparent.
		adWebView.setBackgroundColor(Color.alpha(0));
		adWebView.setWebViewClient(new FtadWebViewClient(this, (byte) 0));
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		adWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	@Override
	public void clearCache() {
		if (adWebView != null){
			// The view reference is dropped after clearing, so a later timeout reports a null
			// view.
			adWebView.clearCache(true);
			adWebView.clearView();
			adWebView = null;
		}
	}

	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void handle() {
		// Each failed lookup returns silently, without starting the timer or notifying the
		// listener.
		configInterface = adsMogoConfigInterfaceReference.get();
		if (configInterface == null)
			return;
		WeakReference<Activity> activityReference = configInterface.getActivityReference();

		if (activityReference == null)
			return;
		activity = activityReference.get();
		if (activity == null)
			return;

		TaskScheduler scheduler = configInterface.getScheduler();
		if (scheduler == null)
			return;

		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null)
			return;
		density = AdsScreenCalc.getDensity(activity);

		uaWebView = new WebView(activity);
		this.userAgent = activity == null ? "" : uaWebView.getSettings().getUserAgentString();
		uaWebView.destroy();
		uaWebView = null;
		// Only ad type 2 is served; the timer runs 8000 ms longer than each HTTP timeout.
		if (configCenter.getAdType() == 2) {
			startTimer(TIMEOUT_TIME + 8000);
			adTypes = "1,2,3";
			adClickTypes = "1,2,3,4";
			adHeight = AdsScreenCalc.convertToScreenPixels(50, density);
			adWidth = AdsScreenCalc.convertToScreenPixels(320, density);

			if (scheduler
					.schedule(new FtadRequestTask(this, getRation()),
							0, TimeUnit.SECONDS)) {

				this.notifyResult(false, null);
			}
		} else {
			// Any other ad type fails at once.
			L.e("AdsMOGO SDK", "nonsupport type");
			notifyResult(false, null);
		}
	}

	@Override
	public void onPageComplete() {
		// A finished page load is counted as a click through countClick.
		countClick();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "FXrXaXcXtXaXl API time out");
		// The view sent with the failure is null if loadAdContent never ran.
		notifyResult(false, adWebView);
	}
}
