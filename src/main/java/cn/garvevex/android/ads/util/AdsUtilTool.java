/*
 * Provides static helpers for an ad SDK: an hourly visit mark kept both as a SharedPreferences
 * string and as the name of an empty file on external storage, MD5-based id hashing, starting a
 * download service, hiding WebView zoom buttons, environment checks, and a table from numeric
 * platform codes to adapter class names. The mark path starts in resolveMark, which falls back to
 * resolveSdcardMark when the preference is empty. Both compare the stored yyMMddHH stamp with
 * getHourStamp and keep the file name and the preference value equal, mostly through
 * writeMarkFile. No fields are kept; the mark state lives in preferences and on the file system.
 */
package cn.garvevex.android.ads.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import cn.garvevex.android.ads.adp.AdClickHandler;
import cn.garvevex.android.ads.controller.service.UpdateService;
import cn.garvevex.android.ads.model.AdPlatformInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static methods and no instance state, so callers never need an object of this class.
 */
public class AdsUtilTool {

	static{
		StringBuilder HISSB = new StringBuilder() ;
		HISSB.append(Environment.getExternalStorageDirectory()).append("/.Syztem/");

	}
	/**
	 * Returns a code from comparing the stored mark's hour stamp with the current one: 2 when the
	 * day moved forward, 3 when the hour moved forward within the same day, 0 for the same hour or
	 * an earlier hour of the same day, and 1 when the stored day is later than today. When the
	 * preference is empty, the code comes from resolveSdcardMark instead. The method is
	 * synchronized on the class, so concurrent callers in one process read and update the mark one
	 * at a time.
	 */
	public synchronized static int resolveMark(Context context,String adType){

		// The preference file name joins the host package name, the ad type and the MAC-based id
		// with its colons stripped, so each combination keeps its own mark. The same string is
		// passed to writeMarkFile as the name of the per-app directory on storage.
		String packageName = GetUserInfo.getPackageName(context)+adType+GetUserInfo.getIDByMAC(context).replaceAll(":", "");
		// MODE_PRIVATE keeps this preference file readable only by the host app. The copy on
		// external storage is the part that can outlive cleared app data.
		SharedPreferences sp = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A stored mark has the form name, the literal word Delimiter, then an eight-digit stamp.
		// The empty default sends control to the storage lookup.
		String markStr = sp.getString("mark", "");
		// This value stays 1 unless a branch below changes it. The clock-moved-back case returns
		// it as is.
		int resultMark = 1;

		// code used to resolve the store mark.
		if(TextUtils.isEmpty(markStr)){
			//if the preference has no mark, resolve it from the sdcard and write it to the editor
			resultMark = AdsUtilTool.resolveSdcardMark(packageName,editor);

		}else{
			// Splitting on the literal word Delimiter puts the name in element 0 and the stamp in
			// element 1. A name that itself contains that word would shift the stamp to a later
			// element.
			String[] strArray = markStr.split("Delimiter");
			// Everything but the last two digits is the day part and the last two are the hour. A
			// stamp of 11111114 gives day 111111 and hour 14. parseInt drops any leading zero,
			// which leaves numeric comparison between stamps of the same format unchanged.
			int markStrDaytime = Integer.parseInt(strArray[1].substring(0,strArray[1].length()-2));
			int markStrHour =  Integer.parseInt(strArray[1].substring(strArray[1].length()-2,strArray[1].length()));
			// The current stamp is split the same way, so both pairs are plain integers in the
			// same yyMMdd and HH scale.
			String hourStamp = AdsUtilTool.getHourStamp();
			int hourStampDaytime = Integer.parseInt(hourStamp.substring(0,hourStamp.length()-2));
			int hourStampHour = Integer.parseInt(hourStamp.substring(hourStamp.length()-2,hourStamp.length()));
			
			// Day numbers compare in date order because yyMMdd puts year before month before day.
			// A stored day later than now restamps the mark with the current hour but leaves the
			// result at 1.
			if(hourStampDaytime < markStrDaytime){
				//if the current date is less than the date recorded, we will reset the mark string
				String newMarkStr = strArray[0]+"Delimiter"+hourStamp;
				// commit writes the preference synchronously before the file is rewritten, so the
				// preference changes first. If the file step fails, the preference still holds the
				// new mark.
				editor.putString("mark",newMarkStr);
				editor.commit();
				writeMarkFile(packageName,newMarkStr);
			}else if(hourStampDaytime > markStrDaytime){
				//if the current date is more than the date recorded, we will reset the mark string
				String newMarkStr = strArray[0]+"Delimiter"+hourStamp;
				editor.putString("mark",newMarkStr);
				editor.commit();
				writeMarkFile(packageName,newMarkStr);
				// A later day restamps both copies and reports 2, even if the stored hour is later
				// than the current one.
				resultMark = 2;
			}else if(hourStampHour > markStrHour){
				//if the "hour information" is less than the current time, we will reset the mark string
				String newMarkStr = strArray[0]+"Delimiter"+hourStamp;
				editor.putString("mark",newMarkStr);
				editor.commit();
				writeMarkFile(packageName,newMarkStr);
				// Same day and a later hour restamps both copies and reports 3. An hour of 09
				// stored with 14 now lands here.
				resultMark = 3; 
			}else if(Integer.parseInt(strArray[1]) == Integer.parseInt(hourStamp)){
				//if the mark is of the current hour, we will rewrite the mark file
				writeMarkFile(packageName,markStr);
				// The writeMarkFile call just above covers the same-hour case. It writes the
				// unchanged preference value back to storage, recreating the file if it was
				// removed, and reports 0.
				resultMark = 0;
			}else{
				// Reached only when the day matches and the stored hour is later than the current
				// hour. Nothing is written and 0 is returned.
				resultMark = 0;
			}
		}

		return resultMark;
	}

	/**
	 * 帮助信息在已有sd卡的情况下记录行为标记
	 * @param packageName 用于区分广告宿主应用
	 * @param editor SharedPreferences的编辑器
	 * @return 标记行为
	 */
	private static int resolveSdcardMark(String packageName,SharedPreferences.Editor editor){

		// Uses the same 0, 1, 2 and 3 codes as resolveMark. It keeps 1 when the storage path is
		// empty, when a directory is newly created, when there are zero or several mark files, and
		// when the stored day is later than today.
		int resultMark = 1;

		//判断外部存储是否存在，如果不存在则将系统时间存储
		String SDcardPath = GetUserInfo.getSDcardPath();
		// An empty path skips the file system entirely, and the mark goes only to preferences in
		// the final else branch.
		if(!TextUtils.isEmpty(SDcardPath)){
			//判断当前root目录下是否存在MOGO_AUDIANCE文件夹
			String audianceDirStr = SDcardPath + "/MOGO_AUDIANCE";
			// The layout is storage, then the fixed root directory, then one directory per
			// packageName holding a single empty file. That file's name is the mark string itself,
			// so no file contents are ever read or written.
			File audianceDir = new File(audianceDirStr);
			//当目录不存在，则创建目录并写入信息标记
			if(!audianceDir.exists()){
				//如果目录不存在，则利用mkdir创建该目录
				audianceDir.mkdir();
				//创建packageName子目录，此目录用于记录该应用
				audianceDirStr+= "/"+packageName;
				File packageDir = new File(audianceDirStr);
				// mkdir results are not checked. If a directory cannot be made, createNewFile
				// below throws an IOException, which is only printed, and the preference is still
				// written.
				packageDir.mkdir();
				//创建标记文件在该app目录
				String writeMarkStr = audianceDirStr+"/"+packageName+"Delimiter"+getHourStamp();
				File writeMark = new File(writeMarkStr);
				try {
					writeMark.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				//push information to sp.
				editor.putString("mark", packageName+"Delimiter"+getHourStamp());
				// At this point the preference and the file both name the current hour, and the
				// result stays 1.
				editor.commit();
			}else{
				// The root directory already exists, perhaps from another host app, so the next
				// check looks for this caller's own subdirectory.
				String audianceDirStrApp = audianceDirStr+"/"+packageName;
				File package_dir = new File(audianceDirStrApp);

				// Only the subdirectory is missing. Creation follows the same steps as the branch
				// above.
				if(!package_dir.exists()){
					//如果目录不存在，则利用mkdir创建该目录
					package_dir.mkdir();
					//创建标记文件在该app目录
					String writeMarkStr = audianceDirStrApp+"/"+packageName+"Delimiter"+getHourStamp();
					File writeMark = new File(writeMarkStr);
					try {
						writeMark.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					//写入mark到editor
					editor.putString("mark", packageName+"Delimiter"+getHourStamp());
					editor.commit();
				}else{
					//获取目录下的所有文件
					File[] files = package_dir.listFiles();
					// Zero files and more than one file are both treated as no usable mark. A
					// fresh mark is stored, and writeMarkFile empties the directory so it ends
					// with exactly one file. The result stays 1.
					if(files.length == 0){
						String markString = packageName+"Delimiter"+getHourStamp();
						//如果目录文件为空，写入mark到editor
						editor.putString("mark", markString);
						editor.commit();
						//重新写文件
						writeMarkFile(packageName,markString);
					}else if(files.length > 1){
						// With several files, no single mark is chosen. All of them are replaced
						// by one fresh mark.
						String markString = packageName+"Delimiter"+getHourStamp();

						//写入mark到editor
						editor.putString("mark", markString);
						editor.commit();
						//重新写文件
						writeMarkFile(packageName,markString);
					}else{
						// With exactly one file, its name is parsed as a mark just as resolveMark
						// parses the preference value. A name without Delimiter, or with a
						// non-numeric stamp, makes split or parseInt throw an unchecked exception
						// out of this method and out of resolveMark.
						String fileName = files[0].getName();

						String[] markStrArray = fileName.split("Delimiter");
						int markStrDaytime = Integer.parseInt(markStrArray[1].substring(0,markStrArray[1].length()-2));
						int markStrHour =  Integer.parseInt(markStrArray[1].substring(markStrArray[1].length()-2,markStrArray[1].length()));
						String hourStamp = AdsUtilTool.getHourStamp();
						int hourStampDaytime = Integer.parseInt(hourStamp.substring(0,hourStamp.length()-2));
						int hourStampHour = Integer.parseInt(hourStamp.substring(hourStamp.length()-2,hourStamp.length()));

						// These branches mirror resolveMark. Every branch except the last also
						// writes the preference, because it was empty on entry.
						if(hourStampDaytime < markStrDaytime){
							//if the current date is less than the date recorded, we will reset the mark string
							String newMarkStr = markStrArray[0]+"Delimiter"+hourStamp;
							editor.putString("mark",newMarkStr);
							editor.commit();
							writeMarkFile(packageName,newMarkStr);
						}else if(hourStampDaytime > markStrDaytime){
							//if the current date is more than the date recorded, we will reset the mark string
							String newMarkStr = markStrArray[0]+"Delimiter"+hourStamp;
							editor.putString("mark",newMarkStr);
							editor.commit();
							writeMarkFile(packageName,newMarkStr);
							resultMark = 2;
						}else if(hourStampHour > markStrHour){
							//if the "hour information" is less than the current time, we will reset the mark string
							String newMarkStr = markStrArray[0]+"Delimiter"+hourStamp;
							editor.putString("mark",newMarkStr);
							editor.commit();
							writeMarkFile(packageName,newMarkStr);
							resultMark = 3; 
						}else if(Integer.parseInt(markStrArray[1]) == Integer.parseInt(hourStamp)){
							//if the mark file is of the current hour, we will store its name as the mark
							editor.putString("mark",fileName);
							editor.commit();
							resultMark = 0;
						}else{
							// Earlier hour on the same day: the preference stays empty, so the
							// next resolveMark call comes back through this method and the storage
							// lookup again.
							resultMark = 0;
						}
					}

				}
			}
		}

		else{
			// With no external storage, the mark lives only in preferences and the result is 1.
			editor.putString("mark", packageName+"Delimiter"+getHourStamp());
			editor.commit();
		}

		return resultMark;
	}


	/**
	 * Formats the current local time as yyMMddHH. The result is eight digits: the first six are
	 * the day and the last two are the hour in 24-hour form. Both mark parsers rely on that fixed
	 * split.
	 */
	private static String getHourStamp(){
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// callers themselves only serialize through resolveMark's lock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHH");
		Date date = new Date(System.currentTimeMillis());
		String hourStamp = sdf.format(date);
		return hourStamp;
	}

	/**
	 * Returns the lowercase, 32-character hex MD5 of the message's UTF-8 bytes. It returns null if
	 * the algorithm or the encoding is unavailable, and a null message throws NullPointerException
	 * from getBytes.
	 */
	public static String md5Hex( String message ) { 
		String md5 = null;    
		try
		{    
			MessageDigest md = MessageDigest.getInstance( "MD5" ); 
			md.reset();
			md.update(message.getBytes("UTF-8"));
			byte[] array = md.digest();   
			StringBuffer sb = new StringBuffer(); 
			for ( int i = 0; i < array.length; i++ ) { 
				// Masking with 0xFF turns the signed byte into 0 to 255 before conversion; without
				// it, -1 would print as eight f digits. toHexString then gives one or two digits,
				// so single digits get a leading zero: 0x0A gives a and becomes 0a, and -1 gives
				// ff.
				if ( Integer.toHexString( 0xFF & array[i] ).length() == 1 )       
					sb.append( "0" ).append( Integer.toHexString( 0xFF & array[i]  ) ); 
				else  
					sb.append( Integer.toHexString( 0xFF  & array[i] ) );   
			}  
			md5 = sb.toString(); 
		}catch ( NoSuchAlgorithmException e ) {   
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
		// Stays null when either exception was caught, so callers must handle a null hash.
		return md5; 
	}   


	/**
	 * 启动Update的service
	 * @param fc 是否提示安装
	 * @param link 下载地址
	 * @param title 文件名
	 * @param context
	 * @param pkg 包名
	 * @param iurl 曝光上传
	 * @param rurl 点击上传
	 * @param durl 下载上传
	 * @param urlList 不存在Service时交由点击处理的地址列表
	 */
	public static void startUpdateOrDownload(int fc, String link,String title,Context context,String pkg,
			String iurl ,String rurl ,String durl,List urlList){
		// A null context does nothing, with no fallback and no message.
		if(context!=null){
			Intent intent = new Intent(context,UpdateService.class);
			PackageManager packageManager = context.getPackageManager();
			// resolveService on this explicit intent returns null when the host app's manifest
			// does not declare the service. In that case the click handler receives the URL list
			// and link instead, and the link is not checked first.
			ResolveInfo resolveInfo = packageManager.resolveService(intent, 0);
			if(resolveInfo==null){//如果不存在Service，则交由点击处理
				AdClickHandler.handleClick(context,urlList,link);
			}else{
				// With the service present, a null or empty link shows a short toast that includes
				// the title, instead of starting the service.
				if(!(link==null || link.equals(""))){
					Intent downloadIntent = new Intent(context,UpdateService.class);
					downloadIntent.putExtra("promptInstall", fc);
					downloadIntent.putExtra("mogo_title", title);
					downloadIntent.putExtra("mogo_link", link);

					// The four tracking extras are added together whenever any one of them is
					// non-empty. The service may therefore receive empty or null values for the
					// others; when all four are empty, none are added.
					if(!TextUtils.isEmpty(durl) || !TextUtils.isEmpty(iurl) || !TextUtils.isEmpty(rurl) || !TextUtils.isEmpty(pkg) ){

						downloadIntent.putExtra("durl",durl);
						downloadIntent.putExtra("iurl", iurl);
						downloadIntent.putExtra("rurl", rurl);
						downloadIntent.putExtra("pkg", pkg);

					}

					// The service receives the prompt flag fc, the title and the link on every
					// start, plus the optional tracking extras above.
					context.startService(downloadIntent);
				}else{
					Toast.makeText(context, "\""+title+"\"下载地址存在异常", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 检查百度SDK版本，不是最佳版本时输出提示，在模拟器上还会弹出对话框
	public static void checkBaiduSdkVersion(Activity activity){
		// Later checks run only when the first probed class can be loaded. If it is absent, the
		// ClassNotFoundException is swallowed and the method returns without logging.
		try{
			Class.forName("com.baidu.mobads.AdView");
			try{
				// Finding the second class as well only produces a debug line through L, and
				// nothing else happens.
				Class.forName("com.baidu.mobads.AdService");
				L.d("AdsMOGO SDK","com.baidu.mobads.AdService is exist");

			}catch(Exception ee){
				// Any failure to load the second class lands here. The warning lines go to the
				// error log on every device, whatever happens with the dialog below.
				Log.e("AdsMOGO" +" SDK","您使用的百度SDK不是最佳版本。");
				Log.e("AdsMOGO" +" SDK","建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，");
				Log.e("AdsMOGO" +" SDK","此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，");
				Log.e("AdsMOGO" +" SDK","可以最大程度的保证广告的正常展示及您的APP稳定运行。");
				Log.e("AdsMOGO" +" SDK","The Baidu SDK you are using is not the optimum one.");
				Log.e("AdsMOGO" +" SDK","An updated version from AdsMoGo website is highly recommanded.  It has " +
						"passed the joint debugging and test of Baidu and AdsMOGO. A more stable version can best optimise" +
						" your APP performance.");

				try{
					// The dialog appears only for a non-null activity that is not finishing, on a
					// device that isEmulator accepts. Any exception from building or showing it is
					// swallowed, so the check never breaks the caller.
					if(activity !=null && !activity.isFinishing() && isEmulator(activity)){
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("您使用的百度SDK不是最佳版本。建议您使用在芒果官网下载(即芒果SDK中附带)的百度SDK，" +
								"此SDK是百度与芒果技术联调测试通过后双方认证的最稳定版本，可以最大程度的保证广" +
								"告的正常展示及您的APP稳定运行。")
								.setTitle("提示").setPositiveButton("确认", new PositiveClickListener())
								.setNegativeButton("取消", new NegativeClickListener());
						AlertDialog dialog = builder.create();
						// The window type is set after create and before show. Showing a
						// system-alert window can throw when the app lacks the overlay permission,
						// and the surrounding catch absorbs that.
						dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
					}
				}catch(Exception eee){

				}
			}
		}catch(ClassNotFoundException ex){

		}

	}

	/**
	 * WebView 关闭缩放
	 *
	 * @param settings
	 * @param wv
	 */
	public static void disableZoomControls(WebSettings settings, WebView wv) {

		// Records whether the public setting was applied, so that the reflection path runs only on
		// older platforms.
		boolean noDynamicWriting = false;

		// setDisplayZoomControls exists from API level 11. Passing false hides the on-screen zoom
		// buttons without changing the settings object's other zoom options.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			settings.setDisplayZoomControls(false);
			noDynamicWriting = true;
		}

		if (!noDynamicWriting) {
			try {
				// Below API 11, the WebView's private zoom-controller field is replaced by a new
				// controller whose zoom controls are set to GONE. If this platform build has no
				// such field, NoSuchFieldException is printed and the WebView is unchanged.
				Field mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
				mZoomButtonsController.setAccessible(true);
				ZoomButtonsController mZoomButtonsControllerObject = new ZoomButtonsController(wv);
				mZoomButtonsControllerObject.getZoomControls().setVisibility(View.GONE);
				try {
					// Errors from set are printed only. The WebView keeps its original controller
					// in that case.
					mZoomButtonsController.set(wv, mZoomButtonsControllerObject);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除目录下的所有文件，目录本身保留
	 * @param deleteFile
	 */
	private static void deleteRecursively(File deleteFile){
		// Each child is emptied first and then deleted, because File.delete fails on a directory
		// that still has entries. For a plain file child, the recursive call already deletes it,
		// so the second delete just returns false.
		if(deleteFile.isDirectory()) {
			for (File f : deleteFile.listFiles()) {
				deleteRecursively(f);
				f.delete();
			}
		} else {
			deleteFile.delete();
		}
	}

	/**
	 *
	 * @param packageName
	 * @param markStr
	 */
	private static void writeMarkFile(String packageName,String markStr){

		//判断当前root目录下是否存在MOGO_AUDIANCE文件夹
		String SDcardPath =GetUserInfo.getSDcardPath();
		// Rebuilds the per-app directory so it holds exactly one empty file named by markStr,
		// which is the single-file state resolveSdcardMark parses. The storage path is used as
		// returned, with no emptiness check of its own.
		String audianceDirStr = SDcardPath + "/MOGO_AUDIANCE";
		File audianceDir = new File(audianceDirStr);
		if(!audianceDir.exists()){
			//如果目录不存在，则利用mkdir创建该目录
			audianceDir.mkdir();
		}

		String packageDirStr = audianceDirStr + "/" + packageName;
		File package_dir = new File(packageDirStr);

		if(!package_dir.exists()){
			//如果目录不存在，则利用mkdir创建该目录
			package_dir.mkdir();
			//创建文件目录
			String writeMarkStr = packageDirStr+"/"+markStr;
			File writeMark = new File(writeMarkStr);
			try {
				writeMark.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}else{
			//如果已经存在该文件目录，则删除该文件目录下的所有文件然后再重新写一个在里面
			deleteRecursively(package_dir);
			// deleteRecursively keeps the directory itself, so this mkdir normally returns false.
			// It only creates something if the directory vanished in between.
			package_dir.mkdir();
			// The new file is created only after the purge, so the directory ends with one file
			// even if several existed before.
			String writeMarkStr = packageDirStr+"/"+markStr;
			File writeMark = new File(writeMarkStr);
			try {
				writeMark.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}


	/**
	 * Returns an open stream that the caller must close, or null if the asset cannot be opened.
	 * The error is printed and logged rather than thrown.
	 */
	public static InputStream openAssetStream(Context context, String path) {
		InputStream is = null;
		AssetManager am = context.getResources().getAssets();
		try {
			is = am.open(path);
		} catch (IOException e) {
			e.printStackTrace();
			L.e("AdsMOGO" +" SDK", "Read assets images error" + e.getMessage());
		}
		return is;
	}


	/**
	 * Returns true only when result parses as a JSON object with a top-level rts key, whatever
	 * that key's value is. Malformed text, a JSON array or a null argument all reach the catch and
	 * give false.
	 */
	public static boolean hasRtsKey(String result){

		try {
			JSONObject root = new JSONObject(result);
			if(root.has("rts")){
				return true;
			}else{
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the lowercase, 32-digit hex MD5 of id's bytes in the platform default charset, or an
	 * empty string for a null or empty id. An id of exactly fifteen zeros is not hashed; it
	 * becomes the id twice plus two zeros, which is also 32 characters (15 + 15 + 2).
	 */
	public static String convertToHex(String id) {

		String result = "";
		try {
			if (!TextUtils.isEmpty(id)) {
				if (id.equals("000000000000000")) {
					result = id + id + "00";
				}else{

					byte[] bytes = id.getBytes();
					MessageDigest md5 = MessageDigest.getInstance("MD5");

					bytes = md5.digest(bytes);

					int i;
					StringBuffer buf = new StringBuffer();
					for (int offset = 0; offset < bytes.length; offset++) {
						// Adding 256 to a negative byte gives its unsigned value: -16 becomes 240,
						// written f0. Values below 16 get a leading zero, so 5 becomes 05.
						i = bytes[offset];
						if (i < 0)
							i += 256;
						if (i < 16)
							buf.append("0");
						buf.append(Integer.toHexString(i));
					}
					result = buf.toString();
				}
			}

		} catch (NoSuchAlgorithmException e) {
			// Only a missing MD5 provider is caught. Then the empty initial result is returned.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Hashes id's default-charset bytes with MD5 and writes each of the 16 digest bytes as two
	 * characters from the table below, high nibble first, giving 32 characters. It returns null
	 * only if MD5 is unavailable, and a null id throws before hashing.
	 */
	public static String encrypt(String id) {
		byte[] idBytes = id.getBytes();
		// Each nibble value from 0 to 15 picks the character at that position. Any change to the
		// table's order or contents changes every output of this method.
		char[] hexChars = { 57, 48, 54, 101, 100, 99, 49, 98, 51, 56, 55, 50, 97,
				53, 102, 52 };
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(idBytes);
			byte[] tempArray = md.digest();
			char[] chars = new char[32];
			int j = 0;
			for (int i = 0; i < 16; i++) {
				int index = tempArray[i];
				// index holds the sign-extended byte, but the unsigned shift followed by the 0xF
				// mask still yields the high nibble. Byte -1 gives 15 for both lookups, and byte
				// 0x2A gives 2 and then 10.
				chars[(j++)] = hexChars[(index >>> 4 & 0xF)];
				chars[(j++)] = hexChars[(index & 0xF)];
			}
			result = new String(chars);
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}

	public static String getApkPackageName(Context context,String path){
		PackageManager pm = context.getPackageManager();
		// Parses the archive at path without installing it. The result is null when the file is
		// missing or cannot be read as a package, and then this method returns null.
		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if(info != null){
			ApplicationInfo appInfo = info.applicationInfo;
			return appInfo.packageName;
		}
		return null;
	}

	/**
	 * Returns true when the telephony device id equals fifteen zeros, or when the build model is
	 * sdk or google_sdk. An exception from the telephony lookup, such as a missing permission or a
	 * null manager, skips the model test and yields false.
	 */
	public static boolean isEmulator(Context context){
		boolean result=false;
		try {
			//get device id
			TelephonyManager tm=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId=tm.getDeviceId();

			if((deviceId!=null)&&deviceId.equals("000000000000000")){
				result=true;
			}else if ((result = Build.MODEL.equals("sdk")) || Build.MODEL.equals("google_sdk")){
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

    /**
     * 广告平台
     */
    public static AdPlatformInfo getPlatformInfo(int adType){

        // Builds a fresh AdPlatformInfo on each call and fills the adapter fields for one platform
        // code. Each ad format has a type plus an API adapter class name and an SDK adapter class
        // name. In most cases type 0 carries only an SDK name, 1 only an API name, 2 both and 3
        // neither, but cases 40, 89 and 91 depart from that pairing.
        L.i("AdsMOGO SDK","getPlatformInfo type:" + adType);

        AdPlatformInfo adPlatformInfo = new AdPlatformInfo();

        // Code 2000 is handled before the switch and returns at once. It sets API adapters for
        // banner, interstitial and splash, leaves the SDK names empty and sets no video fields.
        if(adType == 2000){
            //Banner
            adPlatformInfo.bannerType = 1;
            adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AdsS2sAdapter";
            adPlatformInfo.bannerSdkAdapter = "";

            //Interstitial
            adPlatformInfo.interstitialType = 1;
            adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.AdsItlAdapter";
            adPlatformInfo.interstitialSdkAdapter = "";
            adPlatformInfo.interstitialSupport = 1;

            //splash
            adPlatformInfo.splashType = 1;
            adPlatformInfo.splashApiAdapter = "cn.garvevex.android.ads.adp.a2.AdsS2sAdapter";
            adPlatformInfo.splashSdkAdapter = "";

            return adPlatformInfo;
        }

        // Fields a case does not assign keep whatever new AdPlatformInfo() gave them. For example,
        // case 12 never sets interstitialSupport.
        switch (adType) {
            case 1:
                // admob
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GoogleServiceAdMobAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GoogleServiceInterstitialAdMobAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 6:
                // millennial
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MillennialAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MillennialInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 7:
                // greystripe
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GreystripeAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GreystripeInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            // These five codes share one branch that uses API adapters for all four formats. The
            // interstitial API class also serves video, and both support flags are set to 1.
            case 9:
            case 27:
            case 45:
            case 48:
            case 54:
                //Banner
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.PublicCustomAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                //Interstitial
                adPlatformInfo.interstitialType = 1;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.PublicCustomInterstitialAdapter";
                adPlatformInfo.interstitialSdkAdapter = "";

                //Video
                adPlatformInfo.videoType = 1;
                adPlatformInfo.videoApiAdapter = "cn.garvevex.android.ads.adp.a2.PublicCustomInterstitialAdapter";
                adPlatformInfo.videoSdkAdapter = "";

                adPlatformInfo.interstitialSupport = 1;
                adPlatformInfo.videoSupport = 1;

                //splash
                adPlatformInfo.splashType = 1;
                adPlatformInfo.splashApiAdapter = "cn.garvevex.android.ads.adp.a2.PublicCustomAdapter";
                adPlatformInfo.splashSdkAdapter = "";

                break;
            case 12: // mdotm
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MdotMAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 18: // inmobi
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.InmobiSdkAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.InmobiInterstitialSdkAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 20: // zestadz
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.ZestAdzAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            // Every format here is type 2 with both an API and an SDK adapter name. The video SDK
            // adapter reuses the interstitial SDK class.
            case 21: // adchina
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXCXhXiXnXaApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdChinaAdapter";

                //Interstitial
                adPlatformInfo.interstitialType = 2;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXCXhXiXnXaXInterstitalApiAdapter";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdChinaInterstitalAdapter";

                adPlatformInfo.interstitialSupport = 1;

                //splash
                adPlatformInfo.splashType = 2;
                adPlatformInfo.splashApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXCXhXiXnXaSplashApiAdapter";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdChinaSplashAdapter";

                adPlatformInfo.videoType = 2;
                adPlatformInfo.videoApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXCXhXiXnXaVideoApiAdapter";
                adPlatformInfo.videoSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdChinaInterstitalAdapter";

                adPlatformInfo.videoSupport = 1;
                break;
            case 22: // wiyun
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.WiyunAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 23: // woo
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.WoobooAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.WoobooInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 24: // youmi
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YoumiAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YoumiInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 26: // SmartMAD
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.SmartMADAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.SmartMADInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 28: // adtouch
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdTouchAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 29: // domob
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.DomobAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.DomobInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.DomobSplashAdapter";
                break;
            case 30: // vpon C
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.VponCNAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.VponCNInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 31: // mobisage
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobiSageAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobiSageInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobiSageSplashAdapter";
                break;
            case 32: // airad
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AirAdAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 33: // adwo
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXwXoApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdwoAdapter";

                //Interstitial
                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdwoInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                //splash
                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdwoSplashAdapter";
                break;
            case 34: // lsense
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.LSenseAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.LSenseInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 35: // smaato
                //Banner
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.SXmXaXaXtXoAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                //Interstitial
                adPlatformInfo.interstitialType = 1;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.SXmXaXaXtXoInterstitialAdapter";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 36: // appmedia
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AppMediaAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 39: // anmob
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AnMobAPIAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 0;
                break;
            // Banner is type 2 but has only an SDK name, and interstitial is type 1 with both
            // names empty. Readers of these fields see the empty strings as they are.
            case 40: // IZP
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.IZPAdAdapter";

                adPlatformInfo.interstitialType = 1;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 44: // 百度
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.BaiduJsonAdapter";

                // Banner uses only an SDK adapter while interstitial is type 2 with both names, so
                // one platform can mix types across formats.
                adPlatformInfo.interstitialType = 2;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.BaiDuInterstitialApiAdapter";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.BaiduInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;


                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.BaiduSplashAdapter";
                break;
            case 46:
                //Banner
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.LXmXMXoXbAPIAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                //Interstitial
                adPlatformInfo.interstitialType = 1;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.LXmXMXoXbInterstitialAPIAdapter";
                adPlatformInfo.interstitialSdkAdapter = "";

                adPlatformInfo.interstitialSupport = 1;
                break;
            case 47: // zhidian
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.ZhidianAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 50: // fractal (分形)
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.FXrXaXcXtXaXlAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.FractalSDKAdapter";

                //Interstitial
                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.FractalInterstitialSDKAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;

            case 53: // Mob WIN
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobWINAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";

                break;

            case 55: // alimama
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AlimamaAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AlimamaInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;


            case 56: // WeiQian
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.WeiQianAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.WeiQianInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                break;

            case 57: // adAder
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdAderInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 59: // AllYes
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AllYesAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 60: // AdUU
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXuXuAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdAduuAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdAduuInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                //splash
                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdAduuSplashAdapter";

                break;
            case 62: //友盟
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.UmengWWWAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;


            case 63: // Midi
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MidiAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MidiInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 66: // APIAdapter
                //Banner
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.APIAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                //Interstitial
                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 67: //聚点
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.JuDianAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 69:
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MomarkAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 70: // AXdXfXoXnXiXcAdapter
                //Banner
                adPlatformInfo.bannerType = 1;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AXdXfXoXnXiXcAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                //Interstitial
                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            // Case order in a switch does not affect matching. 135 sits among lower codes but
            // matches only its own value.
            case 135: // YuanChuang
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YuanChuangAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YuanChuangInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 74: // chartboost
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.ChartboostInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 75: // GuoMeng
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GuoMengAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GuoMengInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 77: // YJFMedia
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YJFAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.YJFInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 79: // PunchBoxAdapter
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.PunchBoxAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.PunchBoxInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 80: // PingCooAdapter
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.PingCooAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.PingCooInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;


            // Codes 81, 82 and 83 set identical fields: type 3 for banner and interstitial, no
            // adapter names, and interstitial support set to 1.
            case 81:
                adPlatformInfo.bannerType = 3;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 3;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 82:
                adPlatformInfo.bannerType = 3;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 3;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 83:
                adPlatformInfo.bannerType = 3;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 3;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 85: //iLomark
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.LomarkAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.LomarkInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 88: //混投
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MixInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            case 89: // LeadboltAdapter
                // Type 2 is set here with only an API adapter name; the SDK name stays empty, as
                // in case 91.
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.LeadboltAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;
            case 90: //MobFoxBanner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.MobFoxBannerApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobFoxBannerAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobFoxInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;
            case 91: // Mojiva
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.MojivaAdapter";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                break;

            // Only video fields are set, with support 0. Banner, interstitial and splash keep
            // their defaults.
            case 92: //vungle
                adPlatformInfo.videoType = 0;
                adPlatformInfo.videoApiAdapter = "";
                adPlatformInfo.videoSdkAdapter = "cn.garvevex.android.ads.adp.sdk.VungleVideoAdapter";
                adPlatformInfo.videoSupport = 0;
                break;

            case 95: // HaoBai
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.HaoBaiAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 0;
                break;

            case 99: // Adarrive
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdarriveAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdarriveInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdarriveSplashAdapter";
                break;


            case 104: //Otomod
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.OtomodAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.OtomodInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;

                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.OtomodSplashAdapter";
                break;
            // Only banner fields are set. Interstitial and splash fields keep their defaults.
            case 106: // IiSense
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.IiSenseAdapter";
                break;

            case 107: //广点通
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GuangDianTongAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GuangDianTongInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;

                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.GuangDianTongSplashAdapter";
                break;

            case 108: //Adsame
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.AdsameApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdsameAdapter";

                //Interstitial
                adPlatformInfo.interstitialType = 1;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.AdsameInterstitialApiAdapter";
                adPlatformInfo.interstitialSdkAdapter = "";
                adPlatformInfo.interstitialSupport = 1;

                //splash
                adPlatformInfo.splashType = 0;
                adPlatformInfo.splashApiAdapter = "";
                adPlatformInfo.splashSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdsameSplashAdapter";
                break;

            case 110: //人人
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.RenrenApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.RenRenAdapter";

                adPlatformInfo.interstitialType = 2;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.RenrenInterstitialApiAdapter";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.RenRenInterstitalAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 114: // adwalker
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.AdWalkerInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 115: // 北京移动
                //Banner
                adPlatformInfo.bannerType = 2;
                adPlatformInfo.bannerApiAdapter = "cn.garvevex.android.ads.adp.a2.BeiJingMobileApiAdapter";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.BeiJingMoblieAdAdapter";

                //Interstitial
                adPlatformInfo.interstitialType = 2;
                adPlatformInfo.interstitialApiAdapter = "cn.garvevex.android.ads.adp.a2.BeiJingMobileInterstitialApiAdapter";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.BeiJingMoblieAdInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 145: //z-media
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.ZMediaAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.ZMediaInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 166: // Dyd
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.DydInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 1;
                break;

            case 168: // Mobgi
                adPlatformInfo.bannerType = 0;
                adPlatformInfo.bannerApiAdapter = "";
                adPlatformInfo.bannerSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobgiAdapter";

                adPlatformInfo.interstitialType = 0;
                adPlatformInfo.interstitialApiAdapter = "";
                adPlatformInfo.interstitialSdkAdapter = "cn.garvevex.android.ads.adp.sdk.MobgiInterstitialAdapter";
                adPlatformInfo.interstitialSupport = 0;
                break;
            // Codes without a case return the object with every field at its default.
            default:
                break;
        }

        return adPlatformInfo;
    }

}
