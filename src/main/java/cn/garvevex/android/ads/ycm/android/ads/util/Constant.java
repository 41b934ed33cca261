/*
 * Holds SharedPreferences key names and process-wide static state for the access token and sharing
 * data, plus a helper that gives the current Unix time in seconds.
 */
package cn.garvevex.android.ads.ycm.android.ads.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Constant {
	/**客户端SharedPreferences-AccessToken*/
	public final static String SP_ACCESSTOKEN = "spnameaccesstoken";//SharedPreferences-AccessToken
	/**
	 * Same string as SP_ACCESSTOKEN, so both names read and write one preference entry.
	 */
	public final static String SP_NAME_ACCESSTOKEN = "spnameaccesstoken";//SharedPreferences-AccessToken
	/**客户端SharedPreferences-分享内容*/
	public final static String SP_SHARE_ITEM = "spshareitem";//SharedPreferences-分享内容
	/**客户端SharedPreferences-追踪Id*/
	public final static String SP_TRACK_LEFT = "sptrackleft";//SharedPreferences-追踪Id
	
	
	/**AccessToken*/
	public static String ACCESS_TOKEN="";
	/**分享的平台*/
	public static List snsMap = null;
	/**自定义分享内容*/
	public static HashMap snsCustomContent = null;
	/**分享内容*/
	public static HashMap snsContent = null;
	
	public static long GetUnixTime(){ 
		// Integer division truncates, so 5,999 ms gives 5 s.
		return new Date().getTime() / 1000L;
		}       
}
