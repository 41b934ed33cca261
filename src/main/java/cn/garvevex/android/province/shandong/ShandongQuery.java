/*
 * Queries a Shandong city's own vehicle violation site and scrapes its HTML reply. loadCaptcha
 * picks a host from the car's city and builds the query and referer addresses from it. For Weifang
 * it first requests the page on a background thread, follows a script redirect if one is present,
 * and only then reports readiness. No captcha image is shown. sendQuery posts the VIN, plate and
 * plate type as a form. parseResults walks the returned HTML line by line at fixed offsets after
 * each record marker.
 */
package cn.garvevex.android.province.shandong;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Queries each city's own traffic site. host, queryUrl and refererUrl are static, so they keep
 * whatever the last loadCaptcha call set, for every instance.
 */
public class ShandongQuery extends QueryTask {
	/**
	 * Written only inside loadCaptcha's city chain; a city outside the chain leaves the previous
	 * value in place.
	 */
	private static String host;
	private static String queryUrl;
	private static String refererUrl;
	/**
	 * Form fields added in sendQuery and encoded as the UTF-8 POST body.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String response) throws IOException {
		// Stays null when the site reports a wrong VIN, after the message is shown. The list stays
		// empty when the "no violation record" text appears.
		List<QueryResult> result = null;
		if (response.contains("车辆识别代号不正确")) {
			showMessage(R.string.query_err_info);
		} else {
			result = new ArrayList<QueryResult>();
			if (!response.contains("您的车辆无违法记录")) {
				BufferedReader reader = new BufferedReader(new StringReader(response));
				String line;
				String wfsj;
				String wfxw;
				String wfjf;
				String wfdd;
				String fkje;
				String wfzt;

				while ((line = reader.readLine()) != null) {
					if (line.contains("class=\"wfresult\"")) {
						for (int i = 0; i < 6; i++) {
							reader.readLine();
						}
						// 违法时间
						line = reader.readLine();
						// Takes the text between the last "<td>" and the last "</td>", so
						// "<td>x</td><td>abc</td>" gives "abc".
						wfsj = line.substring(line.lastIndexOf("<td>") + 4, line.lastIndexOf("</td>"));
						line = reader.readLine();
						line = reader.readLine();
						line = reader.readLine();
						wfsj += " " + line.substring(line.lastIndexOf("<td>") + 4, line.lastIndexOf("</td>"));
						// 违法状态
						line = reader.readLine();
						wfzt = line.substring(line.lastIndexOf("<td>") + 4, line.lastIndexOf("</td>"));
						// 罚款金额
						line = reader.readLine();
						fkje = line.substring(line.lastIndexOf("<td>") + 4, line.lastIndexOf("</td>"));
						line = reader.readLine();
						line = reader.readLine();
						// 违法行为
						line = reader.readLine();
						wfxw = line.substring(line.indexOf("colspan=\"5\">") + 12, line.lastIndexOf("</td>"));
						line = reader.readLine();
						line = reader.readLine();
						// 违法地点
						line = reader.readLine();
						wfdd = line.substring(line.indexOf("colspan=\"3\">") + 12, line.lastIndexOf("</td>"));
						// 违法记分
						line = reader.readLine();
						wfjf = line.substring(line.lastIndexOf("<td>") + 4, line.lastIndexOf("</td>"));

						QueryResult vio = new QueryResult();
						vio.setWfsj(wfsj);
						vio.setWfdd(wfdd);
						vio.setWfxw(wfxw);
						vio.setWfjf(wfjf);
						vio.setFkje(fkje);
						// The scraped status text is stored as the handling state; no agency is
						// set for these records.
						vio.setClzt(wfzt);
						result.add(vio);
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void loadCaptcha() {
		String cityName = carInfo.getCity().getName();

		if ("临沂".equals(cityName)) {
			host = "www.lycgs.gov.cn:9080";
		} else if ("日照".equals(cityName)) {
			host = "58.59.39.43:9080";
		} else if ("济宁".equals(cityName)) {
			host = "60.211.179.22";
		} else if ("菏泽".equals(cityName)) {
			host = "123.130.246.26:9080";
		} else if ("枣庄".equals(cityName)) {
			host = "218.59.228.162";
		} else if ("聊城".equals(cityName)) {
			host = "www.lcwscgs.com";
		} else if ("滨州".equals(cityName)) {
			host = "www.bzwscgs.com:9080";
		} else if ("潍坊".equals(cityName)) {
			host = "www.wfcgs.com:9080";
		} else if ("莱芜".equals(cityName)) {
			host = "222.134.200.57:9080";
		} else if ("东营".equals(cityName)) {
			host = "www.dygajj.gov.cn:9080";
		} else if ("德州".equals(cityName)) {
			host = "223.99.198.194:9080";
		} else if ("泰安".equals(cityName)) {
			host = "60.213.185.51:9080";
		}

		// Both addresses point at the same page, so the referer sent with the POST is the form
		// page itself.
		queryUrl = String.format("http://%s/wscgsxxcx/jdcwfcx.do", host);
		refererUrl = String.format("http://%s/wscgsxxcx/jdcwfcx.do", host);

		if ("潍坊".equals(cityName)) {
			progressDialog = QueryFormViews.showProgressDialog(this, context);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpGet httpGet = HttpHelper.createGet(refererUrl, refererUrl);
						DefaultHttpClient httpClient = HttpHelper.createClient(context);

						HttpResponse response = httpClient.execute(httpGet);
						// Consuming the first body releases the connection before the same GET is
						// repeated on the same client after a one-second pause.
						EntityUtils.consume(response.getEntity());
						Thread.sleep(1000);
						response = httpClient.execute(httpGet);
						if (!cancelled) {
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String data = EntityUtils.toString(response.getEntity(), "UTF-8");
								Pattern pattern = Pattern.compile("self.location=\"(.*?)\"");
								Matcher matcher = pattern.matcher(data);
								if (matcher.find()) {
									String url = "http://" + host + matcher.group(1);
									HttpGet httpGet2 = HttpHelper.createGet(url, refererUrl);
									DefaultHttpClient httpClient2 = HttpHelper.createClient(context);
									HttpResponse response2 = httpClient2.execute(httpGet2);
									if (!cancelled) {
										if (response2.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
											progressDialog.dismiss();
											onCaptchaLoaded();
										} else {
											throw new QueryException();
										}
									}
								} else {
									// Without a script redirect, the second page already counts as
									// ready.
									progressDialog.dismiss();
									onCaptchaLoaded();
								}
							} else {
								throw new QueryException();
							}
						}
					} catch (Exception e) {
						handleError(e);
					}
				}
			}).start();
		} else {
			// Cities other than Weifang need no preparatory request before the query.
			onCaptchaLoaded();
		}
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpPost = HttpHelper.createPost(queryUrl, refererUrl);

					params.add(new BasicNameValuePair("clsbdh", carInfo.getVin()));
					// Splits the plate at its first character, so "鲁A12345" sends fzjg "鲁" and
					// hphm "A12345".
					params.add(new BasicNameValuePair("fzjg", carInfo.getCarno().substring(0, 1)));
					params.add(new BasicNameValuePair("hphm", carInfo.getCarno().substring(1)));
					params.add(new BasicNameValuePair("hpzl", carInfo.getHpzl().getId()));
					params.add(new BasicNameValuePair("state", ""));
					params.add(new BasicNameValuePair("type", "wfcx"));

					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					// Posts the form and reads the reply as UTF-8.
					executeRequest(httpPost, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
