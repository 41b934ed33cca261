/*
 * Fetches a server-to-server ad for a banner (ad type 2) or splash (ad type 32) placement, shows
 * it in a WebView or hands it on to a chain of fallback SDK networks, and then reports the result
 * and clicks. handle() collects the host activity, config, banner position, density and user
 * agent, then starts a background thread. The request helpers build the URL, post device and
 * layout fields, and parse the XML reply into adResponse. showApiAd and loadApiAd then build
 * adWebView on the config handler's thread. The result goes out once through handleResult and
 * notifyResultWithSize, which then drops the listener. openAdUrl routes each click by the
 * response's landing type. Fields such as adResponse, adWebView, density and the ad pixel size are
 * written by earlier steps and read by later ones, so the call order matters.
 */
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
import android.graphics.Rect;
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

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.adp.UrlOpener;
import cn.garvevex.android.ads.av.AdWebView2;
import cn.garvevex.android.ads.av.AdsLayout;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.av.ShowInfoDialog;
import cn.garvevex.android.ads.av.SplashAdView;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.AdsNetWorkHelper;
import cn.garvevex.android.ads.controller.ClickAdapterMap;
import cn.garvevex.android.ads.controller.WebViewAdapterMap;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.count.AdsCount;
import cn.garvevex.android.ads.encryption.EtmobBase64;
import cn.garvevex.android.ads.encryption.MD5;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.model.obj.S2sAdResponse;
import cn.garvevex.android.ads.mriad.view.AdsRMWebView;
import cn.garvevex.android.ads.splash.AdsSplashCore;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsRequestDomain;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.RepeatCheck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdsS2sAdapter extends AdsAdapter {
    /**
     * Copied from the ration at construction, before parseS2sXml can overwrite getRation().nid
     * with the ad id. The failure path of notifyResultWithSize uses this copy to record the nid
     * the adapter started with.
     */
    private String rationNid = "";
    /**
     * Original ration type, kept for the same reason as rationNid. It is also the suffix of the
     * splash SharedPreferences file name in downloadSplashImage.
     */
    int rationType = 0;
    AdsConfigInterface configInterface;
    AdsConfigCenter configCenter;

    Activity activity;

    S2sAdResponse adResponse;
    public WebView adWebView;

    /**
     * Set only when the config ad size is 3. The request then sends this and bannerHeightDp as
     * P02/P03 in place of the fixed 320×50.
     */
    private int screenWidthDp;
    private int bannerHeightDp;
    RelativeLayout overlayLayout;//广告布局的父类容器布局
    /**
     * Translucent layer holding openWebViewButton. toggleClickButton builds it lazily and adds it
     * on top of overlayLayout.
     */
    RelativeLayout clickButtonLayout;
    WebView openWebViewButton;
    /**
     * Read once in handle() from a throwaway WebView's settings and sent as request field P11.
     */
    private String userAgent = "";
    /**
     * Screen density from AdsScreenCalc. It converts dp sizes (ad size, button size, animation
     * offsets) to pixels.
     */
    double density;
    /**
     * Ad size in pixels, computed in showApiAd from the response's "w,h" string. handleResult and
     * toggleClickButton use it for layout params, and it is passed to the listener as the ad size.
     */
    double adWidthPx;
    double adHeightPx;
    /**
     * Both animations are built on first use and then reused. The slide distance is fixed at the
     * button width measured when each one was first built.
     */
    TranslateAnimation showAnimation;
    TranslateAnimation hideAnimation;

    /**
     * -1 until loadApiAd runs. It is set to 0 when an ad URL is loaded or the HTML lacks the
     * load-action URL, and to 1 when the HTML contains it.
     */
    int jsMode = -1;
    String pendingUrl;
    int pendingRetries = 0;
    /**
     * Created on the first showSdkAd call that finds networks. It loads each fallback network and
     * holds the adapter that clearCache and finish forward to.
     */
    SdkNetworkLoader networkLoader;
    /**
     * Clone of the response's network list. showSdkAd removes entries from the front one at a
     * time, which leaves adResponse's own list intact for reporting.
     */
    ArrayList pendingNetworks;
    /**
     * Set to true by showApiAd and to false only by markClicked. click() returns null while it is
     * true, and notifyResultWithSize appends "/type" to the impression report while it is true.
     */
    boolean notClicked = true;
    /**
     * Script snippets loaded one by one as javascript: URLs in sendHandshake. It must be set to a
     * non-null list before sendHandshake runs, because the loop calls size() on it.
     */
    public List jsCommands = null;
    /**
     * Placeholders in order: second-level domain, third-level domain, three path segments (a fixed
     * code, appId, ration type), then imei, Android id, colon-less MAC and device id.
     */
    private String requestUrlFormat = "https://api2.%s%s/ad/%s/%s/%s?imei=%s&anid=%s&mac=%s&uuid=%s";
    /**
     * Placeholders in order: second-level domain, third-level domain, fixed code, appId, response
     * sid, numeric code, then a raw suffix appended with no separator.
     */
    private String reImUrlFormat = "http://api2.%s%s/req/%s/%s/%s/%s%s";
    String adsUrlFormat = "%s://%s.%s.com";
    SplashAdView splashView;
    /**
     * Makes sure ClickButtonCountThread is started at most once per adapter, however many times
     * the click button is toggled.
     */
    boolean jsCountStarted = false;
    /**
     * Path and query template that buildClickUrlFormat appends after a randomly chosen host. The
     * nine placeholders are not filled anywhere in this class.
     */
    String clickUrlFormat = "/pclk/%s/%s/%s/%s?cp=%s&imei=%s&anid=%s&mac=%s&uuid=%s";

    /**
     * Stay at -1 unless a touch listener records a position. toggleClickButton reports them as
     * "x,y" when it shows the button.
     */
    float touchX = -1;
    float touchY = -1;
    boolean touchHandled = false;

    /**
     * Screen position of the banner layout's visible rectangle, captured in handle(). It is sent
     * as P36 in the form "x,y".
     */
    private int bannerX = 0;
    private int bannerY = 0;
    /**
     * Captured from the ration when the request is built. It is sent as P01 and is part of the
     * request signature.
     */
    private String rationKey;
    /**
     * Fetched in requestS2sXml. It is sent as P12 and hashed into the Signature header.
     */
    private String macAddress;
    /**
     * "2" for landscape and "1" for portrait at request time, sent as P32.
     */
    String screenOrientation;
    /**
     * Written by buildRequestUrl and getReImUrl from the config center. requestS2sXml reads it for
     * the signature, so one of them has to run before the request is posted.
     */
    private String appId;

    /**
     * Stores the ration's nid and type before any response handling. parseS2sXml may later change
     * getRation().nid and getRation().type.
     */
    public AdsS2sAdapter(AdsConfigInterface adsMogoConfigInterface, Ration ration) {
        super(adsMogoConfigInterface, ration);
        rationNid = ration.nid;
        rationType = ration.type;
        AdsLog.d("AdsMOGO SDK", "start AdsS2sAdapter");
    }

    /**
     * Timeout path. It reports failure through handleResult, which does nothing for splash
     * placements and otherwise stops the timer and notifies the listener once.
     */
    @Override
    public void requestTimeOut() {
        AdsLog.e("AdsMOGO SDK", "s2s time out");
        handleResult(false, adWebView, false);
    }

    /**
     * Entry point. It resolves the weak references in order (config interface, activity, config
     * center) and returns silently if any is gone. It rejects unsupported ad types, then measures
     * the layout and starts the background request. Splash placements also build and post a
     * SplashAdView before the request starts.
     */
    @Override
    public void handle() {
        this.configInterface = adsMogoConfigInterfaceReference.get();
        if (this.configInterface == null) {
            return;
        }
        WeakReference activityReference = this.configInterface.getActivityReference();
        if (activityReference == null) {
            return;
        }
        this.activity = (Activity) activityReference.get();
        if (this.activity == null) {
            return;
        }
        configCenter = this.configInterface.getAdsConfigCenter();
        if (configCenter == null) {
            return;
        }
        // Only banner (2) and splash (32) ad types are served. For any other type, failure is
        // reported at once and no request is made.
        if (configCenter.getAdType() != 2 && configCenter.getAdType() != 32) {
            AdsLog.e("AdsMOGO SDK", "nonsupport type");
            handleResult(false, null, false);
            return;
        }
        // 获取当前banner的展示坐标
        if (this.adsMogoCoreReference != null && this.adsMogoCoreReference.get() != null) {
            // getGlobalVisibleRect fills the rect with the layout's on-screen bounds. Only its
            // top-left corner is kept, later sent as P36.
            AdsCore mAdsMogoCore = this.adsMogoCoreReference.get();
            if (mAdsMogoCore != null) {
                Rect rect = new Rect();
                mAdsMogoCore.adsLayout.getGlobalVisibleRect(rect);
                bannerX = rect.left;
                bannerY = rect.top;
                AdsLog.i("AdsMOGO SDK", "获取当前banner的展示坐标：x:" + bannerX + ",y:" + bannerY);
            }
        }

        // The density is taken from the same activity as this.activity. It is needed before the
        // size calculation below and before showApiAd converts dp to pixels.
        density = AdsScreenCalc.getDensity((Activity) adsMogoConfigInterfaceReference.get().getActivityReference().get());
        userAgent = new WebView(activity).getSettings().getUserAgentString();
        // Splash branch: stops the inherited timer and builds the splash view on the handler's
        // thread. There is no return afterwards, so execution falls through and the same ad
        // request is started for splash as well.
        if (configCenter.getAdType() == 32) {
            this.shoutdownTimer();
            Handler handler = this.configInterface.getHandler();
            if (handler == null) {
                return;
            }
            AdsSplashCore core = (AdsSplashCore) adsmogosplashCoreReference.get();
            if (core == null) {
                return;
            }
            if (getRation() == null) {
                return;
            }

            splashView = new SplashAdView(this.configCenter.getView(), this.configCenter.getCustomView(), configCenter.getAppid() + "MOGO", rationType, this.activity, this.adsMogoCoreListener, core, RIBAdcount, this.configInterface);
            handler.post(new ShowSplashRunnable(this));
        }
        // Starts as true so that any exception thrown before the thread starts leads to a failure
        // report below. It becomes false only once start() has returned.
        boolean errored = true;
        try {
            // Size 3 scales the banner to the screen width. For example, 1080 px at density 3
            // gives screenWidthDp 360, and (int)(1080 × 0.156) = 168 px, which is 56 dp of height.
            if (configCenter.getAdSize() == 3) {
                int[] wh = AdsScreenCalc.getWidthAndHeight(this.activity);
                if (wh.length > 1) {
                    this.screenWidthDp = (int) (wh[0] / density);
                    this.bannerHeightDp = (int) (wh[0] * 0.156);
                    this.bannerHeightDp = (int) (this.bannerHeightDp / density);
                }
            }
            new Thread(new RequestRunnable(this, (byte) 0)).start();
            errored = false;
        } catch (Exception e) {
            e.printStackTrace();
            errored = true;
        }
        if (errored) {
            handleResult(false, null, false);
        }
    }

    /**
     * Parses the reply in two passes. parsePackageOption first reads the package name and option.
     * If that package is installed, option 0 replaces the document with its ad2 block and option 1
     * switches to the ad_url2/ad_html2 tags. Then the main pull parse fills an S2sAdResponse. It
     * returns null when a required alternative block is missing, when any pre-processing step
     * throws, or when the reply has no root element.
     */
    public final S2sAdResponse parseS2sXml(String s2sXml) throws IOException, XmlPullParserException {

        S2sAdResponse result = null;
        int opt = 0;
        String appPackageName = "";
        String appOpt = "";
        AdsLog.v("AdsMOGO SDK", "s2s parseS2sXml:" + s2sXml);
        try {
            //解析下载时检测XML，处理应用安装逻辑
            PackageOption pOpt = parsePackageOption(new ByteArrayInputStream(s2sXml.getBytes()), "pn", "opt");

            if (pOpt != null) {
                appPackageName = pOpt.getPackageName();
                appOpt = pOpt.getOpt();
            }
            AdsLog.e("AdsMOGO SDK", "pn == " + appPackageName + " opt == " + appOpt);
            // Both values must be present. Otherwise opt stays 0 and only the plain ad_url/ad_html
            // tags are read.
            if (!TextUtils.isEmpty(appPackageName) && !TextUtils.isEmpty(appOpt)) {
                if (RepeatCheck.isAppInstalled(activity, appPackageName)) {
                    // A non-numeric opt throws NumberFormatException. The outer catch handles it
                    // and null is returned.
                    switch (Integer.parseInt(appOpt)) {
                        case 0:
                            // Option 0 keeps only the text between the first ad2 open and close
                            // tags, wrapped in a fresh root with status 1. For example,
                            // "...<ad2><ad_url>X</ad_url></ad2>" becomes a root holding status 1
                            // and ad_url X. With no ad2 block, null is returned.
                            if (s2sXml.indexOf("<ad2>") != -1) {
                                String[] tSplit1 = s2sXml.split("<ad2>");	//去除主AD标签中重复元素
                                String[] tSplit2 = tSplit1[1].split("</ad2>");
                                s2sXml = "<?xml version=\"1.0\"?><MogoADJson xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                                        + "<status>1</status>" + tSplit2[0] + "</MogoADJson>";
                                AdsLog.d("AdsMOGO SDK", "Remove duplicate  : " + s2sXml);
                            } else {
                                AdsLog.e("AdsMOGO SDK", "Remove duplicate : " + "ad2 does not exist");
                                return result;
                            }
                            break;
                        case 1:
                            // Option 1 needs at least one of the alternative tags. It sets opt to
                            // 1 so that the parser below reads ad_url2/ad_html2 and skips
                            // ad_url/ad_html.
                            if (s2sXml.indexOf("<ad_url2>") != -1 && s2sXml.indexOf("<ad_html2>") != -1) {
                                AdsLog.d("AdsMOGO SDK", "Download extensions : " + "ad_url2 and ad_html2 is exist ");
                                opt = 1;
                            } else if (s2sXml.indexOf("<ad_url2>") != -1) {
                                AdsLog.d("AdsMOGO SDK", "Download extensions : " + "ad_url2 is exist ");
                                opt = 1;
                            } else if (s2sXml.indexOf("<ad_html2>") != -1) {
                                AdsLog.d("AdsMOGO SDK", "Download extensions : " + "ad_html2 is exist ");
                                opt = 1;
                            } else {
                                AdsLog.e("AdsMOGO SDK", "Download extensions : " + "ad_url2 and ad_html2 not exist");
                                return result;
                            }
                            break;

                        default:
                            opt = 0;
                            break;
                    }
                } else {
                    AdsLog.e("AdsMOGO SDK", "未安装");
                    opt = 0;
                }
            } else {
                opt = 0;
            }
            // Removes the ad2 block's inner text and then the empty tag pair, so the main parse
            // never sees ad2's copies of the top-level elements. After option 0 rewrote the
            // document, no ad2 remains and this step is skipped.
            if (s2sXml.indexOf("<ad2>") != -1) {
                String[] tSplit1 = s2sXml.split("<ad2>");	//去除主AD标签中重复元素
                String[] tSplit2 = tSplit1[1].split("</ad2>");
                s2sXml = s2sXml.replace(tSplit2[0], "");
                s2sXml = s2sXml.replace("<ad2></ad2>", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // Second, full parse of the possibly rewritten document. Every field except the root is
        // ignored until the root element has created entity.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new ByteArrayInputStream(s2sXml.getBytes()), "UTF-8");
        int eventType = xmlPullParser.getEventType();
        S2sAdResponse entity = null;
        String elementName = null;
        // 0:imp_url 1:clk_url 2:ad_splash 3:jsurl 4:images
        int urlType = -1;
        Ration network = null;
        HashMap<String, String> conditionMap = null;
        AdsLog.i("AdsMOGO SDK", "PullParseXML start");

        while (eventType != XmlPullParser.END_DOCUMENT) {
            elementName = xmlPullParser.getName();

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("MogoADJson".equals(elementName)) {
                        entity = new S2sAdResponse();
                    } else if ("pit".equals(elementName) && entity != null) {
                        // pit, status and the numeric tags below use Integer.parseInt. A
                        // non-numeric value throws out of this method, because this loop is not
                        // inside a try.
                        entity.setPromptInstall(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("status".equals(elementName) && entity != null) {
                        entity.setStatus(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("cc".equals(elementName) && entity != null) {
                        // cc sets both the boolean flag and the text value. handleResult later
                        // uses isCc() to wrap the ad in overlayLayout.
                        entity.setCc(true);
                        entity.setCc(xmlPullParser.nextText());
                    } else if ("ad_url".equals(elementName) && entity != null && opt == 0) {
                        entity.setAd_url(xmlPullParser.nextText());
                    } else if ("ad_html".equals(elementName) && entity != null && opt == 0) {
                        entity.setAd_html(xmlPullParser.nextText());
                    } else if ("ad_url2".equals(elementName) && entity != null && opt == 1) {
                        entity.setAd_url(xmlPullParser.nextText());
                        entity.setDownloadExtension(true);
                    } else if ("ad_html2".equals(elementName) && entity != null && opt == 1) {
                        entity.setAd_html(xmlPullParser.nextText());
                        entity.setDownloadExtension(true);
                    } else if ("la_type".equals(elementName) && entity != null) {
                        entity.setLa_type(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("la_type2".equals(elementName) && entity != null) {
                        entity.setLa_type2(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("type".equals(elementName) && entity != null) {
                        entity.setType(Integer.parseInt(xmlPullParser.nextText()));
                        getRation().type = entity.getType();
                    } else if ("wh".equals(elementName) && entity != null) {
                        entity.setWh(xmlPullParser.nextText());
                    } else if ("rm".equals(elementName) && entity != null) {
                        entity.setRm(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("sid".equals(elementName) && entity != null) {
                        entity.setSid(xmlPullParser.nextText());
                    } else if ("adid".equals(elementName) && entity != null) {
                        entity.setAdid(xmlPullParser.nextText());
                    } else if ("imp_url".equals(elementName) && entity != null) {
                        urlType = 0;
                    } else if ("clk_url".equals(elementName) && entity != null) {
                        urlType = 1;
                    } else if ("ad_splash".equals(elementName) && entity != null) {
                        urlType = 2;
                    } else if ("jsurl".equals(elementName) && entity != null) {
                        urlType = 3;
                    } else if ("durl".equals(elementName) && entity != null) {
                        entity.setDurl(xmlPullParser.nextText());
                    } else if ("iurl".equals(elementName) && entity != null) {
                        entity.setIurl(xmlPullParser.nextText());
                    } else if ("rurl".equals(elementName) && entity != null) {
                        entity.setRurl(xmlPullParser.nextText());
                    } else if ("pkg".equals(elementName) && entity != null) {
                        entity.setPkg(xmlPullParser.nextText());
                    } else if ("name".equals(elementName) && entity != null) {
                        entity.setTitle(xmlPullParser.nextText());
                    } else if ("dr".equals(elementName) && entity != null) {
                        entity.setDr(xmlPullParser.nextText());
                    } else if ("adt".equals(elementName) && entity != null) {
                        entity.setAdt(xmlPullParser.nextText());
                    } else if ("ade".equals(elementName) && entity != null) {
                        entity.setAde(xmlPullParser.nextText());
                    } else if ("link".equals(elementName) && entity != null) {
                        entity.setLink(xmlPullParser.nextText());
                    } else if ("url".equals(elementName) && entity != null) {
                        switch (urlType) {
                            case 0:
                                if (entity.getImp_url() == null) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(xmlPullParser.nextText());
                                    entity.setImp_url(list);
                                } else {
                                    entity.getImp_url().add(xmlPullParser.nextText());
                                }
                                break;
                            case 1:
                                if (entity.getClk_url() == null) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(xmlPullParser.nextText());
                                    entity.setClk_url(list);
                                } else {
                                    entity.getClk_url().add(xmlPullParser.nextText());
                                }
                                break;
                            case 3:
                                if (entity.getMogo_adjs_url() == null) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(xmlPullParser.nextText());
                                    entity.setMogo_adjs_url(list);
                                } else {
                                    entity.getMogo_adjs_url().add(xmlPullParser.nextText());
                                }
                                break;
                            case 2:
                                entity.setImgUrl(xmlPullParser.nextText());
                                break;
                            case 4:
                                if (entity.getAppImage() == null) {
                                    List<String> list = new ArrayList<String>();
                                    list.add(xmlPullParser.nextText());
                                    entity.setAppImage(list);
                                } else {
                                    entity.getAppImage().add(xmlPullParser.nextText());
                                }
                                break;
                            default:
                                break;
                        }
                    } else if ("ssid".equals(elementName) && entity != null) {
                        entity.setSsid(xmlPullParser.nextText());
                    } else if ("networks".equals(elementName) && entity != null) {
                        ArrayList<Ration> eventNetworkList = new ArrayList<Ration>();
                        entity.setNetworks(eventNetworkList);
                    } else if ("nw".equals(elementName) && entity != null) {
                        network = new Ration();
                        String typeValue = xmlPullParser.getAttributeValue(0);
                        int type = Integer.parseInt(typeValue) - 2000;
                        network.type = type;
                        conditionMap = new HashMap<String, String>();
                    } else if ("lat".equals(elementName) && entity != null) {
                        entity.setLat(xmlPullParser.nextText());
                    } else if ("package".equals(elementName) && entity != null) {
                        entity.setPn(xmlPullParser.nextText());
                    } else if ("icon".equals(elementName) && entity != null) {
                        entity.setAppIcon(xmlPullParser.nextText());
                    } else if ("des".equals(elementName) && entity != null) {
                        String des = xmlPullParser.nextText();
                        entity.setApp_desc(des);
                    } else if ("images".equals(elementName) && entity != null) {
                        List<String> list = new ArrayList<String>();
                        entity.setAppImage(list);
                        urlType = 4;
                    } else if (conditionMap != null && entity != null) {
                        String temp = xmlPullParser.nextText();
                        conditionMap.put(elementName, temp);
                    }
                    break;
                // nextText() leaves the parser on the child's end tag, and next() then moves past
                // it. The first end tag seen here while a map is open is therefore the nw's own.
                // One entry gives its bare value, and several give a JSON object, so a=1,b=2
                // becomes {"a":"1","b":"2"}.
                case XmlPullParser.END_TAG:
                    if (conditionMap != null) {
                        String condition = "";
                        if (conditionMap.size() > 1) {
                            condition = mapToJson(conditionMap);
                        } else {
                            Set<String> keySets = conditionMap.keySet();
                            for (Iterator<String> it = keySets.iterator(); it.hasNext(); ) {
                                String key = (String) it.next();
                                condition = conditionMap.get(key);
                            }
                        }
                        if (!TextUtils.isEmpty(condition)) {
                            if (network != null) {
                                network.key = condition;
                                ArrayList<Ration> networklist = entity.getNetworks();
                                if (networklist != null) {
                                    networklist.add(network);
                                }
                            }
                        }
                        // Clearing and nulling the map closes the current nw. Tags after it return
                        // to the entity branches, and later end tags are ignored.
                        conditionMap.clear();
                        conditionMap = null;
                    }
                    break;

                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }
        AdsLog.i("AdsMOGO SDK", "PullParseXML end");
        try {
            // When the root element is missing, entity is null and this call throws. The exception
            // is only logged, and null is returned below.
            if (entity.getRm() == 1 && !TextUtils.isEmpty(entity.getAd_url())) {
                // Rich-media ads with a URL have their HTML fetched here, on the calling thread.
                // loadApiAd later rewrites it and loads it with the URL as base.
                entity.setRmHtml(new AdsNetWorkHelper().getContentByGetType(entity.getAd_url()));
                AdsLog.e("AdsMOGO SDK", "adurl to rehtml");
            }
        } catch (Exception e) {
            AdsLog.e("AdsMOGO SDK", "adurl to rehtml err:" + e);
        }
        result = entity;
        if (result != null) {
            try {
                // For types 1027 and 2027, the ad id replaces the ration's nid. Success counting
                // and the handshake then use the ad id, while failure counting uses the rationNid
                // copy.
                if (!TextUtils.isEmpty(result.getAdid())
                        && (result.getType() == 1027
                        || result.getType() == 2027
                )) {
                    this.getRation().nid = result.getAdid();
                }
                // Only banner placements pass the tracking lists and sid/key/type to the counter.
                // notifyResultWithSize clears them again if the ad fails.
                if (RIBAdcount != null && configCenter.getAdType() != 32) {
                    if (result.getClk_url() != null) {
                        this.RIBAdcount.setClickList(result.getClk_url());
                    }
                    if (result.getImp_url() != null) {
                        this.RIBAdcount.setImpList(result.getImp_url());
                    }
                    this.RIBAdcount.setS2sSid(result.getSid());
                    this.RIBAdcount.setS2sKey(this.getRation().key);
                    this.RIBAdcount.setS2sType(this.getRation().type + "");
                }
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "s2sEntity adid e:" + e);
            }
        }
        return result;
    }

    /**
     * 解析聚合列表时判断应用安装的情况
     */
    private PackageOption parsePackageOption(InputStream is, String packageName, String opt) {

        PackageOption option = null;
        XmlPullParserFactory factory = null;
        XmlPullParser xmlPullParser = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            int event = xmlPullParser.getEventType();
            String tmpText = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                tmpText = xmlPullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("MogoADJson".equals(tmpText)) {
                            option = new PackageOption(this, (byte) 0);
                        } else if (packageName.equals(tmpText) && option != null) {
                            option.setPackageName(xmlPullParser.nextText());
                        } else if (opt.equals(tmpText) && option != null) {
                            option.setOpt(xmlPullParser.nextText());
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
        } catch (Exception e) {
            option = null;
        }
        return option;
    }

    /**
     * Converts the nw child map to a JSON object string. It returns null for a null map or on any
     * failure, which the caller's isEmpty check treats as an empty condition.
     */
    private static String mapToJson(HashMap<String, String> conditionMap) {
        String result = null;
        if (conditionMap != null) {
            try {
                JSONObject jsonObject = new JSONObject(conditionMap);
                result = jsonObject.toString();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Posts the device and placement fields as a UTF-8 form with connect and read timeouts of
     * TIMEOUT_TIME. It returns the body only on HTTP 200 and null on any other status or
     * exception. The client's connection manager is always shut down in the finally block.
     */
    final String requestS2sXml(String url) {
        String responseText = null;
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_TIME);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_TIME);
        HttpClient httpClient = new DefaultHttpClient(params);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("AuthKey", "mogo_sdk");

        rationKey = getRation().key;

        // Default size of 320×50. It is overridden only by the screen-scaled values that handle()
        // computed for ad size 3.
        String width = "320";
        String height = "50";
        if (configCenter.getAdSize() == 3) {
            width = "" + screenWidthDp;
            height = "" + bannerHeightDp;
        }
        String P05 = GetUserInfo.getApplicationName(activity);
        String P11 = userAgent;
        macAddress = GetUserInfo.getIDByMAC(activity);
        String P12 = macAddress;
        String P13 = GetUserInfo.getImei(activity);
        String P14 = GetUserInfo.getImsi(activity);
        String P16 = GetUserInfo.getS2sNetworkType(activity);
        AdsLog.d("AdsMOGO SDK", "s2s p16:" + P16);
        // Only the first five characters of the IMSI are sent.
        String P17 = GetUserInfo.getImsi(activity).substring(0, 5);
        String P18 = urlEncode(Build.MODEL);
        String P19 = "Android_" + Build.VERSION.RELEASE;
        String P20 = "";
        String P21 = "";
        // P20 takes the second value of the pair and P21 the first.
        int[] wh = AdsScreenCalc.getWidthAndHeight(activity);
        if (wh.length > 1) {
            P20 = "" + wh[1];
            P21 = "" + wh[0];
        }

        AdsLog.i("AdsMOGO SDK", "p19---->:" + P19);
        String P22 = "";
        // The stored "a,b" pair is sent reversed as "b,a". For example, "31.2,121.4" goes out as
        // "121.4,31.2". Anything without a comma leaves P22 empty.
        String ll = configCenter.getLatitudeAndlongitude();
        if (!TextUtils.isEmpty(ll)) {
            String[] latAndLon = ll.split(",");
            if (latAndLon.length > 1) {
                P22 = latAndLon[1] + "," + latAndLon[0];
            }
        }
        AdsLog.i("AdsMOGO SDK", "p22---->ll:" + ll + "p22:" + P22);

        String P23 = "1";
        if (getRation().testmodel) {
            P23 = "0";
        } else {
            P23 = "1";
        }
        String P24 = GetUserInfo.getLanguage();
        AdsLog.d("AdsMOGO SDK", "s2s p24:" + P24);
        String P25 = GetUserInfo.getAndroidId(activity);
        String P26 = urlEncode(Build.MANUFACTURER);
        // "1" when GetUserInfo reports the SD card as usable, otherwise "0".
        String P27 = "1";
        if (GetUserInfo.IsCanUseSdCard())
            P27 = "1";
        else {
            P27 = "0";
        }
        String P28 = GetUserInfo.getLac(activity);
        String P29 = GetUserInfo.getCell(activity);
        String P30 = density + "";

        String P31 = GetUserInfo.getPackageName(activity);
        boolean isLand = AdsScreenCalc.getScreenIsHorizontal(activity);
        screenOrientation = isLand ? "2" : "1";

        // Mirrors the placement type: "32" for splash, "2" for everything else that passed
        // handle()'s check.
        String P33 = "2";
        if (configCenter.getAdType() == 32) {
            P33 = "32";
        }
        String P35 = AdsUtil.SDK_VERSION;
        String P36 = this.bannerX + "," + this.bannerY;
        String P37 = "1";
        if (GetUserInfo.isTabletDevice(activity))
            P37 = "2";
        else {
            P37 = "1";
        }
        AdsLog.d("AdsMOGO SDK", "s2s P37:" + P37 + ",P30:" + P30);

        List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("P01", rationKey));
        AdsLog.d("AdsMOGO SDK", "P02:  " + width);
        AdsLog.d("AdsMOGO SDK", "P03:  " + height);
        nvps.add(new BasicNameValuePair("P02", width));// 固定宽度
        nvps.add(new BasicNameValuePair("P03", height));// 固定高度
        nvps.add(new BasicNameValuePair("P04", "2"));
        nvps.add(new BasicNameValuePair("P05", P05));
        nvps.add(new BasicNameValuePair("P11", P11));
        nvps.add(new BasicNameValuePair("P12", P12));
        nvps.add(new BasicNameValuePair("P13", P13));
        nvps.add(new BasicNameValuePair("P14", P14));
        nvps.add(new BasicNameValuePair("P16", P16));

        nvps.add(new BasicNameValuePair("P17", P17));
        nvps.add(new BasicNameValuePair("P18", P18));
        // P19 always starts with "Android_", so these three checks always pass and P19–P21 are
        // always added.
        if (!TextUtils.isEmpty(P19))
            nvps.add(new BasicNameValuePair("P19", P19));
        if (!TextUtils.isEmpty(P19))
            nvps.add(new BasicNameValuePair("P20", P20));
        if (!TextUtils.isEmpty(P19))
            nvps.add(new BasicNameValuePair("P21", P21));
        nvps.add(new BasicNameValuePair("P22", P22));
        nvps.add(new BasicNameValuePair("P23", P23));// 是否测试链 0-测试连，1-上报通知
        nvps.add(new BasicNameValuePair("P24", P24));
        nvps.add(new BasicNameValuePair("P25", P25));
        nvps.add(new BasicNameValuePair("P26", P26));
        nvps.add(new BasicNameValuePair("P27", P27));
        nvps.add(new BasicNameValuePair("P28", P28));
        nvps.add(new BasicNameValuePair("P29", P29));
        nvps.add(new BasicNameValuePair("P30", P30));
        nvps.add(new BasicNameValuePair("P31", P31));
        nvps.add(new BasicNameValuePair("P32", screenOrientation));
        nvps.add(new BasicNameValuePair("P33", P33));
        nvps.add(new BasicNameValuePair("P35", P35));
        nvps.add(new BasicNameValuePair("P36", P36));
        nvps.add(new BasicNameValuePair("P37", P37));
        // The extra P38 field is sent only for splash placements.
        if (configCenter.getAdType() == 32)
            nvps.add(new BasicNameValuePair("P38", "" + configCenter.getAdps()));

        // The signature is the MD5 of plain concatenation. For example, appId "A", type 27, key
        // "k" and MAC "m" give the hash of the fixed code followed by "A27km". The type is read
        // after parsing may have changed it, which matters only for later requests.
        String sig = "330" + appId + getRation().type + rationKey + macAddress;
        String sigMD5 = MD5.MD5Encode(sig);
        httpPost.setHeader("Signature", sigMD5);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                responseText = EntityUtils.toString(response.getEntity());
            } else {
                AdsLog.e("AdsMOGO SDK", "S2S StatusCode :" + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            AdsLog.e("AdsMOGO SDK", "httpRequesGetHtml err:" + e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return responseText;
    }

    /**
     * Returns the UTF-8 form encoding of the value, or the value unchanged if the charset is
     * reported as unsupported.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    /**
     * Also caches appId for requestS2sXml's signature. Colons are stripped from the MAC, so
     * "aa:bb:cc" becomes "aabbcc". Any exception (for example from the device lookups) yields null
     * instead of a URL.
     */
    final String buildRequestUrl() {
        String url;
        try {
            String imei = GetUserInfo.getImei(activity);
            String androidId = GetUserInfo.getAndroidId(activity);
            String mac = GetUserInfo.getIDByMAC(activity).replace(":", "");
            String deviceId = GetUserInfo.getDeviceID(activity);
            appId = configCenter.getAppid();
            String type = "" + getRation().type;
            url = String.format(requestUrlFormat, AdsRequestDomain.getSecondDomain(), pickThirdDomain(), "330", appId, type, imei, androidId, mac, deviceId);
        } catch (Exception e) {
            AdsLog.e("AdsMOGO SDK", "getRequestUtl err:" + e);
            url = null;
        }
        return url;
    }

    /**
     * Returns null until adResponse exists, because the URL embeds the response sid. It also
     * returns null if formatting throws.
     */
    private String getReImUrl(int code, String suffix) {
        String url = null;
        appId = configCenter.getAppid();
        if (adResponse != null) {
            String sid = adResponse.getSid();
            try {
                url = String.format(reImUrlFormat, AdsRequestDomain.getSecondDomain(), pickThirdDomain(), "330", appId, sid, Integer.valueOf(code), suffix);
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "getReImUrl err:" + e);
            }
        }
        return url;
    }

    /**
     * Static accessor so helper classes outside this type can build the report URL.
     */
    static String reImUrl(AdsS2sAdapter adapter, int code, String suffix) {
        return adapter.getReImUrl(code, suffix);
    }

    /**
     * Chooses the third-level domain once per ration and caches it on the ration and the counter,
     * so later URLs reuse it. For example, a list of 3 and nextInt() = -7 gives |−7| % 3 = 1. An
     * empty or missing list throws, and the fallback "com" is cached instead.
     */
    private String pickThirdDomain() {
        String thirdDomain;
        try {
            if (getRation().thirdDomain != null && !getRation().thirdDomain.equals("")) {
                thirdDomain = getRation().thirdDomain;
            } else {
                Random random = new Random();
                ArrayList thirdDomains = AdsRequestDomain.getThirdDomains();
                int index = Math.abs(random.nextInt()) % thirdDomains.size();
                getRation().thirdDomain = (String) thirdDomains.get(index);
                RIBAdcount.setThirdDomain(getRation().thirdDomain);
                thirdDomain = getRation().thirdDomain;
            }
        } catch (Exception e) {
            getRation().thirdDomain = "com";
            RIBAdcount.setThirdDomain(getRation().thirdDomain);
            thirdDomain = "com";
        }
        return thirdDomain;
    }

    /**
     * Resets notClicked and starts the timer, converts the response's dp size to pixels, then
     * posts ShowApiAdRunnable to the UI handler. adResponse must already be set. For example, wh
     * "300,250" at density 2 gives the converted pixel size of 300×250 dp, and a malformed pair
     * keeps 320×50.
     */
    final void showApiAd() {
        AdsLog.i("AdsMOGO SDK", "s2sShowApiAd");
        startTimer();
        notClicked = true;
        String wh = adResponse.getWh();
        int w = 320;
        int h = 50;
        if (!TextUtils.isEmpty(wh)) {
            String[] whSp = wh.split(",");
            if (whSp.length > 1) {
                try {
                    w = Integer.parseInt(whSp[0]);
                    h = Integer.parseInt(whSp[1]);
                } catch (Exception e) {
                    w = 320;
                    h = 50;
                }

            }
        }
        adWidthPx = AdsScreenCalc.convertToScreenPixels(w, density);
        adHeightPx = AdsScreenCalc.convertToScreenPixels(h, density);
        if (configInterface == null) {
            return;
        }
        android.os.Handler handler = configInterface.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new ShowApiAdRunnable(this, (byte) 0));
    }

    /**
     * Builds adWebView from adResponse and runs on the handler's thread. A rich-media ad whose
     * HTML references mraid.js gets its script tag rewritten and goes into an AdsRMWebView. Every
     * other case, including rich media without that reference, falls through to the plain
     * AdWebView2 path. A null response reports failure at once.
     */
    static void loadApiAd(AdsS2sAdapter adapter) {
        if (adapter.activity == null) {
            return;
        }
        if (adapter.adResponse == null) {
            adapter.handleResult(false, null, false);
            return;
        }
        if (adapter.adResponse.getRm() == 1) {
            adapter.adWebView = new AdsRMWebView(adapter.activity, new RichMediaListener(adapter), true);
            adapter.adWebView.setOnTouchListener(new RichMediaTouchListener(adapter));
            boolean rmLoaded;
            if (!TextUtils.isEmpty(adapter.adResponse.getAd_url())) {
                String rmHtml = adapter.adResponse.getRmHtml();
                // indexOf(...) > 0 means a reference at position 0 is not rewritten. The quoted
                // "mraid.js" is replaced by a bridge script URL, then a closing tag and a second
                // script tag pointing at the mraid script URL.
                if (rmHtml != null && rmHtml.indexOf("mraid.js") > 0) {
                    rmHtml = rmHtml.replace("\"mraid.js\"",
                            String.format(adapter.adsUrlFormat, "\"http", "my", "adsmogo")
                                    + "/SDK/IOS/rm/mogoRM/android_mogo_bridge.js\"></script><script type=\"application/javascript\" src=\""
                                    + String.format(adapter.adsUrlFormat, "http", "my", "adsmogo")
                                    + "/SDK/IOS/rm/mogoRM/android_mraid.js\"");
                    rmLoaded = true;
                } else {
                    rmLoaded = false;
                }
                AdsLog.d("AdsMOGO SDK", ">>rmHtml>>" + rmHtml);
                if (rmLoaded) {
                    // The ad URL serves as base URL so that relative links in the fetched HTML
                    // resolve against it. The inline-HTML branch below has no base.
                    adapter.adWebView.loadDataWithBaseURL(adapter.adResponse.getAd_url(), rmHtml, "text/html", "UTF-8", null);
                }
            } else if (!TextUtils.isEmpty(adapter.adResponse.getAd_html())) {
                String adHtml = adapter.adResponse.getAd_html();
                if (adHtml.indexOf("mraid.js") > 0) {
                    adHtml = adHtml.replace("\"mraid.js\"",
                            String.format(adapter.adsUrlFormat, "\"http", "my", "adsmogo")
                                    + "/SDK/IOS/rm/mogoRM/android_mogo_bridge.js\"></script><script type=\"application/javascript\" src=\""
                                    + String.format(adapter.adsUrlFormat, "http", "my", "adsmogo")
                                    + "/SDK/IOS/rm/mogoRM/android_mraid.js\"");
                    rmLoaded = true;
                } else {
                    rmLoaded = false;
                }
                AdsLog.d("AdsMOGO SDK", ">>rmHtml>>" + adHtml);
                if (rmLoaded) {
                    adapter.adWebView.loadDataWithBaseURL(null, adHtml, "text/html", "UTF-8", null);
                }
            } else {
                rmLoaded = false;
            }
            // Only a rewritten rich-media page returns here, after restarting the timer with
            // 10000. Otherwise the rich-media view is replaced below by a plain AdWebView2.
            if (rmLoaded) {
                adapter.startTimer(10000);
                return;
            }
        }
        adapter.adWebView = new AdWebView2(adapter.activity, adapter.configCenter.getIsJsCount());
        adapter.adWebView.setWebViewClient(new AdWebViewClient(adapter, (byte) 0));
        adapter.adWebView.getSettings().setJavaScriptEnabled(true);
        adapter.adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        adapter.adWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // setLayerType exists only from API 11, so it is called by reflection to force software
        // rendering. Any failure is ignored, and both branches still make the background
        // transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 通过反射关闭硬件加速
            try {
                adapter.adWebView.getClass().getMethod("setLayerType", int.class, Paint.class)
                        .invoke(adapter.adWebView, View.class.getField("LAYER_TYPE_SOFTWARE").getInt(View.class), null);
            } catch (Exception e) {
            }
            adapter.adWebView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            adapter.adWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        // A URL takes priority over inline HTML. jsMode is 0 for a URL and 1 only when the HTML
        // contains the load-action URL.
        if (!TextUtils.isEmpty(adapter.adResponse.getAd_url())) {
            adapter.jsMode = 0;
            adapter.adWebView.loadUrl(adapter.adResponse.getAd_url());
        } else if (!TextUtils.isEmpty(adapter.adResponse.getAd_html())) {
            String adHtml = adapter.adResponse.getAd_html();
            String loadAction = String.format(adapter.adsUrlFormat, "adsmogo", "www", "adsmogo") + "?action=load";
            adapter.jsMode = adHtml.indexOf(loadAction) == -1 || adHtml.indexOf(loadAction) == -1 ? 0 : 1;
            AdsLog.d("AdsMOGO SDK", "s2s adsmogoJs : " + adapter.jsMode);
            adapter.adWebView.loadDataWithBaseURL(null, adapter.adResponse.getAd_html(), "text/html", "UTF-8", null);
        } else {
            // With neither URL nor HTML, failure is reported directly. The touch listener below is
            // still attached to the unused view.
            AdsLog.e("AdsMOGO SDK", "s2s Ad_url and Ad_html is null");
            adapter.notifyResult(false, null);
        }
        adapter.adWebView.setOnTouchListener(new AdTouchListener(adapter));
    }

    /**
     * Each call consumes one fallback network from the front of pendingNetworks and hands it to
     * networkLoader. When the response has no network list or the list is exhausted, it shows the
     * API ad instead. Repeated calls therefore walk the list in order. A missing response reports
     * failure.
     */
    static void showSdkAd(AdsS2sAdapter adapter) {
        AdsLog.i("AdsMOGO SDK", "s2sShowSdkAd");
        if (adapter.adResponse != null) {
            ArrayList networks = adapter.adResponse.getNetworks();
            if (networks == null) {
                adapter.showApiAd();
            } else {
                if (adapter.pendingNetworks == null) {
                    // Cloned only once, so entries removed here do not shrink adResponse's list.
                    // notifyResultWithSize checks that list's size when deciding whether to report
                    // network impressions.
                    adapter.pendingNetworks = (ArrayList) networks.clone();
                }
                if (adapter.networkLoader == null) {
                    // The config interface must actually be an AdsLayout, or this cast throws.
                    adapter.networkLoader = new SdkNetworkLoader(adapter, (AdsLayout) adapter.configInterface);
                }
                if (adapter.pendingNetworks != null) {
                    if (adapter.pendingNetworks.size() <= 0) {
                        adapter.showApiAd();
                    } else {
                        adapter.networkLoader.loadNetwork((Ration) adapter.pendingNetworks.remove(0));
                    }
                }
            }
        } else {
            adapter.handleResult(false, null, false);
        }
    }

    /**
     * Shortcut for handleResult without the two-script flag.
     */
    public final void notifyResult(boolean success, ViewGroup contentView) {
        handleResult(success, contentView, false);
    }

    /**
     * Final reporting step. Success starts the view's visibility monitor. The counter records the
     * current nid|type on success, or clears the response tracking data and records the original
     * nid|type on failure. The listener is then told once and nulled. Early returns for a missing
     * or finishing activity happen before the listener is nulled.
     */
    public final void notifyResultWithSize(boolean success, ViewGroup contentView, int width, int height) {
        if (success && adWebView != null) {
            if (adWebView instanceof AdWebView2) {
                AdWebView2 webView = (AdWebView2) adWebView;
                webView.mraid.startVisibilityMonitor(contentView, adResponse.getSid(), adResponse.getType() + "");
            }
        }
        shoutdownTimer();
        if (activity == null) {
            return;
        }
        if (RIBAdcount != null) {
            if (success) {
                // On success the key uses the ration as it is now, which may include the ad id and
                // type written by parseS2sXml. For example, nid "12" and type 27 give the key
                // "12|27".
                this.RIBAdcount.getNidAndType().put(getRation().nid + "|"
                        + getRation().type, getRation().nid + "|"
                        + getRation().type);
            } else {
                this.RIBAdcount.setClickList(null);
                this.RIBAdcount.setImpList(null);
                this.RIBAdcount.setS2sKey(null);
                this.RIBAdcount.setS2sSid(null);
                this.RIBAdcount.setS2sType(null);
                this.RIBAdcount.getNidAndType().put(rationNid + "|"
                        + rationType, rationNid + "|"
                        + rationType);
            }
        }

        if (activity.isFinishing()) {
            return;
        }
        if (adsMogoCoreListener == null) {
            return;
        }
        if (!success) {
            adsMogoCoreListener.requestAdFail(contentView);
        } else {
            adsMogoCoreListener.requestAdSuccess(contentView, getRation().type, width, height);
        }

        // When fallback networks were tried, the keys of the loader's counter map are joined with
        // no separator. While the ad was not clicked and the type is not 2000, "/type" is
        // appended. For example, the key "12|27" with type 27 gives "12|27/27". The report thread
        // is skipped when JS counting is on.
        if (adResponse != null) {
            if (adResponse.getNetworks() != null) {
                if (adResponse.getNetworks().size() > 0) {
                    if (networkLoader != null) {
                        AdsCount adsCount = networkLoader.getAdsCount();
                        if (adsCount != null) {
                            HashMap<String, String> map = adsCount.getNidAndType();
                            if (map != null) {
                                StringBuffer sb = new StringBuffer();
                                Set<String> keys = map.keySet();
                                for (String key : keys) {
                                    sb.append(key);
                                }

                                if (notClicked && getRation().type != 2000) {
                                    sb.append("/" + getRation().type);
                                }
                                if (!configCenter.getIsJsCount()) {
                                    String networkReport = sb.toString();
                                    if (!TextUtils.isEmpty(networkReport)) {
                                        new ImpressionReportThread(this, success, networkReport).start();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // Nulling the listener makes every later handleResult call stop at its listener check, so
        // only the first result is delivered.
        adsMogoCoreListener = null;
    }

    /**
     * Runs after the page loads. It injects each queued script, then loads one handshake script
     * that carries impression and click URLs, the ad size and the nid|type list. It returns
     * quietly when there is no WebView, but jsCommands must be non-null.
     */
    public final void sendHandshake() {
        if (adWebView == null) {
            AdsLog.d("AdsMOGO SDK", "记载JS，握手时webview为null");
            return;
        }
        for (int i = 0; i < jsCommands.size(); i++) {
            String url = "javascript:" + jsCommands.get(i);
            adWebView.loadUrl(url);
        }
        String fun = "25";
        // The function list grows from "25" to "24,25" when AdsUtil reports function 24 as
        // supported for this activity.
        if (AdsUtil.isFunction24Supported(activity)) {
            fun = "24,25";
        }

        JSONArray impArray = new JSONArray();
        if (adResponse != null) {
            if (adResponse.getImp_url() != null) {
                if (adResponse.getImp_url().size() > 0) {
                    ArrayList<String> impList = adResponse.getImp_url();
                    for (int i = 0; i < impList.size(); i++) {
                        impArray.put(impList.get(i));
                    }
                }
            }
        }
        JSONArray clkArray = new JSONArray();
        if (adResponse != null) {
            if (adResponse.getClk_url() != null) {
                if (adResponse.getClk_url().size() > 0) {
                    ArrayList<String> clkList = adResponse.getClk_url();
                    for (int i = 0; i < clkList.size(); i++) {
                        clkArray.put(clkList.get(i));
                    }
                }
            }
        }

        // Size defaults: a missing wh makes split throw, which leaves h "50" and sets w "320". A
        // value without a comma gives 320×50, and "300,250" gives w "300" and h "250".
        String w = "";
        String h = "";
        if (adResponse != null) {
            h = "50";
            try {
                String[] wh = adResponse.getWh().split(",");
                if (wh.length > 1) {
                    w = wh[0];
                    h = wh[1];
                } else {
                    w = "320";
                    h = "50";
                }
            } catch (Exception e) {
                w = "320";
            }

        }

        // The current nid|type is added only long enough to build the joined string, then removed,
        // so the counter's shared map stays as it was. If the map is null, a throwaway map is
        // used.
        HashMap<String, String> nidandtype = RIBAdcount.getNidAndType();
        if (nidandtype == null) {
            nidandtype = new HashMap<String, String>();
        }
        nidandtype.put(getRation().nid + "|" + getRation().type, getRation().nid + "|" + getRation().type);
        String nidandtypes = AdsUtil.joinNidAndType(nidandtype);
        nidandtype.remove(getRation().nid + "|" + getRation().type);

        // The {0}…{3} markers are left unformatted here, for the handshake script to fill in.
        String clicks = String.format("http://api2.%s%s/clk/{0}/{1}/{2}/{3}", AdsRequestDomain.getSecondDomain(), AdsRequestDomain.getThirdDomain());
        String url = AdsUtil.buildHandshakeJs(activity, fun, 1, AdsUtil.getTimestamp(), AdsUtil.getTimestamp(), AdsUtil.getRandomValue(), clicks, nidandtypes, getRation().type + "",
                getRation().nid, configCenter.getAppid(), configCenter.getCountryCode(), impArray, clkArray, w, h, "0");
        AdsLog.e("AdsMOGO SDK", "握手JS   " + url);
        adWebView.loadUrl(url);
    }

    /**
     * Central result path. Splash results are never reported here. The two-script flag reports
     * with -3×-3 and skips the timer stop. Otherwise it stops the timer and, when the listener is
     * still attached, reports with the pixel size from showApiAd. A cc response is first wrapped
     * in overlayLayout.
     */
    public final void handleResult(boolean success, ViewGroup contentView, boolean TwoJS) {
        if (configCenter.getAdType() == 32) {
            return;
        }
        if (TwoJS) {
            notifyResultWithSize(success, contentView, -3, -3);
            return;
        }
        shoutdownTimer();
        if (adsMogoCoreListener == null) {
            return;
        }
        if (success) {
            if (adResponse != null) {
                if (adResponse.isCc()) {
                    // For cc responses the ad view is centered in overlayLayout at
                    // adWidthPx×adHeightPx. The overlay is what gets reported, and
                    // toggleClickButton later stacks its button layer on top of it.
                    overlayLayout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) adWidthPx, (int) adHeightPx);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    overlayLayout.addView(contentView, params);
                    notifyResultWithSize(success, overlayLayout, (int) adWidthPx, (int) adHeightPx);
                } else {
                    notifyResultWithSize(success, contentView, (int) adWidthPx, (int) adHeightPx);
                }
            } else {
                notifyResultWithSize(success, contentView, (int) adWidthPx, (int) adHeightPx);
            }
        } else {
            notifyResultWithSize(success, contentView, (int) adWidthPx, (int) adHeightPx);
        }
    }

    @Override
    public void clearCache() {
        if (adWebView != null) {
            if (adWebView instanceof AdsRMWebView) {
                AdsRMWebView rmWebView = (AdsRMWebView) adWebView;
                rmWebView.clearView();
            }
            adWebView = null;
        }
        if (networkLoader != null) {
            AdsAdapter curadapter = networkLoader.getLastAdapter();
            if (curadapter != null) {
                curadapter.finish();
            }
            networkLoader = null;
        }
        super.clearCache();

    }

    @Override
    public void finish() {
        if (networkLoader == null) {
            return;
        }
        AdsAdapter curadapter = networkLoader.getCurrentAdapter();
        if (curadapter == null) {
            return;
        }
        curadapter.finish();
    }

    @Override
    public Ration click() {
        if (notClicked) {
            return null;
        }
        return getRation();
    }

    @Override
    public void openMogoBrowser() {
        if (adWebView != null) {
            if (adWebView instanceof AdWebView2) {
                AdWebView2 webView = (AdWebView2) adWebView;
                webView.mraid.openBrowser();
            }
        }
    }

    @Override
    public void mogoBrowserFinish() {
        if (adWebView != null) {
            if (adWebView instanceof AdWebView2) {
                AdWebView2 webView = (AdWebView2) adWebView;
                webView.mraid.finishBrowser();
            }
        }
    }

    @Override
    public void mogoBrowserClose() {
        if (adWebView != null) {
            if (adWebView instanceof AdWebView2) {
                AdWebView2 webView = (AdWebView2) adWebView;
                webView.mraid.closeBrowser();
            }
        }
    }

    @Override
    public void mogoBrowserJump() {
        if (adWebView != null) {
            if (adWebView instanceof AdWebView2) {
                AdWebView2 webView = (AdWebView2) adWebView;
                webView.mraid.jumpBrowser();
            }
        }
    }

    /**
     * Downloads the splash image, decodes it, saves it as PNG under the app's data directory with
     * a file name derived from imageKey, and returns the bitmap. imgstate is 0 only if every step
     * succeeded and 1 otherwise, including when decoding returns null and compress throws. On
     * failure it returns null.
     */
    public final Bitmap downloadSplashImage(String imageUrl, String imageKey) {
        // The preferences file name is the app id, a fixed suffix and the original ration type, so
        // each splash ration keeps its own imgstate.
        SharedPreferences preferences = activity
                .getSharedPreferences(configCenter.getAppid() + "MOGO" + rationType,
                        Context.MODE_PRIVATE);
        boolean loaded = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fout = null;
        try {
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            String apppackagename = GetUserInfo.getPackageName(activity);
            String filedir = "/data/data/" + apppackagename + "/"
                    + AdsUtilTool.toFileName(imageKey);
            fout = new FileOutputStream(filedir);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            is.close();
            conn.disconnect();
            AdsLog.i("AdsMOGO SDK", "splashAD load img ok");
            loaded = true;
            return bitmap;
        } catch (Exception e) {
            AdsLog.e("AdsMOGO SDK", "splashAD network resource failed");
            e.printStackTrace();
        } finally {
            // 0:图片已保存 1:加载失败
            preferences.edit().putInt("imgstate", loaded ? 0 : 1)
                    .commit();
            try {
                if (fout != null) fout.close();
                if (is != null) is.close();
            } catch (IOException e) {
            }
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Used only for cc ads, whose overlayLayout exists. The first call builds a translucent layer
     * with an image button. Each call then toggles it: a visible layer slides the button out, and
     * a hidden one reports the touch, hides the close button, shows the layer and slides the
     * button in. The first call also starts the click-count thread.
     */
    static void toggleClickButton(AdsS2sAdapter adapter, int x, int y) {
        if (adapter.overlayLayout == null) {
            return;
        }
        if (adapter.clickButtonLayout == null || adapter.openWebViewButton == null) {
            adapter.clickButtonLayout = null;
            adapter.clickButtonLayout = new RelativeLayout(adapter.activity);
            adapter.clickButtonLayout.setBackgroundColor(Color.parseColor("#80000000"));
            adapter.clickButtonLayout.setVisibility(View.GONE);
            adapter.openWebViewButton = null;
            adapter.openWebViewButton = new WebView(adapter.activity);
            adapter.openWebViewButton.setBackgroundColor(2);
            InputStream resourceAsStream;
            // PNG size 3 selects the larger button image. The class-path resource is tried first,
            // then the app assets.
            if (adapter.configCenter.getPngSize() == 3) {
                resourceAsStream = adapter.getClass()
                        .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_open_webview_btn_640.gif");
                if (resourceAsStream == null) {
                    resourceAsStream = AdsUtilTool.getAssetStream(adapter.activity, "tow_click_open_webview_btn_640.gif");
                }
            } else {
                resourceAsStream = adapter.getClass()
                        .getResourceAsStream("/cn/garvevex/android/ads/assets/tow_click_open_webview_btn_320.gif");
                if (resourceAsStream == null) {
                    resourceAsStream = AdsUtilTool.getAssetStream(adapter.activity, "tow_click_open_webview_btn_320.gif");
                }
            }
            // Copies the stream byte by byte into memory. A read failure is only logged, so
            // imageBytes may stay null when it is encoded below.
            byte[] imageBytes = null;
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
                imageBytes = stream.toByteArray();
                resourceAsStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The image is inlined as a base64 data URI in a small HTML page, so the button
            // WebView needs no network or file access. It is drawn at 100×38 CSS px, matching the
            // 100×38 dp layout below.
            String html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} </style><img width='100' height='38' src=\"data:image/jpeg;base64,"
                    + EtmobBase64.encodeToString(imageBytes, 0) + "\" />";
            adapter.openWebViewButton.loadDataWithBaseURL(null, html, "text/html", null, null);
            adapter.openWebViewButton.setFocusable(true);
            adapter.openWebViewButton.setOnTouchListener(new ClickButtonTouchListener(adapter, x, y));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) adapter.adWidthPx, (int) adapter.adHeightPx);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            adapter.overlayLayout.addView(adapter.clickButtonLayout, params);
            int buttonWidth = AdsScreenCalc.convertToScreenPixels(100, adapter.density);
            int buttonHeight = AdsScreenCalc.convertToScreenPixels(38, adapter.density);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            buttonParams.setMargins(0, 0, 10, 0);
            adapter.clickButtonLayout.addView(adapter.openWebViewButton, buttonParams);
        }
        if (adapter.clickButtonLayout.getVisibility() == View.VISIBLE) {
            if (adapter.hideAnimation == null) {
                // Slides the button right by 30 dp plus its width, measured when the animation is
                // first built. On the first show the button was created in the same call, so it
                // has not been laid out yet.
                adapter.hideAnimation = new TranslateAnimation(0.0F,
                        AdsScreenCalc.convertToScreenPixels(30, adapter.density) + adapter.openWebViewButton.getWidth(), 0.0F, 0.0F);
                adapter.hideAnimation.setDuration(200L);
                adapter.hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                adapter.hideAnimation.setAnimationListener(new HideButtonAnimationListener(adapter));
            }
            adapter.openWebViewButton.startAnimation(adapter.hideAnimation);
        } else {
            if (adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid
                        .reportButtonTouch(adapter.touchX + "," + adapter.touchY, adapter.adResponse.getSid(), "" + adapter.adResponse.getType(), "2");
            }
            adapter.configInterface.setCloseButtonVisibility(View.GONE);
            adapter.clickButtonLayout.setVisibility(View.VISIBLE);
            if (adapter.showAnimation == null) {
                adapter.showAnimation = new TranslateAnimation(AdsScreenCalc.convertToScreenPixels(30, adapter.density)
                        + adapter.openWebViewButton.getWidth(), 0.0F, 0.0F, 0.0F);
                adapter.showAnimation.setDuration(200L);
                adapter.showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            adapter.openWebViewButton.startAnimation(adapter.showAnimation);
        }
        // Starts the count thread only once per adapter, and never when the page does its own JS
        // counting. jsCountStarted is set even if starting the thread throws.
        if (!adapter.jsCountStarted && !adapter.configCenter.getIsJsCount()) {
            try {
                new ClickButtonCountThread(adapter, x, y).start();
            } catch (Exception e) {
            }
            adapter.jsCountStarted = true;
        }
    }

    /**
     * Click router. It reports the click to the mraid helper, then acts on the landing type. The
     * type comes from la_type2 when the download extension tags were used and from la_type
     * otherwise. Most branches finish with sendClickCount. The fallback branch counts only when
     * the activity started.
     */
    static void openAdUrl(AdsS2sAdapter adapter, String url) {
        if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
            ((AdWebView2) adapter.adWebView).mraid.reportClick(url, adapter.adResponse.getSid(), "" + adapter.adResponse.getType());
        }
        // Click-tracking URLs come from the current config data and are passed to the download,
        // info-dialog and URL-opener paths.
        List trackList = adapter.adsMogoConfigInterfaceReference.get().getAdsConfigCenter().adsMogoConfigDataList
                .getCurConfigData().getClickTrackUrls();
        if (adapter.adResponse == null || adapter.activity == null) {
            return;
        }
        int laType;
        if (adapter.adResponse.isDownloadExtension()) {
            laType = adapter.adResponse.getLa_type2();
        } else {
            laType = adapter.adResponse.getLa_type();
        }
        Uri uri = Uri.parse(url);
        // Type 1 starts a SENDTO intent with the URL. A failure to start is only logged, and the
        // click is still counted.
        if (laType == 1) {
            try {
                Intent intent = new Intent("android.intent.action.SENDTO", uri);
                adapter.activity.startActivity(intent);
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "s2s Can't mailto:" + e);
            }
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
        } else if (laType == 2) {
            if (adapter.adResponse.getLat() == null || adapter.adResponse.getLat().trim().equals("0")) {
                if (adapter.configInterface.getDownloadIsShowDialog()) {
                    String title;
                    String message;
                    String okText;
                    String cancelText;
                    // The dialog texts are Chinese when the country code is "cn", in any letter
                    // case, and English otherwise.
                    if (adapter.configCenter.getCountryCode().equalsIgnoreCase("cn")) {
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
                    AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                    builder.setMessage(message).setTitle(title).setPositiveButton(okText, new DownloadConfirmListener(adapter, url, trackList))
                            .setNegativeButton(cancelText, new DownloadCancelListener(adapter));
                    builder.create();
                    builder.show();
                    if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                        ((AdWebView2) adapter.adWebView).mraid
                                .reportDownloadDialog("", "" + adapter.getRation().type, adapter.adResponse.getTitle(),
                                        "" + adapter.adResponse.getPromptInstall());
                    }
                } else {
                    AdsUtilTool.startDownload(adapter.adResponse.getPromptInstall(), url, adapter.adResponse.getTitle(), adapter.activity,
                            adapter.adResponse.getPkg(), adapter.adResponse.getIurl(), adapter.adResponse.getRurl(), adapter.adResponse.getDurl(), trackList);
                    if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                        ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
                    }
                    adapter.sendClickCount();
                }
            } else {
                // Any orientation other than landscape, including undefined, is treated as
                // portrait for the info dialog.
                Configuration configuration = adapter.activity.getResources().getConfiguration();
                boolean isLandscape = false;
                int orientation = configuration.orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isLandscape = false;
                }
                if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                    ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
                }
                new ShowInfoDialog(adapter.activity, adapter.adResponse.getAppIcon(), adapter.adResponse.getTitle(), adapter.adResponse.getApp_desc(),
                        adapter.adResponse.getAppImage(), url, adapter.adResponse.getPromptInstall(), adapter.adResponse.getPkg(),
                        adapter.adResponse.getIurl(), adapter.adResponse.getRurl(), adapter.adResponse.getDurl(), isLandscape, adapter.configCenter.getPngSize(),
                        new InfoDialogListener(adapter), trackList).show();
                if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                    ((AdWebView2) adapter.adWebView).mraid
                            .reportDownloadDialog("", "" + adapter.getRation().type, adapter.adResponse.getTitle(),
                                    "" + adapter.adResponse.getPromptInstall());
                }
            }
        } else if (laType == 3) {
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(1);
            }
            AdsLog.d("AdsMOGO SDK", "s2s La_type : 3");
            ClickAdapterMap.getInstance();
            WebViewAdapterMap.getInstance();
            String adapterKey = adapter.toString();
            try {
                WebViewAdapterMap.getMap().put(adapterKey, adapter);
                ClickAdapterMap.getMap().put(adapterKey, adapter);
                Intent intent = new Intent(adapter.activity, AdsWebView.class);
                Bundle bundle = new Bundle();
                // The download fields are put in the bundle only if at least one of them is
                // present.
                if (!TextUtils.isEmpty(adapter.adResponse.getDurl()) || !TextUtils.isEmpty(adapter.adResponse.getIurl())
                        || !TextUtils.isEmpty(adapter.adResponse.getRurl()) || !TextUtils.isEmpty(adapter.adResponse.getPkg())) {
                    bundle.putString("durl", adapter.adResponse.getDurl());
                    bundle.putString("iurl", adapter.adResponse.getIurl());
                    bundle.putString("rurl", adapter.adResponse.getRurl());
                    bundle.putString("pkg", adapter.adResponse.getPkg());
                }
                bundle.putString("mogo_title", adapter.adResponse.getTitle());
                bundle.putInt("promptInstall", adapter.adResponse.getPromptInstall());
                bundle.putString("link", url);
                bundle.putString("sendClickSingleton", adapterKey);
                intent.putExtras(bundle);
                adapter.activity.startActivity(intent);
                adapter.sendClickCount();
            } catch (Exception e) {
                try {
                    ClickAdapterMap.getMap().remove(adapterKey);
                    UrlOpener.open(adapter.activity, trackList, url);
                    if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                        ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
                    }
                    adapter.sendClickCount();
                } catch (Exception e1) {
                    AdsLog.e("AdsMOGO SDK", "s2s startActivity err:" + e1);
                }
            }
        } else if (laType == 4) {
            try {
                Intent intent = new Intent("android.intent.action.SENDTO", uri);
                adapter.activity.startActivity(intent);
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "s2s Can't sms:" + e);
            }
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
        } else if (laType == 5) {
            try {
                Intent intent = new Intent("android.intent.action.DIAL", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adapter.activity.startActivity(intent);
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "s2s Can't call:" + e);
            }
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
        } else if (laType == 7) {
            try {
                UrlOpener.open(adapter.activity, trackList, url);
            } catch (Exception e) {
                AdsLog.e("AdsMOGO SDK", "s2s startActivity err:" + e);
            }
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
        } else if (laType == 10) {
            if (url.toLowerCase().endsWith(".mp3")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "audio/*");
                    adapter.activity.startActivity(intent);
                } catch (Exception e) {
                    AdsLog.e("AdsMOGO SDK", "s2s startActivity err(mp3):" + e);
                }
            } else if (url.toLowerCase().endsWith(".mp4")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "video/*");
                    adapter.activity.startActivity(intent);
                } catch (Exception e) {
                    AdsLog.e("AdsMOGO SDK", "s2s startActivity err(mp4):" + e);
                }
            } else {
                UrlOpener.open(adapter.activity, trackList, url);
            }
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
        } else if (laType == 11) {
            if (adapter.adWebView != null && adapter.adWebView instanceof AdWebView2) {
                ((AdWebView2) adapter.adWebView).mraid.reportClickAction(2);
            }
            adapter.sendClickCount();
            try {
                if (url.contains("://")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(uri);
                    adapter.activity.startActivity(intent);
                } else {
                    Intent launchIntent = adapter.activity.getPackageManager()
                            .getLaunchIntentForPackage(adapter.adResponse.getPkg());
                    adapter.activity.startActivity(launchIntent);
                }
            } catch (Exception e) {
                AdsLog.w("AdsMOGO SDK", "onclick open activity err:" + e);
                Toast.makeText(adapter.activity, "打开应用失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(uri);
                adapter.activity.startActivity(intent);
                adapter.sendClickCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets notClicked to false whatever the argument is, and always returns false.
     */
    static boolean markClicked(AdsS2sAdapter adapter, boolean clicked) {
        adapter.notClicked = false;
        return false;
    }

    /**
     * Counts the click through the core only when JS counting is off. With JS counting on, this
     * method sends nothing.
     */
    final void sendClickCount() {
        AdsLog.e("AdsMOGO SDK", "s2s sendClickCount  " + configCenter.getIsJsCount());
        if (!configCenter.getIsJsCount()) {
            try {
                AdsCore core = adsMogoCoreReference.get();
                if (core != null) {
                    core.countClick(getRation());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static String buildClickUrlFormat(AdsS2sAdapter adapter) {
        int index = (int) (new Random().nextDouble() * AdsRequestDomain.getThirdDomains().size());
        return "http://imp." + AdsRequestDomain.getSecondDomain() + (String) AdsRequestDomain.getThirdDomains().get(index)
                + adapter.clickUrlFormat;
    }
}
