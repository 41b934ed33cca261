package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.garvevex.android.ads.adp.AdClickHandler;
import cn.garvevex.android.ads.av.AdWebView2;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.av.ShowInfoDialog;
import cn.garvevex.android.ads.av.SplashAdView;
import cn.garvevex.android.ads.controller.AdapterRegistry;
import cn.garvevex.android.ads.controller.AdapterRegistry2;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.service.CountService;
import cn.garvevex.android.ads.encryption.EtmobBase64;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.itl.AdsInterstitialCore;
import cn.garvevex.android.ads.model.obj.Extra;
import cn.garvevex.android.ads.model.obj.PXuXbXlXiXcXCustom;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.mriad.view.AdsRMWebView;
import cn.garvevex.android.ads.splash.AdsSplashCore;
import cn.garvevex.android.ads.util.AdsRequestDomain;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.RepeatCheck;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class PublicCustomAdapter extends PublicCustomSuperAdapter {
    /**
     * Parsed ad reply. Most methods here read its fields without a null check, so it must be set
     * before loadHtmlAd, loadAdHtml, handleClick or startCountService run.
     */
    public PXuXbXlXiXcXCustom custom;
    /**
     * Taken from the weak config reference each time handle() runs. It supplies the handler, the
     * close-button control and the download-dialog setting.
     */
    AdsConfigInterface configInterface;
    /**
     * Config of the current placement. Its ad type decides the branches: 2 uses the banner-style
     * listeners, 16 uses InterstitialTouchListener, and 32 takes the splash path through
     * SplashAdView.
     */
    AdsConfigCenter configCenter;
    /**
     * Host activity resolved in handle(). Several methods return early or return null when it is
     * null.
     */
    Activity activity;
    /**
     * Splash view created only on the ad type 32 path of handle() and posted to the UI thread by
     * SplashInitRunnable.
     */
    SplashAdView adView;
    /**
     * Wrapper layout created by notifyAdResult only for isCc ads of type 2. showSecondClickButton
     * does nothing while it is null.
     */
    RelativeLayout container;
    /**
     * Dimmed overlay that holds the second-click button. It is built lazily once, hidden at first,
     * and dropped by clearCache.
     */
    RelativeLayout overlayLayout;
    WebView overlayWebView;
    public WebView webView;
    /**
     * Both animations are created on first use and then reused, so they keep the container width
     * that was measured at that moment.
     */
    TranslateAnimation slideInAnimation;
    TranslateAnimation slideOutAnimation;
    /**
     * Screen density read in handle(). Every dp-to-pixel conversion and the density string in
     * requests use it.
     */
    double density;
    /**
     * Ad size in pixels. handle() seeds it from 320x50, loadHtmlAd replaces it with pw/ph when
     * both are nonzero, and notifyAdResult uses the config size for type 16.
     */
    double widthPx;
    double heightPx;
    /**
     * "2" for landscape and "1" for portrait, set in requestCustomAd. It is sent with splash
     * requests and stored for splash ads.
     */
    String orientation;
    /**
     * Template with three %s slots filled in order as scheme, first host label and middle host
     * label.
     */
    private String domainFormat = "%s://%s.%s.com";
    /**
     * Tracking scripts picked in loadAdHtml and run by sendHandshake before the handshake script.
     * It stays null when neither the ad nor the config supplies scripts.
     */
    private List jsList = null;
    /**
     * Makes sure SecondClickCountThread is started at most once per adapter, even across repeated
     * overlay toggles.
     */
    boolean jsCountSent = false;
    /**
     * Nine %s slots. buildImpUrl appends this template to a host without filling them.
     */
    String impPath = "/pclk/%s/%s/%s/%s?cp=%s&imei=%s&anid=%s&mac=%s&uuid=%s";

    /**
     * Setup is deferred: the constructor only hands its arguments to the superclass, and handle()
     * does the real work.
     */
    public PublicCustomAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
        super(adsConfigInterface, ration);
        L.v("AdsMOGO SDK", "start public custom Api Adapter ");
    }

    private void startCountService(int type) {
        // Runs only when the ad sets al to 1 and the ration type is neither 45 nor 9. It reads
        // custom.al, so custom must be non-null.
        if (this.custom.al != 1 || type == 45 || type == 9) {
            return;
        }
        L.d("AdsMOGO SDK", "start CountService");
        // Extras pass the advertised package, the click timestamp and the app, campaign, device
        // and country ids. The fixed values describe the ad type and action type.
        Intent intent = new Intent(this.activity, CountService.class);
        intent.putExtra("package_name", this.custom.pn);
        // Records when the download or prompt was started, in epoch milliseconds.
        intent.putExtra("package_time", System.currentTimeMillis());
        intent.putExtra("appid", this.configCenter.getAppid());
        intent.putExtra("cid", this.custom.cid);
        intent.putExtra("uuid", GetUserInfo.getDeviceID(this.activity));
        intent.putExtra("country", this.configCenter.getCountryCode());
        intent.putExtra("adtype", "1");
        intent.putExtra("type", "" + getRation().type);
        intent.putExtra("actype", "3");
        intent.putExtra("secondDomain", AdsRequestDomain.getSecondDomain());
        // Starts the service with the activity as context. Nothing here waits for it or checks its
        // result.
        this.activity.startService(intent);
    }

    /**
     * Package-level entry point so helper classes built with this adapter can reach the private
     * method.
     */
    static void callCountService(PublicCustomAdapter adapter, int type) {
        adapter.startCountService(type);
    }

    // Shows the second-click button overlay over the ad, or slides it out when it is already shown
    static void showSecondClickButton(PublicCustomAdapter adapter, int x, int y) {
        // The overlay is attached to `container`, so it can only appear for isCc banners that
        // notifyAdResult wrapped. Otherwise the whole call does nothing.
        if (adapter.container != null) {
            // Builds the overlay and its button view the first time. Later calls reuse them until
            // clearCache sets overlayLayout to null.
            if (adapter.overlayLayout == null || adapter.container == null) {
                adapter.overlayLayout = null;
                adapter.overlayLayout = new RelativeLayout(adapter.activity);
                // Half-transparent black backdrop over the ad. It starts GONE, so the visibility
                // check below takes the slide-in branch on the first call.
                adapter.overlayLayout.setBackgroundColor(Color.parseColor("#80000000"));
                adapter.overlayLayout.setVisibility(View.GONE);
                adapter.overlayWebView = null;
                adapter.overlayWebView = new WebView(adapter.activity);
                adapter.overlayWebView.setBackgroundColor(2);
                InputStream resourceAsStream;
                // Picks the button image: linkType 2 gets the download button and anything else
                // gets the open-page button. A config png size of 3 selects the 640 variant,
                // otherwise the 320 variant. Each lookup tries the classpath first and falls back
                // to the app assets.
                if (adapter.custom != null && adapter.custom.linkType == 2) {
                    if (adapter.configCenter.getPngSize() == 3) {
                        resourceAsStream = adapter.getClass()
                                .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_download_btn_640.gif");
                        if (resourceAsStream == null) {
                            resourceAsStream = AdsUtilTool.openAsset(adapter.activity, "tow_click_download_btn_640.gif");
                        }
                    } else {
                        resourceAsStream = adapter.getClass()
                                .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_download_btn_320.gif");
                        if (resourceAsStream == null) {
                            resourceAsStream = AdsUtilTool.openAsset(adapter.activity, "tow_click_download_btn_320.gif");
                        }
                    }
                } else if (adapter.configCenter.getPngSize() == 3) {
                    resourceAsStream = adapter.getClass()
                            .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_open_webview_btn_640.gif");
                    if (resourceAsStream == null) {
                        resourceAsStream = AdsUtilTool.openAsset(adapter.activity, "tow_click_open_webview_btn_640.gif");
                    }
                } else {
                    resourceAsStream = adapter.getClass()
                            .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_open_webview_btn_320.gif");
                    if (resourceAsStream == null) {
                        resourceAsStream = AdsUtilTool.openAsset(adapter.activity, "tow_click_open_webview_btn_320.gif");
                    }
                }
                // Copies the image one byte at a time into memory. If opening or reading throws,
                // imageBytes becomes null and the markup is still built.
                byte[] imageBytes;
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    while (true) {
                        int read = resourceAsStream.read();
                        if (read == -1) {
                            break;
                        }
                        stream.write(read);
                    }
                    stream.flush();
                    resourceAsStream.close();
                    imageBytes = stream.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    imageBytes = null;
                }
                // The image is inlined as a base64 data URI in a 100x38 img, so the overlay
                // WebView loads without any network request.
                String buttonHtml = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} </style><img width='100' height='38' src=\"data:image/jpeg;base64,"
                        + EtmobBase64.encodeToString(imageBytes, 0) + "\" />";
                adapter.overlayWebView.loadDataWithBaseURL(null, buttonHtml, "text/html", null, null);
                adapter.overlayWebView.setFocusable(true);
                // The listener is given the coordinates of the tap that opened the overlay, so a
                // later tap on the button can be tied back to it.
                adapter.overlayWebView.setOnTouchListener(new SecondClickTouchListener(adapter, x, y));
                // The overlay matches the ad's pixel size and is centred in the container, so it
                // covers the ad exactly.
                RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams((int) adapter.widthPx,
                        (int) adapter.heightPx);
                overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                adapter.container.addView(adapter.overlayLayout, overlayParams);
                // The button box is 100x38 dp converted with the screen density, the same size as
                // the img in the markup. It is centred vertically against the right edge with a 10
                // px right margin.
                int buttonWidth = AdsScreenCalc.convertToScreenPixels(100, adapter.density);
                int buttonHeight = AdsScreenCalc.convertToScreenPixels(38, adapter.density);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
                buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                buttonParams.setMargins(0, 0, 10, 0);
                adapter.overlayLayout.addView(adapter.overlayWebView, buttonParams);
            }
            // Toggle: a visible overlay slides out, and a hidden one is shown, reported and slid
            // in.
            if (adapter.overlayLayout.getVisibility() == View.VISIBLE) {
                if (adapter.slideOutAnimation == null) {
                    // Moves the button from its place to the right by the container width plus the
                    // pixel value of 30 dp, which puts it fully off the container's right edge,
                    // over 200 ms.
                    adapter.slideOutAnimation = new TranslateAnimation(0.0F,
                            AdsScreenCalc.convertToScreenPixels(30, adapter.density) + adapter.container.getWidth(),
                            0.0F, 0.0F);
                    adapter.slideOutAnimation.setDuration(200L);
                    adapter.slideOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    // SlideOutListener is attached only when the animation is first built, so it
                    // keeps the x and y of that call.
                    adapter.slideOutAnimation.setAnimationListener(new SlideOutListener(adapter, x, y));
                }
                adapter.overlayWebView.startAnimation(adapter.slideOutAnimation);
            } else {
                // Reports the second click as the "x,y" string together with the ration type and
                // the fixed action code "2".
                if (adapter.webView != null) {
                    ((AdWebView2) adapter.webView).jsCounter
                            .countSecondClick(x + "," + y, "", "" + adapter.getRation().type, "2");
                }
                // The close button is hidden while the overlay is shown, so the only visible
                // control is the second-click button.
                adapter.configInterface.setCloseButtonVisibility(View.GONE);
                adapter.overlayLayout.setVisibility(View.VISIBLE);
                if (adapter.slideInAnimation == null) {
                    adapter.slideInAnimation = new TranslateAnimation(
                            AdsScreenCalc.convertToScreenPixels(30, adapter.density) + adapter.container.getWidth(),
                            0.0F, 0.0F, 0.0F);
                    adapter.slideInAnimation.setDuration(200L);
                    adapter.slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                }
                // Slides in from the same offset used by the slide-out, so the two animations
                // mirror each other.
                adapter.overlayWebView.startAnimation(adapter.slideInAnimation);
            }
            // The fallback counting thread runs only when JS counting is off. The flag is set even
            // if starting the thread throws, so a failure is never retried.
            if (!adapter.jsCountSent && !adapter.configCenter.getIsJsCount()) {
                try {
                    new SecondClickCountThread(adapter, x, y).start();
                } catch (Exception e) {
                }
                adapter.jsCountSent = true;
            }
        }
    }

    /**
     * Host is "cus." plus the second domain plus one third domain picked at random. The index is
     * floor(random × size), so with three entries it is 0, 1 or 2. An empty list makes get throw.
     */
    private static String buildCustomUrl(String suffix) {
        return "https://cus." + AdsRequestDomain.getSecondDomain() + AdsRequestDomain.getThirdDomains().get((int) (new Random().nextDouble() * AdsRequestDomain.getThirdDomains().size())) + suffix;
    }

    // Builds the ad html for the received custom ad and posts it to the ui thread
    static void loadHtmlAd(PublicCustomAdapter adapter) {
        // Without a config nothing is built and no result is reported from here.
        if (adapter.configCenter != null) {
            // The 320x50 default is used for the markup. When both pw and ph are nonzero they
            // replace it and also reset widthPx and heightPx, so a single zero keeps the whole
            // default.
            int width = 320;
            int height = 50;
            if (adapter.custom.pw != 0 && adapter.custom.ph != 0) {
                width = adapter.custom.pw;
                height = adapter.custom.ph;
                adapter.widthPx = AdsScreenCalc.convertToScreenPixels(adapter.custom.pw, adapter.density);
                adapter.heightPx = AdsScreenCalc.convertToScreenPixels(adapter.custom.ph, adapter.density);
            }
            L.d("AdsMOGO SDK", "getHtmlPublicAD pw  " + width);
            L.d("AdsMOGO SDK", "getHtmlPublicAD ph  " + height);
            L.d("AdsMOGO SDK", "getHtmlPublicAD px320  " + adapter.widthPx);
            L.d("AdsMOGO SDK", "getHtmlPublicAD px50  " + adapter.heightPx);
            // Type 16 builds markup wrapped in a link and sized from the config width and height.
            if (adapter.configCenter.getAdType() == 16) {
                String html;
                // custom.type 1 is an image, 2 an icon with text, 6 raw HTML and 7 a gif. Any
                // other value, or a missing required field, reports failure and stops.
                switch (adapter.custom.type) {
                    case 1:
                        L.d("AdsMOGO SDK", "Serving custom type: image");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "image  imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        // The onerror and onload handlers call the javaScriptInterface object that
                        // loadAdHtml registers, so image load success and failure reach Java.
                        html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<a href='http://www.abcdefg.com'><img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img></a>",
                                adapter.configCenter.getWidth(), adapter.configCenter.getHeight(),
                                adapter.custom.imageLink);
                        break;
                    case 2: {
                        L.d("AdsMOGO SDK", "Serving custom type: icon");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "icon imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        if (TextUtils.isEmpty(adapter.custom.adText)) {
                            L.e("AdsMOGO SDK", "icon adText is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        Extra extra;
                        try {
                            // The icon colours come from the current config data. Any exception
                            // while reaching it counts as a missing extra and fails the ad.
                            extra = adapter.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
                        } catch (Exception e) {
                            L.e("AdsMOGO SDK", "icon extra is null:" + e);
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        if (extra == null) {
                            L.e("AdsMOGO SDK", "icon extra is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        String bgColor = extra.bgColor;
                        String textColor = extra.textColor;
                        if (!TextUtils.isEmpty(textColor) && !TextUtils.isEmpty(bgColor)) {
                            // The colours get a '#' prepended, so the config is expected to hold
                            // bare hex digits. The layout puts a 44 px icon on the left and the
                            // text in a table cell beside it.
                            html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                    + String.format("<a href='http://www.abcdefg.com'><div style='width:%spx;height:%spx;background-color:%s'><img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" style='width:44px;height:44px;float:left;padding-bottom:3; padding-left:3; padding-right:6; padding-top:3;' src='%s'></img> <table width=\"267\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" ><tr height=\"50\"><td height=\"50\"align=\"left\" style=\"color:%s\">%s</td></tr></table></div></a>",
                                    adapter.configCenter.getWidth(), adapter.configCenter.getHeight(),
                                    "#" + bgColor, adapter.custom.imageLink, "#" + textColor, adapter.custom.adText);
                            break;
                        }
                        L.e("AdsMOGO SDK", "icon fgColor or bgColor is null");
                        adapter.notifyAdResult(false, null);
                        return;
                    }
                    case 6:
                        L.d("AdsMOGO SDK", "Serving custom type: html");
                        if (TextUtils.isEmpty(adapter.custom.adText)) {
                            L.e("AdsMOGO SDK", "html adText is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        // HTML ads are used exactly as the server sent them, with no wrapper and
                        // no onload hooks.
                        html = adapter.custom.adText;
                        break;
                    case 7:
                        L.d("AdsMOGO SDK", "Serving custom type: gif");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "gif imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<a href='http://www.abcdefg.com'><img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img></a>",
                                adapter.configCenter.getWidth(), adapter.configCenter.getHeight(),
                                adapter.custom.imageLink);
                        break;
                    default:
                        L.e("AdsMOGO SDK", "Unknown custom type!");
                        adapter.notifyAdResult(false, null);
                        return;
                }
                if (TextUtils.isEmpty("mogoHtml")) {
                    L.e("AdsMOGO SDK", "mogoHtml is null");
                    adapter.notifyAdResult(false, null);
                } else {
                    // The WebView is built on the handler's thread through LoadHtmlRunnable. If
                    // there is no handler, nothing is posted and no result is reported here.
                    Handler handler = adapter.configInterface.getHandler();
                    if (handler != null) {
                        handler.post(new LoadHtmlRunnable(adapter, html));
                    }
                }
            } else if (adapter.configCenter.getAdType() == 32) {
                // Splash data is saved in preferences named app id + "MOGO" + ration type.
                // handle() passes the same app id + "MOGO" prefix and the type to SplashAdView,
                // and downloadImage writes its state into the same file.
                SharedPreferences sharedPreferences = adapter.activity.getSharedPreferences(
                        adapter.configCenter.getAppid() + "MOGO" + adapter.getRation().type, Context.MODE_PRIVATE);
                // Each value is committed on its own, so the writes happen one after another and
                // earlier values stay saved if a later write fails.
                sharedPreferences.edit().putString("adt", adapter.custom.adt).commit();
                sharedPreferences.edit().putString("ade", adapter.custom.ade).commit();
                sharedPreferences.edit().putString("link", adapter.custom.link).commit();
                sharedPreferences.edit().putInt("linkType", adapter.custom.linkType).commit();
                sharedPreferences.edit().putString("cid", adapter.custom.cid).commit();
                sharedPreferences.edit().putString("nid", adapter.getRation().nid).commit();
                sharedPreferences.edit().putInt("type", adapter.getRation().type).commit();
                sharedPreferences.edit().putString("appName", adapter.custom.appName).commit();
                sharedPreferences.edit().putInt("cw", adapter.custom.cW).commit();
                sharedPreferences.edit().putInt("ch", adapter.custom.cH).commit();
                sharedPreferences.edit().putString("dr", adapter.orientation).commit();
                sharedPreferences.edit().putString("country", adapter.configCenter.getCountryCode()).commit();
                sharedPreferences.edit().putString("iurl", adapter.custom.impUrlStrings).commit();
                sharedPreferences.edit().putString("curl", adapter.custom.clickUrlStrings).commit();
                // The splash image is fetched on a new thread because downloadImage does blocking
                // network and file work.
                new Thread(new SplashImageRunnable(adapter)).start();
            } else if (adapter.configCenter.getAdType() == 2) {
                String html;
                switch (adapter.custom.type) {
                    case 1:
                        L.d("AdsMOGO SDK", "Serving custom type: image");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "image  imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        // With ad size 3 the image is stretched to 100% of the WebView. Otherwise
                        // it uses the fixed width and height chosen above, for example 320x50 when
                        // pw or ph is 0.
                        html = adapter.configCenter.getAdSize() == 3
                                ? "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img>",
                                "100%", "100%", adapter.custom.imageLink)
                                : "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img>",
                                width, height, adapter.custom.imageLink);
                        break;
                    case 2: {
                        L.d("AdsMOGO SDK", "Serving custom type: icon");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "icon imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        if (TextUtils.isEmpty(adapter.custom.adText)) {
                            L.e("AdsMOGO SDK", "icon adText is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        Extra extra;
                        try {
                            extra = adapter.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
                        } catch (Exception e) {
                            L.e("AdsMOGO SDK", "icon extra is null:" + e);
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        if (extra == null) {
                            L.e("AdsMOGO SDK", "icon extra is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        String bgColor = extra.bgColor;
                        String textColor = extra.textColor;
                        if (!TextUtils.isEmpty(textColor) && !TextUtils.isEmpty(bgColor)) {
                            // The icon banner is a fixed 320x50 div with no link wrapper. Taps on
                            // this path go through the WebView touch listener set in loadAdHtml.
                            html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                    + String.format("<div style='width:320px;height:50px;background-color:%s'><img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" style='width:44px;height:44px;float:left;padding-bottom:3; padding-left:3; padding-right:6; padding-top:3;' src='%s'></img> <table width=\"267\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" ><tr height=\"50\"><td height=\"50\"align=\"left\" style=\"color:%s\">%s</td></tr></table></div>",
                                    "#" + bgColor, adapter.custom.imageLink, "#" + textColor, adapter.custom.adText);
                            break;
                        }
                        L.e("AdsMOGO SDK", "icon fgColor or bgColor is null");
                        adapter.notifyAdResult(false, null);
                        return;
                    }
                    case 6:
                        L.d("AdsMOGO SDK", "Serving custom type: html");
                        if (TextUtils.isEmpty(adapter.custom.adText)) {
                            L.e("AdsMOGO SDK", "html adText is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        html = adapter.custom.adText;
                        break;
                    case 7:
                        L.d("AdsMOGO SDK", "Serving custom type: gif");
                        if (TextUtils.isEmpty(adapter.custom.imageLink)) {
                            L.e("AdsMOGO SDK", "gif imageLink is null");
                            adapter.notifyAdResult(false, null);
                            return;
                        }
                        html = adapter.configCenter.getAdSize() == 3
                                ? "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img>",
                                "100%", "100%", adapter.custom.imageLink)
                                : "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
                                + String.format("<img onerror=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" width='%s' height='%s' src='%s'></img>",
                                width, height, adapter.custom.imageLink);
                        break;
                    default:
                        L.e("AdsMOGO SDK", "Unknown custom type!");
                        adapter.notifyAdResult(false, null);
                        return;
                }
                if (TextUtils.isEmpty("mogoHtml")) {
                    L.e("AdsMOGO SDK", "mogoHtml is null");
                    adapter.notifyAdResult(false, null);
                } else {
                    Handler handler = adapter.configInterface.getHandler();
                    if (handler != null) {
                        handler.post(new LoadHtmlRunnable(adapter, html));
                    }
                }
            } else {
                // Ad types other than 2, 16 and 32 fail at once.
                L.e("AdsMOGO SDK", "nonsupport type");
                adapter.notifyAdResult(false, null);
            }
        }
    }

    /**
     * Host is "imp." plus the second domain plus a random third domain, using the same
     * floor(random × size) choice as buildCustomUrl.
     */
    static String buildImpUrl(PublicCustomAdapter adapter) {
        int index = (int) (new Random().nextDouble() * AdsRequestDomain.getThirdDomains().size());
        return "http://imp." + AdsRequestDomain.getSecondDomain() + AdsRequestDomain.getThirdDomains().get(index)
                + adapter.impPath;
    }

    // Saves the splash image into the app directory and records the result as "imgstate"
    public final Bitmap downloadImage(String url, String fileName) {
        // Same preference file as the splash fields saved by loadHtmlAd, so "imgstate" sits next
        // to them.
        SharedPreferences sp = this.activity.getSharedPreferences(this.configCenter.getAppid() + "MOGO" + getRation().type, Context.MODE_PRIVATE);
        // Starts at 1 and becomes 0 only after the file is written. The finally block always
        // stores it, so readers see 1 after any failure.
        int imgstate = 1;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL myFileURL = new URL(url);
            conn = (HttpURLConnection) myFileURL.openConnection();
            is = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // The file sits directly in the app's data directory and is named by the MD5 hex of
            // fileName, so the same name always maps to the same file.
            String fullPath = "/data/data/" + GetUserInfo.getPackageName(this.activity) + "/" + AdsUtilTool.md5Hex(fileName);
            fos = new FileOutputStream(fullPath);
            // PNG output is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            is.close();
            bmp.recycle();
            conn.disconnect();
            imgstate = 0;
            L.i("AdsMOGO SDK", "splashAD load img ok");
            return bmp;
        } catch (Exception e) {
            L.e("AdsMOGO SDK", "splashAD network resource failed");
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike. The streams are closed a second time here with
            // errors ignored, because the success path may have closed them already.
            sp.edit().putInt("imgstate", imgstate).commit();
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns null when there is no activity, when building the path throws, on an empty or
     * missing body, or on a network error. The failure paths inside the path builder also report
     * failure to the listener.
     */
    public final PXuXbXlXiXcXCustom requestCustomAd(String requestString, int rationType) {
        PXuXbXlXiXcXCustom result;
        if (this.activity == null) {
            result = null;
        } else {
            // The decimal point becomes an underscore for the URL, so a density of 2.0 is sent as
            // "2_0".
            String densityStr = ("" + this.density).replaceAll("\\.", "_");
            this.orientation = AdsScreenCalc.getScreenIsHorizontal(this.activity) ? "2" : "1";
            String requestPath;
            String sign;
            try {
                String appid = this.configCenter.getAppid();
                String adTypeCode;
                // Maps the config ad type to the request code: 2 gives "1", 16 gives "10", 32
                // gives "12", and anything else gives an empty code.
                if (this.configCenter.getAdType() == 2) {
                    adTypeCode = "1";
                } else if (this.configCenter.getAdType() == 16) {
                    adTypeCode = "10";
                } else if (this.configCenter.getAdType() == 32) {
                    adTypeCode = "12";
                } else {
                    adTypeCode = "";
                }
                String countryCode = this.configCenter.getCountryCode();
                String deviceID = GetUserInfo.getDeviceID(this.activity);
                String networkType = GetUserInfo.getNetworkType(this.activity);
                String cityName = this.configCenter.getCityName();
                String imei = GetUserInfo.getImei(this.activity);
                String androidId = GetUserInfo.getAndroidId(this.activity);
                // Colons are removed from the MAC-based id before it is used in the URL.
                String mac = GetUserInfo.getIDByMAC(this.activity).replace(":", "");
                // Defaults keep the path filled: the city becomes "n", and the country becomes
                // "cn" unless it is exactly two characters.
                if (TextUtils.isEmpty(cityName)) {
                    cityName = "n";
                }
                if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) {
                    countryCode = "cn";
                }
                // Ration 45 only supports splash ("12") and banner ("1") codes, and it sends no
                // requestString.
                if (rationType == 45) {
                    if (adTypeCode.equals("12")) {
                        requestPath = String.format(AdsRequestDomain.urlExchange_splash, appid, countryCode, adTypeCode,
                                "2", networkType, cityName, deviceID, this.configCenter.getAdps(), this.orientation,
                                imei, androidId, mac);
                        sign = "";
                    } else {
                        if (!adTypeCode.equals("1")) {
                            L.e("AdsMOGO SDK", "nonsupport type");
                            notifyAdResult(false, null);
                            return null;
                        }
                        requestPath = String.format(AdsRequestDomain.urlExchange, appid, countryCode, adTypeCode, "2",
                                networkType, cityName, this.bannerWidthDp, this.bannerHeightDp, densityStr, deviceID, imei,
                                androidId, mac);
                        sign = "";
                    }
                } else if (rationType == 27) {
                    requestPath = String.format(AdsRequestDomain.urlMogo, appid, countryCode, requestString, adTypeCode,
                            "2", networkType, cityName, deviceID, imei, androidId, mac);
                    sign = AdsUtilTool.convertToHex(appid + adTypeCode + countryCode + "2" + networkType + deviceID
                            + requestString + "SIGN_SALT_PLACEHOLDER");
                } else if (rationType == 48) {
                    if (adTypeCode.equals("10")) {
                        requestPath = String.format(AdsRequestDomain.urlPremium_defind, appid, countryCode,
                                requestString, adTypeCode, "2", networkType, cityName, this.configCenter.getWidth(),
                                this.configCenter.getHeight(), deviceID, imei, androidId, mac);
                        sign = "";
                    } else if (adTypeCode.equals("12")) {
                        requestPath = String.format(AdsRequestDomain.urlPremium_splash, appid, countryCode,
                                requestString, adTypeCode, "2", networkType, cityName, this.configCenter.getWidth(),
                                this.configCenter.getHeight(), deviceID, this.configCenter.getAdps(),
                                this.orientation, imei, androidId, mac);
                        sign = "";
                    } else {
                        if (!adTypeCode.equals("1")) {
                            L.e("AdsMOGO SDK", "nonsupport type");
                            notifyAdResult(false, null);
                            return null;
                        }
                        requestPath = String.format(AdsRequestDomain.urlPremium, appid, countryCode, requestString,
                                adTypeCode, "2", networkType, cityName, this.bannerWidthDp, this.bannerHeightDp, densityStr,
                                deviceID, imei, androidId, mac);
                        sign = "";
                    }
                } else if (rationType == 54) {
                    if (adTypeCode.equals("12")) {
                        requestPath = String.format(AdsRequestDomain.urlRecommend_splash, appid, countryCode,
                                requestString, adTypeCode, "2", networkType, cityName, deviceID,
                                this.configCenter.getAdps(), this.orientation, imei, androidId, mac);
                        sign = "";
                    } else {
                        if (!adTypeCode.equals("1")) {
                            L.e("AdsMOGO SDK", "nonsupport type");
                            notifyAdResult(false, null);
                            return null;
                        }
                        requestPath = String.format(AdsRequestDomain.urlRecommend, appid, countryCode, requestString,
                                adTypeCode, "2", networkType, cityName, this.bannerWidthDp, this.bannerHeightDp, densityStr,
                                deviceID, imei, androidId, mac);
                        sign = "";
                    }
                } else if (adTypeCode.equals("10")) {
                    requestPath = String.format(AdsRequestDomain.urlCustom_defind, appid, countryCode, requestString,
                            adTypeCode, this.configCenter.getWidth(), this.configCenter.getHeight(), deviceID, imei,
                            androidId, mac);
                    sign = "";
                } else if (adTypeCode.equals("12")) {
                    requestPath = String.format(AdsRequestDomain.urlCustom_splash, appid, countryCode, requestString,
                            adTypeCode, this.configCenter.getWidth(), this.configCenter.getHeight(), deviceID,
                            this.configCenter.getAdps(), this.orientation, imei, androidId, mac);
                    sign = "";
                } else {
                    requestPath = String.format(AdsRequestDomain.urlCustom, appid, countryCode, requestString,
                            adTypeCode, this.bannerWidthDp, this.bannerHeightDp, densityStr, deviceID, imei, androidId, mac);
                    sign = "";
                }
            } catch (Exception e) {
                L.e("AdsMOGO SDK", "getPublicCustom err:" + e);
                notifyAdResult(false, null);
                return null;
            }
            // buildCustomUrl is called again for the log line, so the logged host is picked
            // separately from the one requested.
            HttpGet get = new HttpGet(buildCustomUrl(requestPath));
            L.i("AdsMOGO SDK", "getAD Url:" + buildCustomUrl(requestPath));
            if (rationType == 27) {
                get.setHeader("c", sign);
            }
            DefaultHttpClient client = null;
            try {
                // The connect and read timeouts both use TIMEOUT_TIME.
                BasicHttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_TIME);
                HttpConnectionParams.setSoTimeout(params, TIMEOUT_TIME);
                client = new DefaultHttpClient(params);
                HttpEntity entity = client.execute(get).getEntity();
                if (entity != null) {
                    // The body is decoded as UTF-8 and handed to parseCustomJson, whose result is
                    // returned as is.
                    String jsonString = EntityUtils.toString(entity, "UTF-8");
                    if (TextUtils.isEmpty(jsonString)) {
                        L.e("AdsMOGO SDK", "PublicCustom jsonString is null");
                        return null;
                    }
                    return parseCustomJson(jsonString);
                }
                L.e("AdsMOGO SDK", "PublicCustom entity is null");
                return null;
            } catch (ClientProtocolException e) {
                L.e("AdsMOGO SDK", "Caught ClientProtocolException in getAd()", e);
            } catch (IOException e) {
                L.e("AdsMOGO SDK", "Caught IOException in getAd()", e);
            } finally {
                // The client is shut down on every exit path, including the early returns inside
                // the try.
                if (client != null) client.getConnectionManager().shutdown();
            }
            // Reached only after one of the caught network exceptions. No failure is reported to
            // the listener here.
            result = null;
        }
        return result;
    }

    /**
     * Counts through the core only when JS counting is off and the ad type is 2 or 16. onAdShown
     * uses this same path. If the core has been collected, nothing is counted.
     */
    public final void sendCountClick() {
        if (!this.configCenter.getIsJsCount()
                && (this.configCenter.getAdType() == 2 || this.configCenter.getAdType() == 16)) {
            AdsCore adsCore = this.adsMogoCoreReference.get();
            if (adsCore != null) {
                adsCore.countClick(getRation());
            }
        }
        L.v("AdsMOGO SDK", "sendCountClick finish");
    }

    public final void loadAdHtml(String html) {
        // Tracking scripts come first from the ad, then from the config, and otherwise the older
        // counting path is used. The flag set here also gates sendCountClick and the second-click
        // thread, and it is set even when the html check below returns.
        if (this.custom.ad_js_list != null && this.custom.ad_js_list.size() > 0) {
            L.e("AdsMOGO SDK", "使用AD中的js");
            this.jsList = this.custom.ad_js_list;
            this.configCenter.setIsJsCount(true);
        } else if (this.configCenter.getMogo_js() != null && this.configCenter.getMogo_js().size() > 0) {
            L.e("AdsMOGO SDK", "使用getinfo中的js");
            this.jsList = this.configCenter.getMogo_js();
            this.configCenter.setIsJsCount(true);
        } else {
            L.e("AdsMOGO SDK", "使用之前逻辑发送统计");
            this.configCenter.setIsJsCount(false);
        }
        // An empty html or a missing activity stops here after the flag above has already been
        // set.
        if (this.activity == null || TextUtils.isEmpty(html)) {
            return;
        }
        // The standard WebView is used unless the ad is rich media of type 6 and its html contains
        // "mraid.js" after position 0.
        if (!this.custom.isRm || this.custom.type != 6 || html.indexOf("mraid.js") <= 0) {
            // AdWebView2 is given the JS-count flag, and its jsCounter is what the counting calls
            // in this class use.
            this.webView = new AdWebView2(this.activity, this.configCenter.getIsJsCount());
            this.webView.setWebViewClient(new AdWebViewClient(this, (byte) 0));
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
            this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            this.webView.addJavascriptInterface(new MyJavaScriptInterface(this), "javaScriptInterface");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // On API 11 and later, reflection switches the view to a software layer, and
                    // errors are ignored. Both branches then give the view a fully transparent
                    // background.
                    this.webView.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(this.webView, View.class.getField("LAYER_TYPE_SOFTWARE").getInt(View.class), (Object) null);
                } catch (Exception e) {
                }
                this.webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                this.webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
            this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // The touch listener depends on ad type: non-cc banners get ClickTouchListener, cc
            // banners mark the ration isCc and get CcClickTouchListener, type 16 gets
            // InterstitialTouchListener, and other types get none.
            if (this.configCenter.getAdType() == 2) {
                if (this.custom != null) {
                    if (!this.custom.isCc) {
                        this.webView.setOnTouchListener(new ClickTouchListener(this));
                    } else {
                        getRation().isCc = true;
                        this.webView.setOnTouchListener(new CcClickTouchListener(this));
                    }
                }
            } else if (this.configCenter.getAdType() == 16) {
                this.webView.setOnTouchListener(new InterstitialTouchListener(this));
            }
        } else {
            // Rich media ads load the bridge and mraid scripts in place of "mraid.js"
            String richMediaHtml = html.replace("\"mraid.js\"", String.format(this.domainFormat, "\"https", "my", "adsmogo") + "/SDK/IOS/rm/mogoRM/android_mogo_bridge.js\"></script><script type=\"application/javascript\" src=\"" + String.format(this.domainFormat, "https", "my", "adsmogo") + "/SDK/IOS/rm/mogoRM/android_mraid.js\"");
            // Rich-media ads use AdsRMWebView with RMBridgeListener and RMTouchListener. The other
            // counting calls here check for AdWebView2 and so skip this view.
            this.webView = new AdsRMWebView(this.activity, new RMBridgeListener(this), true);
            this.webView.setOnTouchListener(new RMTouchListener(this));
            this.webView.loadDataWithBaseURL(null, richMediaHtml, "text/html", "UTF-8", null);
        }
    }

    public final void notifyAdResult(boolean succ, ViewGroup viewgroup) {
        // Splash ads never report through this method. SplashAdView gets the core listener in
        // handle() instead.
        if (this.configCenter.getAdType() == 32) {
            return;
        }
        // Show counting through jsCounter happens only on success and only for the standard
        // WebView.
        if (succ && this.webView != null && (this.webView instanceof AdWebView2)) {
            ((AdWebView2) this.webView).jsCounter.countShow(viewgroup, "", "" + getRation().type);
        }
        // The timer is stopped before any check below, so even a report that is dropped cancels
        // the timeout.
        shoutdownTimer();
        if (this.adsMogoCoreListener != null) {
            // Without RIBAdcount the listener is kept, so a later call can still report the
            // result.
            if (this.RIBAdcount == null) {
                L.e("AdsMOGO SDK", "RIBAdcount is null");
            } else {
                String nid = "";
                if (this.custom != null && !TextUtils.isEmpty(this.custom.cid)) {
                    nid = this.custom.cid;
                }
                // Records "cid|type" as both key and value, for example "77|27" for campaign 77 on
                // ration 27, or "|27" when cid is empty.
                this.RIBAdcount.getNidAndType().put(nid + "|" + getRation().type, nid + "|" + getRation().type);
                if (!succ) {
                    this.adsMogoCoreListener.requestAdFail(viewgroup);
                } else if (this.configCenter.getAdType() == 16) {
                    // Interstitials are reported at the config size in pixels rather than the
                    // banner size.
                    this.widthPx = AdsScreenCalc.convertToScreenPixels(this.configCenter.getWidth(), this.density);
                    this.heightPx = AdsScreenCalc.convertToScreenPixels(this.configCenter.getHeight(), this.density);
                    this.adsMogoCoreListener.requestAdSuccess(viewgroup, getRation().type, (int) this.widthPx, (int) this.heightPx);
                } else if (this.configCenter.getAdType() == 2) {
                    if (!this.custom.isCc) {
                        this.adsMogoCoreListener.requestAdSuccess(viewgroup, getRation().type, (int) this.widthPx, (int) this.heightPx);
                    } else {
                        // cc banners are wrapped in a new container centred at the ad size.
                        // showSecondClickButton later adds its overlay to this container.
                        this.container = new RelativeLayout(this.activity);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) this.widthPx, (int) this.heightPx);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        this.container.addView(viewgroup, layoutParams);
                        this.adsMogoCoreListener.requestAdSuccess(this.container, getRation().type, (int) this.widthPx, (int) this.heightPx);
                    }
                }
                // Clearing the listener makes reporting one-shot, so the timeout or a second
                // callback cannot report again.
                this.adsMogoCoreListener = null;
            }
        }
    }

    /**
     * Dispatches a tap by custom.linkType: 1 opens the in-app browser, 2 downloads, 7 opens a deep
     * link or app, 3, 4 and 5 open the dialer, a video or audio, and anything else opens
     * externally.
     */
    public final void handleClick() {
        if (this.webView != null && this.custom != null && this.custom.link != null
                && this.webView instanceof AdWebView2) {
            ((AdWebView2) this.webView).jsCounter.countClick(this.custom.link, "", "" + this.configCenter.getAdType());
        }
        if (this.activity != null) {
            // The report URLs of the current config are passed to every opener and downloader
            // below.
            List list = this.adsMogoConfigInterfaceReference.get().getAdsConfigCenter().adsMogoConfigDataList
                    .getCurConfigData().getReportUrls();
            // When the resource is of type 8 and has a click URL, that URL permanently replaces
            // the link on `custom`.
            if (!TextUtils.isEmpty(this.custom.ad_res_clkUrl) && this.custom.ad_res_type == 8) {
                this.custom.link = this.custom.ad_res_clkUrl;
            }
            if (this.custom != null && this.custom.link != null) {
                if (this.custom.linkType != 2) {
                    if (this.custom.linkType == 1) {
                        if (this.webView != null && this.webView instanceof AdWebView2) {
                            ((AdWebView2) this.webView).jsCounter.setOpenType(1);
                        }
                        // The adapter is stored in both registries under its toString() key, and
                        // the activity receives that key as "sendClickSingleton" so it can find
                        // the adapter. If launching fails, the entries are removed and the link is
                        // opened externally.
                        AdapterRegistry.init();
                        AdapterRegistry2.init();
                        String key = toString();
                        try {
                            AdapterRegistry.getAdapters().put(key, this);
                            AdapterRegistry2.getAdapters().put(key, this);
                            Intent intent = new Intent(this.activity, AdsWebView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("link", this.custom.link);
                            bundle.putString("sendClickSingleton", key);
                            intent.putExtras(bundle);
                            this.activity.startActivity(intent);
                            sendCountClick();
                        } catch (Exception e) {
                            AdapterRegistry.getAdapters().remove(key);
                            AdapterRegistry2.getAdapters().remove(key);
                            if (this.webView != null && this.webView instanceof AdWebView2) {
                                ((AdWebView2) this.webView).jsCounter.setOpenType(2);
                            }
                            AdClickHandler.openLink(this.activity, list, this.custom.link);
                            sendCountClick();
                        }
                    } else if (this.custom.linkType == 7) {
                        if (this.webView != null && this.webView instanceof AdWebView2) {
                            ((AdWebView2) this.webView).jsCounter.setOpenType(2);
                        }
                        // The click is counted before launching, so it is counted even when the
                        // launch fails.
                        sendCountClick();
                        try {
                            Uri uri = Uri.parse(this.custom.link);
                            // Links containing "://" are opened as a VIEW intent. Anything else
                            // launches the app named by launchPackageName.
                            if (this.custom.link.contains("://")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.activity.startActivity(intent);
                            } else {
                                Intent launchIntentForPackage = this.activity.getPackageManager()
                                        .getLaunchIntentForPackage(this.launchPackageName);
                                this.activity.startActivity(launchIntentForPackage);
                            }
                        } catch (Exception e) {
                            L.w("AdsMOGO SDK", "onclick open activity err:" + e);
                            // Tells the user that the app could not be opened.
                            Toast.makeText(this.activity, "打开应用失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (this.webView != null && this.webView instanceof AdWebView2) {
                            ((AdWebView2) this.webView).jsCounter.setOpenType(2);
                        }
                        // For the dialer, video, audio and external cases, the click is counted
                        // only after the launch call returns without an exception.
                        Uri uri = Uri.parse(this.custom.link);
                        try {
                            if (this.custom.linkType == 3) {
                                Intent intent = new Intent("android.intent.action.DIAL", uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.activity.startActivity(intent);
                            } else if (this.custom.linkType == 4) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setDataAndType(uri, "video/*");
                                this.activity.startActivity(intent);
                            } else if (this.custom.linkType == 5) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setDataAndType(uri, "audio/*");
                                this.activity.startActivity(intent);
                            } else {
                                AdClickHandler.openLink(this.activity, list, this.custom.link);
                            }
                            sendCountClick();
                        } catch (Exception e) {
                            L.w("AdsMOGO SDK", "onclick open activity err:" + e);
                        }
                    }
                } else {
                    if (this.webView != null && this.webView instanceof AdWebView2) {
                        ((AdWebView2) this.webView).jsCounter.setOpenType(2);
                    }
                    // launchType 2 downloads directly, with an optional confirmation dialog. Any
                    // other launch type shows ShowInfoDialog with the app's details.
                    if (this.custom.launchType == 2) {
                        if (this.configInterface.getDownloadIsShowDialog()) {
                            String title;
                            String message;
                            String okText;
                            String cancelText;
                            // Chinese dialog text is used only for country code "cn", compared
                            // ignoring case. All other countries get English.
                            if (this.configCenter.getCountryCode().equalsIgnoreCase("cn")) {
                                title = "提示";
                                message = "确定要下载吗?";
                                okText = "确认";
                                cancelText = "取消";
                            } else {
                                title = "Message";
                                message = "Are you sure you want to download?";
                                okText = "OK";
                                cancelText = "Cancel";
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                            builder.setMessage(message).setTitle(title)
                                    .setPositiveButton(okText, new DownloadConfirmListener(this, list))
                                    .setNegativeButton(cancelText, new DownloadCancelListener(this));
                            builder.create();
                            builder.show();
                            if (this.webView != null && this.webView instanceof AdWebView2) {
                                ((AdWebView2) this.webView).jsCounter.countDownloadPrompt("", "" + getRation().type,
                                        this.custom.appName, "" + this.custom.promptInstall);
                            }
                        } else {
                            // Direct download with no dialog: start the download, count the click,
                            // start the count service, then run the repeat check in onAdClosed.
                            AdsUtilTool.startDownload(this.custom.promptInstall, this.custom.link, this.custom.appName,
                                    this.activity, this.custom.cpapkg, this.custom.cpaiurl, this.custom.cparurl,
                                    this.custom.cpadurl, list);
                            sendCountClick();
                            startCountService(getRation().type);
                            onAdClosed();
                        }
                    } else {
                        // Any orientation other than landscape, including undefined, is treated as
                        // portrait.
                        Configuration configuration = this.activity.getResources().getConfiguration();
                        boolean isLandscape = false;
                        int screenOrientation = configuration.orientation;
                        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            isLandscape = true;
                        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            isLandscape = false;
                        }
                        new ShowInfoDialog(this.activity, this.custom.iconLink, this.custom.appName,
                                this.custom.appDes, this.custom.imageUrlList, this.custom.link,
                                this.custom.promptInstall, this.custom.cpapkg, this.custom.cpaiurl,
                                this.custom.cparurl, this.custom.cpadurl, isLandscape, this.configCenter.getPngSize(),
                                new InfoDialogListener(this), list).show();
                        if (this.webView != null && this.webView instanceof AdWebView2) {
                            ((AdWebView2) this.webView).jsCounter.countDownloadPrompt("", "" + getRation().type,
                                    this.custom.appName, "" + this.custom.promptInstall);
                        }
                        // The count service starts as soon as the dialog is shown, before the user
                        // chooses anything in it.
                        startCountService(getRation().type);
                    }
                }
            } else {
                L.w("AdsMOGO SDK", "In onInterceptTouchEvent(), but custom.link is null");
            }
        }
    }

    @Override
    public final void onAdShown() {
        // Showing an ad goes through the same core counter as a click, with the same ad-type and
        // JS-count checks.
        sendCountClick();
    }

    @Override
    public void clearCache() {
        // Clears the WebView cache and drops the view, and hides and drops the overlay, so the
        // next showSecondClickButton call rebuilds it.
        if (this.webView != null) {
            this.webView.clearCache(true);
            this.webView.clearView();
            this.webView = null;
        }
        if (this.overlayLayout != null) {
            this.overlayLayout.setVisibility(View.GONE);
            this.overlayLayout = null;
        }
        super.clearCache();
    }

    @Override
    public Ration click() {
        // Always returns null.
        return null;
    }

    @Override
    public final void onAdClosed() {
        // The repeat check runs only for ads that name a package and are not marked isExtend.
        if (this.custom != null && !TextUtils.isEmpty(this.custom.pn) && !this.custom.isExtend) {
            RepeatCheck.isAppRepeated(this.activity, this.custom.pn);
        }
    }

    // Runs the tracking scripts and the handshake script in the ad WebView
    public final void sendHandshake() {
        if (this.webView != null) {
            // Each tracking script is run in list order as a "javascript:" URL before the
            // handshake.
            if (this.jsList != null && this.jsList.size() > 0) {
                for (int i = 0; i < this.jsList.size(); i++) {
                    String script = "javascript:" + (String) this.jsList.get(i);
                    this.webView.loadUrl(script);
                }
            }
            // Feature list "24,25" when AdsUtil reports support and "25" otherwise.
            String features = AdsUtil.isFeatureSupported(this.activity) ? "24,25" : "25";
            JSONArray impArray = new JSONArray();
            try {
                // Impression and click URLs are copied into JSON arrays. An exception, such as a
                // null list, is swallowed and leaves the array empty.
                if (this.custom != null && this.custom.impUrls.size() > 0) {
                    ArrayList impUrls = this.custom.impUrls;
                    for (int i = 0; i < impUrls.size(); i++) {
                        impArray.put(impUrls.get(i));
                    }
                }
            } catch (Exception e) {
            }
            JSONArray clickArray = new JSONArray();
            try {
                if (this.custom != null && this.custom.clickUrls.size() > 0) {
                    ArrayList clickUrls = this.custom.clickUrls;
                    for (int i = 0; i < clickUrls.size(); i++) {
                        clickArray.put(clickUrls.get(i));
                    }
                }
            } catch (Exception e) {
            }
            // Sizes are sent as the text form of the doubles, for example "640.0".
            String width = "" + this.widthPx;
            String height = "" + this.heightPx;
            String cid = "";
            if (this.custom != null && !TextUtils.isEmpty(this.custom.cid)) {
                cid = this.custom.cid;
            }
            // Launch mode "3" only for download ads with launchType 1. Everything else sends "0".
            String launchMode = this.custom.linkType == 2 && this.custom.launchType == 1 ? "3" : "0";
            HashMap nidAndType = this.RIBAdcount.getNidAndType();
            if (nidAndType == null) {
                nidAndType = new HashMap<>();
            }
            // The ad's own key is added to the map only long enough to build the joined string,
            // and then removed.
            nidAndType.put(cid + "|" + getRation().type, cid + "|" + getRation().type);
            String nidAndTypeStr = AdsUtil.joinNidAndType(nidAndType);
            nidAndType.remove(cid + "|" + getRation().type);
            // Type 16 sends 10, and every other type sends 1.
            int adTypeCode = 1;
            if (this.configCenter.getAdType() == 16) {
                adTypeCode = 10;
            } else if (this.configCenter.getAdType() == 2) {
                adTypeCode = 1;
            }
            String handshakeJs = AdsUtil.buildHandshakeJs(this.activity, features, adTypeCode, AdsUtil.getSdkInfo(),
                    AdsUtil.getSdkInfo(), AdsUtil.getPlatformInfo(), "", nidAndTypeStr, "" + getRation().type, cid,
                    this.configCenter.getAppid(), this.configCenter.getCountryCode(), impArray, clickArray, width,
                    height, launchMode);
            L.e("AdsMOGO SDK", "握手JS   " + handshakeJs);
            // The handshake script is loaded after all tracking scripts.
            this.webView.loadUrl(handshakeJs);
        } else {
            L.d("AdsMOGO SDK", "记载JS，握手时webview为null");
        }
    }

    @Override
    public void finish() {
        // Dropping both listeners means no later result or close event reaches the core.
        this.adsMogoCoreListener = null;
        this.adsMogoInterstitialCloseedListener = null;
        L.e("AdsMOGO SDK", "Ad Finished");
    }

    @Override
    public void handle() {
        // handle() stops quietly, with no result reported, when the config, the activity
        // reference, a live non-finishing activity, a scheduler or the config center is missing.
        this.configInterface = this.adsMogoConfigInterfaceReference.get();
        if (this.configInterface != null) {
            WeakReference activityReference = this.configInterface.getActivityReference();
            if (activityReference != null) {
                this.activity = (Activity) activityReference.get();
                if (this.activity != null && !this.activity.isFinishing() && this.configInterface.getScheduler() != null) {
                    this.configCenter = this.configInterface.getAdsConfigCenter();
                    if (this.configCenter != null) {
                        // The timeout is the request timeout plus 8000 ms, which covers both the
                        // request and rendering the page.
                        startTimer(TIMEOUT_TIME + 8000);
                        this.density = AdsScreenCalc.getDensity(this.activity);
                        // Banner pixel size starts at 320x50 dp. loadHtmlAd or notifyAdResult may
                        // replace it later.
                        this.widthPx = AdsScreenCalc.convertToScreenPixels(320, this.density);
                        this.heightPx = AdsScreenCalc.convertToScreenPixels(50, this.density);
                        if (this.configCenter.getAdSize() == 3) {
                            int[] widthAndHeight = AdsScreenCalc.getWidthAndHeight(this.activity);
                            if (widthAndHeight.length > 1) {
                                // With ad size 3 the banner spans the screen width and its height
                                // is 15.6% of that width. For a 1080 px wide screen at density 3,
                                // that gives 360 dp wide, and 168 px becomes 56 dp high.
                                this.bannerWidthDp = (int) (widthAndHeight[0] / this.density);
                                this.bannerHeightDp = (int) (widthAndHeight[0] * 0.156d);
                                this.bannerHeightDp = (int) (this.bannerHeightDp / this.density);
                            } else {
                                this.bannerWidthDp = 320;
                                this.bannerHeightDp = 50;
                            }
                        } else {
                            this.bannerWidthDp = 320;
                            this.bannerHeightDp = 50;
                        }
                        // Splash ads stop the timer. They need a handler and a live splash core;
                        // without either, handle() returns before starting the ad request. With
                        // both, the SplashAdView is built and posted for setup, and the request
                        // thread still starts below.
                        if (this.configCenter.getAdType() == 32) {
                            shoutdownTimer();
                            Handler handler = this.configInterface.getHandler();
                            if (handler == null) {
                                return;
                            }
                            AdsSplashCore splashAdAlive = (AdsSplashCore) this.adsmogosplashCoreReference.get();
                            if (splashAdAlive == null || getRation() == null) {
                                return;
                            }
                            this.adView = new SplashAdView(this.configCenter.getView(), this.configCenter.getCustomView(), this.configCenter.getAppid() + "MOGO", getRation().type, this.activity, this.adsMogoCoreListener, splashAdAlive, this.RIBAdcount, this.configInterface);
                            handler.post(new SplashInitRunnable(this));
                        }
                        // The request thread is started once per handle() call. If starting it
                        // throws, failure is reported at once.
                        boolean error = false;
                        try {
                            new Thread(new InitRunnable(this, (byte) 0)).start();
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        }
                        if (error) {
                            notifyAdResult(false, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mogoBrowserClose() {
        // Browser events are forwarded to jsCounter only when the standard WebView is in use.
        if (this.webView != null && (this.webView instanceof AdWebView2)) {
            ((AdWebView2) this.webView).jsCounter.closeBrowser();
        }
    }

    @Override
    public void mogoBrowserFinish() {
        if (this.webView != null && (this.webView instanceof AdWebView2)) {
            ((AdWebView2) this.webView).jsCounter.finishBrowser();
        }
    }

    @Override
    public void mogoBrowserJump() {
        if (this.webView != null && (this.webView instanceof AdWebView2)) {
            ((AdWebView2) this.webView).jsCounter.jumpBrowser();
        }
    }

    @Override
    public boolean onClickCloseButton() {
        // The close button is delegated to the interstitial core. The result is false when the
        // core has been collected.
        AdsInterstitialCore adsMogoInterstitialCore = this.adsMogoInterstitialCoreReference.get();
        if (adsMogoInterstitialCore != null) {
            return adsMogoInterstitialCore.handleCloseButton();
        }
        return false;
    }

    @Override
    public void openMogoBrowser() {
        if (this.webView != null && (this.webView instanceof AdWebView2)) {
            ((AdWebView2) this.webView).jsCounter.openBrowser();
        }
    }

    @Override
    public void requestTimeOut() {
        L.e("AdsMOGO SDK", "html img load time out");
        // A timeout reports failure, passing the current WebView, which may be null.
        notifyAdResult(false, this.webView);
    }
}
