/*
 * Fetches a captcha session from a JSONP endpoint, sends the car's details with the typed code as
 * a GET, and turns the JSONP reply into QueryResult rows. Both network steps run on worker
 * threads. Failures in either step are passed to handleError. The captcha token and image address
 * written by loadCaptcha are read later by showCaptcha and sendQuery, so those calls depend on a
 * loadCaptcha that completed.
 */
package cn.garvevex.android.province.baidu;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query against a JSONP endpoint. loadCaptcha stores token and imageUrl first, the captcha dialog
 * then fills params, and sendQuery sends both.
 */
public class BaiduQuery extends QueryTask {
	/**
	 * Session code read from data.code of the captcha reply and sent back as token beside the
	 * typed code. It stays null until a loadCaptcha reply is accepted.
	 */
	private String token;
	/**
	 * Handed to the captcha dialog together with the field name yzm; sendQuery reads only the
	 * value of entry 0.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	/**
	 * Captcha image address from data.img_url, loaded by the dialog with the search home page as
	 * referer.
	 */
	private String imageUrl;
	
	@Override
	protected List<QueryResult> parseResults(String result) throws JSONException {
		List<QueryResult> resultList = null;
		// Replies are JSONP wrapped in the "jQuery…" callback named in sendQuery. Any other reply
		// returns null rather than an empty list.
		if (result.startsWith("jQuery")) {
			resultList = new ArrayList<QueryResult>();
			// Keeps the text from the first { to the last }, dropping the callback name and
			// parentheses; for example, jQuery1…_123({"status":0}) leaves {"status":0}.
			int begin = result.indexOf("{");
			int end = result.lastIndexOf("}")+1;
			result = result.substring(begin, end);
			result = HttpHelper.decodeUnicode(result);
			JSONObject resultObj = new JSONObject(result);
			// optInt gives 0 when status is absent, so a reply without status is parsed as
			// success; any non-zero status yields an empty list.
			if (resultObj.optInt("status") == 0) {
				JSONObject dataObj = resultObj.optJSONObject("data");
				JSONArray listArray = dataObj.optJSONArray("lists");
				// A data object without a lists array also leaves the list empty.
				if (listArray != null) {
					for (int i = 0;i < listArray.length();i++) {
						JSONObject wfObj = listArray.optJSONObject(i);
						String wfsj = wfObj.optString("time");// 违法时间
						String wfdd = wfObj.optString("address");// 违法地点
						String wfxw = wfObj.optString("violation_type");// 违法行为
						String wfjf = wfObj.optString("point");// 违法记分
						String fkje = wfObj.optString("fine");// 罚款金额
						String fxjg = wfObj.optString("agency");// 发现机关
						int handled = wfObj.optInt("handled");// 处理状态: 0-未处理, 其他-已处理
						String clzt = "未处理";
						if (handled == 0) {
							clzt = "未处理";
						} else {
							clzt = "已处理";
						}

						QueryResult item = new QueryResult();
						item.setWfsj(wfsj);
						item.setWfdd(wfdd);
						item.setWfxw(wfxw);
						item.setWfjf(wfjf);
						item.setFkje(fkje);
						item.setFxjg(fxjg);
						item.setClzt(clzt);
						resultList.add(item);
					}
				}
			}
		}
		return resultList;
	}
	
	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Builds a jQuery-style callback name from "jQuery1", 20 random digits, "_"
					// and the current milliseconds; the reply is later cut at braces, not matched
					// against this name.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, String.valueOf(System.currentTimeMillis()));
					HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
					HttpResponse response = HttpHelper.createClient(context).execute(request);
					// A cancel that lands while the request runs drops the reply: token and
					// imageUrl keep their old values and onCaptchaLoaded is not called.
					if (!cancelled) {
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new QueryException();
						}
						String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						int begin = content.indexOf("{");
						int end = content.lastIndexOf("}")+1;
						content = content.substring(begin, end);
						JSONObject respObject = new JSONObject(content);
						// If data is missing, optJSONObject gives null and the call on it throws,
						// which ends in handleError.
						token = respObject.optJSONObject("data").optString("code");
						imageUrl = respObject.optJSONObject("data").optString("img_url");
						progressDialog.dismiss();
						onCaptchaLoaded();
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, params, imageUrl, "https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// 查询URL
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// The city value is fixed to beijing for every car.
					String city = URLEncoder.encode("beijing", HTTP.UTF_8);
					String hphm = URLEncoder.encode(carInfo.getHphm(), HTTP.UTF_8);
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), HTTP.UTF_8);
					String engine = URLEncoder.encode(carInfo.getEin(), HTTP.UTF_8);
					String body = URLEncoder.encode(carInfo.getVin(), HTTP.UTF_8);
					// Entry 0 is the captcha text from the dialog. An empty list throws here and
					// reaches handleError.
					String vcode = URLEncoder.encode(params.get(0).getValue(), HTTP.UTF_8);
					String timestamp = String.valueOf(System.currentTimeMillis());
					// Each car field and the captcha value are URL-encoded in UTF-8 above; the
					// trailing _ carries a second millisecond timestamp, separate from the one in
					// cb.
					String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s", 
							cb, city, hphm, hpzl, engine, body, token, vcode, timestamp);
					HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
					executeRequest(request, HTTP.UTF_8);
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
	
}
