package cn.garvevex.android.province.hncsjj;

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
 * Two-step query. loadCaptcha fetches a captcha token and image URL from a JSONP endpoint.
 * sendQuery then sends a GET carrying that token and the user's answer, and the reply is also
 * JSONP.
 */
public class BaiduQuery extends QueryTask {

	private String captchaImageUrl;
	private String captchaToken;

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String strResult) throws JSONException {
		
		// Null is returned unless the reply starts with the callback prefix built in sendQuery.
		// Any non-zero status, or a missing lists array, gives an empty list.
		List<QueryResult> results = null;
		
		if (strResult.startsWith("jQuery")) {
			results = new ArrayList<QueryResult>();
			
			// Strip the JSONP callback wrapper
			String jsonStr = strResult.substring(strResult.indexOf("{"), strResult.lastIndexOf("}") + 1);
			jsonStr = HttpHelper.decodeUnicode(jsonStr);
			JSONObject res = new JSONObject(jsonStr);
			if (res.optInt("status") == 0) {
				JSONObject data = res.optJSONObject("data");
				JSONArray lists = data.optJSONArray("lists");
				if (lists != null) {
					for (int i = 0; i < lists.length(); i++) {
						JSONObject item = lists.optJSONObject(i);
						String wfsj = item.optString("time");
						String wfdd = item.optString("address");
						String wfxw = item.optString("violation_type");
						String wfjf = item.optString("point");
						String fkje = item.optString("fine");
						String fxjg = item.optString("agency");
						// When handled is missing, optInt gives 0, so it counts as unprocessed.
						// Any non-zero value counts as processed.
						String clzt = item.optInt("handled") == 0 ? "未处理" : "已处理";
						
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

	@Override
	protected void loadCaptcha() {

		progressDialog = QueryFormViews.showProgressDialog(this, context);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					long ts = System.currentTimeMillis();
					// The callback name is "jQuery1", then 20 random characters, "_" and the
					// millisecond time, e.g. "jQuery1<20 chars>_1700000000000". The _ parameter
					// takes a second timestamp, so each URL differs.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_"
							+ String.valueOf(ts);
					String strURL = String
							.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
									cb, String.valueOf(System.currentTimeMillis()));
					HttpGet get = HttpHelper.createGet(strURL, "https://www.baidu.com/");
					HttpResponse response = HttpHelper.createClient(context).execute(get);

					// 取消查询
					if (cancelled)
						return;

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}

					String strResult = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					// The wrapper is cut at the first "{" and the last "}". A body without braces
					// makes substring throw, and the exception reaches handleError.
					String temp = strResult.substring(strResult.indexOf("{"),
							strResult.lastIndexOf("}") + 1);
					JSONObject res = new JSONObject(temp);
					// Both values are assigned before onCaptchaLoaded. The token is reused in
					// sendQuery, and the image URL in showCaptcha.
					captchaToken = res.optJSONObject("data").optString("code");
					captchaImageUrl = res.optJSONObject("data").optString(
							"img_url");

					// The dialog is dismissed here only on success. Failures are left to
					// handleError.
					progressDialog.dismiss();
					onCaptchaLoaded();
				} catch (Exception ex) {
					handleError(ex);
				}
			}
		}).start();
	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, formParams,
				captchaImageUrl, "https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					long ts = System.currentTimeMillis();
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(ts);
					// The city is fixed and does not come from carInfo.
					String city = URLEncoder.encode("zhuzhou", "UTF-8");
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// The first form entry is taken as the captcha answer. An empty list throws,
					// and the exception is passed to handleError.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?" +
		                    "cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
		                    cb, city, hphm, hpzl, engine, body, captchaToken, vcode, String.valueOf(System.currentTimeMillis()));
					HttpGet get = HttpHelper.createGet(url, "https://www.baidu.com/");
					executeRequest(get, "UTF-8");
				}
				catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
