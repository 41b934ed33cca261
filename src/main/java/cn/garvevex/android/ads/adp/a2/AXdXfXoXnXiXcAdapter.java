/*
 * Serves type-2 banner ads through an HTML WebView. handle() resolves the activity, scheduler and
 * config, arms an extended timeout, records the URL-encoded default user agent and a 320 by 50
 * size scaled by screen density, then schedules an ApiRequestTask bound to this adapter.
 * loadHtmlContent() builds the ad WebView with an ApiWebViewClient, and finishRequest() reports
 * success or failure to the core listener at most once. The activity and configInterface fields
 * set by handle() are package-visible and shared with those helpers.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class AXdXfXoXnXiXcAdapter extends AdsAdapter {

	/**
	 * Empty until handle() replaces it with the encoded default user agent.
	 */
	String userAgent = "";
	private WebView probeView;
	private WebView webView;

	private int adWidth;

	private int adHeight;

	private double density;
	
	AdsConfigInterface configInterface; 

	private AdsConfigCenter configCenter;
	
	Activity activity;

	public AXdXfXoXnXiXcAdapter(AdsConfigInterface configInterface, Ration ration) {
		super(configInterface, ration);

		L.v("AdsMOGO SDK", "AdfonicAdapter API start");

	}

	/**
	 * Runs shoutdownTimer() before any check. Because the listener is nulled after reporting, a
	 * second call, such as a timeout after success, reports nothing.
	 */
	final void finishRequest(boolean success, ViewGroup view) {
		shoutdownTimer();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (adsMogoCoreListener == null) {

			return;
		}

		if (!success) {
			adsMogoCoreListener.requestAdFail(view);
		} else {
			adsMogoCoreListener.requestAdSuccess(view, 70,
					adWidth, adHeight);
		}

		adsMogoCoreListener = null;
	}

	/**
	 * URL-encodes in UTF-8, for example "Mozilla/5.0 (Linux)" becomes "Mozilla%2F5.0+%28Linux%29".
	 * If the encoding fails, the input is returned unchanged.
	 */
	private static String encodeUtf8(String str) {
		String newStr = str;
		try {
			newStr = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return newStr;
	}

	final void reportClick() {
		AdsCore adsCore = adsMogoCoreReference.get();
		if (adsCore != null) {
			adsCore.countClick(this.getRation());
		} 
	}

	public final void loadHtmlContent(String content) {
		// Empty content, or an activity not yet set by handle(), leaves webView untouched.
		if (TextUtils.isEmpty(content) || activity == null) {
			return;
		}

		// A UTF-8 meta tag and a zero padding and margin style are prepended so the ad fills the
		// view edge to edge.
		final String head = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
				+ "<style type='text/css'>" + "*{padding:0px;margin:0px;}"
				+ "</style>";
		final String loadContent = head + content;
		webView = new WebView(activity);
		// Color.alpha(0) is 0, so the background is fully transparent.
		webView.setBackgroundColor(Color.alpha(0));
		webView.setWebViewClient(new ApiWebViewClient(this, (byte) 0));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, loadContent, "text/html", "UTF-8",
				null);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	@Override
	public void clearCache() {
		// Only the WebView reference is dropped; the base cleanup is not called here.
		if (webView != null) {
			webView = null;
		}
	}

	@Override
	public Ration click() {
		// Returns null instead of a ration; clicks are counted through reportClick().
		return null;
	}

	@Override
	public void finish() {

	}

	@Override
	public void handle() {
		// Each early return through the config check ends handle() with no result and no timer.
		configInterface = adsMogoConfigInterfaceReference.get();
		if (configInterface == null) {
			return;
		}

		WeakReference<Activity> reference = configInterface.getActivityReference();

		if (reference == null) {
			return;
		}

		activity = reference.get();

		if (activity == null) {
			return;
		}

		TaskScheduler scheduler = configInterface.getScheduler();
		if (scheduler == null) {
			return;
		}


		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}
		
		int adType = configCenter.getAdType();
		// Types other than 2 fail at once. The activity is already set, so finishRequest() reaches
		// the listener.
		if (adType != 2) {
			L.e("AdsMOGO SDK", "nonsupport type");
			finishRequest(false, null);

			return;
		}
		// The timeout is TIMEOUT_TIME plus 8000 and is armed only after the type check passes.
		startTimer(TIMEOUT_TIME + 8000);

		density = AdsScreenCalc.getDensity(activity);

		// a throwaway WebView is only used to read the default user agent
		probeView = new WebView(activity);
		userAgent = probeView.getSettings().getUserAgentString();
		userAgent = encodeUtf8(userAgent);
		probeView = null;

		 // The 320 by 50 base size is converted using the screen density, and the same values are
		 // passed on success.
		 adHeight = AdsScreenCalc.convertToScreenPixels(50, density);
		 adWidth = AdsScreenCalc.convertToScreenPixels(320, density);

		// A true return from schedule() is taken as a rejection and fails the request immediately.
		boolean isReject = scheduler.schedule(new ApiRequestTask(this, (byte) 0), 0L, TimeUnit.SECONDS);
		if (isReject) {
			finishRequest(false, null);

		}
	}

	@Override
	public void onPageComplete() {
		// Completion of a page load is counted as a click on this ration.
		reportClick();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "adfonic time out");
		// The timeout fails the request and passes the current webView, which is null if no
		// content was loaded.
		finishRequest(false, webView);
	}
}
