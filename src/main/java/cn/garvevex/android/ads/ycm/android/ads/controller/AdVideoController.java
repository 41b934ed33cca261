/*
 * Controls a video ad shown as a VideoDialog. The constructor attaches a run content and
 * connection handler to the inherited run thread and builds the track and launch listeners.
 * showVideo shows a non-cancelable dialog and records the show time. stop stops, dismisses and
 * drops a showing dialog, then calls the base stop. onClickVideo opens the target in the system
 * browser or in AdsWebView; failures are only logged. parse and resume do nothing.
 */
package cn.garvevex.android.ads.ycm.android.ads.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.ycm.android.ads.base.AdMaterial;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdVideoControllerListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdVideoLaunchListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdVideoTrackListener;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.views.VideoDialog;

public class AdVideoController extends AdBaseController{
	VideoDialog dialog;
	AdVideoControllerListener mControllerListener;
	AdMaterial mAdMateriadl;
	protected AdVideoTrackListener mAdVideoTrackListener;
	/**
	 * Shared by the dialog and AdsWebView, so launch events from both reach the same object.
	 */
	private AdVideoLaunchListener mAdLaunchListener;
	public AdVideoController(Context context, String accessId) {
		super(context,accessId);
		initVideo();
	}
	
	/**
	 * 初始化视频广告数据
	 * */
	private void initVideo() {
		mRunContent = new AdVideoRunContent(this);//设定Run 实现
		mRunThread.setRunContent(mRunContent);//运行线程
		mConHandler = new AdVideoConHandler(this, (byte) 0);//接口回调
		
		mAdVideoTrackListener = new AdVideoTrackCallback(this);
		mAdLaunchListener = new AdVideoLaunchCallback(this);
	}
	
	/**
	 * 广告点击响应
	 * @param targetUrl 目标URL
	 */
	final void onClickVideo(String targetUrl){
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
					if(mAdVideoTrackListener != null){
						mAdVideoTrackListener.onVideoOpenLandingPage();
					}
				} else {
					AdsWebView.setVideoLaunchListener(mAdLaunchListener);
					// A new landing-page listener with code 104 is made on every in-app click.
					AdsWebView.setLandingPageListener(new AdLandingPageListener(this,104));
					AdsWebView.setAdEntity(mData);
					Intent intent = new Intent();
					intent.putExtra("isaXdXcXhXiXnXa", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putString("browserurl", targetUrl);
					bundle.putBoolean("istransparent", mAdMateriadl.isTrans());
					if(mDownloadTrack != null){
						bundle.putString("downloadtrack", mDownloadTrack);
					}
					intent.putExtras(bundle);
					intent.setClass(mContext, AdsWebView.class);
					mContext.startActivity(intent);
					//回调
					if(mAdVideoTrackListener != null){
						mAdVideoTrackListener.onVideoOpenLandingPage();
					}
				} 
				
			} catch (Exception e) {
				// Any failure is only logged: no fallback browser starts and
				// onVideoOpenLandingPage is not called.
				LogUtil.addErrorLog("video onClick targetUrl is error"+
													 "  or AdBrowserView is not in AdBrowserView");

			}
		}
	}
	
	
	private void resetData() {
		
		
		// Clearing the data makes a later click throw on isOpenSys inside the try, where it is
		// only logged.
		mData = null;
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
	public void setAdVideoControllerListener(AdVideoControllerListener l) {
		mControllerListener = l;
	}
	

	public void showVideo() {
		if(mContext instanceof Activity){
			if(((Activity)mContext).isFinishing()){
				LogUtil.addErrorLog("context instanceof Activity is finishing");
			}else{
				dialog = new VideoDialog(mContext,mAdMateriadl);
				// Back cannot close the dialog; stop or the dialog itself must.
				dialog.setCancelable(false);
				dialog.setAdTrackListener(mAdVideoTrackListener);
				dialog.setAdOnTouchListener(new AdVideoTouchListener(this));
				dialog.setAdVideoLaunchListener(mAdLaunchListener);
				dialog.show();
				// The inherited show timestamp is taken after show() returns, not when the dialog
				// was built.
				beginShowTime = System.currentTimeMillis();
			}
		}else{
			LogUtil.addErrorLog("context must instanceof Activity");
		}
	}
	
	@Override
	public void stop() {
		LogUtil.addLog("video stop");
		//当广告已经显示时才销毁
		if(dialog != null && dialog.isShowing()){
			//停止定时器
			dialog.stopTimer();
			//销毁对话框
			dialog.dismiss();
			// Clearing the reference makes a second stop skip teardown; showVideo builds a fresh
			// dialog next time.
			dialog = null;
		}
        // The base stop runs whether or not a dialog was showing.
        super.stop();
	}
}
