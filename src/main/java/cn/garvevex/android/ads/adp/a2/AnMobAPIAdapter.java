/*
 * Gets a banner ad through a two-step signed HTTP API and shows its HTML in a WebView. handle()
 * creates a fresh AnmobAdResponse, starts a 13 s timer and schedules AnmobRequestTask. requestAd
 * posts device parameters with SHA-1 and MD5 checks, and sendRequest copies the reply headers into
 * the shared adResponse. When the status is "0", a second signed POST fetches the ad body into
 * adResponse.data, and showBanner loads that HTML. notifyResult sizes the ad from the server's
 * headers, fires impression URLs on success and reports to the listener only once.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.location.LocationHelper;
import cn.garvevex.android.ads.encryption.MD5;
import cn.garvevex.android.ads.encryption.SHA1;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.AnmobAdResponse;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AnMobAPIAdapter extends AdsAdapter {
	Activity activity;
	AdsConfigInterface configInterface;
	AdsConfigCenter configCenter;
	double density;
	/**
	 * This field and ipAddress are static, so they are computed once and shared by every adapter
	 * instance. They are only recomputed while they are empty.
	 */
	static String locationStr;
	private double adHeight;
	private double adWidth;
	String requestUrl = "";
	AdSizeHelper sizeHelper;
	/**
	 * Appended to each SHA-1 digest before MD5 to form icheck, so it must match the key the server
	 * checks against.
	 */
	String signKey = "YOUR_SIGN_KEY";
	static String ipAddress;
	/**
	 * Created anew in each handle() call. requestAd, sendRequest and notifyResult all read or
	 * write it, so it must exist before the request task runs.
	 */
	AnmobAdResponse adResponse;
	private WebView webView;

	public AnMobAPIAdapter(AdsConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
		AdsLog.v("AdsMOGO SDK", "start Anmob API Adapter");
	}

	public Ration click() {
		return null;
	}

	// Builds the signed ad request, then fetches the ad body when the server answers with status 0
	static void requestAd(AnMobAPIAdapter adapter, String appKey) {
		Activity activity = adapter.activity;
		try {
			if (activity != null) {
				String host;
				if (adapter.getRation().testmodel) {
					host = "http://sapi.admore.cc";
				} else {
					host = "http://sapi.suizong.com";
				}
				if (TextUtils.isEmpty(ipAddress)) {
					ipAddress = localIpAddress();
				}
				// The banner width of 320 is passed in. aw and ah come from this helper and are
				// part of the signed fields.
				adapter.sizeHelper = new AdSizeHelper(adapter, 320);
				HashMap params = new HashMap();
				params.put("appkey", urlEncode(appKey));
				params.put("uuid", urlEncode(GetUserInfo.getDeviceID(adapter.activity)));
				params.put("client", "android");
				params.put("ip", urlEncode(ipAddress));
				params.put("os_ver", urlEncode(Build.VERSION.RELEASE));
				params.put("density", "" + adapter.density);
				int[] widthAndHeight = AdsScreenCalc.getWidthAndHeight(adapter.activity);
				params.put("aw", adapter.sizeHelper.getWidth());
				params.put("ah", adapter.sizeHelper.getHeight());
				if (widthAndHeight.length >= 2) {
					params.put("pw", "" + widthAndHeight[0]);
					params.put("ph", "" + widthAndHeight[1]);
				} else {
					params.put("pw", "");
					params.put("ph", "");
				}
				params.put("sdk_ver", urlEncode("MONGO_1.5.6"));
				// Sends "1" only when GetUserInfo reports network type "2", and "0" for every
				// other type.
				params.put("net", GetUserInfo.getNetworkType(adapter.activity).equals("2") ? "1" : "0");
				// pcheck is a SHA-1 over the twelve fields added so far, already URL-encoded, in
				// the fixed order set by hashParams. Fields added after this point are not covered
				// by the checks. icheck is the MD5 of pcheck followed by signKey.
				String pcheck = urlEncode(hashParams(params));
				params.put("pcheck", pcheck);
				params.put("icheck", urlEncode(MD5.MD5Encode(pcheck + adapter.signKey)));
				params.put("device", urlEncode(Build.MODEL));
				params.put("imei", urlEncode(GetUserInfo.getImei(adapter.activity)));
				params.put("operator", urlEncode(GetUserInfo.getImsi(adapter.activity).substring(0, 5)));
				params.put("Mac", urlEncode(GetUserInfo.getIDByMAC(adapter.activity)));
				String latitudeAndlongitude = adapter.configCenter.getLatitudeAndlongitude();
				if (!TextUtils.isEmpty(latitudeAndlongitude)) {
					// Expects "lat,lon". For example, "39.9,116.4" gives lat 39.9 and lon 116.4. A
					// value without a comma adds neither.
					String[] parts = latitudeAndlongitude.split(",");
					if (parts.length > 1) {
						params.put("lon", parts[1]);
						params.put("lat", parts[0]);
					}
				}
				try {
					// Built only when the static cache is empty. The config center's location
					// replaces the helper's own only when both its latitude and longitude are
					// positive.
					if (TextUtils.isEmpty(locationStr)) {
						Location mogoLocation = adapter.configCenter.getMogoLocation();
						LocationHelper locationHelper = new LocationHelper(adapter.activity);
						if (mogoLocation != null && mogoLocation != null && mogoLocation.getLatitude() > 0.0
								&& mogoLocation.getLongitude() > 0.0) {
							locationHelper.getInfo().location = mogoLocation;
						}
						locationStr = locationHelper.getInfo().build().toString();
						locationHelper.release();
					}
				} catch (Exception e) {
					AdsLog.e("AdsMOGO SDK", "anmob MogoLocationManager err:" + e);
				}
				if (!TextUtils.isEmpty(locationStr)) {
					AdsLog.v("AdsMOGO SDK", "anmob locationStr:" + locationStr);
					params.put("location", locationStr);
				}
				// HashMap iteration order is unspecified, so the form fields go out in no fixed
				// order. Only the signatures depend on a fixed field order.
				Iterator iterator = params.entrySet().iterator();
				ArrayList requestParams = new ArrayList();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					requestParams.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
				}
				adapter.requestUrl = host + "/libra-node-ads-frontend/union/webapi/get";
				adapter.sendRequest(requestParams, "request");
				// sendRequest has already run, so adResponse.status is set. Any HTTP, header or
				// I/O failure leaves it as "1".
				AdsLog.d("AdsMOGO SDK", "anmob reauest status is " + adapter.adResponse.status);
				if (!adapter.adResponse.status.equals("0")) {
					AdsLog.d("AdsMOGO SDK", "Anmob Fail : request status not is 0");
					adapter.notifyResult(false, null);
				} else {
					// The body request is signed the same way, but over adid, sid and updatetime
					// from the first reply's headers.
					HashMap bodyParams = new HashMap();
					bodyParams.put("adid", adapter.adResponse.adid);
					bodyParams.put("sid", adapter.adResponse.sid);
					bodyParams.put("updatetime", adapter.adResponse.updateTime);
					String bodyPcheck = signAdResponse(bodyParams);
					String bodyIcheck = MD5.MD5Encode(bodyPcheck + adapter.signKey);
					bodyParams.put("pcheck", bodyPcheck);
					bodyParams.put("icheck", bodyIcheck);
					ArrayList bodyRequestParams = new ArrayList();
					for (Map.Entry entry : (Set<Map.Entry>) bodyParams.entrySet()) {
						bodyRequestParams.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
					}
					adapter.requestUrl = host + "/libra-node-ads-frontend/union/webapi/new/getbody";
					adapter.sendRequest(bodyRequestParams, "getbody");
				}
			}
		} catch (Exception e) {
			adapter.notifyResult(false, null);
		}
	}

	/**
	 * Always reports success to notifyResult with the given view.
	 */
	static void onAdLoaded(AnMobAPIAdapter adapter, boolean result, ViewGroup viewGroup) {
		adapter.notifyResult(true, viewGroup);
	}

	/**
	 * Posts the form with 5 s connect and read timeouts. In "request" mode it reads the status
	 * header. When that status is "0" it copies known headers into adResponse, matching most names
	 * exactly but click_url and imps_url without regard to case. Otherwise it keeps the Msg
	 * header. A missing status header, a non-200 reply or any exception sets status to "1". In
	 * "getbody" mode the whole response body becomes adResponse.data.
	 */
	private void sendRequest(ArrayList params, String method) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(requestUrl);
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				if (method.equals("request")) {
					Header[] headers = response.getHeaders("status");
					if (headers != null && headers.length > 0) {
						adResponse.status = headers[0].getValue();
						if (adResponse.status.equals("0")) {
							for (Header header : response.getAllHeaders()) {
								AdsLog.i("AdsMOGO SDK", header.getName() + ":" + header.getValue());
								if (header.getName().equals("Adid")) {
									adResponse.adid = header.getValue();
								} else if (header.getName().equals("Updatetime")) {
									adResponse.updateTime = header.getValue();
								} else if (header.getName().equals("Width")) {
									adResponse.awidth = header.getValue();
								} else if (header.getName().equals("Height")) {
									adResponse.aheight = header.getValue();
								} else if (header.getName().equals("Refresh")) {
									adResponse.refreshTime = header.getValue();
								} else if (header.getName().equals("Price_type")) {
									adResponse.priceType = header.getValue();
								} else if (header.getName().equals("Price")) {
									adResponse.price = header.getValue();
								} else if (header.getName().equals("Sid")) {
									adResponse.sid = header.getValue();
								} else if (header.getName().toLowerCase().equals("click_url")) {
									adResponse.clickUrl = header.getValue();
								} else if (header.getName().toLowerCase().equals("imps_url")) {
									adResponse.showUrl = header.getValue();
								}
							}
						} else {
							Header[] msgHeaders = response.getHeaders("Msg");
							if (msgHeaders != null && msgHeaders.length > 0) {
								adResponse.msg = msgHeaders[0].getValue();
							}
							AdsLog.w("AdsMOGO SDK", "anmob status != 0 msg->" + adResponse.msg);
						}
					} else {
						AdsLog.e("AdsMOGO SDK", "retunt not status ");
						// status != 0.
						adResponse.status = "1";
					}
				} else if (method.equals("getbody")) {
					HttpEntity entity = response.getEntity();
					adResponse.data = EntityUtils.toString(entity);
				}
			} else {
				AdsLog.e("AdsMOGO SDK", "response Code is " + statusCode);
				// status != 0.
				adResponse.status = "1";
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			AdsLog.e("AdsMOGO SDK", "response err :" + e);
			adResponse.status = "1";
		} 
	}
	
	/**
	 * Must run after the getbody request has filled adResponse.data. The HTML is loaded with a
	 * relative base URL, and page events go to AnmobWebViewClient.
	 */
	public final void showBanner() {
		if (null == activity)	return;
		AdsLog.d("AdsMOGO SDK", "Serving AnmobAD type: banner");
		webView = new WebView(activity);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new AnmobWebViewClient(AnMobAPIAdapter.this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL("/libra-node-ads-frontend/union/webapi/new/getbody", adResponse.data, "text/html", "UTF-8", null);
	}

	/**
	 * A missing key counts as an empty string. For example, adid "7" with no sid or updatetime
	 * hashes "7". Returns null if SHA-1 throws.
	 */
	private static String signAdResponse(HashMap hash) {
		String adid = hash.get("adid") == null ? "" : (String) hash.get("adid");
		String sid = hash.get("sid") == null ? "" : (String) hash.get("sid");
		String updatetime = hash.get("updatetime") == null ? "" : (String) hash.get("updatetime");

		String digest = null;
		try {
			digest = SHA1.SHA(adid + sid + updatetime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * Size comes from the server's Width and Height headers. If either is missing or not a number,
	 * parseInt throws and the default 320×48 is used. The size is computed even when reporting a
	 * failure.
	 */
	private void notifyResult(boolean result, ViewGroup viewGroup) {
		shoutdownTimer();
		if (null == activity) {
			return;
		}
		try {
			adHeight = AdsScreenCalc.convertToScreenPixels(Integer.parseInt(adResponse.aheight), density);
			adWidth = AdsScreenCalc.convertToScreenPixels(
					Integer.parseInt(adResponse.awidth), density);
		} catch (Exception e) {
			adHeight =AdsScreenCalc.convertToScreenPixels(48, density);
			adWidth = AdsScreenCalc.convertToScreenPixels(320, density);
		}

		// The listener is cleared after its one report, and finish() also clears it, so every
		// later call returns here.
		if (activity.isFinishing() || adsMogoCoreListener == null) {
			return;
		}
		if (!result) {
			adsMogoCoreListener.requestAdFail(viewGroup);
		} else {
			if (adResponse != null) {
				// Impression URLs are fired only on success and only once, together with the
				// single report.
				sendCountUrls(adResponse.showUrl);
			}
			// The success report always uses the fixed type 39, not the ration's own type.
			adsMogoCoreListener.requestAdSuccess(viewGroup, 39, (int)adWidth, (int)adHeight);
		}
		adsMogoCoreListener = null;
	}

	/**
	 * 获取IP
	 */
	static String localIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			AdsLog.e("Error", ex.toString());
		}
		return "";
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Concatenates the values in this fixed order before hashing, and the server must use the same
	 * order. A missing key contributes the text "null". Returns null if SHA-1 throws.
	 */
	private static String hashParams(HashMap hash) {
		String appkey = (String) hash.get("appkey");
		String uuid = (String) hash.get("uuid");
		String client = (String) hash.get("client");
		String ip = (String) hash.get("ip");
		String os_ver = (String) hash.get("os_ver");
		String density = (String) hash.get("density");
		String aw = (String) hash.get("aw");
		String ah = (String) hash.get("ah");
		String pw = (String) hash.get("pw");
		String ph = (String) hash.get("ph");
		String sdk_ver = (String) hash.get("sdk_ver");
		String net = (String) hash.get("net");
		String digest = null;
		try {
			digest = SHA1.SHA(appkey + uuid + client + ip + os_ver + density + aw + ah + pw + ph + sdk_ver + net);
		} catch (Exception e) {
		}
		return digest;
	}

    final void reportClick(){
		AdsCore adsMogoCore = adsMogoCoreReference.get();
		if (adsMogoCore == null){
			return ;
		}
		adsMogoCore.countClick(getRation());
    }

    /**
     * Takes a semicolon-separated list and starts one CountLogRunnable thread per non-empty entry.
     * For example, "a;;b" starts two threads, for a and b.
     */
    public final void sendCountUrls(String showUrl) {
		if (TextUtils.isEmpty(showUrl)) {
			AdsLog.i("AdsMOGO SDK", "sendCountLog urls is null");
			return;
		}
		try {
			String[] urls = showUrl.split(";");
			for (int i = 0; i < urls.length; i++) {
				String urlTemp = urls[i];
				if (TextUtils.isEmpty(urlTemp)) {
					AdsLog.i("AdsMOGO SDK", "sendCountLog urlTemp is null");
					continue;
				}
				new Thread(new CountLogRunnable(this, urlTemp)).start();
			}
		} catch (Exception e) {
			AdsLog.e("AdsMOGO SDK", "sendCountLog Exception:" + e.getMessage());
		}	

	}
    
	@Override
	public void clearCache() {
		// The WebView is destroyed and dropped before the base class clears the rest, so it cannot
		// be reused after this.
		if (null != webView) {
			webView.destroy();
			webView = null;
		}
		super.clearCache();
	}

    
	public void finish() {
		AdsLog.d("AdsMOGO SDK", "AnmobAD Finished");
		adsMogoCoreListener = null;
	}

	public void requestTimeOut() {
		AdsLog.e("AdsMOGO SDK", "anmob SDK time out");
		// Goes through the one-shot report, so this has no effect once a result was sent or
		// finish() has run.
		notifyResult(false, webView);	}

	@Override
	public void handle() {
		AdsLog.i("AdsMOGO SDK", "Anmob handle");
		if (null == (configInterface = adsMogoConfigInterfaceReference.get())) {
			return;
		}
		
		WeakReference<Activity> activityReference = configInterface.getActivityReference();
		if (null == activityReference) {
			return;
		}
		
		activity = activityReference.get();
		if (null == activity) {
			return;
		}

		TaskScheduler schedule = configInterface.getScheduler();
		if (null == schedule) {
			return;
		}
		if (null == (configCenter = configInterface.getAdsConfigCenter()))
			return;
		// only banner ads (type 2) are supported
		if (configCenter.getAdType() == 2){
		} else {
			AdsLog.e("AdsMOGO SDK", "nonsupport type");
			// Unlike the request failures above, an unsupported ad type is reported before any
			// timer starts.
			notifyResult(false,null);
			return;
		}
		startTimer(13000);
		// A new response object per call keeps the status and headers of an earlier request from
		// leaking into this one.
		adResponse = new AnmobAdResponse();
		// Density must be set before the task is scheduled, because requestAd sends it and
		// notifyResult uses it to size the ad.
		density = AdsScreenCalc.getDensity(activity);
		if (schedule.schedule(new AnmobRequestTask(this,this,getRation()), 0L, TimeUnit.SECONDS)) {
			notifyResult(false,null);
			return;
		}
	}

	@Override
	public void onPageComplete() {
		reportClick();
	}

}
