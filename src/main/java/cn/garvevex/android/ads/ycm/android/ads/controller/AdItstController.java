/*
 * Controls an interstitial ad shown as an ItstDialog. The constructor attaches a run content and
 * connection handler to the inherited run thread and builds the track and landing-page listeners.
 * showItst builds the dialog with the material, download track, requested orientation and fresh
 * action, touch, web-load, old-SDK and launch listeners. onClickItst opens the target in the
 * system browser or in AdsWebView; if either fails, it falls back to the system browser.
 */
package cn.garvevex.android.ads.ycm.android.ads.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.ycm.android.ads.base.AdMaterial;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdItstControllerListener;
import cn.garvevex.android.ads.ycm.android.ads.conListener.AdItstTrackListener;
import cn.garvevex.android.ads.ycm.android.ads.listener.OnLandingPageListener;
import cn.garvevex.android.ads.ycm.android.ads.util.LogUtil;
import cn.garvevex.android.ads.ycm.android.ads.views.ItstDialog;

public class AdItstController extends AdBaseController {
	/**
	 * Assigned anew on each showItst call.
	 */
	ItstDialog dialog;
	AdItstControllerListener mControllerListener;
	OnLandingPageListener onLandingPageListener;
	protected AdItstTrackListener mAdItstTrackListener;

	AdMaterial mAdMateriadl;

	public AdItstController(Context context, String accessId) {
		super(context,accessId);
		initItst();
	}

	/**
	 * 初始化插屏广告数据
	 * */
	private void initItst() {
		mRunContent = new AdItstRunContent(this);//设定Run 实现
		mRunThread.setRunContent(mRunContent);//运行线程
		mConHandler = new AdItstConHandler(this, (byte) 0);//接口回调
		
		// One track listener is shared by every dialog and by click handling.
		mAdItstTrackListener = new AdItstTrackCallback(this);
		//黄页回调监听
		onLandingPageListener = new AdLandingPageListener(this, 103);
	}
	
	
	/**
	 * 广告点击响应
	 * @param targetUrl 目标URL
	 */
	final void onClickItst(String targetUrl){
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
					if(mAdItstTrackListener != null){
						mAdItstTrackListener.onItstOpenLandingPage();
					}
				
				} else {
					// Only the landing-page listener and ad data are handed to AdsWebView
					// statically; this path sets no launch listener.
					AdsWebView.setLandingPageListener(onLandingPageListener);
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
					if(mAdItstTrackListener != null){
						mAdItstTrackListener.onItstOpenLandingPage();
					}
				}
				
			} catch (Exception e) {
				// Any failure in either branch falls back to ACTION_VIEW and still reports the
				// landing page; an exception from the fallback itself is not caught.
				LogUtil.addErrorLog("itst onClick targetUrl is error"+
												   "  or AdBrowserView is not in AdBrowserView");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(targetUrl));
				mContext.startActivity(intent);
				//回调
				if(mAdItstTrackListener != null){
					mAdItstTrackListener.onItstOpenLandingPage();
				}
			}
		}
	}
	
	
	private void resetData() {
		
		
		// With mData null, a later click throws on isOpenSys inside the try and takes the
		// system-browser fallback, and showItst skips setMdata.
		mData = null;
	}

	/**
	 * 添加一个监听器
	 * @param l 要添加的监听器
	 */
	public void setAdItstControllerListener(AdItstControllerListener l) {
		mControllerListener = l;
	}
	
	public void showItst() {
		// The dialog needs a live Activity; otherwise only an error is logged and no dialog is
		// built.
		if(mContext instanceof Activity){
			if(((Activity)mContext).isFinishing()){
				LogUtil.addErrorLog("context instanceof Activity is finishing");
			}else{
				dialog = new ItstDialog(mContext,mAdMateriadl);
				dialog.setAdDownloadTrack(mDownloadTrack);
				
				dialog.setRequestOrientation(requestScreenOrientation,requestScreenWidth,requestScreenHeight);//屏幕方向
				
				dialog.setAdTrackListener(mAdItstTrackListener);
				// These listeners are created per call, so each dialog gets its own instances.
				dialog.setOnActionListener(new AdItstActionListener(this,103));
				dialog.setAdOnTouchListener(new AdItstTouchListener(this));
				dialog.setAdWebViewLoadedListener(new AdItstWebViewLoadedListener(this));
				dialog.setAdWebOldSdkListener(new AdItstOldSdkListener(this));
				dialog.setAdItstLaunchListener(new AdItstLaunchCallback(this));
				dialog.SetBrowserShareListener(onLandingPageListener);
				if(mData != null){
					dialog.setMdata(mData);
				}
				// The dialog is left cancelable, unlike the full-screen and video dialogs.
				dialog.show();
			}
		}else{
			LogUtil.addErrorLog("context must instanceof Activity");
		}
	}
}
