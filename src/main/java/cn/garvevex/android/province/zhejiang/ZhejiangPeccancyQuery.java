/*
 * Queries Zhejiang violations through a JSONP service in three steps. loadCaptcha requests a code
 * token and a captcha image URL into captchaToken and captchaImageUrl. showCaptcha shows that
 * image and puts the typed code in formParams. sendQuery maps the car's city to a pinyin name and
 * sends the plate, plate type, engine and body numbers, the token and the typed code. Each JSONP
 * request gets a fresh callback name, and the JSON is cut out of the callback wrapper before
 * parsing.
 */
package cn.garvevex.android.province.zhejiang;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.QueryTask;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;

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

public class ZhejiangPeccancyQuery extends QueryTask {
	/**
	 * Goes into the query URL as token without URL encoding, unlike the other parameters.
	 */
	private String captchaToken;
	/**
	 * Null until loadCaptcha succeeds, so showCaptcha depends on it having run first.
	 */
	private String captchaImageUrl;
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String res) throws JSONException {
		List<QueryResult> results = null;
		
		// Only JSONP replies whose callback starts with "jQuery", as sendQuery builds it, are
		// parsed. Any other reply returns null.
		if (res.startsWith("jQuery")) {
			results = new ArrayList<QueryResult>();
			
			// Keeps the text from the first '{' to the last '}' inclusive; for example,
			// jQuery1…_1({"status":0}) gives {"status":0}.
			int start = res.indexOf("{");
			int end = res.lastIndexOf("}") + 1;
			String body = res.substring(start, end);
			
			String decoded = HttpHelper.decodeUnicode(body);
			
			JSONObject data = new JSONObject(decoded);
			// optInt returns 0 when status is missing, so such a reply counts as success. A
			// non-zero status returns an empty list, not null.
			int status = data.optInt("status");
			
			if (status == 0) {
				// A missing data object makes this line throw NullPointerException. A missing
				// lists array leaves the list empty.
				JSONArray array = data.optJSONObject("data").optJSONArray("lists");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						
						String wfsj = json.optString("time");
						String wfdd = json.optString("address");
						String wfxw = json.optString("violation_type");
						String wfjf = json.optString("point");
						String fkje = json.optString("fine");
						String fxjg = json.optString("agency");
						
						// A handled value of 0 or none gives "未处理" (unhandled); any other value
						// gives "已处理" (handled).
						int handled = json.optInt("handled");
						String clzt = (handled == 0 ? "未处理" : "已处理");
						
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
					// The callback name is "jQuery1", twenty random digits, "_" and the current
					// milliseconds.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, String.valueOf(System.currentTimeMillis()));
					String referer = "https://www.baidu.com/";
					HttpGet request = HttpHelper.createGet(url, referer);
					HttpClient client = HttpHelper.createClient(context);
					
					HttpResponse response = client.execute(request);
					
					if (!cancelled) {
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							String body = EntityUtils.toString(response.getEntity(), "UTF-8");
							
							// 解析响应
							int i = body.indexOf("{");
							// Cuts out the JSON as parseResults does. With no braces, indexOf
							// gives -1, substring throws, and handleError gets the exception.
							int j = body.lastIndexOf("}") + 1;
							String json = body.substring(i, j);
							
							JSONObject data = new JSONObject(json);							
							// Missing fields give empty strings. A missing data object throws
							// NullPointerException, which reaches handleError.
							captchaToken = data.optJSONObject("data").optString("code");
							captchaImageUrl = data.optJSONObject("data").optString("img_url");
							
							// 释放资源
							progressDialog.dismiss();
							
							// 执行完毕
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

	@Override
	protected void showCaptcha() {
		String url = captchaImageUrl;
		String referer = "https://www.baidu.com/";
		
		// The typed code lands in formParams, which sendQuery reads at index 0.
		QueryFormViews.showCaptchaDialog(context, this, formParams, url, referer, "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The "jQuery" prefix is what parseResults checks for before parsing this
					// reply.
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// Stays "hangzhou" for any city name not in the list below.
					String city = URLEncoder.encode("hangzhou", "UTF-8");
					
					String cityName = carInfo.getCity().getName();
					if (cityName.equals("杭州"))
						city = URLEncoder.encode("hangzhou", "UTF-8");
					else if (cityName.equals("湖州"))
						city = URLEncoder.encode("huzhou", "UTF-8");
					else if (cityName.equals("嘉兴"))
						city = URLEncoder.encode("jiaxing", "UTF-8");
					else if (cityName.equals("金华"))
						city = URLEncoder.encode("jinhua", "UTF-8");
					else if (cityName.equals("丽水"))
						city = URLEncoder.encode("lishui", "UTF-8");
					else if (cityName.equals("宁波"))
						city = URLEncoder.encode("ningbo", "UTF-8");
					else if (cityName.equals("衢州"))
						city = URLEncoder.encode("quzhou", "UTF-8");
					else if (cityName.equals("绍兴"))
						city = URLEncoder.encode("shaoxing", "UTF-8");
					else if (cityName.equals("台州"))
						city = URLEncoder.encode("taizhou", "UTF-8");
					else if (cityName.equals("温州"))
						city = URLEncoder.encode("wenzhou", "UTF-8");
					else if (cityName.equals("舟山"))
						city = URLEncoder.encode("zhoushan", "UTF-8");
					
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engineno = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					// The service's body parameter carries getVin(), and engine carries getEin().
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// With no entry in formParams, get(0) throws, and handleError reports it.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());
					
					String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s", cb, city, hphm, hpzl, engineno, body, captchaToken, vcode, timestamp);
					String referer = "https://www.baidu.com/";
					HttpGet request = HttpHelper.createGet(url, referer);
					
					executeRequest(request, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
