/*
 * Requests a banner ad and shows the returned HTML in a WebView. handle() checks that the config
 * interface, activity, scheduler and config center are all present, rejects any ad type other than
 * 2, and starts the timeout timer. It then records the encoded user agent and a default 320x50 dp
 * banner size and schedules a MojivaTimeoutTask right away. loadAdContent() builds the WebView,
 * and the page script can enlarge the banner size through MyJavaScriptInterface. notifyAdResult()
 * stops the timer and reports the outcome at most once.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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

public class MojivaAdapter extends AdsAdapter {
  /**
   * Each %s is filled by position, so arguments must come in the order of the query parameters,
   * fourteen in all.
   */
  String adUrlFormat = "http://ads.mojiva.com/ad?zone=%s&ip=%s&ua=%s&udid=%s&macaddress=%s&odin1=%s&androidid=%s&key=%s&type=%s&adstype=%s&size_x=%s&size_y=%s&size_required=%s&timeout=%s";
  WebView webView;
  AdsConfigCenter configCenter;
  String userAgent;
  AdsConfigInterface configInterface;
  double density;
  Activity activity;
  /**
   * Banner size in screen pixels. handle() sets it from 320x50 dp, and the JavaScript callback may
   * replace it with the measured image size.
   */
  double bannerHeight;
  double bannerWidth;

  public MojivaAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
    super(adsConfigInterface, ration);
    L.i("AdsMOGO SDK", "start mojiva api");
  }

  /**
   * On UnsupportedEncodingException the input is returned unencoded. Otherwise URLEncoder rules
   * apply, so "a b" becomes "a+b".
   */
  private static String urlEncode(String value) {
    try {
      value = URLEncoder.encode(value, "utf-8");
    } catch (UnsupportedEncodingException e) {
    }
    return value;
  }

  /**
   * Static, so callers pass the adapter in explicitly. It does nothing when activity is null, and
   * each call replaces webView with a new instance.
   */
  static void loadAdContent(MojivaAdapter adapter, String adHtml) {
    if (adapter.activity != null) {
      adapter.webView = new WebView(adapter.activity);
      adapter.webView.getSettings().setJavaScriptEnabled(true);
      adapter.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      // The name must match window.javaScriptInterface in the injected script, or the size
      // callback never reaches adsmogoGetImageSize.
      adapter.webView.addJavascriptInterface(new MyJavaScriptInterface(adapter), "javaScriptInterface");
      adapter.webView.setHorizontalScrollBarEnabled(false);
      adapter.webView.setVerticalScrollBarEnabled(false);
      // the injected script reports the size of the largest image back through the JavaScript interface
      adapter.webView.loadDataWithBaseURL(null,
          "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;}</style><script type='text/javascript'>function getImageSize(){var image_array = document.getElementsByTagName('img');var image_size;var width=0;var height=0;for(i=0;i<image_array.length;i++){if(image_array[i].width>width || image_array[i].height>height){width = image_array[i].width;height = image_array[i].height;}}window.javaScriptInterface.adsmogoGetImageSize(width,height);}window.onload = getImageSize;</script>"
              + adHtml, "text/html", "UTF-8", null);
      adapter.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
      // The client is attached after loadDataWithBaseURL; the byte argument is passed through
      // unchanged.
      adapter.webView.setWebViewClient(new MojivaWebViewClient(adapter, (byte) 0));
    }
  }

  /**
   * The timer is stopped first so a pending timeout cannot report again. Nulling the listener
   * makes any later success, failure or timeout a no-op. The int casts truncate any fractional
   * pixel size.
   */
  final void notifyAdResult(boolean result, ViewGroup adView) {
    shoutdownTimer();
    if ((this.activity == null) || (this.activity.isFinishing())) {
      return;
    }
    if (adsMogoCoreListener != null) {
      if (!result) {
        adsMogoCoreListener.requestAdFail(adView);
      } else {
        adsMogoCoreListener.requestAdSuccess(adView, 91, (int) this.bannerWidth, (int) this.bannerHeight);
      }
      adsMogoCoreListener = null;
    }
  }

  final void reportClick() {
    AdsCore core = adsMogoCoreReference.get();
    if (core != null)
      core.countClick(getRation());
  }

  /**
   * Only drops the reference; the WebView is neither cleared nor destroyed here.
   */
  public void clearCache() {
    if (this.webView != null) {
      this.webView = null;
    }
  }

  public Ration click() {
    return null;
  }

  public void finish() {
  }

  /**
   * When a null check fails it returns silently, without notifying the listener. Only the
   * unsupported-type case reports failure.
   */
  public void handle() {
    this.configInterface = this.adsMogoConfigInterfaceReference.get();
    if (this.configInterface == null) {
      return;
    }
    WeakReference activityR = this.configInterface.getActivityReference();
    if (activityR == null) {
      return;
    }
    this.activity = ((Activity) activityR.get());
    if (this.activity == null) {
      return;
    }
    TaskScheduler taskScheduler = this.configInterface.getScheduler();
    if (taskScheduler == null) {
      return;
    }
    this.configCenter = this.configInterface.getAdsConfigCenter();
    if (this.configCenter == null) {
      return;
    }
    if (this.configCenter.getAdType() != 2) {
      L.e("AdsMOGO SDK", "nonsupport type");

      notifyAdResult(false, null);
      return;
    }
    startTimer(8000 + TIMEOUT_TIME);
    // A throwaway WebView exists only to read its default user agent and is destroyed right after.
    WebView tempWebView = new WebView(this.activity);
    this.userAgent = urlEncode(tempWebView.getSettings().getUserAgentString());
    tempWebView.destroy();
    this.density = AdsScreenCalc.getDensity(this.activity);
    // These defaults stand unless the page later reports an image of at least 200x40.
    this.bannerHeight = AdsScreenCalc.convertToScreenPixels(50, this.density);
    this.bannerWidth = AdsScreenCalc.convertToScreenPixels(320, this.density);
    // a true result means the task could not be scheduled
    if (taskScheduler.schedule(new MojivaTimeoutTask(this), 0L, TimeUnit.SECONDS))
      notifyAdResult(false, null);
  }

  public void onPageComplete() {
    // Counts a click through the core, and does nothing if the core reference yields null.
    reportClick();
  }

  public void requestTimeOut() {
    L.e("AdsMOGO SDK", "mojiva time out");
    // The current webView, possibly null, is handed to the failure callback.
    notifyAdResult(false, this.webView);
  }

  public static final class MyJavaScriptInterface {
    final MojivaAdapter adapter;

    public MyJavaScriptInterface(MojivaAdapter adapter) {
      this.adapter = adapter;
    }

    @JavascriptInterface
    public final void adsmogoGetImageSize(int width, int height) {
      // Small images keep the default size. A 300x50 image replaces it, while 120x60 fails the
      // width test and is ignored.
      if ((width >= 200) && (height >= 40)) {
        this.adapter.bannerHeight = AdsScreenCalc.convertToScreenPixels(height, this.adapter.density);
        this.adapter.bannerWidth = AdsScreenCalc.convertToScreenPixels(width, this.adapter.density);
      }
    }
  }
}
