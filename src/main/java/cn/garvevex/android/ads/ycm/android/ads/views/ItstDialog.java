/*
 * Shows an ad as a dialog whose window holds a RelativeLayout with a WebView that renders the ad
 * material's HTML, plus a close button that starts hidden in the top-right corner.
 * setRequestOrientation must run before the dialog is created, because onCreate reads the
 * requested orientation and size from it. onCreate then sizes the window, computes a WebView scale
 * from the creative's width and height, wires the listeners and loads the HTML. dismiss undoes
 * this in reverse: it stops the RecordThread, destroys the WebView, restores the window attributes
 * and orientation, and notifies the launch listener.
 */
package cn.garvevex.android.ads.ycm.android.ads.views;

import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.garvevex.android.ads.ycm.android.ads.base.AdMaterial;
import cn.garvevex.android.ads.ycm.android.ads.base.RecordThread;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdItstLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdItstTrackListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdOnTouchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdWebViewLoadedListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.AdWebOldSdkListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.MraidInterface;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnActionListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnLandingPageListener;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.EXPAND_PROPERTIES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.PLACEMENT_TYPES;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.util.Utils;

public class ItstDialog extends BaseDialog {
	private AdItstTrackListener mTrackListener;
	private AdItstLaunchListener mAdLaunchListener;
	AdOnTouchListener mAdOnTouchListener;
	AdWebViewLoadedListener mAdWebLoadedListener;
	private RelativeLayout.LayoutParams params;
	
	private RelativeLayout.LayoutParams closeLayoutParams;
	ImageView mCloseButton;
	/**
	 * These are base sizes that onCreate multiplies by the display density truncated to an int.
	 * For example, a density of 2.75 becomes 2, so 50 becomes 100 pixels.
	 */
	private int mCloseButtonMinWidth = 50;
	private int mCloseButtonMinHeight = 50;
	DialogOptions mOptions;
	private RelativeLayout mLayout;
	private RecordThread recordThread;
	/**
	 * The handler receives message 0 from loadSupportSensor and message 1 from loadSdkInfo.
	 */
	private Handler videoHandler;
	/**
	 * setParams fills these with the creative's size fitted inside the dialog while keeping its
	 * aspect ratio.
	 */
	private int layoutWidth;
	private int layoutHeight;


	public ItstDialog(Context context, AdMaterial admaterial) {
		super(context, admaterial);
		videoHandler = new SensorMessageHandler(this);
		mWebView = new AdWebView(context);
	}
	
	/**
	 * Returns the WebView initial scale as a percentage, and needs mScreenWidth and mScreenHeight
	 * from onCreate. With a 1080x1800 area and a 320x640 creative, the height is 2160, which is
	 * capped to 1800. The width becomes 1800*320/640 = 900, and 900/320 rounds to 2.81, giving
	 * 281. It returns 100 when there is no material, and 1 when either size is missing or zero.
	 */
	private int setParams(){
		int initialScale = 100;
		if(mAdMaterial != null){
			int width = 0;
			if(mAdMaterial.getcWidth() != null){
				if(mAdMaterial.getcWidth().length() > 0){
					width = Integer.valueOf(mAdMaterial.getcWidth());
				}
			}
			int height = 0;
			if(mAdMaterial.getcHeight() != null){
				if(mAdMaterial.getcHeight().length() > 0){
					height = Integer.valueOf(mAdMaterial.getcHeight());
				}
			}
			if(width !=0 && height != 0){
				int maxWidth = mScreenWidth;
				int maxHeight = mScreenWidth*height/width;
				if(maxWidth > mScreenWidth){
					maxWidth = mScreenWidth;
				}
				if(maxHeight > mScreenHeight){
					maxHeight = mScreenHeight;
				}
				layoutWidth = maxWidth;
				layoutHeight = maxHeight;
				// The ratio test picks whether width or height limits the fit. In the example,
				// 2160 is not below 1800, so the width is recomputed from the capped height.
				if(maxWidth*height/width < maxHeight){
					layoutHeight = maxWidth*height/width;
				}else{
					layoutWidth = maxHeight*width/height;
				}
				try {
					// Locale.US makes the formatted decimal use a dot, so Double.valueOf can parse
					// the two-decimal rounding back.
					double scale = Double.valueOf(String.format(Locale.US, "%.2f", ((double) layoutWidth/width)));
					initialScale = (int) (scale*100);
				} catch (NumberFormatException e) {
					LogUtil.addErrorLog("scale error ="+e.getMessage());
					initialScale = 1*100;
				}
			}else{
				initialScale = 1;
			}
		}
		return initialScale;
	}
	
	
	
	public void SetBrowserShareListener(OnLandingPageListener listener){
		if(mWebView != null){
			mWebView.SetBrowserShareListener(listener);
		}
	}
	
	public void closeSensor(){
		if(mWebView != null){
			mWebView.closeSensor();
		}
	}
	
	protected void createCloseLayoutParameters() {
		closeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    }
	
	/**
	 * endblow runs and the views are detached before the WebView is destroyed. The window
	 * attributes saved in onCreate are then restored before the base dismiss runs.
	 */
	@Override
	public void dismiss() {
		endblow();
		mLayout.removeAllViews();
		if(mWebView != null){
			mWebView.clearCache(true);
			mWebView.destroy();
			mWebView = null;
		}
		if (oldWinLayoutParam != null) {
			getWindow().setAttributes(oldWinLayoutParam);
		}
		// 恢复原先旋转状态
		if (mContext instanceof Activity) {
			((Activity) mContext).setRequestedOrientation(mContextOrientation);
		}
		if(mAdLaunchListener != null){
			mAdLaunchListener.itstClose();
		}
		super.dismiss();
	}
	
	public void endblow(){
		if(recordThread != null){
			recordThread.stopBlow();
			recordThread = null;
		}
	}
	
	/**
	 * Turns MRAID expand properties from the bundle into DialogOptions, and returns null before
	 * onCreate has set mDisplay. If a lookup or parse throws, the values read so far are kept and
	 * the rest stay at their defaults. Each value is then clamped to the display: on a 1080-wide
	 * display, "400" stays 400, while "-5" or "2000" become 1080. The close runnable type is
	 * chosen by whether the material is MRAID.
	 */
	public synchronized DialogOptions getOptions(Bundle bundle){
		if(mDisplay == null)
			return null;
		
		Integer width = mDisplay.widthPixels;
		Integer height = mDisplay.heightPixels;
		// Only a case-insensitive "true" turns on the custom close; any other value leaves it off.
		Boolean customClose = false;
		
		String expandPropertiesName = null;
		
		try {
			expandPropertiesName = MraidInterface.get_expandProperties_name(EXPAND_PROPERTIES.width);
			String value = bundle.getString(expandPropertiesName);
			if(value != null)
				width = Integer.parseInt(value);
			expandPropertiesName = MraidInterface.get_expandProperties_name(EXPAND_PROPERTIES.height);
			value = bundle.getString(expandPropertiesName);
			if(value != null)
				height = Integer.parseInt(value);
			expandPropertiesName = MraidInterface.get_expandProperties_name(EXPAND_PROPERTIES.useCustomClose);
			value = bundle.getString(expandPropertiesName); 
			if(value != null && value.equalsIgnoreCase("true"))
				customClose = true;
		} catch (Exception e) {
			LogUtil.addErrorLog("itst \u672a\u53d6\u5230properties");
		}
		
		width = width >= 0 && width <= mDisplay.widthPixels ? width : mDisplay.widthPixels;
		height = height >= 0 && height <= mDisplay.heightPixels ? height : mDisplay.heightPixels;

		// Create the return object
		DialogOptions finalOptions = new DialogOptions();
		finalOptions.customClose = customClose;
		finalOptions.height = height;
		finalOptions.width = width;
		
		if(mAdMaterial.isMraid()){
			finalOptions.dismissRunnable = new MraidDismissRunnable(this);
		}else{
			finalOptions.dismissRunnable = new DefaultDismissRunnable(this);
		}
		return finalOptions;
	}
	
	public void loadSdkInfo(){
		if(videoHandler != null){
			videoHandler.sendEmptyMessage(1);
		}
	}
	
	public void loadSupportSensor(){
		if(videoHandler != null){
			videoHandler.sendEmptyMessage(0);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
		getWindow().setBackgroundDrawable(colorDrawable);
        // FLAG_HARDWARE_ACCELERATED only exists from API 11. That is why the version check comes
        // first.
        if (Integer.valueOf(Build.VERSION.SDK) > 10){
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
		// The orientation is forced only when the context is an Activity and Utils allows it. A
		// value of 2 means landscape and 1 means portrait; any other value leaves the orientation
		// unchanged.
		if (mContext instanceof Activity  && Utils.isUserAllowOrientation(mContext)) {
			if (mRequestOrientation == 2) {
				((Activity) mContext)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (mRequestOrientation == 1) {
				((Activity) mContext)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		 //创建本节点的布局
		mDisplay = mContext.getResources().getDisplayMetrics();
		
		// The top of the visible frame is subtracted from the requested height. For example, a
		// requested height of 1920 with a top of 72 gives 1848.
		Rect frame = new Rect();
		if(mContext instanceof Activity){
			((Activity) mContext).getWindow().getDecorView()
			.getWindowVisibleDisplayFrame(frame);
		}else{
			getWindow().getDecorView()
			.getWindowVisibleDisplayFrame(frame);
		}
		//缩放
		int density = (int) mDisplay.density;
		// Multiplying in place means each call to onCreate scales the size again.
		mCloseButtonMinWidth = mCloseButtonMinWidth*density;
		mCloseButtonMinHeight = mCloseButtonMinHeight*density;
		
		mScreenWidth = mRequestScreenWidth;
		mScreenHeight = mRequestScreenHeight - frame.top;
		LogUtil.addLog("rect.top = "+ frame.top +" mScreenWidth = "+ mScreenWidth + "mScreenHeight = "+ mScreenHeight);
		mLayout = new RelativeLayout(mContext);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight);
		mLayout.setLayoutParams(layoutParams);//设置弹出框大小
		setContentView(mLayout);
		
		Window window = getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();
		// A copy of the current attributes is kept before they are changed, so dismiss can put
		// them back.
		oldWinLayoutParam = new WindowManager.LayoutParams();
		oldWinLayoutParam.copyFrom(winParams);
 
		// A dim amount of zero leaves the content behind the dialog undimmed.
		winParams.dimAmount = 0.0f;
		window.setAttributes(winParams);
		
		getWindow().setLayout(mScreenWidth, mScreenHeight);
		// 创建WebView
		if (mWebView == null) {
			mWebView = new AdWebView(mContext);
		}

		
		params = new RelativeLayout.LayoutParams(mScreenWidth,
				mScreenHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWebView.setLayoutParams(params);
		
		// setParams must run after mScreenWidth and mScreenHeight are set above.
		int scale = setParams();
		LogUtil.addLog("scale =="+scale);
		try {
			// The computed scale is applied only below API 19; newer versions keep the WebView's
			// default scaling. Build.VERSION.SDK is a string, so parsing it can throw, which is
			// caught below.
			if(Integer.valueOf(Build.VERSION.SDK) < 19){
				mWebView.setInitialScale(scale);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Marks the page as not yet loaded before the new HTML is handed to the WebView.
		mWebView.setLoaded(false);
		mWebView.setLayoutParams(params);
		if (mAdMaterial != null) {
			if (mAdMaterial.isTrans()) {
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}
			mWebView.setIssupportMraid(mAdMaterial.isMraid());
			mWebView.setIsTransparent(mAdMaterial.isTrans());
			mWebView.setPlacementType(PLACEMENT_TYPES.interstitial);
		}
		mWebView.setAdItstTrackListener(mTrackListener);
		// Both callbacks receive this dialog, so WebView load and touch events are routed back to
		// it.
		mWebView.setAdWebLoadedListener(new WebLoadedCallback(this));
		mWebView.setOnTouchListener(new WebTouchListener(this));
		mLayout.addView(mWebView);
		
		String mHtmlData = mAdMaterial.getcHtmlData();
		
		if(mAdMaterial.isMraid()){
			// For MRAID ads, the WebView's message handler receives this dialog so that script
			// calls can act on it.
			mWebView.getMessageHandler().setItstDialog(this);
		}
		
		mCloseButton = new ImageView(mContext);
		createCloseLayoutParameters();
		mCloseButton.setMinimumHeight(mCloseButtonMinWidth);
		mCloseButton.setMinimumWidth(mCloseButtonMinHeight);
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setOnClickListener(new CloseClickListener(this));
		// The close button is added after the WebView, so the RelativeLayout draws it on top. It
		// stays GONE until something makes it visible.
		if(mCloseButton != null){
			mCloseButton.setLayoutParams(closeLayoutParams);
			mCloseButton.setVisibility(View.GONE);
			mLayout.addView(mCloseButton);
		}
		// With a null base URL, the HTML is loaded as text/html in UTF-8 after all listeners are
		// attached.
		mWebView.loadDataWithBaseURL(null, mHtmlData, "text/html", "utf-8", null);
	}
	
	@Override
	public void onDetachedFromWindow() {
		// This runs on every detach from the window, including the one caused by dismiss, so the
		// track listener is told about a close each time.
		if(mTrackListener != null){
			mTrackListener.onItstCustomClose();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the close runnable from mOptions runs if one is set, and the key still goes on
		// to the base dialog's handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mOptions != null && mOptions.dismissRunnable != null) {
				mOptions.dismissRunnable.run();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onShareClicked(){
		if(mWebView != null){
			mWebView.onShareClicked();
		}
	}
	
	public void openSensor(){
		if(mWebView != null){
			mWebView.openSensor();
		}
	}
	
	public void setAdDownloadTrack(String downloadUrl){
		if(mWebView != null && downloadUrl != null){
			mWebView.setmDownloadTrack(downloadUrl);
		}
	}
	
	public void setAdItstLaunchListener(AdItstLaunchListener listener) {
		mAdLaunchListener = listener;
	}
	
	public void setAdOnTouchListener(AdOnTouchListener listener){
		mAdOnTouchListener = listener;
	}
	
	public void setAdTrackListener(AdItstTrackListener trackListener){
		mTrackListener = trackListener;
	}
	
	public void setAdWebOldSdkListener(AdWebOldSdkListener listener){
		if(mWebView != null){
			mWebView.setAdWebOldSdkListener(listener);
		}
	}
	
	public void setAdWebViewLoadedListener(AdWebViewLoadedListener listener){
		mAdWebLoadedListener = listener;
	}
	
	public void setOnActionListener(OnActionListener listener) {
		if(mWebView != null)
			mWebView.setOnActionListener(listener);
	}
	
	/**
	 * Stores values that onCreate reads later, so this must be called before the dialog is
	 * created.
	 */
	public void setRequestOrientation(int orientation,int width,int height){
		mRequestOrientation = orientation;
		mRequestScreenWidth = width;
		mRequestScreenHeight = height;
	}
	
	/**
	 * An existing RecordThread is reused. endblow stops it and clears the reference, so the next
	 * call creates a new thread.
	 */
	public void startblow(){
		if(recordThread == null){
			recordThread = new RecordThread(new RecordCallback(this));
		}
		recordThread.startBlow();
	}
}
