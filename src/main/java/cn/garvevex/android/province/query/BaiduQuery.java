/*
 * Queries traffic violations through a remote JSONP service in three steps that must run in order.
 * loadCaptcha fetches a captcha token and image address on a background thread and stores them in
 * fields. showCaptcha opens a dialog that collects the typed code into formParams. sendQuery
 * builds the query URL from the car details, the stored token and that code, then hands the
 * request to the inherited executeRequest. parseResults strips the JSONP wrapper and turns each
 * entry of data.lists into a QueryResult.
 */
package cn.garvevex.android.province.query;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度违章查询
 */
public class BaiduQuery extends QueryTask {
	
	private String captchaToken; // 验证码令牌
	
	/**
	 * Read only by showCaptcha, which passes it to the dialog as the image to display.
	 */
	private String captchaUrl; // 验证码图片地址
	
	/**
	 * Filled by the captcha dialog; sendQuery reads index 0, so an empty list makes get throw, and
	 * handleError receives that exception.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>(); // 表单数据。

	@Override
	protected List<QueryResult> parseResults(String resultStr) throws JSONException {
		// Stays null when the body lacks the jQuery prefix; a non-zero status instead returns an
		// empty list.
		List<QueryResult> results = null;
		// 返回结果是jsonp格式，不是json
		if (resultStr.startsWith("jQuery")) {
			results = new ArrayList<QueryResult>();
			// Keeps the text from the first '{' to the last '}' inclusive, so cb_1({"status":0})
			// becomes {"status":0}; if a brace is missing, substring throws.
			resultStr = resultStr.substring(resultStr.indexOf("{"), resultStr.lastIndexOf("}") + 1);
			resultStr = HttpHelper.decodeUnicode(resultStr);
			JSONObject obj = new JSONObject(resultStr);
			// optInt returns 0 for a missing status, so a body without one is read as success.
			int status = obj.optInt("status");
			if (status == 0) {
				obj = obj.optJSONObject("data");
				JSONArray jsonArray = obj.optJSONArray("lists");
				// A missing lists array leaves the result list empty instead of failing.
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.optJSONObject(i);
						String wfsj = jsonObj.optString("time");
						String wfdd = jsonObj.optString("address");
						String wfxw = jsonObj.optString("violation_type");
						String wfjf = jsonObj.optString("point");
						String fkje = jsonObj.optString("fine");
						String fxjg = jsonObj.optString("agency");
						
						// Only a handled value of 0, or a missing field read as 0, maps to 未处理;
						// any other number maps to 已处理.
						String clzt = jsonObj.optInt("handled") == 0 ? "未处理" : "已处理";
						
						QueryResult result = new QueryResult();
						result.setWfsj(wfsj);
						result.setWfdd(wfdd);
						result.setWfxw(wfxw);
						result.setWfjf(wfjf);
						result.setFkje(fkje);
						result.setFxjg(fxjg);
						result.setClzt(clzt);
						results.add(result);
					}
				}
			}
		}
		return results;
	}

	// 加载验证码
	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Callback name for the cb parameter: jQuery1, then 20 random digits, an
					// underscore and the current time in milliseconds, for example jQuery1<20
					// digits>_1700000000000.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					String timestamp = String.valueOf(System.currentTimeMillis());
					String queryUrl = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, timestamp);
					String referer = "https://www.baidu.com/";
					HttpGet request = HttpHelper.createGet(queryUrl, referer);
					HttpResponse response = HttpHelper.createClient(context).execute(request);
					// If the task was cancelled while the request ran, the thread ends without
					// storing captcha fields or calling onCaptchaLoaded.
					if (cancelled) return;
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String resultStr = EntityUtils.toString(response.getEntity(), "UTF-8");
						resultStr = resultStr.substring(resultStr.indexOf("{"), resultStr.lastIndexOf("}") + 1);
						JSONObject obj = new JSONObject(resultStr);
						// Both fields must be set before onCaptchaLoaded; sendQuery later
						// sends captchaToken as the token parameter.
						captchaToken = obj.optJSONObject("data").optString("code");
						captchaUrl = obj.optJSONObject("data").optString("img_url");
						progressDialog.dismiss();
						onCaptchaLoaded();
					} else { // 获取验证码失败
						// A non-200 status becomes a QueryException, so it reaches handleError by
						// the same path as network and JSON errors.
						throw new QueryException();
					}
				} catch (Exception e) {
					// Every exception from the try block ends here on the worker thread, including
					// a missing brace or a missing data object.
					handleError(e);
				}
			}
		}).start();
	}

	// 显示验证码
	@Override
	protected void showCaptcha() {
		String queryUrl = "https://www.baidu.com/";
		String captchaParam = "yzm";
		// The dialog is given formParams; sendQuery reads its first entry as the typed code.
		QueryFormViews.showCaptchaDialog(context, this, formParams, captchaUrl, queryUrl, captchaParam, null);
	}

	// 开始查询
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// The city parameter is fixed and is not taken from carInfo.
					String city = URLEncoder.encode("yangzhou", "UTF-8");
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// The typed code is URL-encoded like the car fields, while captchaToken is
					// inserted into the URL as it is.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());
					String queryUrl = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s", cb, city, hphm, hpzl, engine, body, captchaToken, vcode, timestamp);
					String referer = "https://www.baidu.com/";
					HttpGet request = HttpHelper.createGet(queryUrl, referer);
					// Unlike YanchengQuery, this method does not read the response itself; the
					// inherited executeRequest receives the request and the UTF-8 encoding.
					executeRequest(request, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

}
