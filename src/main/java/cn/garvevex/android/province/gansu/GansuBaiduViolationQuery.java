/*
 * Queries a vehicle's traffic violations in Gansu through a Baidu JSONP service, in three steps
 * that must run in order. loadCaptcha requests a token and a captcha image URL on a background
 * thread and stores them in fields. showCaptcha hands those fields and the shared params list to
 * the captcha dialog. sendQuery then reads the first entry of params as the captcha answer and
 * sends it with the token and the vehicle's fields. parseResults turns the JSONP reply into
 * QueryResult rows.
 */
package cn.garvevex.android.province.gansu;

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

/**
 * 甘肃百度查违章
 * 
 * 
 */
public class GansuBaiduViolationQuery extends QueryTask {

	/**
	 * Set by loadCaptcha from data.img_url and read by showCaptcha; it stays null until a captcha
	 * load succeeds.
	 */
	private String captchaUrl;
	/**
	 * Holds data.code from the captcha reply and is sent as the token parameter, so sendQuery
	 * needs a successful loadCaptcha first.
	 */
	private String token;

	// 携带的参数
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * Builds the request on a new thread so the network call stays off the caller's thread; the
	 * progress dialog is shown before the thread starts.
	 */
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The name copies jQuery's JSONP callback form; parseResults only accepts a
					// body that starts with "jQuery", so the prefix must stay.
					String callback = "jQuery1" + HttpHelper.randomDigits(20)
							+ "_" + String.valueOf(System.currentTimeMillis());
					// The same charset is used to URL-encode the parameters and to decode the
					// reply in executeRequest.
					String encoding = "UTF-8";
					// A city name that matches none of the branches below by exact string keeps
					// this province-wide value. For example, "兰州" becomes "lanzhou", while a name
					// not in the list stays "gansuquansheng".
					String city = URLEncoder.encode("gansuquansheng", encoding);
					String cityStr = carInfo.getCity().getName();
					if (cityStr.equals("兰州")) {
						city = URLEncoder.encode("lanzhou", encoding);
					} else if (cityStr.equals("白银")) {
						city = URLEncoder.encode("baiyin", encoding);
					} else if (cityStr.equals("定西")) {
						city = URLEncoder.encode("dingxi", encoding);
					} else if (cityStr.equals("甘南")) {
						city = URLEncoder.encode("gannan", encoding);
					} else if (cityStr.equals("嘉峪关")) {
						city = URLEncoder.encode("jiayuguan", encoding);
					} else if (cityStr.equals("金昌")) {
						city = URLEncoder.encode("jinchang", encoding);
					} else if (cityStr.equals("酒泉")) {
						city = URLEncoder.encode("jiuquan", encoding);
					} else if (cityStr.equals("临夏")) {
						city = URLEncoder.encode("linxia", encoding);
					} else if (cityStr.equals("陇南")) {
						city = URLEncoder.encode("longnan", encoding);
					} else if (cityStr.equals("平凉")) {
						city = URLEncoder.encode("pingliang", encoding);
					} else if (cityStr.equals("庆阳")) {
						city = URLEncoder.encode("qingyang", encoding);
					} else if (cityStr.equals("天水")) {
						city = URLEncoder.encode("tianshui", encoding);
					} else if (cityStr.equals("武威")) {
						city = URLEncoder.encode("wuwei", encoding);
					} else if (cityStr.equals("张掖")) {
						city = URLEncoder.encode("zhangye", encoding);
					}

					// Each vehicle field is URL-encoded because it is placed straight into the
					// query string; a null field makes URLEncoder throw, and the catch below
					// reports it.
					String hphm = URLEncoder.encode(carInfo.getHphm(),
							encoding);
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(),
							encoding);
					String engine = URLEncoder.encode(carInfo.getEin(),
							encoding);
					String body = URLEncoder.encode(carInfo.getVin(), encoding);
					// Expects the captcha dialog to have put the answer at index 0; an empty list
					// throws IndexOutOfBoundsException, which goes to handleError.
					String vcode = URLEncoder.encode(
							params.get(0).getValue(), encoding);
					String timestamp = String.valueOf(System.currentTimeMillis());
					// Unlike the other values, the token is inserted exactly as it was stored,
					// without encoding; the trailing _ carries the current time in milliseconds.
					String url = String
							.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
									callback, city, hphm, hpzl, engine, body,
									token, vcode, timestamp);
					HttpGet get = HttpHelper.createGet(url,
							"https://www.baidu.com/");
					// The response body is decoded as UTF-8 by executeRequest.
					executeRequest(get, encoding);
				} catch (Exception e) {
					// Every failure in the block, whether from encoding, a missing captcha answer
					// or the network, ends up here.
					handleError(e);
				}
			}
		}).start();
	};

	/**
	 * Fetches a fresh token and captcha image URL; showCaptcha relies on the fields this method
	 * sets.
	 */
	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String callback = "jQuery1" + HttpHelper.randomDigits(20)
							+ "_" + String.valueOf(System.currentTimeMillis());
					String timestamp = String.valueOf(System.currentTimeMillis());
					String url = String
							.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
									callback, timestamp);
					HttpGet get = HttpHelper.createGet(url,
							"https://www.baidu.com/");

					HttpResponse resp = HttpHelper.createClient(context)
							.execute(get);
					// When the task was cancelled while the request was in flight, the response is
					// dropped without touching the fields or the dialog.
					if (!cancelled) {
						if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String encoding = "UTF-8";
							String content = EntityUtils.toString(
									resp.getEntity(), encoding);

							// Strips the JSONP wrapper, so that "cb({...})" becomes "{...}". A
							// body with no braces gives index -1, which throws and goes to
							// handleError.
							String jsonStr = content.substring(
									content.indexOf("{"),
									content.lastIndexOf("}") + 1);
							JSONObject jsonObj = new JSONObject(jsonStr);
							// The token and image URL are stored for the captcha dialog and the
							// next sendQuery. A missing "data" object throws and goes to
							// handleError.
							token = jsonObj.optJSONObject("data").optString(
									"code");
							captchaUrl = jsonObj.optJSONObject("data")
									.optString("img_url");

							// The dialog is dismissed before onCaptchaLoaded so that the captcha
							// dialog is not opened under it.
							progressDialog.dismiss();
							onCaptchaLoaded();
						} else {
							throw new QueryException();
						}
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	/**
	 * Shows the image from captchaUrl with Baidu as the referer; "yzm" is passed as the name for
	 * the answer that is collected into params.
	 */
	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, params, captchaUrl,
				"https://www.baidu.com/", "yzm", null);
	}

	/**
	 * Returns null when the body does not start with "jQuery". It returns an empty list when
	 * status is non-zero or when data has no lists array, and otherwise one QueryResult per entry.
	 */
	@Override
	protected List<QueryResult> parseResults(String content)
			throws JSONException {
		List<QueryResult> result = null;
		if (content.startsWith("jQuery")) {
			result = new ArrayList<QueryResult>();
			String jsonStr = content.substring(content.indexOf("{"),
					content.lastIndexOf("}") + 1);
			// Unicode escapes are decoded before parsing, so the Chinese text is stored readably.
			jsonStr = HttpHelper.decodeUnicode(jsonStr);
			JSONObject jsonObj = new JSONObject(jsonStr);

			// optInt returns 0 for a missing status, so a reply without status is treated as a
			// success.
			int status = jsonObj.optInt("status");
			if (status == 0) {
				// With status 0 but no data object, optJSONObject returns null and the chained
				// call throws a NullPointerException rather than a JSONException.
				JSONArray violationsArr = jsonObj.optJSONObject("data")
						.optJSONArray("lists");
				if (violationsArr != null) {
					for (int i = 0; i < violationsArr.length(); i++) {
						JSONObject obj = violationsArr.optJSONObject(i);

						String wfsj = obj.optString("time");
						String wfdd = obj.optString("address");
						String wfxw = obj.optString("violation_type");
						String wfjf = obj.optString("point");
						String fkje = obj.optString("fine");
						String fxjg = obj.optString("agency");
						// A handled value of 0, or a missing one, maps to 未处理; any other number
						// maps to 已处理.
						int clztInt = obj.optInt("handled");
						String clzt = clztInt == 0 ? "未处理" : "已处理";

						QueryResult qr = new QueryResult();
						qr.setWfsj(wfsj);
						qr.setWfdd(wfdd);
						qr.setWfxw(wfxw);
						qr.setWfjf(wfjf);
						qr.setFkje(fkje);
						qr.setFxjg(fxjg);
						qr.setClzt(clzt);

						result.add(qr);
					}
				}
			}
		}
		return result;
	}
}
