/*
 * Queries violation records from a JSON API in two background steps that share state through
 * fields. loadCaptcha requests a JSONP reply, stores its token and captcha image URL, dismisses
 * the progress dialog and calls onCaptchaLoaded. showCaptcha gives that image URL to the captcha
 * dialog, which fills captchaParams. sendQuery then builds a GET carrying the car fields, the
 * token and the first captcha value and hands it to executeRequest. parseResults unwraps a JSONP
 * reply and maps each entry of data.lists to a QueryResult.
 */
package cn.garvevex.android.province.query2;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduQuery extends QueryTask {

	private static final String REFERER = "https://www.baidu.com/";
	private static final String YZM = "yzm";

	/**
	 * Stays null until loadCaptcha succeeds; sendQuery puts it into the URL without encoding, so
	 * in that case the text "null" is sent.
	 */
	private String token;
	private String captchaImageUrl;

	/**
	 * Shared with the captcha dialog; sendQuery reads only the pair at index 0.
	 */
	private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String src)
			throws JSONException {

		// Stays null when the text lacks the jQuery prefix, while a nonzero status gives an empty
		// list, so callers can tell an unrecognised reply from a failed one.
		List<QueryResult> items = null;
		if (src.startsWith("jQuery")) {
			items = new ArrayList<QueryResult>();
			// Strip the JSONP callback wrapper down to the JSON object
			src = src.substring(src.indexOf("{"), src.lastIndexOf("}") + 1);
			src = HttpHelper.decodeUnicode(src);
			JSONObject json = new JSONObject(src);
			// optInt returns 0 for a missing key, so a reply with no status is handled as a
			// success.
			if (json.optInt("status") == 0) {
				// A missing lists array leaves the list empty, but data itself must exist or the
				// chained call throws NullPointerException.
				JSONArray array = json.optJSONObject("data").optJSONArray("lists");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.optJSONObject(i);
						String wfsj = json.optString("time");
						String wfdd = json.optString("address");
						String wfxw = json.optString("violation_type");
						String wfjf = json.optString("point");
						String fkje = json.optString("fine");
						String fxjg = json.optString("agency");
						// A handled value of 0, or no value at all, maps to the first label; any
						// other number, such as 1, maps to the second.
						String clzt = json.optInt("handled") == 0 ? "未处理" : "已处理";

						QueryResult item = new QueryResult();
						item.setWfsj(wfsj);
						item.setWfdd(wfdd);
						item.setWfxw(wfxw);
						item.setWfjf(wfjf);
						item.setFkje(fkje);
						item.setFxjg(fxjg);
						item.setClzt(clzt);
						items.add(item);
					}
				}

			}
		}
		return items;

	}

	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Callback name is jQuery1, 20 random digits, an underscore and the time in
					// milliseconds; the reply is wrapped in it, which is why both parsers cut from
					// the first { to the last }.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_"
							+ String.valueOf(System.currentTimeMillis());
					String url = String
							.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
									cb, String.valueOf(System.currentTimeMillis()));
					HttpGet get = HttpHelper.createGet(url, REFERER);
					HttpResponse response = HttpHelper.createClient(context).execute(get);
					// If cancelled during the request, the thread returns without parsing,
					// dismissing the dialog or reporting an error.
					if (cancelled)
						return;
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}
					String src = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					// No prefix check here; a reply with no braces makes substring throw, and
					// handleError receives it.
					src = src.substring(src.indexOf("{"),
							src.lastIndexOf("}") + 1);
					JSONObject json = new JSONObject(src);
					// Token and image URL are kept for the captcha dialog and for sendQuery.
					// Both read from "data", which must be present.
					token = json.optJSONObject("data").optString("code");
					captchaImageUrl = json.optJSONObject("data").optString("img_url");
					// The dialog is dismissed before onCaptchaLoaded so the captcha step does not
					// open under it.
					progressDialog.dismiss();
					onCaptchaLoaded();
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, captchaParams, captchaImageUrl,
				REFERER, YZM, null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_"
							+ String.valueOf(System.currentTimeMillis());
					// The city parameter is fixed and does not come from carInfo.
					String city = URLEncoder.encode("fuxin", "UTF-8");
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					// engine is taken from getEin and body from getVin.
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// The captcha dialog must have filled captchaParams first. If it is empty,
					// get(0) throws and the error goes to handleError.
					String vcode = URLEncoder.encode(captchaParams.get(0)
							.getValue(), "UTF-8");
					// A millisecond timestamp, not a date string, sent as the _ parameter as in
					// loadCaptcha.
					String today = String.valueOf(System.currentTimeMillis());
					String url = String
							.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
									cb, city, hphm, hpzl, engine, body, token,
									vcode, today);

					HttpGet get = HttpHelper.createGet(url, REFERER);
					// The reply is decoded as UTF-8 to match the URL encoding above.
					executeRequest(get, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

}
