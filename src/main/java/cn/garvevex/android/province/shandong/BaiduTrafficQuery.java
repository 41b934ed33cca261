/*
 * Queries traffic violations through a Baidu JSONP service in three steps that share instance
 * state. loadCaptcha fetches a captcha token and image address on a background thread. showCaptcha
 * opens a dialog that writes the typed code into captchaParams. sendQuery sends the vehicle
 * details together with that token and code, so it depends on both earlier steps having run.
 * parseResults strips the JSONP wrapper from a response and maps each listed violation to a
 * QueryResult.
 */
package cn.garvevex.android.province.shandong;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度交通违章查询
 */
public class BaiduTrafficQuery extends QueryTask {
	/**
	 * The captcha dialog fills this list. sendQuery reads entry 0 as the typed code, so the list
	 * must be filled before submitting.
	 */
	private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();
	/**
	 * Image address from the last loadCaptcha call; showCaptcha hands it to the dialog, with the
	 * Baidu home page as referer.
	 */
	private String captchaUrl;
	private String captchaToken;

	@Override
	protected List<QueryResult> parseResults(String response) throws JSONException {
		// Stays null when the text does not start with "jQuery". It becomes an empty list when the
		// status is non-zero or there is no "lists" array.
		List<QueryResult> result = null;

		if (response.startsWith("jQuery")) {
			result = new ArrayList<QueryResult>();

			// Keeps everything from the first "{" to the last "}" inclusive, so a wrapper such as
			// jQuery1…_123({"status":0,…}) leaves only the object literal.
			String json = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
			json = HttpHelper.decodeUnicode(json);
			JSONObject data = new JSONObject(json);

			// optInt gives 0 for a missing key, so a response without "status" is read as success.
			if (data.optInt("status") == 0) {
				JSONArray lists = data.optJSONObject("data").optJSONArray("lists");
				if (lists != null) {
					for (int i = 0; i < lists.length(); i++) {
						JSONObject item = lists.optJSONObject(i);

						// 违法时间
						String wfsj = item.optString("time");
						// 违法地点
						String wfdd = item.optString("address");
						// 行为类型
						String wfxw = item.optString("violation_type");
						// 扣分
						String wfjf = item.optString("point");
						// 罚款
						String fkje = item.optString("fine");
						// 处理机关
						String fxjg = item.optString("agency");
						// 是否已处理
						String clzt = item.optInt("handled") == 0 ? "未处理" : "已处理";

						QueryResult vio = new QueryResult();
						vio.setWfsj(wfsj);
						vio.setWfdd(wfdd);
						vio.setWfxw(wfxw);
						vio.setWfjf(wfjf);
						vio.setFkje(fkje);
						vio.setFxjg(fxjg);
						vio.setClzt(clzt);

						result.add(vio);
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The callback name is "jQuery1", 20 random digits, "_" and the current
					// millis. The "_" parameter takes a second, separate reading of the clock.
					String randomString = HttpHelper.randomDigits(20);
					String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", "jQuery1" + randomString + "_"
							+ String.valueOf(System.currentTimeMillis()), String.valueOf(System.currentTimeMillis()));

					HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
					DefaultHttpClient httpClient = HttpHelper.createClient(context);

					HttpResponse response = httpClient.execute(httpGet);
					// When the task was cancelled during the request, the response is dropped
					// without dismissing the dialog or calling back.
					if (!cancelled) {
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String data = EntityUtils.toString(response.getEntity(), "UTF-8");
							// The same cut from the first "{" to the last "}" removes the callback
							// wrapper before parsing.
							String json = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1);
							JSONObject object = new JSONObject(json);
							// The code pairs with the captcha image and is sent back with the
							// typed characters in sendQuery.
							captchaToken = object.optJSONObject("data").optString("code");
							// optString yields an empty string when "img_url" is absent, so the
							// dialog would get an empty address rather than null.
							captchaUrl = object.optJSONObject("data").optString("img_url");

							progressDialog.dismiss();
							// Called only after both captcha fields are set, because showCaptcha
							// and sendQuery read them.
							onCaptchaLoaded();
						} else {
							// A non-200 status is thrown into the catch below, so it reaches
							// handleError like a network failure.
							throw new QueryException();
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
		QueryFormViews.showCaptchaDialog(context, this, captchaParams, captchaUrl, "https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// parseResults only accepts responses starting with "jQuery", so the callback
					// name must keep this prefix.
					String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// Maps the car's Chinese city name to a lowercase pinyin slug for the "city"
					// parameter, with thirteen names listed. URL-encoding plain ASCII letters
					// leaves them unchanged.
					String city = null;
					String cityName = carInfo.getCity().getName();
					if (cityName.equals("临沂")) {
						city = URLEncoder.encode("linyi", "UTF-8");
					} else if (cityName.equals("泰安")) {
						city = URLEncoder.encode("taian", "UTF-8");
					} else if (cityName.equals("东营")) {
						city = URLEncoder.encode("dongying", "UTF-8");
					} else if (cityName.equals("济南")) {
						city = URLEncoder.encode("jinan", "UTF-8");
					} else if (cityName.equals("莱芜")) {
						city = URLEncoder.encode("laiwu", "UTF-8");
					} else if (cityName.equals("青岛")) {
						city = URLEncoder.encode("qingdao", "UTF-8");
					} else if (cityName.equals("日照")) {
						city = URLEncoder.encode("rizhao", "UTF-8");
					} else if (cityName.equals("威海")) {
						city = URLEncoder.encode("weihai", "UTF-8");
					} else if (cityName.equals("德州")) {
						city = URLEncoder.encode("dezhou", "UTF-8");
					} else if (cityName.equals("聊城")) {
						city = URLEncoder.encode("liaocheng", "UTF-8");
					} else if (cityName.equals("烟台")) {
						city = URLEncoder.encode("yantai", "UTF-8");
					} else if (cityName.equals("枣庄")) {
						city = URLEncoder.encode("zaozhuang", "UTF-8");
					} else if (cityName.equals("淄博")) {
						city = URLEncoder.encode("zibo", "UTF-8");
					}
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					String vcode = URLEncoder.encode(captchaParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());

					String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
							callback, city, hphm, hpzl, engine, body, captchaToken, vcode, timestamp);

					HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
					// Sends the GET and reads the body as UTF-8.
					executeRequest(httpGet, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
