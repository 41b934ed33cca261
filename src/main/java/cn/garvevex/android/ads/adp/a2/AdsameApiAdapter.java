/*
 * Fetches one banner ad for this ration from the ad server's HTTP API and reports the outcome to
 * the core listener at most once. handle() walks the config chain, starts a timeout, sizes a
 * 320×50 banner for the screen density and starts AdsameRequestRunnable on a new thread with the
 * PublishID and CID from the ration key. parseAdJson stores the image, impression and click URLs
 * from the server's reply. The page's JavaScript later calls MyJavaScriptInterface when the image
 * loads or fails. notifyResult, the timeout and those callbacks all report to one listener, which
 * is cleared after its first use.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsameApiAdapter extends AdsAdapter{
	String imgUrl;
	Activity activity;
	AdsConfigInterface configInterface;
	AdsConfigCenter configCenter;
	String clickUrl;
	/**
	 * Passed to the listener as the failed view on timeout and image error, and may still be null
	 * at that point.
	 */
	WebView webView;
	double adWidth;
	double adHeight;
	private double density;
	private String impressionUrl;

	public AdsameApiAdapter(AdsConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/**
	 * There are ten %s slots, in the order c, w, h, ud, x, y, _jr, _gys, _cs, _jx, so whoever
	 * formats this string must pass its arguments in exactly that order.
	 */
	String adUrlFormat = "http://sammix.adsame.com/s?c=%s&w=%s&h=%s&ud=%s&x=%s&y=%s&_jr=%s&_gys=%s&_pt=android&_cs=%s&_jx=%s&z=sammix&op=1";
	
	@Override
	public void handle() {
		AdsLog.i("AdsMOGO SDK", "AdSame API handle");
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

		if (null == (configCenter = configInterface.getAdsConfigCenter())){
			return;
		}
		
		// only banner ads (type 2) are supported
		if (configCenter.getAdType() == 2){
		} else {
			AdsLog.e("AdsMOGO SDK", "nonsupport type");
			return;
		}
		
		// The base timeout is extended by 8000 ms. The timer starts before the request thread, so
		// a stalled request still ends in requestTimeOut and a failure report.
		startTimer(TIMEOUT_TIME + 8000);
		density = AdsScreenCalc.getDensity(activity);
		adHeight = AdsScreenCalc.convertToScreenPixels(50, density);
		adWidth = AdsScreenCalc.convertToScreenPixels(320, density);
		try {
			// The ration key must be a JSON object holding both PublishID and CID. A missing key
			// or bad JSON throws, is caught below, and is reported as a failure at once.
			JSONObject jsonObject = new JSONObject(getRation().key);
			String pid = jsonObject.getString("PublishID");
			String cid = jsonObject.getString("CID");
			new Thread(new AdsameRequestRunnable(this, pid, cid)).start();
		} catch (Exception ex) {
			AdsLog.e("AdsMOGO SDK", "AdSame api get key err:" + ex);
			notifyResult(false, null);
			return;
		}
	}
	
	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void onPageComplete(){
		reportClick();
	}

    final void reportClick(){
		AdsCore adsMogoCore = adsMogoCoreReference.get();
		if (adsMogoCore == null){
			return ;
		}
		adsMogoCore.countClick(getRation());
    }

    /**
     * The timer is stopped first, even when the activity is finishing, so a late timeout cannot
     * report a second time.
     */
    final void notifyResult(boolean result, ViewGroup viewGroup){
    	shoutdownTimer();
    	if (null == activity || activity.isFinishing()) {
    		return;
    	}
    	if ( adsMogoCoreListener == null ){
    		return ;
    	}
    	if (!result){
    		adsMogoCoreListener.requestAdFail(viewGroup);
    	} else {
    		adsMogoCoreListener.requestAdSuccess(viewGroup, getRation().type, (int)adWidth, (int)adHeight);
    	}
    	// The listener is cleared after its one report. Any later call, from the timeout or a
    	// JavaScript callback, then returns at the null check above.
    	adsMogoCoreListener = null;
    }

	
	/**
	 * Returns true only when img and clk are both present and non-empty. getString throws on a
	 * missing key, and fields parsed before the throw keep their new values. For example, JSON
	 * with img and thr but no clk sets imgUrl and impressionUrl, returns false, and still
	 * registers the impression URL below.
	 */
	final boolean parseAdJson(String adJson){
		if (null == adJson){
			AdsLog.e("AdsMOGO SDK", "AdSame API parseAdJson json is null");
			return false;
		}
		AdsLog.i("AdsMOGO SDK", "adJson:" + adJson);
		boolean result = false;
		try {
			JSONObject jObject = new JSONObject(adJson);
			imgUrl = jObject.getString("img");
			impressionUrl = jObject.getString("thr");
			clickUrl = jObject.getString("clk");
			if (!TextUtils.isEmpty(clickUrl) && !TextUtils.isEmpty(imgUrl)){
				result = true;
			}
			
		} catch (JSONException e) {
			AdsLog.e("AdsMOGO SDK", "");
			e.printStackTrace();
		}
		if (RIBAdcount != null && !TextUtils.isEmpty(impressionUrl)) {
			ArrayList<String> impList = new ArrayList<String>();
			impList.add(impressionUrl);
			RIBAdcount.setImpList(impList);
		}
		return result;
	}

	/**
	 * If UTF-8 is unsupported, the string is returned unencoded instead of throwing.
	 */
	static String urlEncode(String s){
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	// Maps the active connection to the ad server's network code
	static String getNetTypeCode(AdsameApiAdapter adapter, Context context) {
		// No active network gives "5" and wifi gives "1". Mobile subtypes map to "3", "2" or "4",
		// with "5" for unlisted ones. Any other type name is returned as the platform reports it.
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity"))
				.getActiveNetworkInfo();
		String netType;
		if (networkInfo != null) {
			netType = networkInfo.getTypeName();
			if (netType.equalsIgnoreCase("mobile")) {
				switch (networkInfo.getSubtype()) {
					case 1:
					case 2:
					case 4:
					case 7:
					case 11:
						netType = "3";
						break;
					case 3:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 12:
					case 14:
					case 15:
						netType = "2";
						break;
					case 13:
						netType = "4";
						break;
					default:
						netType = "5";
						break;
				}
			} else if (netType.equalsIgnoreCase("wifi")) {
				netType = "1";
			}
		} else {
			netType = "5";
		}
		return netType;
	}

	// Maps the SIM operator (IMSI prefix) to the ad server's operator code
	static int getOperatorCode(AdsameApiAdapter adapter, Context context) {
		// Starts at 4 when no listed prefix matches. For example, an IMSI beginning "46001" gives
		// 2, and "46000" or "46002" gives 3.
		int operator = 4;
		String imsi = GetUserInfo.getImsi(context);
		if (!imsi.startsWith("46000") && !imsi.startsWith("46002")) {
			if (imsi.startsWith("46001")) {
				operator = 2;
			} else if (imsi.startsWith("46003")) {
				operator = 1;
			}
		} else {
			operator = 3;
		}
		return operator;
	}

	@Override
	public void finish() {
		/* nothing to do */

	}


	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		// Reports failure through the one-shot path, so this does nothing if a result was already
		// sent.
		notifyResult(false, webView);
		AdsLog.e("AdsMOGO SDK", "AdSame api time out");
	}

	/**
	 * Bridge called from the ad page's JavaScript. It shares the adapter's webView and listener
	 * state.
	 */
	public static final class MyJavaScriptInterface {
		final AdsameApiAdapter adapter;
		public MyJavaScriptInterface(AdsameApiAdapter adapter) {
			this.adapter = adapter;
		}
		@JavascriptInterface
		public final void imageOnError(){
			AdsLog.e("AdsMOGO SDK", "AdSame image err");
			// An image error after a success report is ignored, because notifyResult has already
			// cleared the listener.
			adapter.notifyResult(false, adapter.webView);
		}
		
		@JavascriptInterface
		public final void imageOnload(){
			Handler handler = adapter.configInterface.getHandler();
			if (handler == null) return;
			// The load handling is posted to the config handler rather than run on the bridge's
			// calling thread. If no handler is available, nothing is reported and the timeout
			// decides the result.
			handler.post(new ImageLoadRunnable(adapter));
		}
	}
}
