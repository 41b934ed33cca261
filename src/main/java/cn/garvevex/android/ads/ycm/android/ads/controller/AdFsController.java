/*
 * Controls a full-screen ad shown as an FsDialog. The constructor attaches a run content and
 * connection handler to the inherited run thread and builds shared track, action, launch and
 * landing-page listeners. showFs creates the dialog from the material and ad data, sets a
 * countdown from mData.getRt() and wires the listeners. onClickFs opens the target in the system
 * browser or in AdsWebView. stop stops and dismisses a showing dialog before the base stop. parse
 * and resume are empty here.
 */
package cn.garvevex.android.ads.ycm.android.ads.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.ycm.android.ads.base.AdMaterial;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdFsControllerListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdFsLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdFsTrackListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnActionListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnLandingPageListener;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.views.FsDialog;

public class AdFsController extends AdBaseController{

	/**
	 * Assigned only by showFs; stop tears it down only while it is showing.
	 */
	FsDialog dialog;
	AdFsControllerListener mControllerListener;
	OnLandingPageListener onLandingPageListener;
	AdFsTrackListener mAdFsTrackListener;
	AdMaterial mAdMateriadl;
	private OnActionListener mOnActionListener;
	private AdFsLaunchListener mAdFsLaunchListener;
	public AdFsController(Context context, String accessId) {
		super(context,accessId);
		initFs();
	}
	
	/**
	 * 初始化全屏广告数据
	 * */
	private void initFs() {
		// The run content is handed to the thread before the connection handler is created,
		// mirroring the other controllers.
		mRunContent = new AdFsRunContent(this);//设定Run 实现
		mRunThread.setRunContent(mRunContent);//运行线程
		mConHandler = new AdFsConHandler(this, (byte) 0);//接口回调
		
		mAdFsTrackListener = new AdFsTrackCallback(this);
		// Kept in fields so showFs and onClickFs pass the same instances to the dialog and to
		// AdsWebView.
		mOnActionListener = new AdFsActionListener(this, 102);
		mAdFsLaunchListener = new AdFsLaunchCallback(this);
		//黄页回调监听
		onLandingPageListener = new AdLandingPageListener(this, 102);
	}
	
	/**
	 * 广告点击响应
	 * @param targetUrl 目标URL
	 */
	final void onClickFs(String targetUrl){
		// An empty URL or missing context does nothing; targetUrl must be non-null.
		if(targetUrl.length()>0 && mContext!=null){
			try {
				//判断是否要使用系统浏览器
				if (mData.isOpenSys()) {
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(targetUrl));
					mContext.startActivity(intent);
					//回调
					if(mAdFsTrackListener != null){
						mAdFsTrackListener.onFsOpenLadingPage();
					}
				} else {
					// Listeners and ad data reach AdsWebView through static setters before the
					// activity starts; the Intent carries only URL, transparency and download
					// track.
					AdsWebView.setFsLaunchListener(mAdFsLaunchListener);//设定监听
					AdsWebView.setLandingPageListener(onLandingPageListener);
					AdsWebView.setAdEntity(mData);
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putString("browserurl", targetUrl);
					bundle.putBoolean("istransparent", mAdMateriadl.isTrans());
					if(mDownloadTrack != null){
						bundle.putString("downloadtrack", mDownloadTrack);
					}
					intent.putExtras(bundle);
					intent.putExtra("isaXdXcXhXiXnXa", true);
					intent.setClass(mContext, AdsWebView.class);
					mContext.startActivity(intent);
					//回调
					if(mAdFsTrackListener != null){
						mAdFsTrackListener.onFsOpenLadingPage();
					}
				}			
			} catch (Exception e) {
				// Any failure is only logged: no fallback browser starts and onFsOpenLadingPage is
				// not called.
				LogUtil.addErrorLog("fs onClick targetUrl is error"+
													 "  or AdBrowserView is not in AdBrowserView");
			}
		}
	}
	
	
	@Override
	public void start() {
		super.start();
	}
	
	@Override
	public void stop() {
		LogUtil.addLog("fs stop");
		//当广告已经显示时才销毁
		if(dialog != null && dialog.isShowing()){
			//停止定时器
			dialog.stopTimer();
			//销毁对话框
			dialog.dismiss();
		}
        // The timer is stopped and the dialog dismissed before the base stop runs.
        super.stop();
	}
	
	
	/**
	 * Empty: calling parse or resume on this controller does nothing.
	 */
	protected void parse() {
	}
	
	protected void resume() {
	}

	/**
	 * 添加一个监听器
	 * @param l 要添加的监听器
	 */
	public void setAdFsControllerListener(AdFsControllerListener l) {
		mControllerListener = l;
	}
	

	public void showFs() {
		// The dialog must attach to a live Activity window; with any other context, or a finishing
		// Activity, only an error is logged.
		if(mContext instanceof Activity){
			if(((Activity)mContext).isFinishing()){
				LogUtil.addErrorLog("mcontext instanceof Activity is finishing");
			}else{
				dialog = new FsDialog(mContext,mAdMateriadl);
				// mData must already be set, since getRt is called on it here.
				if(mData.getRt() != null){
					try {
						// Example: "8" sets an 8-unit countdown; "0" or "-3" leaves the dialog's
						// default; "abc" raises NumberFormatException and is logged.
						int datatime = Integer.valueOf(mData.getRt());
						if(datatime>0)
							dialog.setTimeNumber(datatime);
					} catch (NumberFormatException e) {
						LogUtil.addErrorLog("fs 倒计时时间错误");
					}
				}
				// Not cancelable, so the back key does not close it; stop or the dialog's own
				// logic has to.
				dialog.setCancelable(false);
				dialog.setAdDownloadTrack(mDownloadTrack);
				// Passes the orientation, width and height requested for the ad.
				dialog.setRequestOrientation(requestScreenOrientation,requestScreenWidth,requestScreenHeight);//屏幕方向
				dialog.setAdWebViewLoadedListener(new AdFsWebViewLoadedListener(this));
				dialog.setAdOnTouchListener(new AdFsTouchListener(this));
				dialog.setAdTrackListener(mAdFsTrackListener);
				dialog.setOnActionListener(mOnActionListener);
				dialog.setAdWebOldSdkListener(new AdFsOldSdkListener(this));
				dialog.setAdFsLaunchListener(mAdFsLaunchListener);
				dialog.SetBrowserShareListener(onLandingPageListener);
				if(mData != null){
					dialog.setMdata(mData);
				}
				// Shown only after every listener and the data are in place, so no early callback
				// is lost.
				dialog.show();
			}
		}else{
			LogUtil.addErrorLog("context must instanceof Activity");
		}
	}
}
