/*
 * Runs a banner API request on a background thread and reports the result to the core listener.
 * handle() checks that the config interface, activity, scheduler and config center are all present
 * and accepts only ad type 2. It then stores the user agent, density and a 320x50 dp banner size,
 * starts the timeout timer, and launches RenrenApiRequest with two IDs read from the Ration's JSON
 * key. Results come back through deliverAdResult(), which stops the timer and notifies the
 * listener at most once. On success it also makes the WebView visible.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RenrenApiAdapter extends RenrenSuperAdapter {
  WebView webView;
  float bannerHeight;
  float bannerWidth;

  public RenrenApiAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
    super(adsConfigInterface, ration);
  }

  final void reportClick() {
    AdsCore core = this.adsMogoCoreReference.get();
    if (core != null)
      core.countClick(getRation());
  }

  /**
   * Static entry point that lets code outside this class reach the private notifyAdResult.
   */
  static void deliverAdResult(RenrenApiAdapter adapter, boolean success, ViewGroup adView) {
    adapter.notifyAdResult(success, adView);
  }

  private void notifyAdResult(boolean success, ViewGroup adView)
  {
    shoutdownTimer();
    if ((this.activity == null) || (this.activity.isFinishing())) {
      return;
    }
    if (this.adsMogoCoreListener != null) {
      if (!success) {
        this.adsMogoCoreListener.requestAdFail(adView);
      }
      else {
        this.adsMogoCoreListener.requestAdSuccess(adView, getRation().type);
        if (this.webView != null) {
          // The WebView becomes visible only after a successful report.
          this.webView.setVisibility(View.VISIBLE);
        }
      }
      this.adsMogoCoreListener = null;
    }
  }

  public void clearCache() {
    if (this.webView != null) {
      // The true argument also clears the on-disk cache. The reference is then dropped before the
      // superclass clears its own state.
      this.webView.clearCache(true);
      this.webView = null;
    }
    super.clearCache();
  }

  public Ration click() {
    return null;
  }

  public void finish() {
  }

  public void handle() {
    L.i("AdsMOGO SDK", "renren banner API handle");
    this.configInterface = this.adsMogoConfigInterfaceReference.get();
    if (this.configInterface == null) {
      return;
    }
    WeakReference activityR = this.configInterface.getActivityReference();
    if (activityR == null) {
      return;
    }
    this.activity = ((Activity)activityR.get());
    if (this.activity == null) {
      return;
    }
    TaskScheduler taskScheduler = this.configInterface.getScheduler();
    if (taskScheduler == null) {
      return;
    }
    this.adsConfigCenter = this.configInterface.getAdsConfigCenter();
    if (this.adsConfigCenter == null) {
      return;
    }
    if (this.adsConfigCenter.getAdType() != 2) {
      L.e("AdsMOGO SDK", "nonsupport type");
      // Returns before the timer starts and without calling the listener, unlike the key-error
      // path below.
      return;
    }
    this.userAgent = getUserAgent(this.activity);
    this.density = AdsScreenCalc.getDensity(this.activity);
    this.bannerWidth = AdsScreenCalc.convertToScreenPixels(320, this.density);
    this.bannerHeight = AdsScreenCalc.convertToScreenPixels(50, this.density);
    try {
      // The timer starts before key parsing, so a bad key still stops it through notifyAdResult.
      startTimer(8000 + TIMEOUT_TIME);
      JSONObject keyObject = new JSONObject(getRation().key);
      // The key must be JSON such as {"publisher ID":"p","adzoneid":"z"}, with a space in the
      // first name. A missing field reports failure.
      String publisherID = keyObject.getString("publisher ID");
      String adziodId = keyObject.getString("adzoneid");
      // A new raw thread is created for every request.
      new Thread(new RenrenApiRequest(this, publisherID, adziodId)).start();
    } catch (Exception e) {
      L.e("AdsMOGO SDK", "renren api get key err:" + e);
      notifyAdResult(false, null);
    }
  }

  public void onPageComplete() {
    reportClick();
  }

  public void requestTimeOut() {
    L.e("AdsMOGO SDK", "renren API time out");
    // Passes the current webView, which may still be null.
    notifyAdResult(false, this.webView);
  }
}
