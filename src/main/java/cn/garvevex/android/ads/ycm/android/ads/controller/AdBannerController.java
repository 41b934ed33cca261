/*
 * Runs a banner ad inside the caller's AdView. Construction wires a run content and a connection
 * handler to the inherited run thread, places an AdContentView in the AdView, and hooks that
 * view's callbacks to listener objects that each hold this controller. Clicks open the target
 * either in the system browser or in the in-app AdsWebView activity, then report the landing page
 * to the track listener. Refreshing is gated: resume posts the next run only while userRefreshTime
 * is not -1 and all five pause flags are false; resetData and visibileResume clear flags so later
 * resumes can post again.
 */
package cn.garvevex.android.ads.ycm.android.ads.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.ycm.android.ads.api.AdView;
import cn.garvevex.android.ads.ycm.android.ads.base.AdMaterial;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdBannerControllerListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdBannerLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdBannerTrackListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdOnTouchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdWebViewLoadedListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.AdWebOldSdkListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnLandingPageListener;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.views.AdContentView;

public class AdBannerController extends AdBaseController{
	AdContentView mContentView;
	Handler mBannerHandler;
	AdMaterial mAdMateriadl;
	private AdWebViewLoadedListener mWebViewLoadedListener;
	private AdOnTouchListener mOnTouchListener;
	private AdWebOldSdkListener mOldSdkListener;
	private AdView mAdView;
	protected AdBannerTrackListener mAdBannerTrackListener;
	OnLandingPageListener onLandingPageListener;
	
    /**
     * Lower bound for the refresh period; setRefreshTime raises any smaller value except -1 up to
     * this.
     */
    private final int minDelay = 20;//最小刷新周期
	/**
	 * Stays 0 until setRefreshTime is called, and 0 is not -1, so resume may post; -1 disables
	 * refreshing.
	 */
	int userRefreshTime = 0;//用户自定义填写的刷新周期
	AdBannerControllerListener mControllerListener;
	private int aOrientation;
	
	AdBannerLaunchListener mAdLaunchListener;
	/**
	 * 构造方法
	 * @param context
	 * @param accessId
	 * @param content 用户设置banner广告容器
	 */
	public AdBannerController(Context context, String accessId,AdView content) {
		// initBanner uses the inherited mContext and mRunThread, so it is called only after the
		// base constructor.
		super(context,accessId);
		mAdView = content;
		initBanner();
	}

	/**
	 * 初始化banner数据
	 * */
	private void initBanner(){
		//banner广告初始化运行实体类
		mRunContent = new AdBannerRunContent(this);
		//banner广告初始化数据为运行线程设值
		mRunThread.setRunContent(mRunContent);
		//banner广告接口返回后处理类
		mConHandler = new AdBannerConHandler(this, (byte) 0);
		// A null AdView is tolerated: the content view is still built and wired but never attached
		// to anything.
		if(mAdView != null){
			mAdView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		}
		//初始化 素材加载显示的View
		mContentView = new AdContentView(mContext);
		// Both dimensions wrap the content, so the material's own size is kept and the AdView's
		// gravity centres it.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if(mAdView != null)
			mAdView.addView(mContentView,p);
		/*
		 * 统计监听 对应视图view的统计回调
		 */
		mAdBannerTrackListener = new AdBannerTrackCallback(this);
		// Each listener receives this controller, so callbacks raised by the content view come
		// back to this instance.
		mWebViewLoadedListener = new AdBannerWebViewLoadedListener(this);
		mOnTouchListener = new AdBannerTouchListener(this);
		mOldSdkListener = new AdBannerOldSdkListener(this);
		mAdLaunchListener = new AdBannerLaunchCallback(this);
		//黄页点击回调监听
		onLandingPageListener = new AdLandingPageListener(this,101);
		//添加到banner的素材统计回调监听 中
		mContentView.setAdTrackListener(mAdBannerTrackListener);//素材回调
		mContentView.setAdWebViewLoadedListener(mWebViewLoadedListener);//网页加载反馈
		mContentView.setAdOnTouchListener(mOnTouchListener);//素材点击反馈
		// The action listener is created inline with code 101, the same code given to the
		// landing-page listener above.
		mContentView.setOnActionListener(new AdBannerActionListener(this, 101));
		mContentView.setAdLaunchListener(mAdLaunchListener);//素材回调
		mContentView.setAdWebOldSdkListener(mOldSdkListener);
		mContentView.SetBrowserShareListener(onLandingPageListener);
		// The handler is created last, after every content-view listener has been set.
		mBannerHandler = new AdBannerHandler(this);
	}
	/**
	 * 广告点击响应
	 * @param targetUrl 目标URL
	 */
	final void onClickBanner(String targetUrl){
		// An empty URL or missing context does nothing; targetUrl must be non-null, since length()
		// is called before the try.
		if(targetUrl.length()>0 && mContext!=null){
			try {
				/*
				 * 判断是否要使用系统浏览器
				 */
				if (mData.isOpenSys()) {
				
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(targetUrl));
					mContext.startActivity(intent);
					//回调
					if(mAdBannerTrackListener != null){
						mAdBannerTrackListener.onBannerOpenLandingPage();
					}
				} else {
					// Only the URL, transparency and download track travel in the Intent;
					// listeners and ad data reach AdsWebView through these static setters, so they
					// must be set before startActivity.
					AdsWebView.setBannerLaunchListener(mAdLaunchListener);
					AdsWebView.setLandingPageListener(onLandingPageListener);
					AdsWebView.setAdEntity(mData);
					Intent intent = new Intent();
					intent.putExtra("isaXdXcXhXiXnXa", true);
					// Required by Android when starting an activity from a Context that may not be
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putString("browserurl", targetUrl);
					bundle.putBoolean("istransparent", mAdMateriadl.isTrans());
					// The downloadtrack extra is added only when a download track exists.
					if(mDownloadTrack != null){
						bundle.putString("downloadtrack", mDownloadTrack);
					}
					intent.putExtras(bundle);
					intent.setClass(mContext, AdsWebView.class);
					mContext.startActivity(intent);
					//回调
					if(mAdBannerTrackListener != null){
						mAdBannerTrackListener.onBannerOpenLandingPage();
					}
				}
				
			} catch (Exception e) {
				// Any exception in either branch, such as a null mData or a missing activity,
				// falls back to ACTION_VIEW in the system browser; a failure of this fallback is
				// not caught here.
				LogUtil.addErrorLog("banner onClick targetUrl is error or AdBrowserView is not in AdBrowserView");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(targetUrl));
				mContext.startActivity(intent);
				//回调
				if(mAdBannerTrackListener != null){
					// The landing-page callback fires on every path that starts an activity.
					mAdBannerTrackListener.onBannerOpenLandingPage();
				}
			}
		}
	}
	
	
	/**
	 * 功能：重置数据.
	 */
	final void resetData()
	{
		// Clearing all five pause flags lets the next resume post a run again.
		isLandingPageParse = false;
		isExpandParse = false;
		isResizeParse = false;
		isPalyVideoParse	= false;
		isHiddenParse 		= false;
		
		if(mContentView != null){
			mContentView.endblow();
		}
	}
	
	/**
	 * 继续运行解析
	 */
	public final void resume(){
		// Logs six booleans joined in gate order, e.g. "truefalsefalsefalsefalsefalse" when
		// refresh is on and nothing is paused.
		LogUtil.addLog(String.valueOf(userRefreshTime != -1)
				+String.valueOf(isLandingPageParse)
				+String.valueOf(isExpandParse)
				+String.valueOf(isPalyVideoParse)
				+String.valueOf(isResizeParse)
				+String.valueOf(isHiddenParse));
		//是否允许运行
		if (userRefreshTime != -1 && !isLandingPageParse && !isExpandParse && !isResizeParse
				&& !isPalyVideoParse && !isHiddenParse && mRunThread != null) {
				// Example: with userRefreshTime 30 and only isHiddenParse true, nothing is posted;
				// once visibileResume clears it, this call goes through.
				mRunThread.postRunable();
		}
	
	}
	
	/**
	 * 添加一个监听器
	 * @param l 要添加的监听器
	 */
	public void setAdBannerControllerListener(AdBannerControllerListener l) {
		mControllerListener = l;
	}
	
	/**
	 * 设置刷新间隔
	 * @param time 刷新时间
	 */
	public void setRefreshTime(int time) {
		// Examples: 5 becomes 20, -5 becomes 20, 45 stays 45, and -1 stays -1, which turns
		// refreshing off.
		this.userRefreshTime = time;
		if(userRefreshTime != -1){
			if (this.userRefreshTime < minDelay) {
				this.userRefreshTime = minDelay;
			}
		}
	}
	
	/**
	 * 暂停数据加载
	 */
	public final void visibileParse(){
		LogUtil.addLog("visibileParse");
		// Only sets the flag; it does not cancel an already posted run, but resume posts nothing
		// while it is true.
		isHiddenParse = true;
	}
	
	/**
	 * 恢复数据加载
	 */
	public final void visibileResume(){
		LogUtil.addLog("visibileResume");
		// resume may still post nothing if another pause flag is set or refresh is -1.
		isHiddenParse = false;
		resume();
	}
	
}
