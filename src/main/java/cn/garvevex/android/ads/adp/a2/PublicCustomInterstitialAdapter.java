/*
 * Runs one custom interstitial ad from request to click. handle() checks the config and activity,
 * reads close timing, arms a timeout and starts SchedulerTask on a new thread. requestCustomAd
 * does a blocking HTTP fetch, so it must stay off the main thread. prepareAd then turns adResponse
 * into an HTML WebView, a rich-media WebView, a video view, or a later hand-off to AdsWebView.
 * showInterstitialAd presents the result. sendInterstitialRequestResult reports success or failure
 * to the core listener only once. Later clicks go through onAdClick, which routes by
 * adResponse.linkType. webView, adResponse, configCenter, closeDelay and isHorizontal are shared
 * by all these steps.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garvevex.android.ads.adp.AdClickHandler;
import cn.garvevex.android.ads.av.AdVideoView;
import cn.garvevex.android.ads.av.AdWebView2;
import cn.garvevex.android.ads.av.AdsFloatingDialog;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.av.ShowFullScreenDialog;
import cn.garvevex.android.ads.av.ShowInfoDialog;
import cn.garvevex.android.ads.controller.AdapterRegistry;
import cn.garvevex.android.ads.controller.AdapterRegistry2;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.service.CountService;
import cn.garvevex.android.ads.encryption.MD5;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.itl.AdsInterstitialCore;
import cn.garvevex.android.ads.itl.DialogAdView;
import cn.garvevex.android.ads.itl.InterstitialRegistry;
import cn.garvevex.android.ads.model.obj.CustomAdInfo;
import cn.garvevex.android.ads.model.obj.Extra;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.model.obj.S2sAdResponse;
import cn.garvevex.android.ads.mriad.view.AdsRMWebView;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsRequestDomain;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.RepeatCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class PublicCustomInterstitialAdapter extends PublicCustomSuperAdapter {
	/**
	 * Set by handle() from the config's weak activity reference; sendHandshake reads it, while
	 * most other methods fetch the activity afresh.
	 */
	private Activity activity;
	/**
	 * Built by loadHtml as either an AdWebView2 or an AdsRMWebView. Tracking calls check for
	 * AdWebView2 first, so rich-media ads send none of the helper tracking events.
	 */
	WebView webView;
	/**
	 * Used only when adResponse.isDialog is true; it is then shown instead of any web or video
	 * content.
	 */
	DialogAdView dialog;

	// 广告数据
	public CustomAdInfo adResponse;

	/**
	 * Taken from the weak config reference in handle(). prepareAd and onAdClick read it without
	 * checking for null, so handle() must have run first.
	 */
	AdsConfigInterface configInterface;
	AdsConfigCenter configCenter;

	/**
	 * A new dialog is created on each non-rich-media showInterstitialAd. closeInterstitialAD
	 * closes it, and so does a click when the ad type is 128.
	 */
	private ShowFullScreenDialog fullScreenDialog;

	/**
	 * Set from extra.ach in handle(). Rich-media ads replace it with adResponse.ach * 1000, so ach
	 * 3 gives 3000. Zero means the dialog's startThread is never called.
	 */
	private int closeDelay;
	/**
	 * Starts at 1 and is replaced by extra.ib in handle(); it is passed unchanged to
	 * ShowFullScreenDialog.
	 */
	private int showInterval = 1;
	// 当前屏幕是否为横屏
	private boolean isHorizontal = false;

	/**
	 * Non-null only after playVideo builds it; changeCurrentActivity uses its presence to treat an
	 * activity switch as a failed request.
	 */
	AdVideoView videoView = null;
	AdsFloatingDialog floatWindow;
	TextView videoTipView = null;
	/**
	 * Makes startVideo run its start sequence once, even if called repeatedly.
	 */
	boolean videoStarted = false;
	boolean playEnded = false;
	/**
	 * PauseVideo stores the playback position here and ResumeVideo seeks to it, then sets it to -1
	 * so the seek happens once. Its initial 0 makes a first resume with no pause seek to the
	 * start.
	 */
	private int savedVideoPosition;
	// 转码
	private String chineseCharRegex = "[\\u4e00-\\u9fa5]";
	boolean requesting = true;

	/**
	 * density is set in handle(), and pixelWidth and pixelHeight are a 320 by 50 dp box in pixels;
	 * at density 2.0 that gives 640 by 100. sendHandshake passes them as width and height.
	 */
	private double density;
	private double pixelWidth;
	private double pixelHeight;

	/**
	 * The cache file for mp4 videos, named by the MD5 of the encoded URL; playVideo plays from it
	 * once it exists.
	 */
	String videoPath = "";

	/**
	 * Takes scheme, host label and domain label; loadHtml fills it to build the two script URLs
	 * that replace "mraid.js".
	 */
	private String urlTemplate = "%s://%s.%s.com";

	/**
	 * Chosen by loadHtml. showInterstitialAd then uses the floating window when it is true and the
	 * full-screen dialog when it is false.
	 */
	private boolean isRmAd = false;
	/**
	 * Scripts injected by sendHandshake, taken from the ad response first and from the config
	 * otherwise. It stays null when neither supplies any.
	 */
	private List jsList = null;

	public Handler timeoutHandler = new TimeoutHandler(this);

	/**
	 * prepareAd posts an empty Message here for ad type 128 with ad_res_type 8, in place of
	 * building HTML.
	 */
	Handler callbackHandler = new CallbackHandler(this);

	public PublicCustomInterstitialAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
		super(adsConfigInterface, ration);
		AdsLog.v("AdsMOGO SDK", "start public custom Api Adapter ");
	}

	@Override
	public final void onAdShown() {
		sendClickCount();
	}

	@Override
	public void changeCurrentActivity() {
		if (videoView != null) {
			sendInterstitialRequestResult(false);
		}
	}

	@Override
	public void clearCache() {
		if (webView != null) {
			webView.clearCache(true);
			webView.clearView();
			webView = null;
		}
		if (videoView != null) {
			videoView = null;
		}
		super.clearCache();
	}

	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void closeInterstitialAD() {
		// Closing sends trackClose only for AdWebView2. A rich-media view gets onCloseFull before
		// the floating window is dismissed, and any exception from it is ignored so the dismiss
		// still runs.
		super.closeInterstitialAD();
		AdsLog.d("AdsMOGO SDK", "publicCustom closeInterstitialAD");
		if (fullScreenDialog != null) {
			if (this.webView instanceof AdWebView2) {
				((AdWebView2) webView).helper.trackClose();
			}
			fullScreenDialog.closeDialog();
		}
		if (floatWindow != null) {
			if (webView != null) {
				try {
					if (webView instanceof AdsRMWebView) {
						((AdsRMWebView) webView).onCloseFull();
					}
				} catch (Exception e) {
				}
			}
			floatWindow.dismiss();
		}
	}

	@Override
	public final void onAdClosed() {
		// Only when the response names a package and is not marked isExtend is the package passed
		// to RepeatCheck.isAppRepeated; its result is not used here.
		if (adResponse != null && !TextUtils.isEmpty(adResponse.pn)
				&& adResponse.isExtend != true) {
			// A failure anywhere along the weak-reference chain is caught and leaves activity
			// null, which skips the check.
			Activity activity = null;
			try {
				activity = (Activity) adsMogoConfigInterfaceReference
						.get().getActivityReference().get();
			} catch (Exception e) {
			}

			if (activity != null) {
				RepeatCheck.isAppRepeated(activity, adResponse.pn);
			}
		}
	}

	@Override
	public void finish() {
		// Dropping both listeners means any result or close reported after this reaches no one.
		adsMogoCoreListener = null;
		adsMogoInterstitialCloseedListener = null;
		AdsLog.e("AdsMOGO SDK", "Ad Finished");
	}

	@Override
	public void handle() {
		// Each missing piece (config, activity reference, live activity, scheduler, config center)
		// ends the request silently without reporting failure. Only an exception while reading
		// Extra reports failure.
		configInterface = adsMogoConfigInterfaceReference
				.get();
		if (configInterface == null) {
			return;
		}

		WeakReference activityReference = configInterface
				.getActivityReference();
		if (activityReference == null) {
			return;
		}

		activity = (Activity) activityReference.get();

		if (activity != null && !activity.isFinishing()) {
			requesting = true;
		} else {
			return;
		}

		if (configInterface.getScheduler() == null) {
			return;
		}

		configCenter = configInterface.getAdsConfigCenter();
		if (configCenter == null) {
			return;
		}

		try {
			// Any exception while reading the current config's Extra is treated as a failed
			// request, so no timer or thread is started.
			Extra extra = configCenter.adsMogoConfigDataList
					.getCurConfigData().getExtra();
			if (extra != null) {
				closeDelay = extra.ach;
				showInterval = extra.ib;
			} else {
				AdsLog.e("AdsMOGO SDK", " publicCustom extra is null");
			}
		} catch (Exception e) {
			AdsLog.e("AdsMOGO SDK", "publicCustom extra is null:" + e);
			sendInterstitialRequestResult(false);
			return;
		}

		// The timer is armed before the background work starts, with TIMEOUT_TIME plus 8000 ms.
		// sendInterstitialRequestResult cancels it through shoutdownTimer.
		startTimer(TIMEOUT_TIME + 8000);

		density = AdsScreenCalc.getDensity(activity);
		pixelWidth = AdsScreenCalc.convertToScreenPixels(320, density);
		pixelHeight = AdsScreenCalc.convertToScreenPixels(50, density);

		// isShutdown is set only when creating or starting the thread throws; failure is then
		// reported once, after the log.
		boolean isShutdown = false;
		try {
			new Thread(new SchedulerTask(this)).start();
		} catch (Exception e) {
			e.printStackTrace();
			AdsLog.e("AdsMOGO SDK", "scheduler.schedule err:" + e);
			isShutdown = true;
		}

		if (isShutdown) {
			AdsLog.e("AdsMOGO SDK", "isShutdown");
			sendInterstitialRequestResult(false);
		}
	}

	@Override
	public void mogoBrowserClose() {
		// These browser callbacks only forward tracking to the AdWebView2 helper; a rich-media or
		// null webView ignores them.
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackBrowserClose();
		}
	}

	@Override
	public void mogoBrowserFinish() {
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackBrowserFinish();
		}
	}

	@Override
	public void mogoBrowserJump() {
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackBrowserJump();
		}
	}

	@Override
	public boolean onClickCloseButton() {
		// Delegates to the interstitial core; returns false once the core's weak reference is
		// cleared.
		AdsInterstitialCore adsInterstitialCore = adsMogoInterstitialCoreReference
				.get();
		if (adsInterstitialCore != null) {
			return adsInterstitialCore.onCloseButtonClicked();
		}
		return false;
	}

	@Override
	public void onInterstitialVideoEndSendResult() {
		// The play-end listener is called once and then cleared, so a repeated end event does not
		// notify it twice.
		super.onInterstitialVideoEndSendResult();
		AdsLog.e("AdsMOGO SDK", "onInterstitialVideoEndSendResult");
		if (adsMogoCorePlayEndListener != null) {
			adsMogoCorePlayEndListener.playEnd();
			adsMogoCorePlayEndListener = null;
		}
	}

	@Override
	public boolean onInterstitialVideoSendClick() {
		return onAdClick();
	}

	@Override
	public void onInterstitialVideoSendCloseed() {
		AdsLog.e("AdsMOGO SDK", "onInterstitialVideoSendCloseed");
		sendInterstitialCloseed(false);
	}

	@Override
	public void onInterstitialVideoSendResult(boolean result) {
		AdsLog.e("AdsMOGO SDK", "onInterstitialVideoSendResult  " + result);
		// On failure the adapter is also removed from InterstitialRegistry under toString(), the
		// same key showInterstitialAd stores it under for the video activity.
		if (result) {
			sendInterstitialShowSucceed();
		} else {
			sendInterstitialRequestResult(false);
			InterstitialRegistry.init();
			final String key = this.toString();
			try {
				InterstitialRegistry.getAdapters().remove(key);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void openMogoBrowser() {
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackBrowserOpen();
		}
	}

	@Override
	public void requestTimeOut() {
		AdsLog.e("AdsMOGO SDK", "html img load time out");
		sendInterstitialRequestResult(false);
	}

	@Override
	public void sendAdapterCancel() {
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackCancel();
		}

	}

	@Override
	public void sendAdapterIswait(boolean isWait) {
		super.sendAdapterIswait(isWait);
		if (webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackWait(isWait);
		}

	}

	@Override
	protected void sendInterstitialRequestResult(boolean result) {
		// The result is stored and the timeout stopped before anything else, so a late timer
		// cannot report again after this call.
		setRequestSucceed(result);
		shoutdownTimer();

		if (result && webView != null && webView instanceof AdWebView2) {
			((AdWebView2) webView).helper.trackRequestSuccess(webView, "", "" + getRation().type);
		}

		if (adsMogoCoreListener != null) {
			// Records "cid_type" as both key and value in the shared map, for example cid "42" and
			// type 27 give "42_27". An empty cid gives "_27".
			if (RIBInterstitialCount != null) {
				String nid = "";
				if (adResponse != null && !TextUtils.isEmpty(adResponse.cid)) {
					nid = adResponse.cid;
				}
				RIBInterstitialCount.getNidAndType().put(
						nid + "_" + getRation().type,
						nid + "_" + getRation().type);
			}

			if (!result) {
				adsMogoCoreListener.requestAdFail(null);
			} else {
				// A success is forwarded only for ad types 128 and 8, and only those start the
				// stale-data timer; other types get no success callback.
				if (configCenter.getAdType() == 128
						|| configCenter.getAdType() == 8) {
					adsMogoCoreListener.requestAdSuccess(null, getRation().type);
					startStaleDatedTimer();
				}
			}

			// Clearing the listener makes this a one-shot report; later calls fall to the else
			// branch.
			adsMogoCoreListener = null;

		} else {
			if (!result) {
				// With no listener left, a failure for ad type 8 is reported as a close instead.
				// configCenter must be set on this path and on the success path.
				if (configCenter.getAdType() == 8) {
					sendInterstitialCloseed(false);
					return;
				}
			}
		}
	}

	@Override
	protected void sendInterstitialShowSucceed() {
		// Show tracking goes to the AdWebView2 helper. A rich-media view instead gets onShowFull,
		// with exceptions ignored.
		super.sendInterstitialShowSucceed();
		if (webView != null) {
			if (webView instanceof AdWebView2) {
				((AdWebView2) webView).helper.trackShow();
			}

			try {
				if (webView instanceof AdsRMWebView) {
					((AdsRMWebView) webView).onShowFull();
				}
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void showInterstitialAd() {
		// Nothing is shown if the activity is gone or finishing; nothing is reported in that case
		// either.
		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}

		if (activity == null || activity.isFinishing()) {
			return;
		}

		super.showInterstitialAd();

		// Three paths are possible: the native dialog, a video hand-off to the AdsWebView activity
		// when ad_res_type is 8, or the WebView in a floating window or full-screen dialog.
		if (adResponse.isDialog) {
			dialog.show(activity, adResponse.title, adResponse.logo_h,
					adResponse.logo_l, adResponse.desc, adResponse.confirm,
					adResponse.cancel);
		} else if (adResponse.ad_res_type == 8) {
			if (!activity.isFinishing()) {

				// The registry key travels in the bundle so the launched activity can find this
				// adapter. If startActivity throws, for example when AdsWebView is not declared,
				// the entry is removed and failure is reported.
				InterstitialRegistry.init();
				final String key = this.toString();
				try {
					S2sAdResponse s2s = new S2sAdResponse();
					s2s.setVideoUrl(adResponse.ad_res_url);
					s2s.setVideoClosable(adResponse.ad_res_closable);
					s2s.setVideoExt(adResponse.ad_res_ext);
					InterstitialRegistry.getAdapters().put(key, this);
					Intent intent = new Intent(activity, AdsWebView.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("s2s", s2s);
					bundle.putBoolean("isItl", true);
					bundle.putString("adsMogoInterstitialSendCount", key);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				} catch (Exception e) {
					InterstitialRegistry.getAdapters().remove(key);
					Log.e("AdsMOGO SDK",
							"You havn't register AdsWebView at AndroidManifest");
					sendInterstitialRequestResult(false);
				}
			}
		} else {
			// Without a built webView, or without a response, this path shows nothing and reports
			// nothing.
			if (webView != null && adResponse != null) {
				if (isRmAd) {
					// A rich-media ad stays closeable unless its view asks for a custom close; an
					// exception from that query keeps it closeable.
					boolean closeable = true;
					try {
						if (((AdsRMWebView) webView).getUseCustomClose()) {
							closeable = false;
						}
					} catch (Exception e) {
					}

					// adResponse.ach is in seconds and is converted to milliseconds here,
					// replacing the value from Extra.
					if (adResponse.ach != 0) {
						closeDelay = adResponse.ach * 1000;
					}

					floatWindow = new AdsFloatingDialog(activity);
					floatWindow.setAdapter(this);
					floatWindow.setContent(webView, closeable);
					floatWindow.show();

					sendInterstitialShowSucceed();
				} else {
					int[] widthAndHeight = AdsScreenCalc
							.getWidthAndHeight(activity);
					// A screen size the calculator cannot give is treated as a failed request.
					if (widthAndHeight == null || widthAndHeight.length < 2) {
						sendInterstitialRequestResult(false);
						return;
					}

					boolean isVertical = true;

					// ad_size "6" selects the smaller centred layout; every other value uses the
					// full-screen cover layout.
					if (adResponse.ad_size.equals("6")) {
						isVertical = false;
					}

					fullScreenDialog = new ShowFullScreenDialog(activity,
							isVertical, closeDelay, showInterval);
					fullScreenDialog.setAdsAdapter(this);

					if (isVertical) {

						// The 640 by 1136 design is scaled by the larger of the two ratios, so it
						// covers the screen and overflows on one axis. On an 800 by 1136 portrait
						// screen the scale is 1.25, the ad is 800 by 1420, and top becomes 142.
						double widthScale = widthAndHeight[0] / 640.0f;
						double heightScale = widthAndHeight[1] / 1136.0f;
						double adScale;
						if (widthScale >= heightScale) {
							adScale = widthScale;
						} else {
							adScale = heightScale;
						}

						int adWidth = (int) (640 * adScale);
						int adHeight = (int) (1136 * adScale);

						int overflowWidth = adWidth - widthAndHeight[0];
						int overflowHeight = adHeight - widthAndHeight[1];

						int left = 0;
						int top = 0;

						// In landscape the two overflows are swapped between left and top. This
						// matches the swapped width and height arguments passed to
						// showFullAdDialog below.
						if (isHorizontal) {
							if (overflowWidth > overflowHeight) {
								top = overflowWidth / 2;
							} else if (overflowHeight > overflowWidth) {
								left = overflowHeight / 2;
							}
						} else {
							if (overflowWidth > overflowHeight) {
								left = overflowWidth / 2;
							} else if (overflowHeight > overflowWidth) {
								top = overflowHeight / 2;
							}
						}

						if (isHorizontal) {
							// Type 6 is raw HTML (see buildHtml), so it fills the exact screen
							// size with no offset, while image ads use the cover size and offsets.
							if (adResponse.type == 6) {
								fullScreenDialog.showFullAdDialog(webView, true,
										widthAndHeight[1], widthAndHeight[0],
										0, 0);
								// The dialog's thread is started only for a non-zero closeDelay;
								// with zero it is never started.
								if (closeDelay != 0) {
									fullScreenDialog.startThread();
								}
							} else {
								fullScreenDialog.showFullAdDialog(webView, true,
										adHeight, adWidth, left, top);
								if (closeDelay != 0) {
									fullScreenDialog.startThread();
								}
							}
						} else {
							if (adResponse.type == 6) {
								fullScreenDialog.showFullAdDialog(webView, true,
										widthAndHeight[0], widthAndHeight[1],
										0, 0);
								if (closeDelay != 0) {
									fullScreenDialog.startThread();
								}
							} else {
								fullScreenDialog.showFullAdDialog(webView, true,
										adWidth, adHeight, left, top);
								if (closeDelay != 0) {
									fullScreenDialog.startThread();
								}
							}
						}
					} else {
						if (isHorizontal) {
							// Each ratio is pre-scaled by 0.9 and the smaller one is taken, then a
							// 700 by 480 box is scaled by it and by 0.9 again. At 1280 by 720 the
							// scale is about 0.83, giving about 523 by 358.
							double widthScale = widthAndHeight[0] / 400.0f * 0.9f;
							double heightScale = widthAndHeight[1] / 780.0f * 0.9f;

							double adScale = 0;

							if (widthScale > heightScale) {
								adScale = heightScale;
							} else {
								adScale = widthScale;
							}

							int adWidth = (int) (700 * adScale * 0.9f);
							int adHeight = (int) (480 * adScale * 0.9f);
							fullScreenDialog.showFullAdDialog(webView,
									true, adWidth, adHeight);
							if (closeDelay != 0) {
								fullScreenDialog.startThread();
							}
						} else {
							// Portrait uses a 480 by 700 basis in the same way. At 720 by 1280 the
							// scale is 1.35, giving about 583 by 850.
							double widthScale = widthAndHeight[0] / 480.0f * 0.9f;
							double heightScale = widthAndHeight[1] / 700.0f * 0.9f;

							double adScale = 0;

							if (widthScale > heightScale) {
								adScale = heightScale;
							} else {
								adScale = widthScale;
							}

							int adWidth = (int) (480 * adScale * 0.9f);
							int adHeight = (int) (700 * adScale * 0.9f);
							fullScreenDialog.showFullAdDialog(webView,
									true, adWidth, adHeight);
							if (closeDelay != 0) {
								fullScreenDialog.startThread();
							}
						}
					}

					// Success is reported as soon as the dialog has been asked to show, for every
					// size branch.
					sendInterstitialShowSucceed();
				}
			}
		}
	}

	@Override
	public void startVideo() {
		super.startVideo();
		// Needs both views from playVideo and runs once. VideoStartTask starts before playback,
		// and show success is reported before the tip becomes visible.
		if (videoView != null && videoTipView != null && videoStarted == false) {
			videoStarted = true;
			new VideoStartTask(this).start();
			videoView.start();
			sendInterstitialShowSucceed();
			videoTipView.setVisibility(View.VISIBLE);
		}
	}

	public final void notifyCloseResult() {
		sendInterstitialCloseed(false);
	}

	public final void sendRequestSucceed() {
		sendInterstitialRequestResult(true);
	}

	// 按广告类型加载网页广告或播放视频
	private void prepareAd() {
		if (configCenter != null) {
			if (configCenter.getAdType() == 128) {
				if (adResponse.ad_res_type == 8) {
					Message message = new Message();
					callbackHandler.sendMessage(message);
				} else {
					// An empty result from buildHtml, for example for an unsupported response
					// type, fails the request at once.
					String html = buildHtml();
					if (TextUtils.isEmpty(html)) {
						AdsLog.e("AdsMOGO SDK", "mogoHtml is null");
						sendInterstitialRequestResult(false);
					} else {
						Handler handler = configInterface.getHandler();
						if (handler != null) {
							handler.post(new HtmlLoadTask(this, html));
						}
					}
				}
			} else if (configCenter.getAdType() == 8) {
				Handler handler = configInterface.getHandler();
				if (handler != null) {
					handler.post(new VideoPlayTask(this, adResponse.imageLink));
				}
			} else {
				AdsLog.e("AdsMOGO SDK", "nonsupport type");
				sendInterstitialRequestResult(false);
			}
		}
	}

	final String buildHtml() {
		// Returns null when the activity or response is missing, or the type is not 1, 7 or 6. It
		// also records the current orientation in isHorizontal as a side effect.
		String html = null;
		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}

		if (activity != null) {
			isHorizontal = AdsScreenCalc.getScreenIsHorizontal(activity);

			if (adResponse != null) {
				switch (adResponse.type) {
				case 1:
				case 7:
					html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />";
					html += "<style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
					// The image's onload and onError call the "javaScriptInterface" bridge that
					// loadHtml registers. This lets the page report whether the image loaded.
					String image = "<a href='http://www.adcdefg.com'>"
							+ "<img onError=\"window.javaScriptInterface.adsmogoImageOnError();\" onload=\"window.javaScriptInterface.adsmogoImageOnload();\" "
							+ "width='%s' height='%s' src='%s'></img></a>";
					String imgWidth = "100%";
					String imgHeight = "100%";
					// Landscape uses imageLink1 and portrait uses imageLink. The URL is
					// HTML-escaped so quotes in it cannot break out of the src attribute.
					if (isHorizontal) {
						image = String.format(image, imgWidth, imgHeight,
								htmlAttr(adResponse.imageLink1));
					} else {
						image = String.format(image, imgWidth, imgHeight,
								htmlAttr(adResponse.imageLink));
					}

					html += image;
					break;
				case 6:
					// Type 6 returns the ad's HTML as-is; loadHtml may treat it as a rich-media
					// page.
					html = adResponse.adText;
					break;
				default:
					break;
				}
			}
		}
		return html;
	}

	@Override
	public void PauseVideo() {
		// The tip is hidden and the position saved before pausing, so ResumeVideo can restore
		// both.
		if (videoView != null) {
			videoTipView.setVisibility(View.GONE);
			savedVideoPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
		super.PauseVideo();
	}

	@Override
	public void ResumeVideo() {
		super.ResumeVideo();
		if (videoView != null) {
			// A negative value means there is nothing to restore, so playback resumes from the
			// current point.
			if (savedVideoPosition >= 0) {
				videoView.seekTo(savedVideoPosition);
				savedVideoPosition = -1;
			}
			videoView.start();
			playEnded = false;
		}
	}

	/**
	 * Returns the parsed ad, or null when the activity is gone, the URL cannot be built, or the
	 * HTTP exchange fails. Only URL-building failures report a failed request themselves.
	 */
	public final CustomAdInfo requestCustomAd(String publicCustom, int type) {
		AdsLog.d("AdsMOGO SDK", "req mogo getPublicCustom");
		CustomAdInfo customAdInfo = null;

		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}

		if (activity == null) {
			return customAdInfo;
		}

		String hexMd5 = "";
		String apptype = "";
		String urlCustomNew = "";
		try {
			String appid = configCenter.getAppid();
			// apptype is "6" for ad type 128 and "11" for ad type 8. Any other ad type leaves it
			// empty, which type 48 then rejects.
			if (configCenter.getAdType() == 128) {
				apptype = "6";
			} else if (configCenter.getAdType() == 8) {
				apptype = "11";
			}

			String countryCode = configCenter.getCountryCode();
			String androidId = GetUserInfo.getDeviceID(activity);
			String netType = GetUserInfo.getNetworkType(activity);
			String cityString = configCenter.getCityName();
			String imei = GetUserInfo.getImei(activity);
			String aid = GetUserInfo.getAndroidId(activity);
			String mac = GetUserInfo.getIDByMAC(activity);
			mac = mac.replace(":", "");
			// An empty city becomes "n", and a country code that is not exactly two letters
			// becomes "cn", so the URL always has those fields.
			if (TextUtils.isEmpty(cityString)) {
				cityString = "n";
			}

			if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) {
				countryCode = "cn";
			}

			// The ration type selects the URL template and its arguments. Type 27 also computes a
			// hex signature over the joined request fields plus a fixed suffix.
			if (type == 45) {
				urlCustomNew = String.format(AdsRequestDomain.urlExchange, appid, countryCode,
						apptype, "2", netType, cityString, 0, 0, 0, androidId,
						imei, aid, mac);
			} else if (type == 27) {
				urlCustomNew = String.format(AdsRequestDomain.urlMogo, appid, countryCode,
						publicCustom, apptype, "2", netType, cityString,
						androidId, imei, aid, mac);
				hexMd5 = AdsUtilTool.convertToHex(appid + apptype + countryCode
						+ "2" + netType + androidId + publicCustom
						+ "SIGN_KEY_PLACEHOLDER");
			} else if (type == 48) {
				if (apptype.equals("11")) {
					urlCustomNew = String.format(AdsRequestDomain.urlPremium, appid, countryCode,
							publicCustom, apptype, "2", netType, cityString, 0,
							0, 0, androidId, imei, aid, mac);
				} else if (apptype.equals("6")) {
					urlCustomNew = String.format(AdsRequestDomain.urlPremium, appid, countryCode,
							publicCustom, apptype, "2", netType, cityString, 0,
							0, 0, androidId, imei, aid, mac);
				} else {
					AdsLog.e("AdsMOGO SDK", "nonsupport type");
					sendInterstitialRequestResult(false);
					return null;
				}
			} else if (type == 54) {
				urlCustomNew = String.format(AdsRequestDomain.urlRecommend, appid, countryCode,
						publicCustom, apptype, "2", netType, cityString, 0, 0,
						0, androidId, imei, aid, mac);
			} else {
				if (apptype.equals("11")) {
					urlCustomNew = String.format(AdsRequestDomain.urlCustom, appid, countryCode,
							publicCustom, apptype, 0, 0, 0, androidId, imei,
							aid, mac);
				} else {
					urlCustomNew = String.format(AdsRequestDomain.urlCustom, appid, countryCode,
							publicCustom, apptype, 0, 0, 0, androidId, imei,
							aid, mac);
				}
			}
		} catch (Exception e) {
			AdsLog.e("AdsMOGO SDK", "getPublicCustom err:" + e);
			sendInterstitialRequestResult(false);
			return null;
		}

		// buildCusUrl picks a random host on every call, so the logged URL can name a different
		// host than the one requested.
		HttpGet request = new HttpGet(buildCusUrl(urlCustomNew));

		AdsLog.i("AdsMOGO SDK", "getAD Url:"
				+ buildCusUrl(urlCustomNew));
		// Only type 27 sends the signature, in the "c" header.
		if (type == 27) {
			request.setHeader("c", hexMd5);
		}

		HttpClient client = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			// The connect and read timeouts are both TIMEOUT_TIME, which is shorter than the
			// adapter's overall timer of TIMEOUT_TIME plus 8000.
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_TIME);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);

			// 创建HttpClient并获取response
			client = new DefaultHttpClient(httpParams);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String jsonString = EntityUtils.toString(entity, "UTF-8");
				// An empty body gives null without parsing; a missing entity gives null after
				// logging.
				if (TextUtils.isEmpty(jsonString)) {
					AdsLog.e("AdsMOGO SDK", "PublicCustom jsonString is null");
					return null;
				}
				customAdInfo = parseCustomAd(jsonString);
			} else {
				AdsLog.e("AdsMOGO SDK", "PublicCustom entity is null");
			}
		} catch (ClientProtocolException e) {
			AdsLog.e("AdsMOGO SDK", "Caught ClientProtocolException in getAd()",
					e);
		} catch (IOException e) {
			AdsLog.e("AdsMOGO SDK", "Caught IOException in getAd()", e);
		} finally {
			// The connection manager is shut down on every path, including the early return for an
			// empty body.
			if (client != null) client.getConnectionManager().shutdown();
		}
		return customAdInfo;
	}

	public final void sendClickCount() {
		// 统计点击
		sendInterstitialClickCount();
		AdsLog.v("AdsMOGO SDK", "sendCountClick finish");
	}

	public final void playVideo(String videoUrl) {
		// Does nothing unless the activity is alive and the URL is non-empty.
		Activity weakRefActivity = null;
		try {
			weakRefActivity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}
		if (weakRefActivity != null && (!TextUtils.isEmpty(videoUrl))) {
			String encodeUrl = videoUrl;
			// The pattern has no groups, so only group(0) is used. Each CJK character is replaced
			// everywhere by its UTF-8 percent form, for example U+4E2D becomes %E4%B8%AD.
			Pattern pattern = Pattern.compile(chineseCharRegex);
			Matcher matcher = pattern.matcher(encodeUrl);

			while (matcher.find()) {
				for (int i = 0; i <= matcher.groupCount(); i++) {
					try {
						encodeUrl = encodeUrl.replaceAll(matcher.group(i),
								URLEncoder.encode(matcher.group(i), "utf-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			Uri playUrl;
			playUrl = Uri.parse(encodeUrl);

			videoTipView = new TextView(weakRefActivity);
			videoTipView.setVisibility(View.GONE);
			videoTipView.setBackgroundColor(Color.argb(100, 128, 155, 173));
			videoTipView.setTextColor(Color.WHITE);
			videoView = new AdVideoView(weakRefActivity);

			RelativeLayout videoLayout = new RelativeLayout(weakRefActivity);

			// 不显示系统控制条
			MediaController mc = new MediaController(weakRefActivity);
			// The controller is created and hidden but never attached to the video view, so no
			// system controls appear.
			mc.hide();

			// URLs without ".mp4" are streamed only when the network type is "2"; otherwise the
			// code logs that the network is not WiFi. On any other network it fails, drops the
			// video view and empties the container.
			if (encodeUrl.indexOf(".mp4") == -1
					&& encodeUrl.indexOf(".MP4") == -1) {
				if (GetUserInfo.getNetworkType(weakRefActivity).equals("2")) {
					videoView.setVideoURI(playUrl);
				} else {
					AdsLog.e("AdsMOGO SDK", "The network is not WiFi");
					sendInterstitialRequestResult(false);
					videoView = null;
					configCenter.getView().removeAllViews();
					return;
				}
			} else {
				// mp4 videos are cached in a fixed directory on external storage, named by the MD5
				// of the encoded URL.
				File sdDir = new File("/sdcard/MOGO_VIDEO");
				if (!sdDir.exists()) {
					sdDir.mkdir();
				}

				videoPath = "/sdcard/MOGO_VIDEO/"
						+ MD5.MD5Encode(encodeUrl);
				File file = new File(videoPath);
				// A missing cache file is streamed this time while VideoDownloadTask fills the
				// file in the background, so a later run plays from the file. Without network type
				// "2" it fails as above.
				if (!file.exists()) {
					if (GetUserInfo.getNetworkType(weakRefActivity).equals("2")) {
						videoView.setVideoURI(playUrl);
						new Thread(new VideoDownloadTask(this, encodeUrl,
								videoPath)).start();
					} else {
						AdsLog.e("AdsMOGO SDK", "The network is not WiFi");
						sendInterstitialRequestResult(false);
						videoView = null;
						configCenter.getView().removeAllViews();
						return;
					}
				} else {
					videoView.setVideoPath(videoPath);
				}
			}

			// All four listeners hold this adapter, so playback errors, preparation, completion
			// and touches report back here.
			videoView.setOnErrorListener(new VideoErrorListener(this));
			videoView.setOnPreparedListener(new VideoPreparedListener(this));
			videoView
					.setOnCompletionListener(new VideoCompletionListener(this));
			videoView.setOnTouchListener(new VideoTouchListener(this));

			// 设定TextView居右
			RelativeLayout.LayoutParams videoTipLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			videoTipLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			videoTipLp.setMargins(0, 2, 2, 0);

			videoLayout.addView(videoView);
			videoLayout.addView(videoTipView, videoTipLp);

			// The video fills the config's container. Without a container, failure is reported,
			// but the views stay built.
			if (configCenter.getView() != null) {
				configCenter.getView().addView(videoLayout,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				AdsLog.i("AdsMOGO SDK", "Video ViewGroup is null");
				sendInterstitialRequestResult(false);
			}
		}
	}

	public final void loadHtml(String adCode) {

		// Scripts come from the ad response first, then from the config. With neither, isJsCount
		// is set false and jsList keeps its previous value.
		if (adResponse.ad_js_list != null && adResponse.ad_js_list.size() > 0) {
			AdsLog.e("AdsMOGO SDK", "使用ad中的js");
			jsList = adResponse.ad_js_list;
			configCenter.setIsJsCount(true);
		} else if (configCenter.getMogo_js() != null
				&& configCenter.getMogo_js().size() > 0) {
			AdsLog.e("AdsMOGO SDK", "使用getinfo中的js");
			jsList = configCenter.getMogo_js();
			configCenter.setIsJsCount(true);
		} else {
			AdsLog.e("AdsMOGO SDK", "使用之前逻辑发送js");
			configCenter.setIsJsCount(false);
		}

		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}

		// The script choice above still happens when the activity is gone or the code is empty;
		// only the view is skipped.
		if (activity == null || TextUtils.isEmpty(adCode)) {
			return;
		}

		// The rich-media path needs isRm, type 6 and "mraid.js" after the first character. The
		// quoted script name becomes two script tags: a bridge script, then an mraid script, both
		// built from urlTemplate.
		if (adResponse.isRm && adResponse.type == 6
				&& adCode.indexOf("mraid.js") > 0) {
			isRmAd = true;
			adCode = adCode
					.replace(
							"\"mraid.js\"",
							String.format(urlTemplate, "\"https", "my",
									"adsmogo")
									+ "/SDK/IOS/rm/mogoRM/android_mogo_bridge.js\"></script><script type=\"application/javascript\" src=\""
									+ String.format(urlTemplate, "https", "my",
											"adsmogo")
									+ "/SDK/IOS/rm/mogoRM/android_mraid.js\"");
			webView = new AdsRMWebView(activity, new RmCallback(this), false);
			webView.setOnTouchListener(new RmTouchListener2(this));
			webView.loadDataWithBaseURL(null, adCode, "text/html", "UTF-8", null);
		} else {
			isRmAd = false;
			// The plain path enables JavaScript and registers the bridge under
			// "javaScriptInterface", the name buildHtml's image handlers call. HtmlWebViewClient
			// and WebTouchListener hold this adapter.
			webView = new AdWebView2(activity, configCenter.getIsJsCount());
			webView.setWebViewClient(new HtmlWebViewClient(this));

			webView.getSettings().setJavaScriptEnabled(true);

			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			webView.addJavascriptInterface(new MyJavaScriptInterface(this),
					"javaScriptInterface");

			webView.loadDataWithBaseURL(null, adCode, "text/html", "UTF-8",
					null);

			webView.setOnTouchListener(new WebTouchListener(this));
		}

	}

	public final boolean onAdClick() {
		// Returns true when the ad has a link and a route was attempted, even if opening it then
		// failed. Returns false when the activity is gone or there is no link.
		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}
		if (activity == null) {
			return false;
		}

		List linkConfigs = adsMogoConfigInterfaceReference
				.get().getAdsConfigCenter().adsMogoConfigDataList
				.getCurConfigData().getLinkConfigs();

		// For ad_res_type 8 a non-empty ad_res_clkUrl replaces link, so all routes below use the
		// video's click URL.
		if (!TextUtils.isEmpty(adResponse.ad_res_clkUrl)
				&& adResponse.ad_res_type == 8) {
			adResponse.link = adResponse.ad_res_clkUrl;
		}

		if (adResponse != null && !TextUtils.isEmpty(adResponse.link)) {
			if (webView != null && webView instanceof AdWebView2) {
				((AdWebView2) webView).helper.trackClick(adResponse.link, "", ""
						+ getRation().type);
			}

			// For ad type 128 the full-screen dialog is closed before any route runs, so the
			// landing view is not covered by the ad.
			if (configCenter.getAdType() == 128) {
				if (fullScreenDialog != null) {
					if (this.webView instanceof AdWebView2) {
						((AdWebView2) webView).helper.trackClose();
					}
					fullScreenDialog.closeDialog();
				}
			}

			// linkType 2 is a download route. launchType 2 downloads directly, with an optional
			// confirm dialog; other launch types show the info dialog.
			if (adResponse.linkType == 2) {
				if (webView != null && webView instanceof AdWebView2) {
					((AdWebView2) webView).helper.trackJump(2);
				}

				if (adResponse.launchType == 2) {
					if (configInterface.getDownloadIsShowDialog()) {
						String titleStr = "";
						String messageStr = "";
						String okStr = "";
						String cancelStr = "";
						// Country "cn" selects Chinese dialog text; every other code, including
						// the "cn" default from requestCustomAd, is compared here as given.
						if (configCenter.getCountryCode().equalsIgnoreCase("cn")) {
							titleStr = "提示";
							messageStr = "确定要下载吗?";
							okStr = "确认";
							cancelStr = "取消";
						} else {
							titleStr = "Message";
							messageStr = "Are you sure you want to download?";
							okStr = "OK";
							cancelStr = "Cancel";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setMessage(messageStr)
								.setTitle(titleStr)
								.setPositiveButton(okStr,
										new DownloadConfirmListener(this, linkConfigs))
								.setNegativeButton(cancelStr,
										new DownloadCancelListener(this));
						builder.create();
						builder.show();
						if (webView != null && webView instanceof AdWebView2) {
							((AdWebView2) webView).helper.trackDownload("", ""
									+ getRation().type, adResponse.appName,
									"" + adResponse.promptInstall);
						}
					} else {
						// Without a confirm dialog, the download starts at once, then the click is
						// counted, the count service starts and onAdClosed runs.
						AdsUtilTool.startUpdateOrDownload(adResponse.promptInstall,
								adResponse.link, adResponse.appName, activity,
								adResponse.cpapkg, adResponse.cpaiurl,
								adResponse.cparurl, adResponse.cpadurl, linkConfigs);
						sendClickCount();
						startCountService(getRation().type);
						onAdClosed();
					}
				} else {
					// Only an explicit landscape orientation sets true; square or undefined values
					// stay portrait.
					boolean isLandscape = false;
					Configuration cfg = activity.getResources()
							.getConfiguration();
					if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						isLandscape = true;
					} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
						isLandscape = false;
					}
					ShowInfoDialog info = new ShowInfoDialog(activity,
							adResponse.iconLink, adResponse.appName,
							adResponse.appDes, adResponse.imageUrlList,
							adResponse.link, adResponse.promptInstall, 
							adResponse.cpapkg, adResponse.cpaiurl,
							adResponse.cparurl, adResponse.cpadurl, isLandscape,
							configCenter.getPngSize(),
							new InfoDialogListener(this), linkConfigs);

					info.show();
					if (webView != null && webView instanceof AdWebView2) {
						((AdWebView2) webView).helper.trackDownload("", ""
								+ getRation().type, adResponse.appName,
								"" + adResponse.promptInstall);
					}
					startCountService(getRation().type);
				}
			} else if (adResponse.linkType == 1) {
				if (webView != null && webView instanceof AdWebView2) {
					((AdWebView2) webView).helper.trackJump(1);
				}

				// linkType 1 opens the in-app AdsWebView. This adapter is stored in both
				// registries under toString(), the key passed as "sendClickSingleton". If the
				// launch throws, both entries are removed and the link opens through
				// AdClickHandler instead.
				AdapterRegistry.init();
				AdapterRegistry2.init();
				final String key = this.toString();
				try {
					AdapterRegistry.getAdapters().put(key, this);
					AdapterRegistry2.getAdapters().put(key, this);
					Intent intent = new Intent(activity, AdsWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("link", adResponse.link);
					bundle.putString("sendClickSingleton", key);
					intent.putExtras(bundle);
					activity.startActivity(intent);
					sendClickCount();
				} catch (Exception e) {
					AdapterRegistry.getAdapters().remove(key);
					AdapterRegistry2.getAdapters().remove(key);
					if (webView != null && webView instanceof AdWebView2) {
						((AdWebView2) webView).helper.trackJump(2);
					}
					AdClickHandler.openLink(activity, linkConfigs, adResponse.link);
					sendClickCount();
				}
			} else if (adResponse.linkType == 7) {
				if (webView != null && webView instanceof AdWebView2) {
					((AdWebView2) webView).helper.trackJump(2);
				}
				// linkType 7 is counted before launching. A link containing "://" opens as a view
				// intent; anything else launches the package in replacePkg. A failure only shows a
				// toast.
				sendClickCount();
				try {
					Uri uri = Uri.parse(adResponse.link);

					if (adResponse.link.contains("://")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} else {
						Intent intent = activity
								.getPackageManager()
								.getLaunchIntentForPackage(
										replacePkg);
						activity.startActivity(intent);
					}
				} catch (Exception e) {
					AdsLog.w("AdsMOGO SDK", "onclick open activity err:" + e);
					Toast.makeText(activity, "打开应用失败", Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				if (webView != null && webView instanceof AdWebView2) {
					((AdWebView2) webView).helper.trackJump(2);
				}
				Uri uri = Uri.parse(adResponse.link);
				try {
					// 3 dials, 4 and 5 open the link as video or audio, and any other linkType
					// goes to AdClickHandler. The click is counted only if starting it does not
					// throw.
					if (adResponse.linkType == 3) {
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} else if (adResponse.linkType == 4) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "video/*");
						activity.startActivity(intent);
					} else if (adResponse.linkType == 5) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "audio/*");
						activity.startActivity(intent);
					} else {
						AdClickHandler.openLink(activity, linkConfigs, adResponse.link);
					}
					sendClickCount();
				} catch (Exception e) {
					AdsLog.w("AdsMOGO SDK", "onclick open activity err:" + e);
				}
			}
			return true;
		} else {
			AdsLog.w("AdsMOGO SDK", "In onInterceptTouchEvent(), but custom.link is null");
		}
		return false;
	}

	public final void sendHandshake() {
		// Runs every script in jsList as a javascript: URL, then loads one handshake script built
		// from the ad and config; webView must already exist.
		if (webView != null) {
			String js;
			for (int i = 0; i < jsList.size(); i++) {
				js = "javascript:" + (String) jsList.get(i);
				webView.loadUrl(js);
			}
			// Scene "24" is added only when AdsUtil.supportsExtraScene allows it for the current
			// activity.
			String showScenes = "25";
			if (AdsUtil.supportsExtraScene(activity)) {
				showScenes = "24,25";
			}
			JSONArray impUrlArray = new JSONArray();
			// Missing or failing impression and click lists are ignored, leaving empty JSON
			// arrays.
			try {
				if (adResponse != null && adResponse.impUrls.size() > 0) {
					ArrayList<String> impUrls = adResponse.impUrls;
					for (int i = 0; i < impUrls.size(); i++) {
						impUrlArray.put(impUrls.get(i));
					}
				}
			} catch (Exception e) {

			}

			JSONArray clkUrlArray = new JSONArray();
			try {
				if (adResponse != null && adResponse.clickUrls.size() > 0) {
					ArrayList<String> clickUrls = adResponse.clickUrls;
					for (int i = 0; i < clickUrls.size(); i++) {
						clkUrlArray.put(clickUrls.get(i));
					}
				}
			} catch (Exception e) {

			}

			String width = "" + pixelWidth;
			String height = "" + pixelHeight;

			String nid = "";
			if (adResponse != null && !TextUtils.isEmpty(adResponse.cid)) {
				nid = adResponse.cid;
			}

			// autoShow is "3" only for a download link (linkType 2) with launchType 1; every other
			// case sends "0".
			String autoShow = "0";
			if (adResponse.linkType == 2 && adResponse.launchType == 1) {
				autoShow = "3";
			}

			// These templates use numbered placeholders from {0} to {9}; they are passed to
			// AdsUtil.buildHandshakeJs as-is.
			String reqUrl = "http://ins."
					+ AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/req/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";

			String impUrl = "http://ins."
					+ AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/imp/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";

			String clkUrl = "http://ins."
					+ AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/clk/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";

			HashMap<String, String> nidAndType = RIBInterstitialCount
					.getNidAndType();
			if (nidAndType == null) {
				nidAndType = new HashMap<String, String>();
			}
			// This ad's "cid|type" entry is added only while joining the map, so
			// relationInterstitial includes it. It is removed right after, leaving the shared map
			// as before; it is separate from the "cid_type" entry written in
			// sendInterstitialRequestResult.
			nidAndType.put(nid + "|" + getRation().type, nid + "|"
					+ getRation().type);

			String relationInterstitial = AdsUtil.joinNidAndType(nidAndType);
			nidAndType.remove(nid + "|" + getRation().type);
			String handshake = AdsUtil.buildHandshakeJs((Context) adsMogoConfigInterfaceReference
					.get().getActivityReference().get(), showScenes,
					6, reqUrl, impUrl, clkUrl,
					"", relationInterstitial, getRation().type
							+ "", getRation().nid, adsMogoConfigInterfaceReference
							.get().getAdsConfigCenter().getAppid(),
					adsMogoConfigInterfaceReference
							.get().getAdsConfigCenter().getCountryCode(),
					impUrlArray, clkUrlArray, width, height, autoShow);
			AdsLog.e("AdsMOGO SDK", "握手JS   " + handshake);
			webView.loadUrl(handshake);
		} else {
			AdsLog.d("AdsMOGO SDK", "记载JS，握手时webview为null");
		}
	}

	private void startCountService(int rationType) {
		Activity activity = null;
		try {
			activity = (Activity) adsMogoConfigInterfaceReference
					.get().getActivityReference().get();
		} catch (Exception e) {
		}

		// The count service starts only when adResponse.al is 1 and the ration type is neither 45
		// nor 9. It receives the package, the current time, ids and the country.
		if (adResponse.al == 1 && rationType != 45 && rationType != 9) {
			AdsLog.d("AdsMOGO SDK", "start CountService");
			Intent serviceIntent = new Intent(activity, CountService.class);
			serviceIntent.putExtra("package_name", adResponse.pn);
			serviceIntent.putExtra("package_time", System.currentTimeMillis());
			serviceIntent.putExtra("appid", configCenter.getAppid());
			serviceIntent.putExtra("cid", adResponse.cid);
			serviceIntent.putExtra("uuid", GetUserInfo.getDeviceID(activity));
			serviceIntent.putExtra("country", configCenter.getCountryCode());
			serviceIntent.putExtra("adtype", "1");
			serviceIntent.putExtra("type", getRation().type + "");
			serviceIntent.putExtra("actype", "3");
			serviceIntent.putExtra("secondDomain",
					AdsRequestDomain.getSecondDomain());
			activity.startService(serviceIntent);
		}
	}

	/**
	 * Copies the response body to filename in 1 KB chunks, with 30-second connect and read
	 * timeouts. Returns true when the stream ends and false on any IOException. The finally block
	 * closes whatever is open and disconnects.
	 */
	public static boolean downloadFile(String urlString, String filename) {
		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(urlString);
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(30000);
			urlCon.setReadTimeout(30000);

			urlCon.setDoInput(true);
			urlCon.connect();

			is = urlCon.getInputStream();

			fos = new FileOutputStream(filename);
			byte[] buf = new byte[1024];
			int offset = 0;
			while ((offset = is.read(buf)) > 0) {
				fos.write(buf, 0, offset);
			}
			fos.close();
			is.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			if (urlCon != null) urlCon.disconnect();
		}

	}

	private static String htmlAttr(String value) {
		// Null passes through, so String.format then writes "null" into the src attribute; other
		// values get HTML special characters escaped.
		if (value == null) {
			return null;
		}
		return TextUtils.htmlEncode(value);
	}

	private static String buildCusUrl(String urlTemplate) {
		// The third-level domain is picked uniformly from the configured list; with three entries,
		// nextDouble 0.7 gives index 2. The list must not be empty, or get(0) throws.
		Random random = new Random();
		int index = (int) (random.nextDouble() * AdsRequestDomain
				.getThirdDomains().size());
		String cusDomain = (String) AdsRequestDomain.getThirdDomains().get(index);
		String cusUrl = "https://cus."
				+ AdsRequestDomain.getSecondDomain() + cusDomain + urlTemplate;
		return cusUrl;

	}

}
