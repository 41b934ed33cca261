/*
 * Looks up traffic violations for a car through Baidu JSONP endpoints in three steps. loadCaptcha
 * fetches a token and a captcha image URL on a background thread, then calls onCaptchaLoaded.
 * showCaptcha opens the shared captcha dialog, which puts the typed answer into formParams and
 * calls sendQuery. sendQuery builds the query URL from the car details, a city code, the token and
 * that answer, and hands it to executeRequest, while parseResults turns the JSONP reply into
 * QueryResult objects. token and captchaUrl are instance state written by loadCaptcha, so it must
 * run before the other two steps.
 */
package cn.garvevex.android.province.anhui;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnhuiQuery extends QueryTask {

	/**
	 * Holds the captcha answer that the captcha dialog adds; sendQuery reads it from index 0.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	private String token;
	private String captchaUrl;

	@Override
	protected List<QueryResult> parseResults(String result) throws JSONException {
		List<QueryResult> queryResultList = null;
		if (result.startsWith("jQuery")) {
			queryResultList = new ArrayList<QueryResult>();
			// Cuts the JSON object out of the callback wrapper, from the first { to the last }:
			// jQuery1_5({"status":0}) becomes {"status":0}.
			String json = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
			json = HttpHelper.decodeUnicode(json);
			JSONObject jsonObject = new JSONObject(json);
			int status = jsonObject.optInt("status");
			if (status != 0) {
			} else {
				JSONObject data = jsonObject.optJSONObject("data");
				JSONArray lists = data.optJSONArray("lists");
				if (lists != null) {
					for (int i = 0; i < lists.length(); i++) {
						JSONObject violation = lists.optJSONObject(i);
						String time = violation.optString("time");
						String address = violation.optString("address");
						String violationType = violation.optString("violation_type");
						String point = violation.optString("point");
						String fine = violation.optString("fine");
						String agency = violation.optString("agency");
						// optInt returns 0 for a missing or non-numeric handled field, so such
						// entries get the 未处理 label.
						String handled = violation.optInt("handled") == 0 ? "未处理" : "已处理";
						// 保存到QueryResult类中
						QueryResult queryResult = new QueryResult();
						queryResult.setWfsj(time);
						queryResult.setWfdd(address);
						queryResult.setWfxw(violationType);
						queryResult.setWfjf(point);
						queryResult.setFkje(fine);
						queryResult.setFxjg(agency);
						queryResult.setClzt(handled);
						queryResultList.add(queryResult);
					}
				}
			}
		}
		return queryResultList;
	}

	@Override
	protected void loadCaptcha() {
		// The request runs on a background thread. Every failure, including a non-200 status, is
		// passed to handleError.
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The callback name must start with "jQuery" so that the JSONP checks in
					// parseResults and below hold.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// The _ parameter carries the current time, so each request URL differs.
					String timestamp = String.valueOf(System.currentTimeMillis());
					String url = String.format(
						"https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
						cb,
						timestamp);
					String referer = "https://www.baidu.com/";
					HttpGet httpGet = HttpHelper.createGet(url, referer);
					HttpClient client = HttpHelper.createClient(context);
					HttpResponse httpResponse = client.execute(httpGet);
					// If the progress dialog was cancelled while the request was out, the reply is
					// dropped: there is no dismiss, no callback and no error.
					if (!cancelled) {
						if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new QueryException();
						} else {
							final String str = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
							// Strips the JSONP wrapper the same way parseResults does.
							String json = str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1);
							JSONObject jsonObject = new JSONObject(json);
							JSONObject data = jsonObject.optJSONObject("data");
							// token and captchaUrl are stored here; showCaptcha uses
							// captchaUrl, and sendQuery sends token together with the answer.
							token = data.optString("code");
							captchaUrl = data.optString("img_url");
							progressDialog.dismiss();
							onCaptchaLoaded();
						}
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	@Override
	protected void showCaptcha() {
		// A null hint leaves the captcha box without hint text, and the answer is stored under the
		// field name "yzm".
		QueryFormViews.showCaptchaDialog(context, this, formParams,
				captchaUrl, "https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// Defaults to anhuiquansheng. The chain below replaces it only when the car's
					// city name exactly matches one of the listed names; for 芜湖, for example, the
					// code becomes wuhu. URLEncoder leaves these ASCII letters unchanged.
					String city = URLEncoder.encode("anhuiquansheng", "UTF-8");
					String cityName = carInfo.getCity().getName();
					if (cityName.equals("合肥")) {
						city = URLEncoder.encode("hefei", "UTF-8");
					} else if (cityName.equals("安庆")) {
						city = URLEncoder.encode("anqing", "UTF-8");
					} else if (cityName.equals("蚌埠")) {
						city = URLEncoder.encode("bengbu", "UTF-8");
					} else if (cityName.equals("亳州")) {
						city = URLEncoder.encode("bozhou", "UTF-8");
					} else if (cityName.equals("池州")) {
						city = URLEncoder.encode("chizhou", "UTF-8");
					} else if (cityName.equals("滁州")) {
						city = URLEncoder.encode("chuzhou", "UTF-8");
					} else if (cityName.equals("阜阳")) {
						city = URLEncoder.encode("fuyang", "UTF-8");
					} else if (cityName.equals("淮北")) {
						city = URLEncoder.encode("huaibei", "UTF-8");
					} else if (cityName.equals("淮南")) {
						city = URLEncoder.encode("huainan", "UTF-8");
					} else if (cityName.equals("黄山")) {
						city = URLEncoder.encode("huangshan", "UTF-8");
					} else if (cityName.equals("六安")) {
						city = URLEncoder.encode("liuan", "UTF-8");
					} else if (cityName.equals("马鞍山")) {
						city = URLEncoder.encode("maanshan", "UTF-8");
					} else if (cityName.equals("宿州")) {
						city = URLEncoder.encode("suzhou", "UTF-8");
					} else if (cityName.equals("铜陵")) {
						city = URLEncoder.encode("tongling", "UTF-8");
					} else if (cityName.equals("芜湖")) {
						city = URLEncoder.encode("wuhu", "UTF-8");
					} else if (cityName.equals("宣城")) {
						city = URLEncoder.encode("xuancheng", "UTF-8");
					}
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String vbody = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// Reads the captcha answer from the first entry of formParams. If the dialog
					// never added one, this throws, and handleError receives the exception.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());
					// token is inserted as returned by the captcha request, while every other
					// value is URL-encoded above.
					String q1Url = String.format(
						"https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
						cb,
						city,
						hphm,
						hpzl,
						engine,
						vbody,
						token,
						vcode,
						timestamp);
					String referer = "https://www.baidu.com/";
					HttpGet q1Request = HttpHelper.createGet(q1Url, referer);
					executeRequest(q1Request, HTTP.UTF_8);
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

}
