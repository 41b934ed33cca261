/*
 * Queries traffic violations for a Yunnan plate through three steps on the QueryTask callbacks.
 * loadCaptcha scrapes a token into captchaRand on a worker thread. showCaptcha opens a dialog with
 * the image code for this plate and stores the typed answer in formParams. sendQuery sends a GET
 * with the plate, carInfo.getVin() as fdjh, the plate type, the token and the typed code.
 * parseResults turns the JSON reply into QueryResult rows, and both network methods pass any
 * exception to handleError.
 */
package cn.garvevex.android.province.yunnan;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.QueryTask;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;

import java.io.BufferedReader;
import java.io.StringReader;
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
 * Two values from two requests feed each query: a rand token scraped from the HTML that
 * loadCaptcha fetches, and the image code the user types. loadCaptcha must finish before
 * sendQuery, which encodes captchaRand.
 */
public class YunnanPeccancyQuery extends QueryTask {
	/**
	 * Written by the loadCaptcha thread and read by the sendQuery thread. It stays null when no
	 * line of the page holds name='rand', and URLEncoder.encode then throws NullPointerException,
	 * which goes to handleError.
	 */
	private String captchaRand;
	/**
	 * Filled by the captcha dialog; sendQuery reads only index 0.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	@Override
	protected List<QueryResult> parseResults(String res) throws JSONException {	
		// Stays null when verification failed, so the caller gets null, not an empty list.
		List<QueryResult> results = null;
		JSONObject jsonObject = new JSONObject(res);
		
		// 验证失败
		if (jsonObject.getString("vehicleclsbdh").contains("验证失败")) {
			showMessage(R.string.query_err_info);
		}
		else {
			results = new ArrayList<QueryResult>();
			JSONArray wfArray = jsonObject.getJSONArray("vehicles");
			// A record is kept only when wztype is "非现场" (off-site) or "现场" (on-site). Any other
			// type is skipped, so the list can be shorter than the array.
			for (int i = 0; i < wfArray.length(); i++) {
				JSONObject json = wfArray.getJSONObject(i);
				
				String wztype = json.getString("wztype");
				
				if ("非现场".equals(wztype)) {
					String wfsj = json.getString("wfsj");
					// Place and behaviour each join two fields with a space; for example, wfdd "A"
					// and wfdz "B" give "A B".
					String wfdd = json.getString("wfdd") + ' ' + json.getString("wfdz");
					String wfxw = json.getString("wfxw") + ' ' + json.getString("wfnr");
					String wfjf = json.getString("wfjfs");
					String fkje = json.getString("fkje");
					String fxjg = json.getString("fxjgmc");
					
					QueryResult result = new QueryResult();
					result.setWfsj(wfsj);
					result.setWfdd(wfdd);
					result.setWfxw(wfxw);
					result.setWfjf(wfjf);
					result.setFkje(fkje);
					result.setFxjg(fxjg);
					
					results.add(result);
				}
				else if ("现场".equals(wztype)) {
					String wfsj = json.getString("wfsj");
					String wfdd = json.getString("wfdd") + ' ' + json.getString("wfdz");
					String wfxw = json.getString("wfxw") + ' ' + json.getString("wfnr");
					// On-site records append a new line holding jdsbh and dsr, giving "wfxw
					// wfnr\njdsbh dsr".
					wfxw += "\n" + json.getString("jdsbh");
					wfxw += ' ' + json.getString("dsr");
					String wfjf = json.getString("wfjfs");
					String fkje = json.getString("fkje");
					String fxjg = json.getString("fxjgmc");
					
					QueryResult result = new QueryResult();
					result.setWfsj(wfsj);
					result.setWfdd(wfdd);
					result.setWfxw(wfxw);
					result.setWfjf(wfjf);
					result.setFkje(fkje);
					result.setFxjg(fxjg);
					
					results.add(result);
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
					// The same millisecond value fills both the a and _ parameters.
					String timestamp = "" + System.currentTimeMillis();
					String url = String.format("http://www.956122.com/user.do?action=getCode&flag=rand&a=%s&_=%s", timestamp, timestamp);
					String referer = "http://www.956122.com/search-illegal.html";
					HttpGet request = HttpHelper.createGet(url, referer);
					HttpClient client = HttpHelper.createClient(context);
					
					HttpResponse response = client.execute(request);
					
					// Once cancelled, the response is ignored: the dialog is not dismissed and
					// onCaptchaLoaded is not called.
					if (!cancelled) {
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							String body = EntityUtils.toString(response.getEntity(), "UTF-8");
							
							// 解析验证码
							String str = "";
							BufferedReader reader = new BufferedReader(new StringReader(body));
							while ((str = reader.readLine()) != null) {
								// Takes the text between "value='" and "' id"; the +7 skips the
								// seven characters of value='. When several lines match, the last
								// one wins. If "' id" is missing, end is -1, substring throws, and
								// handleError gets the exception.
								if (str.contains("name='rand'")) {
									int start = str.indexOf("value='") + 7;
									int end = str.indexOf("' id");
									captchaRand = str.substring(start, end);
								}
							}
							
							// 释放资源
							progressDialog.dismiss();
							
							// 执行完毕
							onCaptchaLoaded();
						} else {
							// A non-200 status is turned into QueryException so it reaches
							// handleError like any other failure.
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
		try {
			String timestamp = "" + System.currentTimeMillis();
			// An encoding failure is only printed, and no dialog is shown.
			String plate = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
			String url = String.format("http://www.956122.com/peccancy.do?action=yzm&time=%s&hphm=%s", timestamp, plate);
			String referer = "http://www.956122.com/search-illegal.html";
			
			// The code the user types is stored in formParams; sendQuery reads its first entry.
			QueryFormViews.showCaptchaDialog(context, this, formParams, url, referer, "yzm", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String timestamp = "" + System.currentTimeMillis();
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String fdjh = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					// Replaces the stored token with its encoded form before it goes into the URL.
					captchaRand = URLEncoder.encode(captchaRand, "UTF-8");
					// The province name is fixed, not taken from carInfo.
					String pname = URLEncoder.encode("云南", "UTF-8");
					// With no entry in formParams, get(0) throws, and handleError reports it.
					String randimage = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String url = String.format("http://www.956122.com/peccancy.do?action=listwithoutlogin&_=%s&hphm=%s&fdjh=%s&hpzl=%s&rand=%s&pname=%s&randimage=%s", timestamp, hphm, fdjh, hpzl, captchaRand, pname, randimage);
					String referer = "http://www.956122.com/search-illegal.html";
					HttpGet request = HttpHelper.createGet(url, referer);
					
					executeRequest(request, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
