/*
 * Shared base for the Renren adapters: it builds an encrypted request body describing the device
 * and posts it, decrypting the reply. buildRequestParams reads activity, adsConfigCenter,
 * userAgent and density, so a subclass must assign these first, as the interstitial adapter's
 * handle() does. It gathers device ids, screen size, orientation, location, network and operator
 * codes into JSON, DES-CBC encrypts it with a fixed key and the iv field, and Base64-encodes the
 * result. requestPost sends form parameters with TIMEOUT_TIME connect and read timeouts and
 * reverses the same encoding on a 200 reply. Failures return null or a default code instead of
 * throwing.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.encryption.RenrenBase64;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.L;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * renren adapter父类,加载Banner和插屏广告公用
 * 
 */
public class RenrenSuperAdapter extends AdsAdapter {

	protected Activity activity;
	/* 配置信息接口对象 */
	protected AdsConfigInterface configInterface;
	/* 配置中心 */
	protected AdsConfigCenter adsConfigCenter;
	/* useragent */
	protected String userAgent;
	/* html广告内容 */
	protected String htmlContent;
	/* 屏幕宽高 */
	private int screenWidth, screenHeight;
	/** webview分辨率比例 */
	protected double density;

	public RenrenSuperAdapter(AdsConfigInterface adsMogoConfig, Ration ration) {
		super(adsMogoConfig, ration);
	}

	/** 获取手机串号 */
	private static String getSerialNumber() {
		String serialNumber = "";
		try {
			// SystemProperties is a hidden class, so it is reached by reflection; get(key,
			// default) yields "unknown" when the property is absent, while any reflection failure
			// leaves the empty string.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serialNumber = (String) (get.invoke(c, "ro.serialno", "unknown"));
		} catch (Exception ignored) {
		}
		return serialNumber;
	}

	/** urlencode */
	private static String urlEncode(String value) {
		try {
			// utf-8 is always supported, so the catch never runs in practice; if it did, the value
			// would come back unencoded.
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return value;
	}

	/**
	 * des加密
	 * 
	 * @param message
	 * @param key
	 * @return
	 */
	private byte[] encryptDes(byte[] message, byte[] key) {
		// Returns null when either input is null or any crypto step fails, which
		// buildRequestParams then hands to Base64. DESKeySpec reads the first 8 key bytes and
		// throws if there are fewer. With PKCS5 padding the output rounds up to the next multiple
		// of 8 above the input length, for example 20 bytes become 24 and 16 become 24.
		byte[] cipherText = null;
		if (message != null && key != null) {
			try {
				DESKeySpec desKeySpec = new DESKeySpec(key);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher;
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				cipherText = cipher.doFinal(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cipherText;
	}

	/** des初始向量 */
	private byte[] iv = { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * 获取网络类型
	 * 
	 * @param context
	 * @return 1：WIFI 2：2G 3：3G 4：无网络或其他移动网络，其余为网络类型名
	 */

	private static String getNetworkType(Context context) {
		// Codes are "1" for wifi, "2" for 2G, "3" for 3G and LTE, and "4" for no network or an
		// unlisted mobile subtype; any other active type, such as a non-mobile, non-wifi one, is
		// returned as its type name unchanged.
		String netType = "4";
		try {
			ConnectivityManager mConnivMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnivMgr.getActiveNetworkInfo();
			if (info != null) {
				netType = info.getTypeName();
				if (netType.equalsIgnoreCase("mobile")) {
					switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_EDGE:// 2G
					case TelephonyManager.NETWORK_TYPE_GPRS:// 2G
					case TelephonyManager.NETWORK_TYPE_CDMA:// cdma2G
					case TelephonyManager.NETWORK_TYPE_1xRTT:// cdma2G
					case TelephonyManager.NETWORK_TYPE_IDEN:// 2G
						netType = "2";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:// 3G
					case TelephonyManager.NETWORK_TYPE_EVDO_0:// 3G
					case TelephonyManager.NETWORK_TYPE_EVDO_A:// 3G
					case TelephonyManager.NETWORK_TYPE_HSDPA:// 3G
					case TelephonyManager.NETWORK_TYPE_HSUPA:// 3G
					case TelephonyManager.NETWORK_TYPE_HSPA:// 3G
					case TelephonyManager.NETWORK_TYPE_EVDO_B:// 3G
					case TelephonyManager.NETWORK_TYPE_EHRPD:// 3G
					case TelephonyManager.NETWORK_TYPE_HSPAP:// 3G
						netType = "3";
						break;
					// LTE is deliberately reported with the same "3" code as the 3G subtypes.
					case TelephonyManager.NETWORK_TYPE_LTE:// 3.9G
						netType = "3";
						break;
					default:
						netType = "4";
						break;
					}
				} else if (netType.equalsIgnoreCase("wifi")) {
					netType = "1";
				}
			} else {
				netType = "4";
			}
		} catch (Exception e) {
		}
		return netType;
	}

	/**
	 * des解密
	 * 
	 * @param message
	 * @param key
	 * @return
	 */
	private byte[] decryptDes(byte[] message, byte[] key) {
		byte[] clearText = null;
		if (message != null && key != null) {
			try {
				DESKeySpec desKeySpec = new DESKeySpec(key);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher;
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
				clearText = cipher.doFinal(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clearText;
	}

	/** 获取网络运营商 */
	private static int getOperatorType(Context context) {
		// Maps IMSI prefixes to codes: 46000 or 46002 give 1, 46001 gives 2, 46003 gives 3,
		// anything else 4. If getImsi throws or returns null, the catch keeps the default of 4.
		int mobile_operator = 4;
		try {
			String imsi = GetUserInfo.getImsi(context);
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				mobile_operator = 1;
			} else if (imsi.startsWith("46001")) {
				mobile_operator = 2;
			} else if (imsi.startsWith("46003")) {
				mobile_operator = 3;
			} else {
				mobile_operator = 4;
			}
		} catch (Exception e) {

		}
		return mobile_operator;
	}

	/**
	 * 获取UA
	 */
	protected final String getUserAgent(Context context) {
		// A throwaway WebView is built only to read its default user agent string, which is
		// URL-encoded before it is stored in userAgent and sent.
		return urlEncode(new WebView(context).getSettings().getUserAgentString());
	}

	/**
	 * 构造请求参数, 包括设备信息、位置、ua等, json格式, des加密后base64编码
	 * 
	 * @param publisherid
	 * @param adzoneid
	 */
	protected final String buildRequestParams(String publisherid, String adzoneid) {
		String landscape = "0";
		if (AdsScreenCalc.getScreenIsHorizontal(activity)) {
			landscape = "1";
		} else {
			landscape = "0";
		}
		String longtitude = "0";
		String latitude = "0";
		// Expects "latitude,longitude"; an empty value or one without a comma leaves both at "0".
		String longtitudeAndLatitude = adsConfigCenter
				.getLatitudeAndlongitude();
		if (!TextUtils.isEmpty(longtitudeAndLatitude)) {
			String[] array = longtitudeAndLatitude.split(",");
			if (array.length > 1) {
				latitude = array[0];
				longtitude = array[1];
			}
		}
		int[] widthAndHeight = AdsScreenCalc.getWidthAndHeight(activity);
		// In landscape the two entries are swapped, so for an array {480, 800} width becomes 800
		// and height 480, while portrait gives width 480 and height 800. With fewer than two
		// entries the fields keep their earlier values, 0 on first use.
		if (widthAndHeight.length > 1) {
			if (landscape.equals("1")) {
				screenWidth = widthAndHeight[1];
				screenHeight = widthAndHeight[0];
			} else {
				screenWidth = widthAndHeight[0];
				screenHeight = widthAndHeight[1];
			}
		}

		String params = null;
		try {
			JSONObject jSONObject = new JSONObject();
			jSONObject.put("mac", GetUserInfo.getIDByMAC(activity));
			jSONObject.put("uniqid", GetUserInfo.getImei(activity));
			jSONObject.put("sn", getSerialNumber());
			jSONObject.put("deviceid", GetUserInfo.getImei(activity));
			jSONObject.put("androidid", GetUserInfo.getAndroidId(activity));
			jSONObject.put("model", android.os.Build.MODEL);
			jSONObject.put("brand", android.os.Build.BRAND);
			jSONObject.put("osVersion", "Android "
					+ android.os.Build.VERSION.RELEASE);
			jSONObject.put("width", screenWidth);
			jSONObject.put("height", screenHeight);
			L.d("AdsMOGO SDK", "density:"+density);
			jSONObject.put("screen_scale", density);
			jSONObject.put("landscape", landscape);
			jSONObject.put("access_type", getNetworkType(activity));
			jSONObject.put("mobile_operator", getOperatorType(activity));
			jSONObject.put("appVersion", "mogo1.5.0");
			jSONObject.put("longtitude", longtitude);
			jSONObject.put("latitude", latitude);
			// "t" is the current time in milliseconds, so each request body differs even for the
			// same device.
			jSONObject.put("t", System.currentTimeMillis());
			jSONObject.put("publisherid", publisherid);
			jSONObject.put("adzoneid", adzoneid);
			jSONObject.put("ua", userAgent);
			// The JSON string is turned into bytes in the platform default charset before
			// encryption; any exception here leaves params null, which the caller must handle.
			params = RenrenBase64.encode(encryptDes(jSONObject.toString()
					.getBytes(), "CHANGEME".getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			L.d("AdsMOGO SDK", "renren api getRequestParams e:"+e.getMessage());
		}
		return params;
	}

	@Override
	public Ration click() {
		// The base keeps click(), finish() and handle() as no-ops for subclasses to override.
		return null;
	}

	@Override
	public void finish() {

	}

	@Override
	public void handle() {

	}

	/**
	 * 请求post
	 * 
	 * @param aUrl
	 * @param params
	 * 
	 * */
	protected final String requestPost(final String aUrl, final ArrayList params) {
		// Each call builds its own client with both timeouts set to TIMEOUT_TIME, and the finally
		// block shuts its connection manager down, so no connection outlives the call.
		HttpParams resultParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(resultParams,
				TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(resultParams,
				TIMEOUT_TIME);
		HttpClient client = new DefaultHttpClient(resultParams);
		HttpPost post = new HttpPost(aUrl);
		String result = null;
		try {
			// UrlEncodedFormEntity requires the raw list to hold NameValuePair entries.
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			// A non-200 status or an empty body returns null; a body that cannot be decoded or
			// decrypted ends in the catch and also returns null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String temp = EntityUtils.toString(response.getEntity());
				if (!TextUtils.isEmpty(temp)) {
					result = new String(decryptDes(RenrenBase64.decode(temp), "CHANGEME".getBytes()));
				}
			} else {
				L.e("AdsMOGO SDK", "renren api StatusCode :" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("AdsMOGO SDK", "renren api  err:" + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
