/*
 * A banner ad container, a LinearLayout that owns an AdBannerController and forwards settings and
 * lifecycle to it. It can be built in code, or from XML where adspace_id, autoStart and log come
 * from unnamespaced attributes. Detaching from the window stops the controller, and window
 * visibility changes pause and resume it. Every public forwarder checks for a null controller,
 * because the XML constructor builds none when attrs is null.
 */
package cn.garvevex.android.ads.ycm.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.garvevex.android.ads.ycm.android.ads.common.AdManager;
import cn.garvevex.android.ads.ycm.android.ads.controller.AdBannerController;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;

public class AdView extends LinearLayout {

	private AdBannerController mController;

	AdBannerListener mBannerListener;

	/**
	 * Whether the view was visible when its window last went GONE; starting at GONE means the
	 * controller is not resumed before that has happened once.
	 */
	private int mOriginVisibility = View.GONE;

	public AdView(Activity activity, String adspaceId, boolean autoStart,
			boolean log) {
		super(activity);
		init(activity, adspaceId, autoStart, log);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAdAttributes(context, attrs);
	}

	private void init(Context context, String adspaceId, boolean autoStart,
			boolean log) {
		mController = new AdBannerController(context, adspaceId, this);
		initListener();
		AdManager.setLogMode(log);
		if (autoStart) {
			start();
		}
	}

	private void initListener() {
		mController.setAdBannerControllerListener(new AdBannerControllerListener2(
				this));
	}

	/**
	 * A missing adspace_id attribute comes back null; autoStart and log default to false.
	 */
	private void loadAdAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			init(context, attrs.getAttributeValue(null, "adspace_id"),
					attrs.getAttributeBooleanValue(null, "autoStart", false),
					attrs.getAttributeBooleanValue(null, "log", false));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LogUtil.addLog("AdView stop");
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// The view is shown again and the controller resumed only if it was visible when the
		// window went GONE, so a view the app had hidden itself stays hidden; an INVISIBLE window
		// changes nothing.
		if (visibility == View.VISIBLE) {
			if (mOriginVisibility == View.VISIBLE) {
				setVisibility(VISIBLE);
				resume();
			}
		} else if (visibility == View.GONE) {
			// An already hidden view only has its state recorded; a visible one is recorded as
			// VISIBLE, hidden and paused through parse, so the next VISIBLE window brings it back.
			if (getVisibility() != View.VISIBLE) {
				mOriginVisibility = getVisibility();
			} else {
				mOriginVisibility = View.VISIBLE;
				setVisibility(View.INVISIBLE);
				parse();
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	public void parse() {
		if (mController != null) {
			mController.visibileParse();
		}
	}

	public void resume() {
		if (mController != null) {
			mController.visibileResume();
		}
	}

	public void setAdBannerListener(AdBannerListener listener) {
		mBannerListener = listener;
	}

	public void setAdReferenceSize(int width, int height) {
		if (width > 0 && height > 0) {
			if (mController != null) {
				mController.setAdReferenceSize(width, height);
			}
		}
	}

	public void setAdRefreshTime(int refreshTime) {
		if (mController != null) {
			mController.setRefreshTime(refreshTime);
		}
	}

	public void start() {
		if (mController != null) {
			mController.start();
		}
	}

	public void stop() {
		if (mController != null) {
			mController.stop();
		}
	}
}
