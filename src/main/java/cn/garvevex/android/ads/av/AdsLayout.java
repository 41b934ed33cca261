/*
 * Hosts banner ads as a layout that creates its own config and core through scheduled tasks, shows
 * each new ad view with an animated transition and an optional close button, and starts or stops
 * refreshing as its visibility changes. Every constructor calls initAds. initAds records weak
 * references and schedules InitAdsTask. When the config arrives, isReadyLoadAd sets
 * getInfoFinished. The visibility and focus callbacks, the activity lifecycle listener and
 * isReadyLoadAd all call changeAdviewState. That method posts RefreshAdTask on the shared handler
 * only when all five state flags are true, and otherwise stops the core. New ad views arrive
 * through pushSubView.
 */
package cn.garvevex.android.ads.av;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.garvevex.android.ads.adp.AdClickHandler;
import cn.garvevex.android.ads.animation.AdsMogoView;
import cn.garvevex.android.ads.controller.AdsCore;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.controller.listener.AdsListener;
import cn.garvevex.android.ads.controller.service.CountService;
import cn.garvevex.android.ads.controller.service.UpdateService;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Extra;
import cn.garvevex.android.ads.util.AdsCacheHelper;
import cn.garvevex.android.ads.util.AdsDeviceHelper;
import cn.garvevex.android.ads.util.AdsLayoutPosition;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.RepeatCheck;
import cn.garvevex.android.ads.util.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class AdsLayout extends RelativeLayout implements AdsConfigInterface {
	AdsCore adsMogoCore;
	AdsListener adsListener;
	public AdsConfigCenter configCenter;

	/**
	 * All three references are weak so the layout does not keep the activity or itself reachable.
	 * initAds points superViewReference and adsMogoLayoutReference at this layout, and
	 * activityReference at the host activity.
	 */
	public WeakReference superViewReference;
	public WeakReference adsMogoLayoutReference;
	public WeakReference activityReference;
	Timer refreshTimer;// 定时器
	/**
	 * Starts false, so no refresh is posted until onWindowVisibilityChanged reports the window as
	 * VISIBLE.
	 */
	private boolean windowVisible = false; // 记录当前adsLayout是否显示
	private boolean windowFocused = true; // 记录当前adsLayout是否可获得焦点
	private boolean adViewVisible = true; // 记录当前adsLayout是否显示
	boolean activityResumed = true; // 记录当前Activity是否处于显示状态
	/**
	 * Set only by isReadyLoadAd. Until then, changeAdviewState never posts a refresh and refreshAd
	 * rejects every call.
	 */
	private boolean getInfoFinished = false; // 广告的config是否请求完成
	/**
	 * Static, so GetInfoTask in isReadyLoadAd is scheduled once per process, however many layouts
	 * are created.
	 */
	private static boolean firstRun = true; // 首次执行标志

	public final Handler handler = new Handler(); // 用于广告更新
	public final TaskScheduler scheduler = new TaskScheduler();

	BitmapDrawable closeButtonBackground; // 关闭按钮显示图片
	Button closeButton = null; // 关闭按钮
	RelativeLayout.LayoutParams closeButtonParams = null; // 关闭按钮参数
	RelativeLayout closeButtonContainer = null;
	private RelativeLayout.LayoutParams closeButtonLayoutParams = null;
	private boolean adEnable = true; // 标记广告是否可以显示
	public boolean downloadIsShowDialog = false; // 下载时是否显示询问dialog
	public boolean isOtherSizes = true;
	/**
	 * Static switch read in initAds. Layouts built while it is false start out GONE.
	 */
	private static boolean allADEnable = true; // 标记广告是否可以显示
	private boolean closeButtonVisible = true; // 广告页的关闭按钮是否可见
	/**
	 * Filled with a fixed word to form the attribute namespace that the XML constructor reads
	 * appid, adsize and manualRefresh from.
	 */
	private String urlFormat = "http://www.%s.com";

	public AdsLayout(Activity activity, String appId)
	{
		super(activity);
		this.initAds(activity, appId, 2, false, 0, false);
	}

	public AdsLayout(Activity activity, String appId, int adSize)
	{
		super(activity);
		this.initAds(activity, appId, 2, false, adSize, false);
	}

	public AdsLayout(Activity activity, String appId, boolean manuallyreq)
	{
		super(activity);
		this.initAds(activity, appId, 2, false, 0, manuallyreq);
	}

	public AdsLayout(Activity activity, String appId, int adSize, boolean manuallyreq)
	{
		super(activity);
		this.initAds(activity, appId, 2, false, adSize, manuallyreq);
	}

	/**
	 * initAds has already filled activityReference by the time the activity is looked up. The
	 * layout is then attached over the activity content with WRAP_CONTENT size and a gravity
	 * matching the requested position. A position matching no branch leaves the default gravity of
	 * the params.
	 */
	public AdsLayout(Activity activity, String appId, AdsLayoutPosition position, int adSize, boolean manuallyreq)
	{
		super(activity);
		this.initAds(activity, appId, 2, false, adSize, manuallyreq);
		Activity curActivity = null;

		if (activityReference != null)
			curActivity = (Activity) activityReference.get();

		if (curActivity == null) {
			L.d("AdsMOGO SDK", "addContentView failure error: activity is null");
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			if (position == AdsLayoutPosition.LEFT_TOP) {
				lp.gravity = Gravity.LEFT | Gravity.TOP;
			} else if (position == AdsLayoutPosition.CENTER_TOP) {
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			} else if (position == AdsLayoutPosition.RIGHT_TOP) {
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
			} else if (position == AdsLayoutPosition.LEFT_MIDDLE) {
				lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else if (position == AdsLayoutPosition.CENTER_MIDDLE) {
				lp.gravity = Gravity.CENTER;
			} else if (position == AdsLayoutPosition.RIGHT_MIDDLE) {
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			} else if (position == AdsLayoutPosition.LEFT_BOTTOM) {
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			} else if (position == AdsLayoutPosition.CENTER_BOTTOM) {
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			} else if (position == AdsLayoutPosition.RIGHT_BOTTOM) {
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			}
			curActivity.addContentView(this, lp);
		}
	}

	public AdsLayout(Activity activity, String appId, int width, int height, boolean full2048)
	{
		super(activity);
		this.initAds(activity, appId, 16, false, width, height, full2048, 0, false);
	}

	/**
	 * Used when the layout is inflated from XML. A resource id given for appid or adsize takes
	 * precedence over a literal string value. The manualRefresh attribute defaults to false when
	 * absent.
	 */
	public AdsLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		String adSize = null;
		String appId = null;
		boolean manuallyreq = false;
		int appid_resid = attrs.getAttributeResourceValue(String.format(urlFormat, "adsmogo"), "appid", 0);
		if (appid_resid == 0) {
			appId = attrs.getAttributeValue(String.format(urlFormat, "adsmogo"), "appid");
		} else {
			appId = getResources().getString(appid_resid);
		}
		if (TextUtils.isEmpty(appId))
			L.e("AdsMOGO SDK", "You forget input appId for xml type!!");
		int adSize_resid = attrs.getAttributeResourceValue(String.format(urlFormat, "adsmogo"), "adsize", 0);
		if (adSize_resid == 0) {
			adSize = attrs.getAttributeValue(String.format(urlFormat, "adsmogo"), "adsize");
		} else {
			adSize = getResources().getString(adSize_resid);
		}
		manuallyreq = attrs.getAttributeBooleanValue(String.format(urlFormat, "adsmogo"), "manualRefresh", manuallyreq);
		// Maps the adsize text to a size constant. For example "AdsMoGoMediumBanner" gives 1, and
		// an empty or unrecognised value gives 0.
		int adSizeConstant = 0;
		if (TextUtils.isEmpty(adSize)) {
			adSizeConstant = 0;
		} else if (adSize.equals("AdsMoGoBanner")) {
			adSizeConstant = 0;
		} else if (adSize.equals("AdsMoGoMediumBanner")) {
			adSizeConstant = 1;
		} else if (adSize.equals("AdsMoGoLargerBanner")) {
			adSizeConstant = 2;
		} else if (adSize.equals("AdsAutomaticScreen")) {
			adSizeConstant = 3;
		}
		// initAds needs an Activity. When the layout is inflated with a non-Activity context, the
		// cast fails and the error is only logged, leaving the layout uninitialised.
		try {
			this.initAds((Activity) context, appId, 2,
					false, adSizeConstant, manuallyreq);
		} catch (ClassCastException exce) {
			L.e("AdsMOGO SDK", "Use inflater Must be in Activity", exce);
		} catch (Exception exce2) {
			L.e("AdsMOGO SDK", "init error", exce2);
		}
	}

	/**
	 * Delegates to AdClickHandler, passing the target view, the transition number and whether the
	 * animation is for the incoming view. activityReference must still hold the activity.
	 */
	private Animation createAnimation(ViewGroup currentView, int transition,
			boolean showSubView) {
		AdClickHandler entryAnimaHandler = new AdClickHandler();
		return entryAnimaHandler.createAnimation(transition, currentView,
				(Activity) this.activityReference.get(), showSubView);
	}

	/**
	 * Forwards to the full initAds with fixed values: adStyle 2, isReal false, width and height 0,
	 * and isExactDimension true. Only the given activity, appId, adSize and manuallyreq pass
	 * through.
	 */
	private void initAds(Activity activity, String appId, int adStyle,
			boolean isReal, int adSize, boolean manuallyreq) {
		initAds(activity, appId, 2, false, 0, 0, true, adSize, manuallyreq);
	}

	// cancels the running timer and runs the task for the given view after 820 ms
	static void restartTimer(AdsLayout layout, ViewGroup view) {
		layout.cancelRefreshTimer();
		layout.refreshTimer = new Timer();
		layout.refreshTimer.schedule(new DelayedViewTask(layout, view), 820L);
	}

	/**
	 * Resets animating and returns false whatever flag is passed.
	 */
	static boolean clearAnimating(AdsLayout layout, boolean flag) {
		layout.animating = false;
		return false;
	}

	/**
	 * Skips the installed-app check once the activity has been collected.
	 */
	static void checkInstalledApps(AdsLayout layout) {
		Context context = (Context) layout.activityReference.get();
		if (context != null) {
			RepeatCheck.getInstalledApps(context);
		}
	}

	/**
	 * Static and shared by every layout: empties the static config cache when it holds entries,
	 * then clears the device and cache helpers.
	 */
	public static void clear() {
		L.d_developer("AdsMOGO SDK", "cache Is Cleaning");
		if (AdsConfigCenter.configCache != null && !AdsConfigCenter.configCache.isEmpty()) {
			AdsConfigCenter.configCache.clear();
		}
		AdsDeviceHelper.clear();
		AdsCacheHelper.clear();
	}

	/**
	 * Decides from the five state flags whether ads should be running. Every visibility, focus,
	 * lifecycle and config-ready callback calls it, so any single false flag pauses refreshing.
	 */
	final void changeAdviewState() {
		L.d("AdsMOGO SDK", "AdsLayout changeAdviewState");
		boolean isShow = true;
		L
				.d(
						"AdsMOGO SDK",
						"windowFocusChangedFlag>"
								+ this.windowFocused
								+ "<windowVisibilityFlag>"
								+ this.windowVisible
								+ "<activityStateFlag>"
								+ this.activityResumed
								+ "<adViewVisibilityFlag>"
								+ this.adViewVisible
								+ "<getInfoFinishFlag>"
								+ this.getInfoFinished
								+ "<adsMogoCore>"
								+ this.adsMogoCore);
		if (this.adsMogoCore != null)
			L.d("AdsMOGO SDK", "AdsLayout isStop "
					+ this.adsMogoCore.isStop);
		// For example, when the activity is paused, activityResumed is false, isShow is false, and
		// the existing core gets stopRefresh.
		isShow = (this.windowFocused) && (this.windowVisible)
				&& (this.adViewVisible) && (this.getInfoFinished)
				&& (this.activityResumed);
		if (isShow) {
			// A refresh is posted only when no core exists or the current one is stopped, so a
			// running core is never restarted on top of itself.
			if ((this.adsMogoCore == null)
					|| ((this.adsMogoCore != null) && (this.adsMogoCore.isStop))) {
				try {
					// Manual-refresh mode counts only when the cycle time is at least 30000. In
					// that mode a banner waits for refreshAd; with a shorter cycle it refreshes
					// automatically like the normal mode.
					if ((this.configCenter == null)
							|| ((this.configCenter.isManualRefresh()) && (this.configCenter.adsMogoConfigDataList
									.getCurConfigData().getExtra().cycleTime >= 30000)))
						L.i("AdsMOGO SDK",
								"Banner is ManualRefresh mode ！");
					else {
						L
								.i("AdsMOGO SDK",
										"Banner is not ManualRefresh mode ！");
						this.handler.post(new RefreshAdTask(this));
					}
				} catch (Exception e) {
					// When the config lookup throws, for example because no current config data
					// exists, the layout falls back to an automatic refresh.
					this.handler.post(new RefreshAdTask(this));
				}

			}

		} else if (this.adsMogoCore != null)
			this.adsMogoCore.stopRefresh();
	}

	/**
	 * Nulling the field after cancel lets restartTimer and repeated calls tell that no timer is
	 * pending.
	 */
	final void cancelRefreshTimer()
	{
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
	}

	public static boolean isAllADEnable() {
		return allADEnable;
	}

	public static void setAllADEnable(boolean flag) {
		allADEnable = flag;
	}

	/**
	 * Runs the task immediately, with zero delay, on the layout's own scheduler.
	 */
	public final void thirtyMinutesRefresh() {
		L.d("AdsMOGO SDK", "banner thirtyMinutesRefresh");
		this.scheduler.schedule(new ThirtyMinutesRefreshTask(this), 0L, TimeUnit.SECONDS);
	}

	private ViewGroup subView;

	/**
	 * Swaps in a newly loaded ad view. It prunes the old children, picks a transition from the
	 * config, adds subView at index 0, animates it in, attaches a close button when the config
	 * asks for one, then tells the ad's adapter it is shown. Needs configCenter with current
	 * config data, because both the transition and the close settings are read from it.
	 */
	public final void pushSubView(ViewGroup currentView, ViewGroup subView,
			int gravity, int width, int height) {
		RelativeLayout adsmogoLayout = (RelativeLayout) this.superViewReference
				.get();
		if (adsmogoLayout == null) {
			return;
		}

		this.subView = subView;

		int index = 0;

		boolean hasSubView = false;
		int len = adsmogoLayout.getChildCount();

		// Walks backwards so that removing a child does not shift the children not yet visited.
		// Only subView and currentView survive; with a null currentView, every other child is
		// removed.
		for (index = len - 1; index >= 0; index--) {
			View iView = adsmogoLayout.getChildAt(index);
			if (subView == iView) {
				hasSubView = true;
			} else {
				if (currentView == null) {
					adsmogoLayout.removeView(iView);
				} else if (currentView != iView) {
					adsmogoLayout.removeView(iView);

				}
			}
		}

		// The config is read through the superview reference, which initAds points at this same
		// layout.
		int transition = ((AdsLayout) adsmogoLayout).configCenter.adsMogoConfigDataList
				.getCurConfigData().getExtra().transition;
		// Transition 8 means random. For example, abs(nextInt()) of 25 gives 25 % 9 + 1 = 8, which
		// is above 7 and becomes 9. Results therefore fall in 1 to 7, 9 or 10, and 8 itself never
		// comes back.
		if (transition == 8) {
			transition = Math.abs(new Random().nextInt()) % 9 + 1;
			if (transition > 7) {
				transition = transition + 1;
			}
		}

		// A current ad type of 35 with gravity 35 forces transition 0, so that ad is shown without
		// animation.
		if ((this.adsMogoCore != null) && (this.adsMogoCore.getCurrentType() == 35)
				&& (gravity == 35)) {
			transition = 0;
		}

		// With no transition, the old view is removed at once instead of after an animation ends.
		if (transition == 0) {
			removeView(currentView);
		} else {
			// The adapter lives on an AdWebView2 that is either subView itself or one of its
			// direct children. Only the first such child is used. The same lookup is repeated for
			// onShow and finishTransition below.
			if (!(subView instanceof AdWebView2)) {
				int count = subView.getChildCount();
				for (index = 0; index < count; index++) {
					View iView = subView.getChildAt(index);
					if (iView instanceof AdWebView2) {
						AdWebView2 wrapView = (AdWebView2) iView;
						wrapView.adapter.startTransition(wrapView, transition,
								getTransitionResult());
						break;
					}
				}
			} else {
				AdWebView2 wrapView = (AdWebView2) subView;
				wrapView.adapter.startTransition(wrapView, transition, getTransitionResult());
			}
		}

		// When subView was not already a child, it is detached from any previous parent first,
		// because a view with a parent cannot be added to another group. Index 0 places it beneath
		// any later children such as the close container.
		if (!hasSubView) {
			final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					width, height);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			try {
				ViewParent oldParent = subView.getParent();
				if (oldParent != null) {
					((ViewGroup) oldParent).removeView(subView);
				}
				adsmogoLayout.addView(subView, 0, layout);
			} catch (Exception e) {
				L.e("AdsMOGO SDK", "adsmogolayout pushSubView err: " + e);
			}
		}

		if (transition != 0) {
			// Transitions 1, 2, 9 and 10 animate the whole layout through an AdsMogoView.
			// TransitionEndCallback gets currentView, and fill-after keeps the end state once the
			// animation finishes.
			if ((transition == 9) || (transition == 10)
					|| (transition == 1) || (transition == 2)) {
				Animation animationContainer = ((AdsLayout) adsmogoLayout)
						.createAnimation(adsmogoLayout, transition, true);
				adsmogoLayout.clearAnimation();
				AdsMogoView vf = (AdsMogoView) animationContainer;
				vf.setTransitionCallback(new TransitionEndCallback(this, currentView));
				vf.setAnimationListener(new AnimationEndListener(this, null));
				vf.setFillAfter(true);
				this.animating = true;
				adsmogoLayout.startAnimation(vf);
			}
			else {
				// Other transitions animate the outgoing and incoming views separately. Only the
				// incoming animation carries the listener that receives currentView.
				if (currentView != null) {
					Animation animationContainer = ((AdsLayout) adsmogoLayout)
							.createAnimation(currentView, transition, false);
					this.currentSubView.clearAnimation();
					currentView.startAnimation(animationContainer);
				}
				if (subView != null) {
					Animation animationContainer = ((AdsLayout) adsmogoLayout)
							.createAnimation(subView, transition, true);
					animationContainer
							.setAnimationListener(new AnimationEndListener(
									this, currentView));
					subView.clearAnimation();
					subView.startAnimation(animationContainer);
				}
			}
		}

		L.d("AdsMOGO SDK", "Added subview");
		Extra configExtra = this.configCenter.adsMogoConfigDataList
				.getCurConfigData().getExtra();

		// A close control is built only when closeAdOn is 1 and the ad type is 2 or 16, and only
		// while the activity, background drawable and subView all exist.
		if (((configExtra.closeAdOn == 1) && (this.configCenter.getAdType() == 2))
				|| ((configExtra.closeAdOn == 1) && (this.configCenter
						.getAdType() == 16))) {
			try {
				Activity activity = (Activity) this.activityReference.get();
				if ((activity != null) && (this.closeButtonBackground != null)
						&& (subView != null)
						&& (adsmogoLayout != null)) {
					boolean closeparamsflag;
					// Width or height at or below 100 by 20, for example -2 for WRAP_CONTENT,
					// triggers a fallback to the laid-out size and then to the measured size.
					if ((width <= 100) || (height <= 20)) {
						width = subView.getWidth();
						height = subView.getHeight();
						if ((width <= 100) || (height <= 20)) {
							width = subView.getMeasuredWidth();
							height = subView.getMeasuredHeight();
						}
					}

					// With a usable size, the close container is sized and centred exactly like
					// the ad. Otherwise it spans the parent width and is aligned to the right edge
					// of subView.
					if ((width > 100) && (height > 20)) {
						this.closeButtonLayoutParams = null;
						this.closeButtonLayoutParams = new RelativeLayout.LayoutParams(
								width, height);
						this.closeButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						closeparamsflag = true;
					} else {
						// The id lets ALIGN_RIGHT line the close container up with the right edge
						// of subView.
						subView.setId(10001);
						this.closeButtonLayoutParams = null;
						this.closeButtonLayoutParams = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						this.closeButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						this.closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
						closeparamsflag = false;
					}

					// Detaches the button from the previous container before that container is
					// replaced, so the same Button can be reused.
					if ((this.closeButtonContainer != null)
							&& (this.closeButton != null)) {
						this.closeButtonContainer.removeView(this.closeButton);
					}

					// With the sized container, a reused Button is moved into a fresh
					// RelativeLayout at the right edge. With the fallback, a CloseAdFrameView
					// built around subView takes its place instead.
					if (closeparamsflag) {
						this.closeButtonContainer = null;
						this.closeButtonContainer = new RelativeLayout(activity);
						// The params are created once and reused for later ads. At 18 dp, a
						// density of 2.0 gives a 36-pixel square pinned to the parent's right.
						if (this.closeButtonParams == null) {
							if (configCenter.getAdType() == 2) {
								this.closeButtonParams = new RelativeLayout.LayoutParams(
										(int) (18.0 * AdsScreenCalc
												.getDensity(activity)),
										(int) (18.0 * AdsScreenCalc
												.getDensity(activity)));
								this.closeButtonParams.addRule(
										RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								this.closeButtonParams.setMargins(0, 0, 0, 0);
							} else if (this.configCenter.getAdType() == 16) {
								this.closeButtonParams = new RelativeLayout.LayoutParams(
										(int) (18.0 * AdsScreenCalc
												.getDensity(activity)),
										(int) (18.0 * AdsScreenCalc
												.getDensity(activity)));
								this.closeButtonParams.addRule(
										RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								this.closeButtonParams.setMargins(0, 0, 0, 0);
							}
						}

						if (this.closeButton == null) {
							this.closeButton = null;
							this.closeButton = new Button(activity);
							this.closeButton
									.setBackgroundDrawable(this.closeButtonBackground);
						} else {
							// Clearing the old parent's children frees the button so addView below
							// does not fail because it still has a parent.
							ViewParent oldParent = this.closeButton.getParent();
							if (oldParent != null) {
								RelativeLayout oldParentView = (RelativeLayout) oldParent;
								oldParentView.removeAllViews();
							}
						}
						this.closeButtonContainer.addView(this.closeButton,
								this.closeButtonParams);
					} else {
						this.closeButtonContainer = null;
						this.closeButtonContainer = new CloseAdFrameView(this,
								activity, subView, adsmogoLayout, activity);
					}

					// Added after subView, which sits at index 0, so the close control is drawn
					// above the ad.
					adsmogoLayout.addView(this.closeButtonContainer,this.closeButtonLayoutParams);
					setCloseButtonVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Recorded only after the ad is added, so the next pushSubView can clear its animation as
		// the outgoing view.
		this.currentSubView = subView;
		if (!(subView instanceof AdWebView2)) {
			int count = subView.getChildCount();
			for (index = 0; index < count; index++) {
				View iView = subView.getChildAt(index);
				if (iView instanceof AdWebView2) {
					AdWebView2 wrapView = (AdWebView2) iView;
					wrapView.adapter.onShow();
					break;
				}
			}
		} else {
			AdWebView2 wrapView = (AdWebView2) subView;
			wrapView.adapter.onShow();
		}

		// The check thread runs only while a core exists.
		if ((this.adsMogoCore != null) && (subView != null)) {
			new SubViewCheckThread(this, subView).start();
		}
		// finishTransition is called straight after startTransition and the animations are
		// started, without waiting for the animation to end.
		if (transition != 0)
			if (!(subView instanceof AdWebView2)) {
				int count = subView.getChildCount();
				for (index = 0; index < count; index++) {
					View iView = subView.getChildAt(index);
					if (iView instanceof AdWebView2) {
						AdWebView2 wrapView = (AdWebView2) iView;
						wrapView.adapter.finishTransition(wrapView, transition,
								getTransitionResult());
						break;
					}
				}
			} else {
				AdWebView2 wrapView = (AdWebView2) subView;
				wrapView.adapter.finishTransition(wrapView, transition, getTransitionResult());
			}
	}

	@Override
	public void addMogoView(ViewGroup view, LayoutParams layout) {
		addView(view, 0, layout);
	}

	/**
	 * Config value 3 picks 0 or 1 at random, value 2 becomes 1, and any other value is returned
	 * unchanged. The result is passed to both startTransition and finishTransition.
	 */
	public final int getTransitionResult() {
		Extra configExtra = this.configCenter.adsMogoConfigDataList
				.getCurConfigData().getExtra();

		int transitionResult = configExtra.transitionResult;
		if (transitionResult == 3)
			transitionResult = Math.abs(new Random().nextInt()) % 2;
		else if (transitionResult == 2) {
			transitionResult = 1;
		}
		return transitionResult;
	}

	public final void closeMogoDialog() {
		if (this.adsListener != null)
			this.adsListener.onCloseMogoDialog();
	}

	/**
	 * Stops the scheduler and the core's threads, then drops the core. A later changeAdviewState
	 * would see a null core and post a fresh refresh.
	 */
	public void clearThread() {
		L.d("AdsMOGO SDK", "Thread Is Cleaning");
		if (this.scheduler != null) {
			this.scheduler.cancelAll();
			this.scheduler.shutdown();
		}
		if (this.adsMogoCore != null) {
			this.adsMogoCore.stopThreads();
			this.adsMogoCore.destroy();
			this.adsMogoCore = null;
		}
		AdsCacheHelper.clear();
	}

	public final AdsListener getAdsListener() {
		return this.adsListener;
	}

	@Override
	public WeakReference getActivityReference() {
		return this.activityReference;
	}

	@Override
	public AdsConfigCenter getAdsConfigCenter() {
		return this.configCenter;
	}

	@Override
	public boolean getDownloadIsShowDialog() {
		return this.downloadIsShowDialog;
	}

	@Override
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public boolean getIsOtherSizes() {
		return this.isOtherSizes;
	}

	@Override
	public TaskScheduler getScheduler() {
		return this.scheduler;
	}

	public boolean isADEnable() {
		return this.adEnable;
	}

	/**
	 * True only while both the layout and the activity are still reachable and the activity is not
	 * finishing. Any exception counts as false.
	 */
	@Override
	public boolean isGetinfoRefresh() {
		try {
			return (this.adsMogoLayoutReference != null)
					&& (this.adsMogoLayoutReference.get() != null)
					&& (this.activityReference != null)
					&& (this.activityReference.get() != null)
					&& (!((Activity) this.activityReference.get())
							.isFinishing());
		} catch (Exception err) {
		}
		return false;
	}

	/**
	 * Called when the config request completes. It marks the config as ready, notifies the
	 * listener, then re-evaluates the state flags, which can post the first refresh.
	 */
	@Override
	public void isReadyLoadAd() {
		L.d_developer("AdsMOGO SDK", "getInfo finish");
		if (firstRun) {
			firstRun = false;
			this.scheduler.schedule(new GetInfoTask(this, this), 0L, TimeUnit.SECONDS);
		}

		this.getInfoFinished = true;

		if (this.adsListener != null) {
			this.adsListener.onInitFinish();
		}

		changeAdviewState();
	}

	@Override
	public void isSplashNotGetInfo() {
	}

	/**
	 * On ACTION_DOWN, a press inside the close button closes the ad. Any other press reports
	 * onTouchDown to the core. Both paths return the superclass result, so touches still reach the
	 * ad view.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			WeakReference curAdsLayout = this.adsMogoLayoutReference;
			if (curAdsLayout != null) {
				Extra extra = null;
				AdsLayout focusLayout = null;
				try {

					focusLayout = (AdsLayout) curAdsLayout.get();
					if (focusLayout != null)
						extra = focusLayout.configCenter.adsMogoConfigDataList
								.getCurConfigData().getExtra();
				} catch (Exception e) {
					extra = null;
				}
				// Close handling needs closeAdOn 1, a button that exists and is marked visible,
				// and readable config data. If the config lookup throws, extra becomes null and
				// the press counts as an ordinary touch.
				if ((extra != null) && (focusLayout != null)
						&& (extra.closeAdOn == 1)
						&& (this.closeButtonVisible)
						&& (this.closeButton != null)) {
					Rect closeBtRect = new Rect();
					this.closeButton.getGlobalVisibleRect(closeBtRect);
					Rect parentRect = new Rect();
					focusLayout.getGlobalVisibleRect(parentRect);
					// Converts the button's screen rectangle into coordinates relative to this
					// layout, to compare with the event position. For example, a button at global
					// left 600 and top 100 inside a layout at global top 90 gives leftX 600 and
					// topY 10, so a touch at (610, 15) is a hit.
					float topY = closeBtRect.top - parentRect.top;
					float bottomY = closeBtRect.bottom - parentRect.top;
					float leftX = closeBtRect.left - parentRect.left;
					float rightX = closeBtRect.right - parentRect.left;
					float checkX = ev.getX();
					float checkY = ev.getY();
					if ((checkY >= topY) && (checkY <= bottomY)
							&& (checkX >= leftX) && (checkX <= rightX)) {
						boolean clickFlag = false;
						if (this.adsListener != null) {
							clickFlag = this.adsListener.onCloseAd();
						}
						// Without a listener, or when the listener returns false, the layout is
						// hidden. A true return keeps it shown.
						if (!clickFlag) {
							focusLayout.setVisibility(View.GONE);
						}

						if (!(this.subView instanceof AdWebView2)) {
							int count = this.subView.getChildCount();
							for (int i = 0; i < count; i++) {
								View iView = this.subView.getChildAt(i);
								if (iView instanceof AdWebView2) {
									AdWebView2 wrapView = (AdWebView2) iView;
									wrapView.adapter.onCloseAd(clickFlag);
									break;
								}
							}
						} else {
							AdWebView2 wrapView = (AdWebView2) this.subView;
							wrapView.adapter.onCloseAd(clickFlag);
						}
						// A close press returns here without calling onTouchDown.
						return super.onInterceptTouchEvent(ev);
					}

				}

			}

			if (this.adsMogoCore != null) {
				this.adsMogoCore.onTouchDown();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		L.d("AdsMOGO SDK", "layout onVisibilityChanged");
		// Any state other than VISIBLE, including INVISIBLE, counts as hidden and pauses
		// refreshing through changeAdviewState.
		this.adViewVisible = (visibility == View.VISIBLE);
		changeAdviewState();
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		this.windowFocused = hasWindowFocus;
		L.d("AdsMOGO SDK", "layout onWindowFocusChanged");
		changeAdviewState();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		L.d("AdsMOGO SDK", "layout onWindowVisibilityChanged");
		this.windowVisible = (visibility == View.VISIBLE);
		changeAdviewState();
	}

	/**
	 * Manual refresh entry point. It posts RefreshAdTask only when the config is loaded, manual
	 * mode is on with a cycle time of at least 30000, no request is running and all visibility
	 * flags hold. Every rejection is logged, never thrown.
	 */
	public void refreshAd() {
		try {
			if (!this.getInfoFinished) {
				L.e("AdsMOGO SDK",
						"getInfoFinishFlag is false,call refreshAd fail");
				return;
			}
			// Below 30000, or without manual mode, changeAdviewState refreshes automatically, so
			// calling refreshAd would be rejected.
			if ((this.configCenter == null)
					|| (!this.configCenter.isManualRefresh())
					|| (this.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra().cycleTime < 30000)) {
				L
						.e("AdsMOGO SDK",
								"Banner is not ManualRefresh mode,call refreshAd fail");
				return;
			}

			// A core that is not stopped means a request is already in progress.
			if ((this.adsMogoCore != null) && (!this.adsMogoCore.isStop)) {
				L.e("AdsMOGO SDK",
						"Banner is requesting, call refreshAd fail");
				return;
			}
			if ((this.windowFocused) && (this.windowVisible)
					&& (this.adViewVisible) && (this.activityResumed)
					&& (this.getInfoFinished)) {
				this.handler.post(new RefreshAdTask(this));
				L.i("AdsMOGO SDK", "Banner call refreshAd success");
			} else {
				L
						.e("AdsMOGO SDK", "windowFocusChangedFlag:"
								+ this.windowFocused + ",activityStateFlag:"
								+ this.activityResumed
								+ ",windowVisibilityFlag:" + this.windowVisible
								+ ",adViewVisibilityFlag:" + this.adViewVisible
								+ ",getInfoFinishFlag:" + this.getInfoFinished
								+ ", call refreshAd fail");
				return;
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK",
					"Banner refreshAd Exception:" + e.getMessage());
		}
	}

	public void setADEnable(boolean adEnable) {
		this.adEnable = adEnable;
		// setVisibility also fires onVisibilityChanged and updates adViewVisible.
		if (this.adEnable)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}

	public void setAdsListener(AdsListener adsListener) {
		this.adsListener = adsListener;
		// The listener passes to the core only when the core has none yet, so a listener already
		// set on the core is not replaced.
		if ((this.adsMogoCore != null) && (this.adsMogoCore.getAdsListener() == null))
			this.adsMogoCore.setAdsListener(adsListener);
	}

	@Override
	public void setCloseButtonVisibility(int visibility) {
		if (this.closeButton != null) {
			this.closeButton.setVisibility(visibility);
			// closeButtonVisible changes only when a button exists.
			if (visibility == View.VISIBLE)
				this.closeButtonVisible = true;
			else
				this.closeButtonVisible = false;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		L.d("AdsMOGO SDK", "adsmogoLayout setVisibility" + visibility);
		// Clears any running or filled-after animation on the layout before the visibility change,
		// so a kept animation end state does not linger.
		this.clearAnimation();
		super.setVisibility(visibility);
	}

	/**
	 * Set true while a whole-layout transition runs in pushSubView, and reset through
	 * clearAnimating.
	 */
	boolean animating = false;
	ViewGroup currentSubView = null;

	private void initAds(Activity activity, String appId, int adStyle,
			boolean isReal, int width, int height, boolean isExactDimension,
			int adSize, boolean manuallyreq) {
		// The static allADEnable switch decides the starting visibility. That call runs
		// onVisibilityChanged, which sets adViewVisible accordingly.
		if (allADEnable)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
		L.d_developer("AdsMOGO SDK",
				"Welcome to use Mogo SDK 1.5.6\nYour appId is " + appId
						+ "\n adtype is " + adStyle);
		L.d("AdsMOGO SDK", "Internal version number :330");

		// Activity lifecycle callbacks exist from API 14. Below that, activityResumed keeps its
		// initial true value.
		if (Build.VERSION.SDK_INT >= 14) {
			activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
		}

		this.adsMogoLayoutReference = new WeakReference(this);
		this.superViewReference = new WeakReference(this);
		this.activityReference = new WeakReference(activity);
		// The heavy setup runs on the scheduler with zero delay, so a constructor returns before
		// the config and core exist. Callers must wait for isReadyLoadAd, or the listener's
		// onInitFinish, before refreshAd can succeed.
		this.scheduler.schedule(new InitAdsTask(this, this, activity, appId, adStyle,
				isReal, width, height, isExactDimension, adSize, manuallyreq), 0L, TimeUnit.SECONDS);

		Intent updateIntent = new Intent(activity, UpdateService.class);
		Intent cpaIntent = new Intent(activity, CountService.class);

		// The flag becomes "0" only when both the update and count services resolve from the
		// manifest, and "1" when either one is missing.
		if ((activity.getPackageManager().resolveService(updateIntent, 0) != null)
				&& (activity.getPackageManager().resolveService(cpaIntent, 0) != null)) {
			AdsUtil.cpaServiceFlag = "0";
			L.e("AdsMOGO SDK", "cpaService  is  configured");
		} else {
			AdsUtil.cpaServiceFlag = "1";
			L.e("AdsMOGO SDK", "cpaService  is not configured");
		}

		AdsUtilTool.checkBaiduSdkVersion(activity);
	}
}
