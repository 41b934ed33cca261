/*
 * Loads and shows a Baidu SDK interstitial for one ration. handle() parses the ration key as JSON
 * holding an app id and secret, registers them with the SDK class that matches the configured ad
 * type, and for type 128 creates an InterstitialAd whose listener reports ready, failure,
 * dismissal and clicks back through the base adapter. showInterstitialAd() depends on the config
 * interface and ad that handle() stores, so handle() must run first. A true request result comes
 * only from onAdReady. Failures and missing data report false, except a missing config interface,
 * activity or config center, where handle() returns without reporting.
 */
package cn.garvevex.android.ads.adp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.itl.AdsInterstitialCore;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.L;

import com.baidu.mobads.AdService;
import com.baidu.mobads.AdView;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduInterstitialAdapter extends AdsAdapter {
    /**
     * Created only on the type 128 path of handle(); showInterstitialAd() calls showAd on it.
     */
    private InterstitialAd interAd;
    private AdsConfigInterface adsMogoConfigInterface;
    private AdsConfigCenter configCenter;
    /**
     * Taken from the config interface in handle(); click counting is posted through it and skipped
     * when it is null.
     */
    Handler handler;

    public BaiduInterstitialAdapter(AdsConfigInterface adsMogoInterface, Ration ration) {
        super(adsMogoInterface, ration);
    }

    @Override
    public void handle() {
        // The adapter keeps only weak references, so each link in the chain is checked and
        // handle() quietly stops if any has been released.
        adsMogoConfigInterface = adsMogoConfigInterfaceReference.get();
        if (adsMogoConfigInterface == null) return;
        WeakReference<Activity> weakReference = adsMogoConfigInterface.getActivityReference();
        if (weakReference == null) return;
        final Activity ac = weakReference.get();
        if (ac == null) return;
        configCenter = adsMogoConfigInterface.getAdsConfigCenter();
        if (configCenter == null) return;
        try {
            handler = adsMogoConfigInterface.getHandler();
            // A key missing either field makes getString throw JSONException, which the outer
            // catch reports as a failed request.
            JSONObject jsonObject = new JSONObject(getRation().key);
            String appid = null, appsec = null;
            appid = jsonObject.getString("AppID");
            appsec = jsonObject.getString("AppSEC");
            // If a value is empty, the request fails.
            if (TextUtils.isEmpty(appsec) || TextUtils.isEmpty(appid)) {
                sendInterstitialRequestResult(false);
                return;
            }
            // Type 2 only registers credentials on AdView; the load step below accepts only type
            // 128, so type 2 still ends in a failed request there.
            if (configCenter.getAdType() == 2) {
                AdView.setAppSec(ac, appsec);
                AdView.setAppSid(ac, appid);
            } else if(configCenter.getAdType() == 128) {
                InterstitialAd.setAppSec(ac, appsec);
                InterstitialAd.setAppSid(ac, appid);
            } else {
                L.e("AdsMOGO SDK", "nonsupport type");
                sendInterstitialRequestResult(false);
                return;
            }
            try {
                // When the AdService class is absent, the catch logs a warning and may fail the
                // request, depending on the config extra checked below.
                Class<?> clazz = Class.forName("com.baidu.mobads.AdService");
                if(clazz != null)
                    AdService.setChannelId("YOUR_BAIDU_CHANNEL_ID");
            } catch (ClassNotFoundException e) {
                Log.e("AdsMOGO SDK", "您使用的百度SDK不是最佳版本。");
                Log.e("AdsMOGO SDK", "建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，");
                Log.e("AdsMOGO SDK", "此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，");
                Log.e("AdsMOGO SDK", "可以最大程度的保证广告的正常展示及您的APP稳定运行。");
                Log.e("AdsMOGO SDK", "The Baidu SDK you are using is not the optimum one.");
                Log.e("AdsMOGO SDK", "An updated version from AdsMoGo website is highly recommanded.  It has passed the joint debugging and test of Baidu and AdsMOGO. A more stable version can best optimise your APP performance.");
                try {
                    // The warning dialog is shown only on an emulator, and any exception while
                    // building or showing it is swallowed so the ad request continues.
                    if (AdsUtilTool.isEmulator(ac)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ac);
                        builder.setMessage("您使用的百度SDK不是最佳版本。建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，可以最大程度的保证广告的正常展示及您的APP稳定运行。")
                                .setTitle("提示")
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {//为builder添加一个按钮，点击后取消当前对话框
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                    }
                } catch (Exception e2) {
                }

                try {
                    // A bai value of 1 makes a missing AdService class fatal for this request; any
                    // other value lets loading go on. Failing to read the extra also fails the
                    // request.
                    if (configCenter.adsMogoConfigDataList.getCurConfigData().getExtra().bai == 1) {
                        sendInterstitialRequestResult(false);
                        return;
                    }
                } catch (Exception e2) {
                    sendInterstitialRequestResult(false);
                    return;
                }
            }
        } catch (JSONException e) {
            L.e("AdsMOGO SDK", "get Bidu key fail", e);
            sendInterstitialRequestResult(false);
            return;
        }
        try {
            if (configCenter.getAdType() == 128) {
                try {
                    // If starting the full timer throws, the plain timer is started instead, so
                    // the request still has a timeout.
                    startFullTimer();
                } catch (Exception e) {
                    startTimer();
                }
                // The listener is set before loadAd() so no callback from the load is missed.
                interAd = new InterstitialAd(ac);
                interAd.setListener(new InterstitialAdListener() {
                    @Override
                    public void onAdReady() {
                        sendReadyed();
                    }

                    @Override
                    public void onAdPresent() {
                        L.d_developer("AdsMOGO SDK", "baidu InterstitialAd onAdPresent");
                    }

                    @Override
                    public void onAdFailed(String reason) {
                        L.e("AdsMOGO SDK", "baidu InterstitialAd onAdFailed :" + reason);
                        // Any load failure reported by the SDK becomes a false request result, the
                        // same as a timeout.
                        sendInterstitialRequestResult(false);
                    }

                    @Override
                    public void onAdDismissed() {
                        L.i("AdsMOGO SDK", "baidu InterstitialAd onAdDismissed");
                        sendInterstitialCloseed(false);
                    }

                    @Override
                    public void onAdClick(InterstitialAd ad) {
                        L.i("AdsMOGO SDK", "baidu InterstitialAd onAdClick");
                        if (handler != null) {
                            // The click count runs on the handler's thread. The interstitial core
                            // is looked up through its weak reference at that moment and skipped
                            // if it has been released.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adsMogoInterstitialCoreReference != null) {
                                        AdsInterstitialCore core = adsMogoInterstitialCoreReference.get();
                                        if (core != null)
                                            core.countClick(getRation());
                                    }
                                }
                            });
                        }
                    }
                });
                interAd.loadAd();
            } else {
                L.e("AdsMOGO SDK", "nonsupport type");
                sendInterstitialRequestResult(false);
            }
        } catch (Exception e) {
            L.e("AdsMOGO SDK", "Bidu fail");
            sendInterstitialRequestResult(false);
        }
    }

    /**
     * The only path that reports success, reached from the SDK's onAdReady callback.
     */
    final void sendReadyed() {
        sendInterstitialRequestResult(true);
    }

    @Override
    public void requestTimeOut() {
        L.e("AdsMOGO SDK", "Baidu Time out");
        // Reports the same false result as an SDK failure, so the caller treats a slow response
        // like a failed one.
        sendInterstitialRequestResult(false);
    }

    @Override
    public void showInterstitialAd() {
        // Uses the config interface stored by handle(); calling this before handle() has set it,
        // or without a loaded ad, leaves these fields null.
        WeakReference<Activity> weakReference = adsMogoConfigInterface.getActivityReference();
        if (weakReference == null) return;
        Activity activity = weakReference.get();
        if (activity == null) return;
        // A finishing activity is skipped, so neither showAd nor the show-succeeded report
        // happens. Otherwise the base class runs first, then the SDK shows the ad, then success is
        // reported.
        if (!activity.isFinishing()) {
            super.showInterstitialAd();
            interAd.showAd(activity);
            sendInterstitialShowSucceed();
        }
    }



    @Override
    public void finish() {
        // No SDK resources are released here; the method only logs.
        L.d("AdsMOGO SDK", "BaiDu Finished");
    }

    @Override
    public Ration click() {
        // Returns null because clicks are counted through the listener's onAdClick instead.
        return null;
    }
}
