/*
 * Queries a car's violation records from a web service and hands the outcome to
 * TianjinQueryResultActivity. showCaptcha passes the shared requestParams list to the captcha
 * dialog helper, and sendQuery later appends the car's fields to that same list and posts it on a
 * background thread. parseResponse checks the reply text for error markers, reads the total count,
 * and downloads one result image into the static resultBitmaps list. The result and detail
 * activities read that list directly rather than through the intent. The cancelled flag is checked
 * after each network step, so a cancelled query opens nothing.
 */
package cn.garvevex.android.province.tianjin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class QueryIllegalTask extends QueryTask {
	/**
	 * The same list object is handed to the captcha dialog in showCaptcha and then extended in
	 * sendQuery. Everything it holds becomes the posted form body.
	 */
	private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
	/**
	 * Parsed from the reply text and passed on as the "resultCount" extra.
	 */
	private int totalCount;

	@Override
	protected List<QueryResult> parseResults(String response) {
		return null;
	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, requestParams,
				"http://111.160.75.94/msfwpt/web.do?method=createCheckCode&flag=0&id=appid",
				"http://111.160.75.94/msfwpt/web.do?method=linkCarIllegalQuery&flag=0&id=appid",
				"captch", null);
	}

	@Override
	protected void sendQuery() {
		// The dialog is created on the calling thread before the worker starts. It is dismissed
		// below only on the successful, not-cancelled path.
		this.progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost request = HttpHelper.createPost(
							"http://111.160.75.94/msfwpt/web.do?method=plteQueryIllegalDetail&flag=0&id=appid",
							"http://111.160.75.94/msfwpt/web.do?method=linkCarIllegalQuery&flag=0&id=appid");
					// The car's fields are appended after whatever the list already holds. The
					// whole list is then encoded as a UTF-8 form.
					requestParams.add(new BasicNameValuePair("cllx", carInfo.getHpzl().getId()));
					requestParams.add(new BasicNameValuePair("fdjh", carInfo.getEin()));
					requestParams.add(new BasicNameValuePair("hphm", carInfo.getCarno()));
					requestParams.add(new BasicNameValuePair("identification", ""));
					request.setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));

					HttpClient httpClient = HttpHelper.createClient(context);
					HttpResponse response = httpClient.execute(request);
					// If the task was cancelled while the request was in flight, the response is
					// dropped without any message.
					if (!cancelled) {
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// parseResponse can make a second network request, so it must stay on
							// this worker thread.
							String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
							// 解析页面
							parseResponse(result);
							if (!cancelled) {
								progressDialog.dismiss();
								// 缓冲区是否有结果
								if (resultBitmaps != null) {
									// 开启结果显示Activity
									Intent resultIntent = new Intent(context, TianjinQueryResultActivity.class);
									resultIntent.putExtra("carinfo", carInfo);
									resultIntent.putExtra("spendpoint", spendPoint);
									resultIntent.putExtra("resultCount", totalCount);
									context.startActivity(resultIntent);
								}
							}
						} else {
							// A non-200 status is turned into an exception so that every failure
							// reaches handleError through the same catch.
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
	 * Static and shared with both activities. It is reset at the start of every parse, so the next
	 * query replaces what earlier screens read.
	 */
	public static List<Bitmap> resultBitmaps;

	private void parseResponse(String response) throws IOException {
		resultBitmaps = null;
		if (response.contains("验证码错误")) {
			showMessage(R.string.yzm_err);
		} else if (response.contains("车辆信息不正确")) {
			showMessage(R.string.query_err_info);
		} else {
			resultBitmaps = new ArrayList<Bitmap>();
			// 此处查询的是结果数量
			Pattern patternCount = Pattern.compile("共(.*?)条");
			Matcher matcherCount = patternCount.matcher(response);
			matcherCount.find();
			totalCount = Integer.valueOf(matcherCount.group(1));
			// Returning here leaves an empty, non-null list, so sendQuery still starts the result
			// screen with a count of 0.
			if (totalCount == 0) {
				return;
			}

			// The image comes from a separate GET made after the detail post. Only one bitmap is
			// added, however large the count is.
			HttpGet picGet = HttpHelper
					.createGet("http://111.160.75.94/msfwpt/web.do?method=createImage&flag=0&id=appid",
							"http://111.160.75.94/msfwpt/web.do?method=plteQueryIllegalDetail&flag=0&id=appid");
			HttpClient httpClient = HttpHelper.createClient(context);
			HttpResponse httpResponse = httpClient.execute(picGet);
			InputStream inputStream = httpResponse.getEntity().getContent();
			// decodeStream returns null for data it cannot decode, and that null is still added to
			// the list.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			resultBitmaps.add(bitmap);
		}
	}

}
