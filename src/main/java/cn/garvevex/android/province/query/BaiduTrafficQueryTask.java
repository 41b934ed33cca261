/*
 * Looks up traffic violations for the fixed city value "su1zhou" through two JSONP GET requests,
 * each run on a new worker thread. loadCaptcha pulls a token and an image address out of the first
 * reply and calls onCaptchaLoaded. showCaptcha gives imgUrl and captchaParams to the dialog, and
 * sendQuery builds the query URL from the token, the first captcha value and the car fields.
 * parseResults unwraps the reply and maps each element of data.lists to a QueryResult.
 */
package cn.garvevex.android.province.query;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度交通违法查询
 * <p>Same captcha-then-query flow as the other JSONP tasks. Only the city value differs.
 */
public class BaiduTrafficQueryTask extends QueryTask {

	/**
	 * Set from data.code by loadCaptcha and sent as the token parameter, so sendQuery() must run after
	 * the captcha has loaded.
	 */
	private String token;
	/**
	 * Image address read from data.img_url by loadCaptcha and handed to the dialog by showCaptcha;
	 * it stays null until a captcha reply has been parsed.
	 */
	private String imgUrl;
	/**
	 * Filled by the captcha dialog. sendQuery() reads only the first entry's value as vcode.
	 */
	private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String content)
			throws JSONException {
		// A body that does not start with "jQuery" gives null, while a wrapped reply with a
		// nonzero status or no data.lists array gives an empty list, so callers can tell the two
		// apart.
		List<QueryResult> results = null;
		if (content.startsWith("jQuery")) {
			results = new ArrayList<QueryResult>();
			// Strips the callback wrapper by keeping the text from the first "{" through the last
			// "}"; with no "{" in the body, indexOf returns -1 and substring throws.
			content = content.substring(content.indexOf("{"),
					content.lastIndexOf("}") + 1);
			content = HttpHelper.decodeUnicode(content);
			JSONObject object = new JSONObject(content);
			// optInt yields 0 for a missing "status", so a reply without that key is handled like
			// a status of 0.
			if (object.optInt("status") == 0) {
				JSONArray array = object.optJSONObject("data")
						.optJSONArray("lists");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.optJSONObject(i);
						// optString yields "" for a missing key, so an entry with absent fields
						// still becomes a QueryResult, with empty strings in those fields.
						String wfsj = item.optString("time");
						String wfdd = item.optString("address");
						String wfxw = item.optString("violation_type");
						String wfjf = item.optString("point");
						String fkje = item.optString("fine");
						String fxjg = item.optString("agency");
						String clzt = "";
						// A handled value of 0, or a missing or non-numeric one (optInt default
						// 0), gives "未处理"; any other number gives "已处理".
						if (item.optInt("handled") == 0)
							clzt = "未处理";
						else
							clzt = "已处理";

						QueryResult qr = new QueryResult();
						qr.setWfsj(wfsj);
						qr.setWfdd(wfdd);
						qr.setWfxw(wfxw);
						qr.setWfjf(wfjf);
						qr.setFkje(fkje);
						qr.setFxjg(fxjg);
						qr.setClzt(clzt);
						results.add(qr);
					}
				}
			}
		}
		return results;
	}

	@Override
	protected void loadCaptcha() {
		// The dialog is shown before the worker starts; the worker dismisses it only on success
		// and leaves failures to handleError.
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// cb is "jQuery1", 20 digits from randomDigits, "_" and the current
					// milliseconds, and _ repeats the time, so each request URL differs.
					String url = String
							.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
									"jQuery1" + HttpHelper.randomDigits(20) + "_"
											+ String.valueOf(System
													.currentTimeMillis()),
									String.valueOf(System.currentTimeMillis()));
					HttpGet httpGet = HttpHelper.createGet(url,
							"https://www.baidu.com/");
					HttpClient httpClient = HttpHelper.createClient(context);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// If cancelled was set while the request was in flight, the reply is ignored
					// and neither the dialog nor handleError is touched.
					if (!cancelled) {
						// A non-200 status goes to handleError like any other failure.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String content = EntityUtils.toString(
									httpResponse.getEntity(), "UTF-8");
							// Same brace trimming as parseResults, but without decodeUnicode.
							content = content.substring(
									content.indexOf("{"),
									content.lastIndexOf("}") + 1);

							JSONObject object = new JSONObject(content);
							// The token must be stored here before sendQuery(), which sends it with
							// the user's captcha code.
							token = object.optJSONObject("data").optString(
									"code");
							imgUrl = object.optJSONObject("data").optString(
									"img_url");

							// Dismissing before onCaptchaLoaded means the next step starts with no
							// progress dialog still open.
							progressDialog.dismiss();
							onCaptchaLoaded();

						} else
							throw new QueryException();
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, captchaParams, imgUrl,
				"https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new callback name is made for every request; parseResults only checks the
					// "jQuery" prefix, so the exact name is never matched against the reply.
					String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_"
							+ String.valueOf(System.currentTimeMillis());
					String city = URLEncoder.encode("su1zhou", "UTF-8");
					// Each car field and the captcha code is URL-encoded as UTF-8 before
					// formatting, while token goes into the URL exactly as it came from the
					// captcha reply.
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(),
							"UTF-8");
					String engineParam = URLEncoder.encode(carInfo.getEin(),
							"UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// If the dialog added no entry, get(0) throws IndexOutOfBoundsException, which
					// the catch below passes to handleError.
					String vcode = URLEncoder.encode(captchaParams.get(0)
							.getValue(), "UTF-8");
					String timestamp = String.valueOf(System
							.currentTimeMillis());
					String url = String
							.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
									callback, city, hphm, hpzl, engineParam,
									body, token, vcode, timestamp);
					HttpGet httpGet = HttpHelper.createGet(url,
							"https://www.baidu.com/");
					executeRequest(httpGet, "UTF-8");
				} catch (Exception e) {
					// Encoding, missing captcha, network and format failures all end here on the
					// worker thread.
					handleError(e);
				}
			}
		}).start();
	}

}
