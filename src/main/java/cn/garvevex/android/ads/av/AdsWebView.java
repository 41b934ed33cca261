/*
 * Shows an ad landing page in one of three modes, chosen in onCreate from the launching intent.
 * When the boolean extra "isaXdXcXhXiXnXa" is true it uses a full-screen AdWebView. When "isItl"
 * is true it plays an S2sAdResponse video in landscape. Otherwise it opens a plain WebView above a
 * five-button toolbar. Callers install launch listeners and an AdEntity through static setters
 * before the activity starts, and closeAdsWebView notifies and clears them. The toolbar's loading
 * and idle states are switched by startRefreshAnimation and the updateBar methods. Registry
 * entries keyed by the intent's sendClickSingleton tie the page to an AdsAdapter, which is told
 * when the browser opens, closes and completes.
 */
package cn.garvevex.android.ads.av;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdapterRegistry;
import cn.garvevex.android.ads.controller.AdapterRegistry2;
import cn.garvevex.android.ads.encryption.MD5;
import cn.garvevex.android.ads.itl.InterstitialRegistry;
import cn.garvevex.android.ads.model.obj.S2sAdResponse;
import cn.garvevex.android.ads.splash.AdsSplash;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.ycm.android.ads.base.AdEntity;
import cn.garvevex.android.ads.ycm.android.ads.base.RecordThread;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdBannerLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdFsLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdVideoLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.controller.AdBaseController;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnLandingPageListener;
import cn.garvevex.android.ads.ycm.android.ads.util.EncryptUtil;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.util.Utils;
import cn.garvevex.android.ads.ycm.android.ads.views.AdWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as the DownloadListener of adWebView only, so onDownloadStart serves the
 * full-screen mode; the plain WebView mode installs a separate WebDownloadListener.
 */
public class AdsWebView extends Activity implements DownloadListener {

    /**
     * These listeners are static, so they outlive any single instance. They are set before launch
     * and cleared only by closeAdsWebView in full-screen mode.
     */
    private static AdBannerLaunchListener bannerLaunchListener;
    private static AdFsLaunchListener fsLaunchListener;
    private static AdVideoLaunchListener videoLaunchListener;

    /**
     * Created only in full-screen mode, immediately before TitleThread is started, so it is null
     * in the other two modes.
     */
    Handler mainHandler;

    /**
     * 公版webView
     */
    WebView webView;
    /**
     * 广告阅读
     */
    AdWebView adWebView;
    private FrameLayout rootFrame;
    FrameLayout customViewContainer;
    LoadingDialog loadingDialog;
    private RelativeLayout containerLayout;
    RelativeLayout refreshLayout;
    private FrameLayout outerFrame, webContainer;
    LinearLayout barLayout;
    /**
     * 视频全屏
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * 点击
     */
    String linkUrl;
    /**
     * 当前网页下载链接
     */
    String durl;
    /**
     * 当前网页图标链接
     */
    String iurl;
    /**
     * 当前网页返回链接
     */
    String rurl;
    /**
     * 当前网页标题
     */
    String title;
    /**
     * 当前网页包名
     */
    String pkg;

    /**
     * Key into AdapterRegistry and AdapterRegistry2, read from the intent in plain mode. When it
     * is empty, no adapter is notified and no completion timer is scheduled.
     */
    private String sendClickSingleton;

     ImageView backButton, nextButton, refreshButton, refreshAnimation;
     private S2sAdResponse s2s;
     RecordThread recordThread;
    private String downloadTrack;
    String interstitialSendCount;
     /**
      * Read from the "promptInstall" extra only when the plain page is not a splash page; it stays
      * 0 otherwise.
      */
     int promptInstall = 0;

     /**
      * True from startRefreshAnimation until one of the updateBar methods runs, which is the span
      * in which the refresh slot shows the spinning animation.
      */
     boolean webPageLoading = false;
    /**
     * Makes notifyPageComplete fire its adapter callback at most once per activity, even if both
     * the timer and a page event reach it.
     */
    private boolean completeNotified = false;
     boolean isSplash = false;
     AdVideoView videoView = null;
     TextView videoTitleView = null;
     ImageView closeButton = null;

     boolean videoStarted = false;
     /**
      * Uses -2 as "never paused by focus loss", so focus gains before the first loss leave
      * playback alone. A value of 0 or more is the position saved on focus loss. -1 means that
      * position was already restored, so later focus gains simply restart playback.
      */
     private int seekPosition = -2;
     boolean videoPausedFlag = false;
    /**
     * Matches one CJK ideograph in the range U+4E00 to U+9FA5. initVideo percent-encodes each
     * match before the URL is parsed.
     */
    private final String chineseCharRegex = "[\\u4e00-\\u9fa5]";
     boolean barVisibleFlag = true;
    /**
     * Stays empty unless the video response carries a file extension; in that case initVideo sets
     * it to the local cache file path.
     */
    public String videoCachePath = "";
    /**
     * Created when the activity object is constructed, so it posts to the thread that built the
     * activity.
     */
    Handler handler = new Handler();
    /**
     * True in the video mode. It makes onKeyDown swallow the back key and makes onDestroy drop the
     * InterstitialRegistry entry.
     */
    private boolean tvLoadingFlag = false;
    private boolean isFullScreen = false;
    /**
     * Defaults to true, but full-screen onCreate overwrites it with the "istransparent" extra
     * whenever the intent has extras; Bundle.getBoolean yields false when that key is absent.
     */
    private boolean transparentFlag = true;
     AdsAdapter adsAdapter;

    /**
     * Holds a value in dp that full-screen onCreate multiplies by display density; for example 48
     * at density 2.0 becomes 96 px. The bar builders use a local barHeight of their own instead.
     */
    private int barHeight = 48;
    private int buttonHeight = 48;
    static OnLandingPageListener landingPageListener;
    /**
     * Static flag; when true, onCreate registers this activity as AdBaseController.browserView,
     * and closeAdsWebView clears that reference again.
     */
    private static boolean openWebFlag = false;

    /**
     * Ignores null, so the stored entity is cleared only when closeAdsWebView runs.
     */
    public static void setAdEntity(AdEntity aEntity) {
        if (null != aEntity) {
            adEntity = aEntity;
        }
    }

    static AdEntity adEntity;

    /**
     * 设置bannerlauch监听
     *
     * @param listener
     */
    public static final void setBannerLaunchListener(AdBannerLaunchListener listener) {
        bannerLaunchListener = listener;
    }

    /**
     * 设置fsLaunch监听
     *
     * @param listener
     */
    public static final void setFsLaunchListener(AdFsLaunchListener listener) {
        fsLaunchListener = listener;
    }

    public static final void setVideoLaunchListener(AdVideoLaunchListener listener) {
        videoLaunchListener = listener;
    }

    /**
     * 设置landingPageListener
     *
     * @param listener
     */
    public static void setLandingPageListener(OnLandingPageListener listener) {
        landingPageListener = listener;
    }


    /**
     * Blocking copy of a URL to a local file, so it must run off the main thread. Each of connect
     * and read may wait up to 30 s. It copies 1 KB chunks until read returns 0 or less and returns
     * true. On IOException it closes whatever was opened, disconnects and returns false; bytes
     * already written stay at path.
     */
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.connect();

            is = conn.getInputStream();

            fos = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.close();
            is.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
            return false;
        }
    }

    /**
     * Pulls the filename parameter out of a Content-Disposition value. For example, attachment;
     * filename="game.apk" yields game.apk. A value such as filename=../dir/app.apk is cut to
     * app.apk by File.getName, so directory parts never reach the destination name. No match, an
     * empty name, "." or ".." all return fallback.
     */
    private static String downloadFileName(String name, String fallback) {
        Matcher m = Pattern.compile("filename\\s*=\\s*\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE).matcher(name);
        // A missing match gives an empty base, which the check below turns into the fallback.
        String base = m.find() ? new File(m.group(1).trim()).getName() : "";
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            return fallback;
        }
        return base;
    }

    /**
     * Looks up a drawable first as a classpath resource under the SDK assets package and falls
     * back to AdsUtilTool.openAssetStream. It returns null only when an IOException is caught.
     */
    private BitmapDrawable loadDrawable(String name) {
        BitmapDrawable result = null;
        try {
            InputStream stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/" + name);
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, name);
            }
            result = new BitmapDrawable(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stacks a hidden mask ImageView with id maskId under the given view, both filling the
     * wrapper. Mask ids 8, 9, 13, 11 and 12 equal the button ids 1, 2, 6, 4 and 5 plus 7, which is
     * how showButtonMask and hideButtonMask find them. barPressedBackground must be loaded before
     * this is called.
     */
    private RelativeLayout wrapWithButton(View contained, int maskId) {
        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        innerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView mask = new ImageView(this);
        mask.setId(maskId);
        mask.setVisibility(View.GONE);
        mask.setBackgroundDrawable(barPressedBackground);
        // Adding the mask first keeps it drawn behind the button, so the button image stays
        // visible over the pressed background.
        container.addView(mask, innerLayoutParams);
        container.addView(contained, innerLayoutParams);

        return container;

    }

    private BitmapDrawable barBackground;
    private BitmapDrawable barPressedBackground;

    /**
     * Builds the back, next, refresh, share and close buttons into bar, each wrapped with its
     * pressed mask. Both backgrounds load first because wrapWithButton reads barPressedBackground.
     * Any failure is caught and printed, and then barLayout stays unassigned.
     */
    private void initBar(LinearLayout bar, LinearLayout.LayoutParams buttonLayoutParams) {
        double currentScale = AdsScreenCalc.getDensity(this);
        // Top and bottom padding for every button: 8 scaled by the current display density.
        double buttonPadding = AdsScreenCalc.convertToScreenPixels(8, currentScale);
        try {
            InputStream stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_bgimg.png");

            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_bgimg.png");
            }
            barBackground = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_bgimg_prs.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_bgimg_prs.png");
            }
            barPressedBackground = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back_grey.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_back_grey.png");
            }
            BitmapDrawable backButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next_grey.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_next_grey.png");
            }
            BitmapDrawable nextButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_pause.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_pause.png");
            }
            BitmapDrawable pauseButtonImage = new BitmapDrawable(stream);
            stream.close();

            BitmapDrawable refreshButtonImage = loadDrawable("button_refresh_1.png");
            BitmapDrawable refreshButtonImage2 = loadDrawable("button_refresh_2.png");
            BitmapDrawable refreshButtonImage3 = loadDrawable("button_refresh_3.png");
            BitmapDrawable refreshButtonImage4 = loadDrawable("button_refresh_4.png");
            BitmapDrawable refreshButtonImage5 = loadDrawable("button_refresh_5.png");
            BitmapDrawable refreshButtonImage6 = loadDrawable("button_refresh_6.png");
            BitmapDrawable refreshButtonImage7 = loadDrawable("button_refresh_7.png");
            BitmapDrawable refreshButtonImage8 = loadDrawable("button_refresh_8.png");
            BitmapDrawable refreshButtonImage9 = loadDrawable("button_refresh_9.png");
            BitmapDrawable refreshButtonImage10 = loadDrawable("button_refresh_10.png");
            BitmapDrawable refreshButtonImage11 = loadDrawable("button_refresh_11.png");
            BitmapDrawable refreshButtonImage12 = loadDrawable("button_refresh_12.png");

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_share.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_share.png");
            }
            BitmapDrawable shareButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_close.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_close.png");
            }
            BitmapDrawable closeButtonImage = new BitmapDrawable(stream);
            stream.close();

            // Ids 1, 2, 4, 5 and 6 are the base values to which the mask lookups add 7; changing
            // one without its mask id breaks the pressed effect.
            backButton = new ImageView(this);
            backButton.setId(1);
            backButton.setImageDrawable(backButtonImage);
            backButton.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            nextButton = new ImageView(this);
            nextButton.setId(2);
            nextButton.setImageDrawable(nextButtonImage);
            nextButton.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            // The bar starts in the loading state: the static refresh image is hidden and the
            // animation shows, until an updateBar method swaps them.
            refreshButton = new ImageView(this);
            refreshButton.setImageDrawable(pauseButtonImage);
            refreshButton.setVisibility(View.GONE);

            refreshLayout = new RelativeLayout(this);
            // The tag is 6 while loading and is set to 3 by the updateBar methods once a page
            // settles, so it carries the refresh slot's current state.
            refreshLayout.setId(6);
            refreshLayout.setTag(6);

            refreshAnimation = new ImageView(this);
            AnimationDrawable refreshAnimationDrawable = new AnimationDrawable();
            // Twelve frames of 120 ms give a 1440 ms cycle, which repeats because one-shot is
            // turned off below.
            refreshAnimationDrawable.addFrame(refreshButtonImage, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage2, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage3, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage4, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage5, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage6, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage7, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage8, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage9, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage10, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage11, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage12, 120);
            refreshAnimationDrawable.setOneShot(false);
            refreshAnimation.setImageDrawable(refreshAnimationDrawable);

            RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            refreshLayoutParams.setMargins(0, (int) buttonPadding, 0, (int) buttonPadding);
            // Animation and static button share the same slot; exactly one of them is visible at a
            // time, as toggled by startRefreshAnimation and the updateBar methods.
            refreshLayout.addView(refreshAnimation, refreshLayoutParams);
            refreshLayout.addView(refreshButton, refreshLayoutParams);
            refreshLayout.setOnTouchListener(new ButtonTouchListener(this));

            ImageView shareView = new ImageView(this);
            shareView.setId(4);
            shareView.setImageDrawable(shareButtonImage);
            shareView.setOnTouchListener(new ButtonTouchListener(this));
            shareView.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            ImageView exitView = new ImageView(this);
            exitView.setId(5);
            exitView.setImageDrawable(closeButtonImage);
            exitView.setOnTouchListener(new ButtonTouchListener(this));
            exitView.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            bar.setBackgroundDrawable(barBackground);
            bar.addView(wrapWithButton(backButton, 8), buttonLayoutParams);
            bar.addView(wrapWithButton(nextButton, 9), buttonLayoutParams);
            bar.addView(wrapWithButton(refreshLayout, 13), buttonLayoutParams);
            bar.addView(wrapWithButton(shareView, 11), buttonLayoutParams);
            bar.addView(wrapWithButton(exitView, 12), buttonLayoutParams);
            // Assigned only after every asset loaded, so a failure leaves barLayout null and turns
            // both mask methods into no-ops.
            barLayout = bar;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // the pressed mask of a bar button has the button's id plus 7
    void showButtonMask(int buttonId) {
        // barLayout is null until a bar builder succeeds. findViewById searches the nested
        // wrappers, so the mask is found even though it is not a direct child.
        if (barLayout != null) {
            View mask = barLayout.findViewById(buttonId + 7);
            if (mask != null) {
                mask.setVisibility(View.VISIBLE);
            }
        }
    }

    final int handleUrl(String url) {
        if (url.startsWith("tel:")) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                finish();
            } catch (Exception ex) {
                AdsLog.w("AdsMOGO SDK", "open tel err:" + ex);
            }
        } else if (url.contains("market://")) {
            Uri httpUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, httpUri);
            // Resolving the intent first means a device without a store app gets a toast instead
            // of an ActivityNotFoundException.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() > 0)
                startActivity(intent);
            else
                Toast.makeText(AdsWebView.this, "无可用市场", 200)
                        .show();
        } else if (
                (url.startsWith("http:") && url.toLowerCase().endsWith(".mp3")) ||
                        (url.startsWith("http:") && url.toLowerCase().endsWith(".mp4"))
                ) {
            if (url.toLowerCase().endsWith(".mp3")) {
                try {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, "audio/*");
                    startActivity(intent);

                } catch (Exception ex) {
                    AdsLog.e("AdsMOGO SDK", "splash startActivity err(mp3):" + ex);
                }
            } else if (url.toLowerCase().endsWith(".mp4")) {
                try {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);

                } catch (Exception ex) {
                    AdsLog.e("AdsMOGO SDK", "splash startActivity err(mp4):" + ex);
                }
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Passes the toolbar and the current link to the dialog. loadingDialog is created in onCreate
     * for every mode, so it is non-null after onCreate.
     */
    void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show(barLayout, linkUrl);
        }
    }

    /**
     * Fades the pressed mask out over 300 ms. It scales horizontally from 1.0 to 0.8 around its
     * centre while alpha goes from 1 to 0. The MaskAnimationListener built with the mask receives
     * the scale animation's callbacks. As in showButtonMask, the mask id is the button id plus 7.
     */
    void hideButtonMask(int buttonId) {
        if (barLayout != null) {
            View mask = barLayout.findViewById(buttonId + 7);
            if (mask != null) {
                MaskAnimationListener listener = new MaskAnimationListener(this, mask);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setInterpolator(new AccelerateInterpolator());
                scaleAnimation.setAnimationListener(listener);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);
                // Setting the duration on the set pushes 300 ms to both child animations, so the
                // fade and the shrink end together.
                animationSet.setDuration(300L);
                mask.startAnimation(animationSet);
            }
        }
    }

    /**
     * Moves the toolbar out of the loading state for the plain WebView. Back and next get coloured
     * images and touch listeners only when the history allows that move; otherwise they get grey
     * images and no listener. The refresh slot shows its static image again and gets tag 3. Images
     * are reloaded from assets on every call.
     */
    void updateBarForWebView() {
        try {
            // Cleared first so the flag reflects the idle state even if an asset fails below and
            // the rest of the bar update is skipped.
            webPageLoading = false;
            InputStream stream;
            if (webView.canGoBack()) {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_back.png");
                }
                backButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                backButton.setOnTouchListener(new ButtonTouchListener(this));
            } else {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back_grey.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_back_grey.png");
                }
                backButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                // Removing the listener makes the grey button inert, so a press cannot navigate
                // past the start of the history.
                backButton.setOnTouchListener(null);
            }

            if (webView.canGoForward()) {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_next.png");
                }
                nextButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                nextButton.setOnTouchListener(new ButtonTouchListener(this));
            } else {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next_grey.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_next_grey.png");
                }
                nextButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                nextButton.setOnTouchListener(null);
            }

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_refresh.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_refresh.png");
            }
            refreshButton.setImageDrawable(new BitmapDrawable(stream));
            stream.close();
            refreshButton.setVisibility(View.VISIBLE);
            refreshAnimation.setVisibility(View.GONE);
            // Tag 3 marks the refresh slot as idle, in contrast to 6 while a page loads.
            refreshLayout.setTag(3);
            refreshLayout.setOnTouchListener(new ButtonTouchListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tells the clicked adapter, once, that its landing page is done. The pending timer is
     * cancelled first so it cannot fire afterwards. The adapter entry is removed from
     * AdapterRegistry2 and its onPageComplete is called, so a second caller finds no entry even
     * without the flag.
     */
    final void notifyPageComplete() {
        cancelTimer();
        if (completeNotified) {
            return;
        }
        completeNotified = true;
        if (!TextUtils.isEmpty(sendClickSingleton)) {
            AdapterRegistry2.getInstance();
            if (AdapterRegistry2.getMap().containsKey(sendClickSingleton)) {
                ((AdsAdapter) AdapterRegistry2.getMap().remove(sendClickSingleton)).onPageComplete();
            }
        }
    }

    // 加载自定义视频
    private void initVideo() {
        // Builds the video screen: it percent-encodes the URL, creates the title strip and
        // optional close button, picks a network or cached source, and attaches the player
        // listeners.
        String showUrl = s2s.getVideoUrl();

        Pattern p = Pattern.compile(chineseCharRegex);
        Matcher m = p.matcher(showUrl);

        // For each ideograph found, every occurrence in the URL is replaced by its UTF-8 percent
        // escapes, three %XX groups per character in this range. groupCount is 0 for this pattern,
        // so the inner loop only handles group(0). The matcher still scans the original string,
        // and repeated characters were already replaced, which makes later replaceAll calls for
        // them no-ops.
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                try {
                    showUrl = showUrl.replaceAll(m.group(i), URLEncoder.encode(m.group(i), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Uri uri = Uri.parse(showUrl);
        videoTitleView = new TextView(this);
        videoTitleView.setVisibility(View.GONE);
        // The title strip is semi-transparent, with alpha 100 of 255 over a grey-blue, so the
        // video shows through it.
        videoTitleView.setBackgroundColor(Color.argb(100, 128, 155, 173));
        videoTitleView.setTextColor(Color.WHITE);

        // A close button exists only when the response marks the video closable with 1. Otherwise
        // closeButton stays null, and because onKeyDown also swallows back in this mode, this
        // screen offers no close control.
        if (s2s.getVideoClosable() == 1) {
            closeButton = new ImageView(this);
            closeButton.setVisibility(View.GONE);
            try {
                InputStream stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/mg_fullad_close.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "mg_fullad_close.png");
                }
                BitmapDrawable img = new BitmapDrawable(stream);
                stream.close();
                closeButton.setBackgroundDrawable(img);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            closeButton.setOnClickListener(new CloseClickListener(this));
        }
        videoView = new AdVideoView(this);

        MediaController mediaController;
        RelativeLayout layout = new RelativeLayout(this);
        mediaController = new MediaController(this);
        mediaController.hide();

        // With a known extension the video is cached as /sdcard/MOGO_VIDEO/ plus the MD5 of the
        // encoded URL and the extension, for example <md5>.mp4. A first run streams from the
        // network while VideoDownloadThread fills the cache; later runs play the local file.
        if (!TextUtils.isEmpty(s2s.getVideoExt())) {
            File videoFolder = new File("/sdcard/MOGO_VIDEO");
            if (!videoFolder.exists()) {
                videoFolder.mkdir();
            }

            videoCachePath = "/sdcard/MOGO_VIDEO/" + MD5.MD5Encode(showUrl) + "."
                    + s2s.getVideoExt();

            if (!new File(videoCachePath).exists()) {
                videoView.setVideoURI(uri);
                new Thread(new VideoDownloadThread(this, showUrl, videoCachePath)).start();
            } else {
                videoView.setVideoPath(videoCachePath);
            }
        } else {
            videoView.setVideoURI(uri);
        }

        // All four player listeners are built with this activity; startVideo is the entry that
        // actually begins playback.
        videoView.setOnErrorListener(new VideoErrorListener(this));
        videoView.setOnPreparedListener(new VideoPreparedListener(this));
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        videoView.setOnTouchListener(new VideoTouchListener(this));
        RelativeLayout.LayoutParams mp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title sits top-left with 2 px margins on top and right, and the close button sits
        // top-right. Both are added after the video view so they draw over it.
        mp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        mp1.setMargins(0, 2, 2, 0);

        RelativeLayout.LayoutParams mp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mp2.setMargins(0, 0, 0, 0);

        layout.addView(videoView);
        if (closeButton != null) {
            layout.addView(closeButton, mp2);
        }
        layout.addView(videoTitleView, mp1);
        // Replaces any earlier content, so the video layout is the whole screen in this mode.
        setContentView(layout);
    }

    /**
     * Safe to call repeatedly: nulling the field makes later calls no-ops until onCreate schedules
     * a new timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Holds a one-shot 2000 ms CancelTimerTask scheduled in plain mode when sendClickSingleton is
     * set. It is cancelled by notifyPageComplete and onDestroy.
     */
    private Timer timer;

    /**
     * Synchronizing on the activity only serialises the thread starts; the download itself runs on
     * the new CacheDownloadThread.
     */
    final synchronized void startCacheDownload(String url) {
        new CacheDownloadThread(this, url).start();
    }

    /**
     * Same idle-state update as updateBarForWebView, but driven by adWebView's history. It needs
     * the bar views to exist; if they are null, the exception is caught and printed and nothing
     * changes.
     */
    void updateBarForAdWebView() {
        try {
            webPageLoading = false;
            InputStream stream;
            if (adWebView.canGoBack()) {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_back.png");
                }
                backButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                backButton.setOnTouchListener(new ButtonTouchListener(this));
            } else {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back_grey.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_back_grey.png");
                }
                backButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                backButton.setOnTouchListener(null);
            }

            if (adWebView.canGoForward()) {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_next.png");
                }
                nextButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                nextButton.setOnTouchListener(new ButtonTouchListener(this));
            } else {
                stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next_grey.png");
                if (stream == null) {
                    stream = AdsUtilTool.openAssetStream(this, "webview_bar_next_grey.png");
                }
                nextButton.setImageDrawable(new BitmapDrawable(stream));
                stream.close();
                nextButton.setOnTouchListener(null);
            }

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_refresh.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_refresh.png");
            }
            refreshButton.setImageDrawable(new BitmapDrawable(stream));
            stream.close();
            refreshButton.setVisibility(View.VISIBLE);
            refreshAnimation.setVisibility(View.GONE);
            refreshLayout.setTag(3);
            refreshLayout.setOnTouchListener(new ButtonTouchListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First call, while containerLayout is null, attaches containerLayout to rootFrame and makes
     * rootFrame the content view, so rootFrame must already exist. adWebView and its frames are
     * built only once, which lets onConfigurationChanged call this again without duplicating
     * views.
     */
    private void initWebView() {

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        if (containerLayout == null) {
            containerLayout = new RelativeLayout(getApplicationContext());
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            rootFrame.addView(containerLayout);
            setContentView(rootFrame);
        }

        if (adWebView == null) {
            adWebView = new AdWebView(this);
            if (transparentFlag) {
            	
            	// setLayerType exists only from API 11, so it is found by reflection. Software
            	// layering is paired with a transparent background for the transparent page; any
            	// reflection failure is ignored and the view keeps its default layer.
            	int currentapiVersion=android.os.Build.VERSION.SDK_INT;
            	
                if (currentapiVersion >= 11) {
                    // only works for api level >= 11
                    try {
                        java.lang.reflect.Method method = adWebView.getClass().getMethod("setLayerType", int.class, android.graphics.Paint.class);
                        @SuppressWarnings("rawtypes")
                        Class clazz = View.class;
                        java.lang.reflect.Field field = clazz.getField("LAYER_TYPE_SOFTWARE");
                        method.invoke(adWebView, field.getInt(View.class), null);
                    } catch (Exception e) {
                    }
                }
                adWebView.setBackgroundColor(Color.TRANSPARENT);
            }
            // JavaScript on; wide viewport and overview mode make the page fit the screen width at
            // first load.
            WebSettings settings = adWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            adWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // initialize globals so full screen ui can be reverted
            outerFrame = new FrameLayout(this);
            outerFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            // Holds a page's full-screen custom view; it is added before the web layer, so it sits
            // underneath and stays gone until used. closeAdsWebView empties it.
            customViewContainer = new FrameLayout(this);
            customViewContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            customViewContainer.setVisibility(View.GONE);

            outerFrame.addView(customViewContainer);

            LinearLayout webDataLay = new LinearLayout(this);
            webDataLay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            webContainer = new FrameLayout(this);
            webContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            webDataLay.addView(webContainer);

            webContainer.addView(adWebView);

            outerFrame.addView(webDataLay);
            containerLayout.addView(outerFrame);
            // All web callbacks get this activity, and downloads come back to onDownloadStart
            // because the activity is the DownloadListener.
            adWebView.setAdWebOldSdkListener(new OldSdkWebListener(this));
            adWebView.setOnActionListener(new WebActionListener(this));
            adWebView.setWebViewClient(new MogoWebViewClient(this));
            adWebView.setWebChromeClient(new WebChromeListener(this));
            adWebView.setDownloadListener(this);
            adWebView.setOnTouchListener(new WebViewTouchListener(this));
        }

        int containerWidth = Utils.dip2px(this, 64);
        int containerHeight = Utils.dip2px(this, 64);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(containerWidth, containerHeight);
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Always finishes the activity, but tears down state only in full-screen mode. The web view is
     * stopped and removed from its container before destroy. The full-screen custom view is hidden
     * and its callback told. Each static launch listener gets its resume callback before all three
     * are nulled. The browserView registration and adEntity are released.
     */
    final void closeAdsWebView() {
        LogUtil.addLog("closeAdsWebView");
        if (isFullScreen) {
            if (adWebView != null) {
                adWebView.stopLoading();
                adWebView.clearCache(false);
                webContainer.removeView(adWebView);

                adWebView.clearHistory();
                adWebView.freeMemory();
                adWebView.destroy();
                adWebView = null;
            }

            if (customView != null) {
                customView.setVisibility(View.GONE);
                customViewContainer.removeView(customView);
                customView = null;
                customViewContainer.setVisibility(View.GONE);
                // customViewCallback is expected to be set whenever customView is, since the
                // callback is invoked without a null check.
                customViewCallback.onCustomViewHidden();
            }

            try {
                if (recordThread != null) {
                    recordThread.stopBlow();
                    recordThread = null;
                }
                // Listeners are notified before being cleared so whichever of the three was
                // installed learns the landing page closed.
                if (null != bannerLaunchListener) {
                    bannerLaunchListener.bannerLandingPageResume();
                }
                if (null != fsLaunchListener) {
                    fsLaunchListener.fsLandingPageResume();
                }
                if (null != videoLaunchListener) {
                    videoLaunchListener.videoLandingPageResume();
                }
                bannerLaunchListener = null;
                fsLaunchListener = null;
                videoLaunchListener = null;

                // Clears the controller's reference only when this activity is the one onCreate
                // registered.
                if (openWebFlag) {
                    AdBaseController.browserView = null;
                }

                adEntity = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        finish();
    }

    /**
     * Puts the refresh slot into the loading state: hides the static image, shows and starts the
     * frame animation, and sets tag 6. This is the reverse of the updateBar methods.
     */
    void startRefreshAnimation() {
        try {
            webPageLoading = true;
            refreshButton.setVisibility(View.GONE);
            refreshAnimation.setVisibility(View.VISIBLE);
            if (refreshAnimation.getDrawable() != null) {
                ((AnimationDrawable) refreshAnimation.getDrawable()).start();
            }
            refreshLayout.setTag(6);
            refreshLayout.setOnTouchListener(new ButtonTouchListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 显示视频
    public final void startVideo() {
        if (videoView != null && videoTitleView != null && !videoStarted) {
            videoStarted = true;
            new VideoStartThread(this).start();
            videoView.start();
            videoTitleView.setVisibility(View.VISIBLE);

            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Builds the same five-button bar as initBar, but into a new barLayout with id 51, aligned to
     * the bottom of a RelativeLayout added to rootFrame. The bar height is 43 scaled by density.
     * rootFrame is only created in full-screen onCreate, so this must run after that.
     */
    public final void initDownloadBar() {
        double currentScale = AdsScreenCalc.getDensity(this);
        double barHeight = AdsScreenCalc.convertToScreenPixels(43, currentScale);
        double buttonPadding = AdsScreenCalc.convertToScreenPixels(8, currentScale);

        double adsMobiPositionThick = AdsScreenCalc.convertToScreenPixels(10, currentScale);

        FrameLayout.LayoutParams ads_mobi_position = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) adsMobiPositionThick);

        RelativeLayout screen = new RelativeLayout(this);
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mp.addRule(RelativeLayout.ABOVE, 51);

        RelativeLayout.LayoutParams barParam =
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) barHeight);
        barParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        barLayout = new LinearLayout(this);
        barLayout.setId(51);

        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) barHeight, 1f);

        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        try {
            InputStream stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_bgimg.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_bgimg.png");
            }
            // Backgrounds load before any wrapper is built, because wrapWithButton reads
            // barPressedBackground.
            barBackground = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_bgimg_prs.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_bgimg_prs.png");
            }
            barPressedBackground = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_back_grey.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_back_grey.png");
            }
            BitmapDrawable backButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_next_grey.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_next_grey.png");
            }
            BitmapDrawable nextButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_pause.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_pause.png");
            }
            BitmapDrawable pauseButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_share.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_share.png");
            }
            BitmapDrawable shareButtonImage = new BitmapDrawable(stream);
            stream.close();

            stream = getClass().getResourceAsStream("/cn/garvevex/android/ads/assets/webview_bar_close.png");
            if (stream == null) {
                stream = AdsUtilTool.openAssetStream(this, "webview_bar_close.png");
            }
            BitmapDrawable closeButtonImage = new BitmapDrawable(stream);
            stream.close();

            BitmapDrawable refreshButtonImage = loadDrawable("button_refresh_1.png");
            BitmapDrawable refreshButtonImage2 = loadDrawable("button_refresh_2.png");
            BitmapDrawable refreshButtonImage3 = loadDrawable("button_refresh_3.png");
            BitmapDrawable refreshButtonImage4 = loadDrawable("button_refresh_4.png");
            BitmapDrawable refreshButtonImage5 = loadDrawable("button_refresh_5.png");
            BitmapDrawable refreshButtonImage6 = loadDrawable("button_refresh_6.png");
            BitmapDrawable refreshButtonImage7 = loadDrawable("button_refresh_7.png");
            BitmapDrawable refreshButtonImage8 = loadDrawable("button_refresh_8.png");
            BitmapDrawable refreshButtonImage9 = loadDrawable("button_refresh_9.png");
            BitmapDrawable refreshButtonImage10 = loadDrawable("button_refresh_10.png");
            BitmapDrawable refreshButtonImage11 = loadDrawable("button_refresh_11.png");
            BitmapDrawable refreshButtonImage12 = loadDrawable("button_refresh_12.png");


            backButton = new ImageView(this);
            backButton.setId(1);
            backButton.setImageDrawable(backButtonImage);
            backButton.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            nextButton = new ImageView(this);
            nextButton.setId(2);
            nextButton.setImageDrawable(nextButtonImage);
            nextButton.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            refreshButton = new ImageView(this);
            refreshButton.setImageDrawable(pauseButtonImage);
            refreshButton.setVisibility(View.GONE);

            refreshLayout = new RelativeLayout(this);
            refreshLayout.setId(6);
            refreshLayout.setTag(6);

            refreshAnimation = new ImageView(this);
            AnimationDrawable refreshAnimationDrawable = new AnimationDrawable();
            refreshAnimationDrawable.addFrame(refreshButtonImage, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage2, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage3, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage4, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage5, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage6, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage7, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage8, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage9, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage10, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage11, 120);
            refreshAnimationDrawable.addFrame(refreshButtonImage12, 120);
            refreshAnimationDrawable.setOneShot(false);
            refreshAnimation.setImageDrawable(refreshAnimationDrawable);

            RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            refreshLayoutParams.setMargins(0, (int) buttonPadding, 0, (int) buttonPadding);
            refreshLayout.addView(refreshAnimation, refreshLayoutParams);
            refreshLayout.addView(refreshButton, refreshLayoutParams);
            refreshLayout.setOnTouchListener(new ButtonTouchListener(this));

            ImageView shareView = new ImageView(this);
            shareView.setId(4);
            shareView.setImageDrawable(shareButtonImage);
            shareView.setOnTouchListener(new ButtonTouchListener(this));
            shareView.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            ImageView exitView = new ImageView(this);
            exitView.setId(5);
            exitView.setImageDrawable(closeButtonImage);
            exitView.setOnTouchListener(new ButtonTouchListener(this));
            exitView.setPadding(0, (int) buttonPadding, 0, (int) buttonPadding);

            // Mask ids again equal button ids plus 7, matching the lookups in showButtonMask and
            // hideButtonMask.
            barLayout.setBackgroundDrawable(barBackground);
            barLayout.addView(wrapWithButton(backButton, 8), buttonLayoutParams);
            barLayout.addView(wrapWithButton(nextButton, 9), buttonLayoutParams);
            barLayout.addView(wrapWithButton(refreshLayout, 13), buttonLayoutParams);
            barLayout.addView(wrapWithButton(shareView, 11), buttonLayoutParams);
            barLayout.addView(wrapWithButton(exitView, 12), buttonLayoutParams);

            screen.addView(barLayout, barParam);

            rootFrame.addView(screen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full-screen mode re-runs initWebView, which does nothing harmful because its views are built
     * only once; the other modes just drop the loading dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isFullScreen) {
            initWebView();
        } else {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Chooses the mode from the intent: the full-screen AdWebView when "isaXdXcXhXiXnXa" is true,
     * the video player when "isItl" is true, and the plain browser with toolbar otherwise. Each
     * branch must set its window features before any content view is added.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent webIntent = getIntent();
        loadingDialog = new LoadingDialog(this);
        isFullScreen = webIntent.getBooleanExtra("isaXdXcXhXiXnXa", false);
        AdsLog.e("AdsMOGO SDK", "adsmogowebview isaXdXcXhXiXnXa: " + isFullScreen);
        if (isFullScreen) {

            // requestWindowFeature must come before any content is set, which initWebView does
            // later in this branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            // Converts the dp fields to pixels once; example: at density 1.5, 48 becomes 72.
            barHeight = (int) (barHeight * density);
            buttonHeight = (int) (buttonHeight * density);

            LogUtil.addLog("AdsWebView onCreate");

            String url = "";

            // Without extras, the URL stays empty and the flags keep their defaults; the download
            // tracking string is only stored if present.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                openWebFlag = bundle.getBoolean("isopenweb");
                transparentFlag = bundle.getBoolean("istransparent");
                url = bundle.getString("browserurl");
                downloadTrack = bundle.getString("downloadtrack");
                if (openWebFlag) {
                    AdBaseController.browserView = this;
                }
            }

            linkUrl = url;
            // Each installed launch listener learns that the landing page is being parsed, before
            // any view exists.
            if (bannerLaunchListener != null) {
                bannerLaunchListener.bannerLandingPageParse();
            }
            if (fsLaunchListener != null) {
                fsLaunchListener.fsLandingPageParse();
            }
            if (videoLaunchListener != null) {
                videoLaunchListener.videoLandingPageParse();
            }
            // rootFrame must exist before initWebView, which adds the container to it and makes it
            // the content view.
            if (rootFrame == null) {
                rootFrame = new FrameLayout(this);
                rootFrame.setLayoutParams(new LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            }

            // adWebView is only non-null after initWebView, so the load must follow it.
            mainHandler = new MainHandler(this);
            new TitleThread(this).start();
            initWebView();
            adWebView.loadUrl(linkUrl);
            LogUtil.addLog(linkUrl);
        } else {
            
            // Video mode: no title bar, full screen and fixed landscape, all set before initVideo
            // adds content.
            tvLoadingFlag = webIntent.getBooleanExtra("isItl", false);
            if (tvLoadingFlag) {
                AdsLog.d("AdsMOGO SDK", "adsmogowebview :　s2s video ");

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                try {
                    // A wrong type in the "s2s" extra throws, which is caught here; the activity
                    // then finishes before any view is built.
                    s2s = (S2sAdResponse) webIntent.getSerializableExtra("s2s");
                } catch (Exception ex) {
                    AdsLog.e("AdsMOGO SDK",
                            "AdsInterstitialActivity getS2s err:" + ex);
                    finish();
                    return;
                }
                interstitialSendCount = getIntent().getStringExtra("adsMogoInterstitialSendCount");
                // Both the response and the send count are required; the count is also the key
                // onDestroy removes from InterstitialRegistry.
                if (s2s != null && !TextUtils.isEmpty(interstitialSendCount)) {
                    initVideo();
                } else {
                    finish();
                    AdsLog.e("AdsMOGO SDK",
                            "AdsInterstitialActivity s2s:" + s2s + " and adsMogoInterstitialSendCount:" + interstitialSendCount);
                }
            } else {
                double currentScale = AdsScreenCalc.getDensity(this);
                // This local barHeight, 43 scaled by density, shadows the field for the plain
                // browser layout.
                double barHeight = AdsScreenCalc.convertToScreenPixels(43, currentScale);

                double adsMobiPositionThick = AdsScreenCalc.convertToScreenPixels(10, currentScale);


                FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                FrameLayout.LayoutParams ads_mobi_position = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) adsMobiPositionThick);

                RelativeLayout screen = new RelativeLayout(this);
                RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                // The web view is laid out above the bar with id 51, and the bar is pinned to the
                // bottom, so the two never overlap.
                mp.addRule(RelativeLayout.ABOVE, 51);

                RelativeLayout.LayoutParams barParam =
                        new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) barHeight);
                barParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                webView = new WebView(this);
                webView.setVerticalScrollBarEnabled(false);

                LinearLayout bar = new LinearLayout(this);
                bar.setId(51);
                bar.setOrientation(LinearLayout.HORIZONTAL);


                LinearLayout.LayoutParams buttonLayoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) barHeight, 1);

                buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

                initBar(bar, buttonLayoutParams);

                screen.addView(bar, barParam);
                screen.addView(webView, mp);

                container.addView(screen, containerParams);
                // addContentView rather than setContentView, with the container filling the
                // window.
                addContentView(container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                webView.setWebViewClient(new BrowserWebViewClient(this));

                // This branch assumes the intent carries extras; the link and registry key are
                // read without a null check on the bundle.
                Bundle bundle = getIntent().getExtras();
                linkUrl = bundle.getString("link");
                sendClickSingleton = bundle.getString("sendClickSingleton");

                // The adapter found under sendClickSingleton is told the browser opened and is
                // kept so onDestroy can report the close.
                if (!TextUtils.isEmpty(sendClickSingleton)) {
                    AdapterRegistry.getInstance();
                    if (AdapterRegistry.getMap().containsKey(sendClickSingleton)) {
                        adsAdapter = (AdsAdapter) AdapterRegistry.getMap().get(sendClickSingleton);
                        if (adsAdapter != null) {
                            adsAdapter.openMogoBrowser();
                        }
                    }
                }

                isSplash = bundle.getBoolean("isSplash", false);
                title = bundle.getString("mogo_title");
                // An empty or missing "mogo_title" extra falls back to "APK".
                if (TextUtils.isEmpty(title)) {
                    title = "APK"; //默认下载apk
                }

                // Download and return links, icon, package and install prompt are read only for
                // non-splash pages.
                if (!isSplash) {
                    AdsLog.d("AdsMOGO SDK", "adsmogowebview :　mogo public webview ");
                    durl = bundle.getString("durl");
                    rurl = bundle.getString("rurl");
                    iurl = bundle.getString("iurl");
                    pkg = bundle.getString("pkg");
                    promptInstall = bundle.getInt("promptInstall", 0);
                } else {
                    AdsLog.d("AdsMOGO SDK", "adsmogowebview :　mogo splash webview ");
                }

                // Starts a 2000 ms CancelTimerTask, replacing any earlier timer;
                // notifyPageComplete cancels it when completion comes first.
                if (!TextUtils.isEmpty(sendClickSingleton)) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    TimerTask timerTask = new CancelTimerTask(this);

                    timer.schedule(timerTask, 2000);
                }

                // A link taken by handleUrl never loads here: the adapter hears completion at once
                // and the activity closes. Otherwise the WebView is configured and loads the link.
                if (handleUrl(linkUrl) != -1) {
                    notifyPageComplete();
                    finish();
                } else {
                    webView.setDownloadListener(new WebDownloadListener(this));
                    webView.setWebChromeClient(new ChromeClientListener(this));
                    WebSettings settings = webView.getSettings();
                    settings.setUseWideViewPort(true);
                    settings.setJavaScriptEnabled(true);
                    // setPluginState exists from API 8; older platforms use the boolean
                    // setPluginsEnabled instead.
                    if (Build.VERSION.SDK_INT >= 8) {
                        settings.setPluginState(WebSettings.PluginState.ON);
                    } else {
                        settings.setPluginsEnabled(true);
                    }
                    settings.setSupportZoom(true);
                    settings.setBuiltInZoomControls(true);
                    // Pinch zoom stays enabled while AdsUtilTool.disableZoomControls is handed the
                    // settings and view to deal with the on-screen zoom controls.
                    AdsUtilTool.disableZoomControls(settings, webView);

                    // Starts at 25 percent scale, which with the wide viewport shows most of a
                    // desktop-width page at first.
                    webView.setInitialScale(25);
                    webView.loadUrl(linkUrl);
                }
            }
        }
    }

    /**
     * The adapter always hears that the browser closed. Video mode drops its InterstitialRegistry
     * entry. Plain mode cancels the timer, destroys the WebView and drops its AdapterRegistry2
     * entry. Full-screen cleanup happens in closeAdsWebView instead.
     */
    @Override
    protected void onDestroy() {

        if (adsAdapter != null) {
            adsAdapter.mogoBrowserClose();
            adsAdapter = null;
        }
        if (!isFullScreen) {
            if (tvLoadingFlag) {
                InterstitialRegistry.getInstance();
                HashMap registry = InterstitialRegistry.getMap();
                if (registry != null && registry.containsKey(interstitialSendCount)) {
                    registry.remove(interstitialSendCount);
                }
            } else {
                cancelTimer();
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
                if (!TextUtils.isEmpty(sendClickSingleton)) {
                    AdapterRegistry2.getInstance();
                    if (AdapterRegistry2.getMap().containsKey(sendClickSingleton)) {
                        AdapterRegistry2.getMap().remove(sendClickSingleton);
                    }
                }
            }
        }
        super.onDestroy();
    }

	/**
	 * Handles downloads from adWebView. An APK started before any page loaded goes to the system
	 * DownloadManager through reflection, when the API level is at least 9 and external storage is
	 * mounted. Anything else is opened with an ACTION_VIEW intent. When no page loaded, the
	 * activity then closes because there is nothing to show.
	 */
	@Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        try {
            LogUtil.addLog("onDownloadStart");
            // The legacy SDK string is parsed to an int so the API comparison works on every
            // platform level.
            int apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
            if (adWebView.getUrl() == null && apiVersion >= 9 && mimetype.equalsIgnoreCase("application/vnd.android.package-archive")
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // Reflection lets this compile without the API 9 DownloadManager classes; the
                    // service name is read from Context.DOWNLOAD_SERVICE.
                    Object downloadManager = getSystemService(Context.class.getField("DOWNLOAD_SERVICE").get(null).toString());

                    Uri downloadUrl = Uri.parse(url);

                    Class requestClass = getClass().getClassLoader().loadClass("android.app.DownloadManager$Request");
                    Constructor<?> requestConstructor = requestClass.getConstructor(Uri.class);
                    Object request = requestConstructor.newInstance(downloadUrl);

                    Method setNetworkTypesMethod = requestClass.getMethod("setAllowedNetworkTypes", int.class);
                    Field mobileField = requestClass.getField("NETWORK_MOBILE");
                    Field wifiField = requestClass.getField("NETWORK_WIFI");
                    // The network flags are combined with bitwise OR so the download may use
                    // either mobile or Wi-Fi, and roaming is refused below.
                    int networkTypes = mobileField.getInt(null) | wifiField.getInt(null);

                    setNetworkTypesMethod.invoke(request, networkTypes);

                    Method setRoamingMethod = requestClass.getMethod("setAllowedOverRoaming", boolean.class);
                    setRoamingMethod.invoke(request, false);

                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    // The reported MIME type is replaced by one looked up from the URL's
                    // extension; an unknown extension yields null.
                    mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);

                    Method setMimeTypeMethod = requestClass.getMethod("setMimeType", String.class);
                    setMimeTypeMethod.invoke(request, mimetype);

                    Method setNotificationMethod = requestClass.getMethod("setShowRunningNotification", boolean.class);
                    setNotificationMethod.invoke(request, true);

                    Method setVisibleInUiMethod = requestClass.getMethod("setVisibleInDownloadsUi", boolean.class);
                    setVisibleInUiMethod.invoke(request, true);

                    boolean isSdCardMounted = Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED);
                    Method setDestinationMethod = requestClass.getMethod("setDestinationInExternalPublicDir", String.class, String.class);

                    String fileName;

                    // The name gets a yyyyMMddHHmmss timestamp. For example, .../game.apk becomes
                    // game<timestamp>.apk, .../Game.APK is lower-cased to game<timestamp>.apk, and
                    // .../get?id=7 becomes get?id=7<timestamp>.apk. A URL ending in / keeps
                    // <timestamp>.apk.
                    Date time = new Date();
                    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String timestamp = timestampFormat.format(time);

                    fileName = timestamp + ".apk";

                    if (url != null && url.lastIndexOf("/") != -1) {
                        String fName = url.substring(url.lastIndexOf("/") + 1);
                        if (fName != null && fName.length() > 0) {
                            if (!fName.toLowerCase().contains(".apk")) {
                                fileName = fName + timestamp + ".apk";
                            } else {
                                fileName = fName.toLowerCase().replace(".apk", timestamp + ".apk");
                            }

                        }
                    }

                    // Always true here, because the enclosing branch already required mounted
                    // storage.
                    if (isSdCardMounted) {

                        // Without a Content-Disposition header the built name is used. With one,
                        // the header's file name wins, and downloadFileName falls back to the
                        // built name if it finds none.
                        if (contentDisposition == null || contentDisposition.length() <= 0) {
                            // The public downloads directory name is read by reflection; an empty
                            // value falls back to a download folder under the SD card path.
                            String directory = Environment.class.getField("DIRECTORY_DOWNLOADS").get(null).toString();
                            if (directory.length() == 0) {
                                directory = Utils.getSDPath() + "/download";

                            }
                            setDestinationMethod.invoke(request, directory, fileName);
                        } else {
                            String directory = Environment.class.getField("DIRECTORY_DOWNLOADS").get(null).toString();
                            if (directory.length() == 0) {
                                directory = Utils.getSDPath() + "/download";

                            }
                            setDestinationMethod.invoke(request, directory, downloadFileName(contentDisposition, fileName));
                        }
                    }

                    Method setTitleMethod = requestClass.getMethod("setTitle", CharSequence.class);
                    setTitleMethod.invoke(request, "下载应用");

                    Class downloadManagerClass = getClass().getClassLoader().loadClass("android.app.DownloadManager");
                    Method enqueueMethod = downloadManagerClass.getMethod("enqueue",
                            requestClass);

                    // enqueue returns the download id, which names the tracking file below.
                    long downloadId = (Long) enqueueMethod.invoke(downloadManager, request);


                    // When a download track was passed in, its bytes are encrypted with
                    // EncryptUtil and written to a private file named ad_download_, a timestamp,
                    // the download id and .txt.
                    if (downloadTrack != null && downloadTrack.length() > 0) {
                        FileOutputStream fileOutputStream = openFileOutput("ad_download_"
                                + timestampFormat.format(new Date())
                                + "_" + downloadId + ".txt", MODE_PRIVATE);
                        byte[] encryptByte = EncryptUtil.encrypt(downloadTrack.getBytes());

                        fileOutputStream.write(encryptByte);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Non-APK downloads, or those on platforms or storage that fail the checks above,
                // are handed to whatever app views the URL. video/mp4 also gets an explicit type
                // so video players match.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (mimetype.equalsIgnoreCase("video/mp4")) {
                    intent.setDataAndType(uri, mimetype);
                }

                startActivity(intent);

            }

            // A download that started before any page loaded leaves nothing to show, so the
            // landing page closes.
            if (adWebView.getUrl() == null) {
                closeAdsWebView();
            }
        } catch (Exception e) {
            // Any failure here, including the reflection steps, is only logged, and the page stays
            // as it was.
            LogUtil.addErrorLog(e.getMessage());
        }
    }

    /**
     * Full-screen mode walks the web history back and closes at its start. Video mode swallows
     * back entirely. Plain mode notifies the splash listener on splash pages and finishes. Only
     * the first two return true; the rest fall through to super and return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isFullScreen) {
                if (adWebView != null && adWebView.canGoBack()) {
                    adWebView.goBack();
                } else {
                    closeAdsWebView();
                }
                return true;
            } else if (tvLoadingFlag) {
                return true;
            } else {
                if (AdsSplash.listener != null && isSplash) {
                    AdsSplash.listener.onSplashClose();
                }

                finish();
            }
        }
        super.onKeyDown(keyCode, event);
        return false;
    }

    /**
     * Dismisses the loading dialog so it is not left showing over a paused activity.
     */
    @Override
    protected void onPause() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Pauses the video on focus loss and resumes it on return. For example, losing focus at 12500
     * ms stores 12500; the next gain seeks there, marks it used with -1 and restarts playback.
     * videoTitleView is created with videoView in initVideo, so it is non-null whenever videoView
     * is.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (videoView != null && seekPosition != -2) {
                if (seekPosition >= 0) {
                    videoView.seekTo(seekPosition);
                    seekPosition = -1;
                }

                videoTitleView.setVisibility(View.VISIBLE);
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                videoView.start();
                videoPausedFlag = false;
            }
        } else {
            if (videoView != null) {
                videoTitleView.setVisibility(View.GONE);
                if (closeButton != null) {
                    closeButton.setVisibility(View.GONE);
                }
                seekPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        }
    }

}
