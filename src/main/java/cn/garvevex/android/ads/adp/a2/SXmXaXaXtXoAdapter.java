package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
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

/**
 * smaato
 * 
 */
public class SXmXaXaXtXoAdapter extends AdsAdapter {

	/* 横幅广告的宽、高 */
	private double bannerWidth;
	private double bannerHeight;

	/* uri模版 */
	static String adUrlTemplate = "http://soma.smaato.net/oapi/reqAd.jsp?adspace=%s&pub=%s&beacon=true"
			+ "&device=%s"
			+ "&dimension=xxlarge"
			+ "&client=somaapi-401&format=img&response=HTML&ownid=%s&formatstrict=TRUE";

	/* configInterface 接口 */
	AdsConfigInterface configInterface;

	/* 配置中心 */
	private AdsConfigCenter adsConfigCenter;

	/* 用于获取useragent */
	private static WebView uaWebView;
	/* 设置广告webview */
	private WebView webView;
	/* 上下文对象 */
	Activity activity;

	/** webview密度 */
	private double density;

	/* userAgent */
	String userAgent = "";

	public SXmXaXaXtXoAdapter(AdsConfigInterface adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	final void notifyAdResult(boolean adFlag, ViewGroup adContainer) {
		// The timer is stopped first so a late timeout cannot report a second result after this
		// one.
		shoutdownTimer();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (adsMogoCoreListener == null) {
			return;
		}
		if (!adFlag) {
			adsMogoCoreListener.requestAdFail(adContainer);
		} else {
			// On success the banner size computed in handle() is passed truncated to int.
			adsMogoCoreListener.requestAdSuccess(adContainer,
					35, (int) bannerWidth,
					(int) bannerHeight);
		}
		// Clearing the listener makes the report one-shot: a later timeout or repeated call
		// returns early at the null check.
		this.adsMogoCoreListener = null;
	}

	/** urlencode */
	private static String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return value;
	}

	/**
	 * 上报点击
	 */
	final void reportClick() {
		try {
			AdsCore adsMogoCoreTemp = adsMogoCoreReference.get();
			if (null != adsMogoCoreTemp) {
				adsMogoCoreTemp.countClick(getRation());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载横幅html广告
	 * 
	 * @param html
	 */
	public final void loadBannerHtml(final String html) {
		if (activity == null) {
			return;
		}
		L.d("AdsMOGO SDK", "Serving Smaato type: banner");
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// The markup gets width="300" rewritten to "320". The script navigates to the fail URL
		// when there is no img, or after 15000 ms; otherwise each img's onload navigates with its
		// natural width, height, the image count and a 1-based index, so the second of two images
		// reports length=2&index=2.
		String htmlTemp = "<style type='text/css'>*{padding:0px;margin:0px;}</style><body >"
				+ html.replace("width=\"300\"", "width=\"320\"")
				+ "<script language='javascript' type='text/javascript'>var timer;"
				+ "function loadAdTimeOut(){window.location.href='adsmogo://adsmogo.maato.com/?action=fail'}"
				+ "function clearAdTimeout(){clearTimeout(timer);}"
				+ "var imgs = document.getElementsByTagName('img');"
				+ "if(imgs.length<1){window.location.href='adsmogo://adsmogo.maato.com/?action=fail'}else{"
				+ "timer = setTimeout('loadAdTimeOut()',15000);"
				+ "for(i = 0;i < imgs.length; i++){"
				+ "imgs[i].imgIndex = i+1;imgs[i].onload=function(){"
				+ "with(new Image){src = this.src;window.location.href='adsmogo://adsmogo.maato.com/?action=onload&"
				+ "width='+width+'&height='+height+'&length='+imgs.length+'&index='+this.imgIndex;}"
				+ "}}}</script></body>";
		webView.loadData(htmlTemp, "text/html", "UTF-8");
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new SmaatoWebViewClient(this, (byte) 0));
	}

	@Override
	public void clearCache() {
		// The WebView reference is dropped after clearing so a later clearCache() call skips this
		// block.
		if (webView != null) {
			webView.clearCache(true);
			webView = null;
		}
		super.clearCache();
	}

	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Smaato Finished");
		adsMogoCoreListener = null;
	}

	@Override
	public void handle() {
		// 通过接口拿到ADSMOGOConfigInterface对象
		configInterface = adsMogoConfigInterfaceReference.get();
		// 得到上下文对象
		if (null != configInterface) {
			WeakReference<Activity> wr = configInterface.getActivityReference();
			if (null != wr) {
				activity = wr.get();
				if (activity != null) {
					TaskScheduler scheduler = configInterface.getScheduler();
					if (scheduler != null) {
						adsConfigCenter = configInterface.getAdsConfigCenter();
						if (null != adsConfigCenter) {
							if (adsConfigCenter.getAdType() != 2) {
								L.e("AdsMOGO SDK", "nonsupport type");
								notifyAdResult(false, null);
							} else {
								// Allows TIMEOUT_TIME plus 8000 before requestTimeOut() reports
								// failure.
								startTimer(TIMEOUT_TIME + 8000);
								Activity context = activity;
								uaWebView = new WebView(context);
								userAgent = context == null ? ""
										: urlEncode(uaWebView.getSettings()
												.getUserAgentString());
								// The static uaWebView exists only long enough to read the user
								// agent and is destroyed and nulled at once.
								uaWebView.destroy();
								uaWebView = null;
								density = AdsScreenCalc.getDensity(activity);
								// Both banner dimensions come from the same density, so the 320:50
								// ratio is kept in screen pixels.
								bannerHeight = AdsScreenCalc
										.convertToScreenPixels(
												50,
												density);
								bannerWidth = AdsScreenCalc
										.convertToScreenPixels(
												320,
												density);
								adsConfigCenter.adsMogoConfigDataList
										.getCurConfigData().getExtra();
								SmaatoRequestTask request = new SmaatoRequestTask(
										this, this, getRation());
								if (scheduler.schedule(request, 0,
										TimeUnit.SECONDS)) {
									notifyAdResult(false, null);
								}
							}
						}
					}

				}
			}
		}
	}

	@Override
	public void onPageComplete() {
		// A completed page load is counted as a click through AdsCore, when the core is still
		// referenced; any exception is only printed.
		reportClick();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "smaato API time out");
		// The current webView, which may still be null if no HTML was loaded, is passed as the
		// failed container.
		notifyAdResult(false, webView);
	}
}
