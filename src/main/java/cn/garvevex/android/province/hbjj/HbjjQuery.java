/*
 * Looks up traffic violations for one vehicle by posting a form and scraping the HTML reply.
 * showCaptcha hands formParams to the captcha dialog with captcha as the field name. sendQuery
 * later appends the vehicle fields to that same list and posts it from a worker thread, so the
 * captcha step has to come first. parseResults turns the page into QueryResult rows. It returns
 * null after showing an error message, and an empty list when the zero-count marker is present.
 */
package cn.garvevex.android.province.hbjj;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HbjjQuery extends QueryTask {

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String strResult) throws IOException {
		
		// Error markers are checked before the list is created. A null result therefore means the
		// user was told of a failure, while an empty list means there are no records.
		if (strResult.contains("请核对后再输入")) {
			showMessage(R.string.query_err_info);
			return null;
		}

		if (strResult.contains("验证码不正确")) {
			showMessage(R.string.yzm_err);
			return null;
		}
		
		List<QueryResult> results = new ArrayList<QueryResult>();
		
		if (strResult.contains("最近违章次数:0次"))
		{
			return results;
		}

		// Scanning resumes after each record, so every record needs its own header line. Counting
		// the header as offset 0, the fields are read at offsets 15, 25, 31, 38, 44, 53 and 63. If
		// the page ends early, readLine returns null and trim throws a NullPointerException.
		BufferedReader br = new BufferedReader(new StringReader(strResult));
		String line = null;
		while ((line = br.readLine()) != null) {

			if (!line.contains("次违章记录")) {
				continue;
			}

			// Each value sits a fixed number of lines after the previous one
			for (int i = 0; i < 14; i++)
				br.readLine();

			String wfsj = br.readLine().trim();

			for (int i = 0; i < 9; i++)
				br.readLine();

			String wfdd = br.readLine().trim();

			for (int i = 0; i < 5; i++)
				br.readLine();

			String wfxw = br.readLine().trim();

			for (int i = 0; i < 6; i++)
				br.readLine();

			// The points cell can hold &nbsp; entities, which are turned into plain spaces.
			String wfjf = br.readLine().trim().replace("&nbsp;", " ");

			for (int i = 0; i < 5; i++)
				br.readLine();

			String fkje = br.readLine().trim();

			for (int i = 0; i < 8; i++)
				br.readLine();

			String fxjg = br.readLine().trim();

			for (int i = 0; i < 9; i++)
				br.readLine();

			String clzt = br.readLine().trim();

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
		
		return results;
	}

	@Override
	protected void showCaptcha() {

		// 下载验证码图片
		String captchaUrl = "http://xxcx.hbsjg.gov.cn:8087/hbjj/imageServlet1";
		String refererUrl = "http://xxcx.hbsjg.gov.cn:8087/hbjj/";

		QueryFormViews.showCaptchaDialog(context, this, formParams, captchaUrl,
				refererUrl, "captcha", null);
	}

	@Override
	protected void sendQuery() {

		progressDialog = QueryFormViews.showProgressDialog(this, context);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HttpPost post = HttpHelper.createPost(
							"http://xxcx.hbsjg.gov.cn:8087/hbjj/querydzjc.do",
							"http://xxcx.hbsjg.gov.cn:8087/hbjj/");

					// The vehicle fields go after whatever the captcha dialog has already put in
					// formParams.
					formParams.add(new BasicNameValuePair("areaForShort",
							carInfo.getSjc().getJc()));
					formParams.add(new BasicNameValuePair("brandType", carInfo
							.getHpzl().getId()));
					formParams.add(new BasicNameValuePair("carAuthCode", carInfo
							.getVin()));
					formParams.add(new BasicNameValuePair("carNum", carInfo
							.getCarno()));
					// queryType is always sent as the fixed value 1.
					formParams.add(new BasicNameValuePair("queryType", "1"));

					post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

					executeRequest(post, "UTF-8");
				} catch (Exception ex) {
					handleError(ex);
				}
			}
		}).start();
	}
}
