/*
 * Runs a single 320x50 banner request against an ad-list HTTP service and shows the first returned
 * ad. handle() checks that the host supplied an activity, scheduler and config center and that the
 * ad type is banner, starts a timer, and schedules requestAd() off the UI thread. requestAd()
 * posts form parameters, parses the JSON into the shared ad field, builds a small HTML page and
 * posts it to the host handler. loadHtml() then renders it in a WebView, and success is reported
 * only when that page finishes loading. All success, failure and timeout outcomes go through
 * notifyResult(), which reports to the listener at most once.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.AXdXuXu;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsOpenUrl;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AXdXuXuAdapter extends AdsAdapter {

    /**
     * Assigned in handle() from the weak reference held by the base class; requestAd() uses it to
     * reach the UI-thread handler.
     */
    AdsConfigInterface configInterface;
    AdsConfigCenter configCenter;

    /**
     * Only element 0 is sent, as appid, but both parameter builders require at least two elements
     * before they build anything.
     */
    public String[] appIds;


    /**
     * No request starts here; work begins when handle() is called.
     */
    public AXdXuXuAdapter(AdsConfigInterface configInterface, Ration ration) {
        super(configInterface, ration);
        L.i("AdsMOGO SDK", "Create aXdXuXuAdapter");
    }

    /**
     * Taken from the host's weak reference in handle() and then held directly; loadHtml() and
     * notifyResult() do nothing useful while it is null.
     */
    Activity activity;
    private double density;
    /**
     * Banner size in pixels, computed in handle() from 320x50 and the screen density and passed to
     * the listener on success.
     */
    private int width;
    private int height;

    /**
     * Builds the form parameters for an event report of the current ad.
     */
    static ArrayList<BasicNameValuePair> buildEventParams(AXdXuXuAdapter adapter, String eventType) {
        // Stays null, and is returned as null, when fewer than two app ids are set or there is no
        // activity. It reads ad, so it relies on requestAd() having already stored a parsed ad.
        ArrayList<BasicNameValuePair> params = null;
        if (adapter.appIds.length >= 2 && adapter.activity != null) {
            String eventTime = "" + System.currentTimeMillis();
            // The token covers the source id, the key and the same millisecond time sent as
            // evttime, so the server can check them together; unlike the ad request, no IMEI is
            // included.
            String token = AdsUtilTool.encrypt("YOUR_SOURCE_ID" + "YOUR_SECRET_KEY" + eventTime);
            // Colons are removed and "00" is appended, so "AA:BB:CC" becomes "AABBCC00".
            String uuid = GetUserInfo.getDeviceID(adapter.activity).replace(":", "") + "00";
            params = new ArrayList<>();
            params.add(new BasicNameValuePair("sourceid", "YOUR_SOURCE_ID"));
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("uuid", uuid));
            params.add(new BasicNameValuePair("evttime", eventTime));
            params.add(new BasicNameValuePair("reqid", adapter.ad.getReqid()));
            params.add(new BasicNameValuePair("evttype", eventType));
            params.add(new BasicNameValuePair("nettype", GetUserInfo.getaXdXuXuNetworkType(adapter.activity)));
            params.add(new BasicNameValuePair("appid", adapter.appIds[0]));
            params.add(new BasicNameValuePair("adid", adapter.ad.getAdid()));
        }
        return params;
    }

    /**
     * Requests an ad list, parses the first ad and posts its HTML to the UI thread.
     */
    static void requestAd(AXdXuXuAdapter adapter) {
        // The same TIMEOUT_TIME is used for both connecting and each socket read. The client is
        // created for every request and shut down in the finally block below.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_TIME);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);
        HttpClient client = new DefaultHttpClient(httpParams);
        // An empty URL is reported as a failure at once, before any network work.
        if (TextUtils.isEmpty(adapter.adListUrl)) {
            L.w("AdsMOGO SDK", "aXdXuXu request Fail at URl err:" + adapter.adListUrl);
            adapter.notifyResult(false, null);
        } else {
            HttpPost post = new HttpPost(adapter.adListUrl);
            ArrayList<BasicNameValuePair> params;
            if (adapter.appIds.length < 2) {
                params = null;
            } else if (adapter.activity == null) {
                params = null;
            } else {
                String timestamp = "" + System.currentTimeMillis();
                // The token mixes in the same timestamp string that is sent as the timestamp
                // field, plus the IMEI, so both must come from this one call.
                String token = AdsUtilTool.encrypt("YOUR_SOURCE_ID" + "YOUR_SECRET_KEY" + timestamp + GetUserInfo.getImei(adapter.activity));
                String uuid = GetUserInfo.getDeviceID(adapter.activity).replace(":", "") + "00";
                String imei = GetUserInfo.getImei(adapter.activity);
                String imsi = GetUserInfo.getImsi(adapter.activity);
                params = new ArrayList<>();
                params.add(new BasicNameValuePair("sourceid", "YOUR_SOURCE_ID"));
                params.add(new BasicNameValuePair("token", token));
                params.add(new BasicNameValuePair("uuid", uuid));
                params.add(new BasicNameValuePair("timestamp", timestamp));
                params.add(new BasicNameValuePair("count", "1"));
                params.add(new BasicNameValuePair("adpos", "adsmogo"));
                params.add(new BasicNameValuePair("imei", imei));
                params.add(new BasicNameValuePair("imsi", imsi));
                params.add(new BasicNameValuePair("brand", Build.MODEL));
                params.add(new BasicNameValuePair("platform", "android-" + Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("nettype", GetUserInfo.getaXdXuXuNetworkType(adapter.activity)));
                params.add(new BasicNameValuePair("macaddr", GetUserInfo.getIDByMAC(adapter.activity).replace(":", "")));
                // For a device reporting {720, 1280} this gives "1280S720"; a null or short array
                // falls back to "0S0".
                int[] widthAndHeight = AdsScreenCalc.getWidthAndHeight(adapter.activity);
                // screen is sent as "<height>S<width>"
                String screen = widthAndHeight != null && widthAndHeight.length >= 2
                        ? widthAndHeight[1] + "S" + widthAndHeight[0] : "0S0";
                params.add(new BasicNameValuePair("screen", screen));
                params.add(new BasicNameValuePair("appid", adapter.appIds[0]));
                params.add(new BasicNameValuePair("appver", "" + GetUserInfo.getVersionCode(adapter.activity)));
                params.add(new BasicNameValuePair("sdkver", "1.5.6"));
            }
            try {
                // The form is sent as UTF-8. Any exception from here to the end of parsing,
                // including a network failure, ends in the outer catch with a failure report.
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = client.execute(post);
                // Only HTTP 200 is read; any other status is a failure.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String result = EntityUtils.toString(response.getEntity());
                    L.i("AdsMOGO SDK", "strResult:" + result);
                    if (TextUtils.isEmpty(result)) {
                        L.e("AdsMOGO SDK", "aXdXuXu return is null");
                        adapter.notifyResult(false, null);
                    } else {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            // A non-null result field means the server refused the request, and
                            // its msg is logged. No new ad is built in that case.
                            if (!resultObject.isNull("result")) {
                                L.e("AdsMOGO SDK", "result is :" + resultObject.getString("msg"));
                            } else {
                                // A new ad replaces the previous one before any field is read.
                                // Each case below that ends in null makes the check after the try
                                // report a failure.
                                adapter.ad = new AXdXuXu();
                                adapter.ad.setReqid(resultObject.getString("reqid"));
                                JSONArray ads = resultObject.getJSONArray("ads");
                                // Only the first entry of the ads array is used, matching the
                                // count of 1 sent in the request.
                                if (ads.length() > 0) {
                                    JSONObject adObject = ads.getJSONObject(0);
                                    String showType = adObject.getString("showtype");
                                    adapter.ad.setShowtype(showType);
                                    adapter.ad.setAdid(adObject.getString("adid"));
                                    adapter.ad.setFeecode(adObject.getString("feecode"));
                                    adapter.ad.setFeetype(adObject.getString("feetype"));
                                    // Click type "5" rejects the ad whatever its show type.
                                    if (adObject.getString("clicktype").equals("5")) {
                                        L.e("AdsMOGO SDK", "return Ads is not support");
                                        adapter.ad = null;
                                    } else {
                                        adapter.ad.setClicktype(adObject.getString("clicktype"));
                                        adapter.ad.setClickcontent(adObject.getString("clickcontent"));
                                        // Show types decide which fields are read: 1 needs text,
                                        // subtext, icon and bg; 2 and 3 need pic; 4 needs text and
                                        // subtext. A missing field makes getString throw and lands
                                        // in the catch below.
                                        if ("1".equals(showType)) {
                                            adapter.ad.setText(adObject.getString("text"));
                                            adapter.ad.setSubtext(adObject.getString("subtext"));
                                            adapter.ad.setIcon(adObject.getString("icon"));
                                            adapter.ad.setBg(adObject.getString("bg"));
                                        } else if ("2".equals(showType)) {
                                            adapter.ad.setPic(adObject.getString("pic"));
                                        } else if ("3".equals(showType)) {
                                            adapter.ad.setPic(adObject.getString("pic"));
                                        } else if ("4".equals(showType)) {
                                            adapter.ad.setText(adObject.getString("text"));
                                            adapter.ad.setSubtext(adObject.getString("subtext"));
                                        } else if ("5".equals(showType)) {
                                            L.e("AdsMOGO SDK", "return ads is not support");
                                            adapter.ad = null;
                                        } else {
                                            L.e("AdsMOGO SDK", "return ads  not support");
                                            adapter.ad = null;
                                        }
                                    }
                                } else {
                                    L.e("AdsMOGO SDK", "return ads is 0");
                                    adapter.ad = null;
                                }
                            }
                        } catch (Exception e) {
                            L.e("AdsMOGO SDK", "analysisJson err:" + e);
                            adapter.ad = null;
                        }
                        // Every value inserted into the templates goes through escapeHtml so that
                        // quotes and angle brackets in server data cannot break the markup.
                        if (adapter.ad != null) {
                            String html;
                            // All three templates share the same UTF-8 meta tag and reset style
                            // and fill a fixed 320x50 CSS box; type 1 adds a repeating background
                            // and a 44px icon.
                            if (adapter.ad.getShowtype().equals("1")) {
                                html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                        + String.format("<a href='%s'><div style='width:320px;height:50px;background-image:url(%s);background-repeat :repeat-x';><img style='width:44px;height:44px;float:left;padding:3px' src='%s'></img> <p style='line-height:50px;color:#000;'>%s</p></div></a>",
                                        escapeHtml(adapter.ad.getClickcontent()), escapeHtml(adapter.ad.getBg()), escapeHtml(adapter.ad.getIcon()), escapeHtml(adapter.ad.getText()));
                            } else if (adapter.ad.getShowtype().equals("2")) {
                                html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                        + String.format("<a href='%s'><img style='width:320px;height:50px;' src='%s'></img></a>",
                                        escapeHtml(adapter.ad.getClickcontent()), escapeHtml(adapter.ad.getPic()));
                            } else if (adapter.ad.getShowtype().equals("4")) {
                                html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                        + String.format("<a href='%s'><div style='width:320px;height:50px; background-color:#FFF'><p style='line-height:50px;color:#000;'>%s</p></div></a>",
                                        escapeHtml(adapter.ad.getClickcontent()), escapeHtml(adapter.ad.getText()));
                            } else {
                                html = null;
                            }
                            // The page must be loaded on the UI thread, so it is posted through
                            // the host handler. If the handler is null, nothing is posted and no
                            // result is reported here.
                            if (adapter.configInterface != null && html != null) {
                                Handler handler = adapter.configInterface.getHandler();
                                if (handler != null) {
                                    handler.post(adapter.new LoadHtmlRunnable(html));
                                }
                            } else {
                                L.e("AdsMOGO SDK", "html is null");
                                adapter.notifyResult(false, null);
                            }
                        } else {
                            L.e("AdsMOGO SDK", "aXdXuXu is null");
                            adapter.notifyResult(false, null);
                        }
                    }
                } else {
                    L.w("AdsMOGO SDK",
                            "aXdXuXu request Fail at StatusCode:" + response.getStatusLine().getStatusCode());
                    adapter.notifyResult(false, null);
                }
            } catch (Exception e) {
                L.w("AdsMOGO SDK", "aXdXuXu request Fail :" + e);
                adapter.notifyResult(false, null);
            } finally {
                // Runs on every path, including parse errors and non-200 replies, so that the
                // connections of this single-use client are released.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Null passes through unchanged, and String.format then writes the text "null" into the page.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Stops the request timer first. Clearing the listener after the first report makes later
     * calls do nothing, so a timeout after success, or a second page load, is not reported again.
     * Nothing is reported once the activity is gone or finishing.
     */
    final void notifyResult(boolean result, ViewGroup contentView) {
        shoutdownTimer();
        if (activity != null && !activity.isFinishing()) {
            if (adsMogoCoreListener != null) {
                if (!result) {
                    adsMogoCoreListener.requestAdFail(contentView);
                } else {
                    adsMogoCoreListener.requestAdSuccess(contentView, 60 , width, height);
                }
                adsMogoCoreListener = null;
            }
        }
    }

    final void reportClick() {
        // The core is held weakly and may already be collected, in which case the click is not
        // counted.
        AdsCore adMoGoCoreInstance = adsMogoCoreReference.get();
        if (adMoGoCoreInstance != null) {
            adMoGoCoreInstance.countClick(getRation());
        }
    }

    /**
     * Written by requestAd() on the worker thread and read by buildEventParams(); clearCache()
     * drops it.
     */
    AXdXuXu ad;
    /**
     * Used by requestAd(); if it is set to an empty string, the request fails without network
     * access.
     */
    String adListUrl = "https://api.adcome.cn/v1/adlist";
    String eventUrl = "https://api.adcome.cn/v1/evt";

    /**
     * Runs the ad request off the UI thread.
     */
    private class RequestAdRunnable implements Runnable {

        @Override
        public void run() {
            requestAd(AXdXuXuAdapter.this);
        }
    }

    /**
     * Loads the built ad HTML on the UI thread.
     */
    class LoadHtmlRunnable implements Runnable {

        /**
         * Captured when the runnable is created, so the page posted to the handler is the one
         * built by that request.
         */
        private final String html;

        LoadHtmlRunnable(String html) {
            this.html = html;
        }

        @Override
        public void run() {
            loadHtml(html);
        }
    }


    /**
     * Replaced on every loadHtml() call. It is passed to the listener on success and on timeout,
     * and clearCache() drops it.
     */
    private WebView webView = null;

    public final void loadHtml(String htmlMessage) {
        // A new WebView is created each time and is not added to any parent here; the listener
        // receives it through notifyResult() once the page has finished.
        if (!TextUtils.isEmpty(htmlMessage) && activity != null) {
            webView = new WebView(activity);
            webView.setBackgroundColor(Color.alpha(0));
            // The custom client turns link taps into external opens and triggers the success
            // report.
            webView.setWebViewClient(new AdWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // With a null base URL the page has no origin, so the links in it must be absolute.
            webView.loadDataWithBaseURL(null, htmlMessage, "text/html", "UTF-8", null);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }
    }

    @Override
    public void handle() {
        // Each null check below that fails simply returns without notifying the listener.
        L.i("AdsMOGO SDK", "aXdXuXu api handle");
        configInterface = adsMogoConfigInterfaceReference.get();
        if (configInterface != null) {
            WeakReference<Activity> referenceActivity = configInterface.getActivityReference();
            if (referenceActivity != null) {
                this.activity = referenceActivity.get();

                if (activity != null) {
                    TaskScheduler scheduler = configInterface.getScheduler();

                    if (scheduler != null) {
                        configCenter = configInterface.getAdsConfigCenter();
                        if (configCenter != null) {
                            // only banner ads (type 2) are supported
                            if (configCenter.getAdType() != 2) {
                                L.e("AdsMOGO SDK", "nonsupport type");
                                notifyResult(false, null);
                            } else {
                                // The timer allows 8000 more than the HTTP timeout. When it fires,
                                // requestTimeOut() reports the failure through notifyResult().
                                startTimer(TIMEOUT_TIME + 8000);
                                this.density = AdsScreenCalc.getDensity(activity);
                                // Both pixel sizes derive from the same density, so the reported
                                // size keeps the 320:50 ratio of the HTML box.
                                this.height = AdsScreenCalc.convertToScreenPixels(50, this.density);
                                this.width = AdsScreenCalc.convertToScreenPixels(320, this.density);

                                // The request is scheduled with no delay on the host scheduler. A
                                // true return from schedule is reported as a failure at once.
                                if (scheduler.schedule(this.new RequestAdRunnable(), 0L, TimeUnit.SECONDS)) {
                                    notifyResult(false, null);
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    @Override
    public Ration click() {
        return null;
    }

    @Override
    public void finish() {

    }

    @Override
    public void clearCache() {
        // Only drops references; it does not destroy the WebView or stop a request in flight.
        if (this.ad != null){
            ad = null;
        }

        if (webView != null){
            webView = null;
        }
    }

    @Override
    public void requestTimeOut() {
        // The current WebView, possibly null, is handed to the listener with the failure.
        L.e("AdsMOGO SDK", "aXdXuXu time out");
        notifyResult(false, webView);
    }


    /**
     * Routes taps in the ad page to the system and reports when the page is ready.
     */
    private class AdWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including a tap on the ad link, is opened outside the WebView and
            // counted as a click. Returning true keeps the WebView on the ad page.
            Uri uri = Uri.parse(url);
            AdsOpenUrl.openUrl(activity, uri);

            reportClick();
            return true;
        }


        @Override
        public void onPageFinished(final WebView view, String url) {
            // The field is reported rather than the view argument; they are the same object unless
            // loadHtml() has run again since.
            notifyResult(true, webView);
        }

    }

    @Override
    public void onPageComplete() {

        // Counts a click through the same core path used when a link is tapped.
        reportClick();

    }
}
