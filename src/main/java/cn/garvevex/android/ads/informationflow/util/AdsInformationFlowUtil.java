/*
 * Holds constants for information-flow ads (type codes, report URL templates, SDK version) and a
 * helper that turns a string into a 32-character lowercase hex MD5 digest.
 */
package cn.garvevex.android.ads.informationflow.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdsInformationFlowUtil {
	public static final int InformationFlow_AD = 13;
	public static final int MOGO_INFORMATIONFLOW_IMAGE = 1;                    // 图片
	public static final int MOGO_INFORMATIONFLOW_IMAGE_TEXT = 2;               // 图片 + 文字
	public static final int MOGO_INFORMATIONFLOW_HTML = 6;               // HTML
	public static final int MOGO_INFORMATIONFLOW_GIF = 7;               		// 动态图
	public static final int MOGO_INFORMATIONFLOW_CUSTOM = 9;                   // 自定义

	/**
	 * Report URL templates for String.format, filled with nine arguments in order; the two
	 * templates differ only in host.
	 */
	public static final String urlexmet_adsmogo = "http://imp.adsmogo.com/exmet.ashx?appid=%s&nid=%s&appver=%s&country=%s&type=%s&adtype=%s&download=%s&favorite=%s&uuid=%s";
	public static final String urlexmet_himogo = "http://imp.himogo.com/exmet.ashx?appid=%s&nid=%s&appver=%s&country=%s&type=%s&adtype=%s&download=%s&favorite=%s&uuid=%s";
	public static final int VERSION = 315;
	public static final String VER = "1.4.1";
	public static final String ADMOGO = "AdsMOGO SDK";

	/**
	 * Returns "" for null or empty input, or when MD5 is unavailable; an input of fifteen zeros is
	 * not hashed but returned doubled with "00" appended.
	 */
	public static String convertToHex(String data) {
		try {
			if(!TextUtils.isEmpty(data)){
				if(data.equals("000000000000000")){
					return (data+data)+"00";
				}else{
					// getBytes uses the platform default charset, so non-ASCII input can hash
					// differently on devices with different charsets.
					byte[] byteData = data.getBytes();
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					byte[] md5Bytes=md5.digest(byteData);
					StringBuffer hexValue = new StringBuffer();  
					for (int i = 0; i < md5Bytes.length; i++) {     
						// Java bytes are signed, so -1 becomes 255 and gives "ff"; values below 16
						// get a leading zero, so 10 gives "0a" and each byte always yields two
						// digits.
						int val = md5Bytes[i];
						if (val < 0) {  
							val = 256 + val;  
						}  
						if (val < 16){
							hexValue.append("0");  
						}	
						hexValue.append(Integer.toHexString(val));
					} 
					return hexValue.toString();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
