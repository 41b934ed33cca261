/*
 * Queries a city traffic-police site by posting a GB2312-encoded form and reading the violation
 * table from the reply. showCaptcha gives formParams to the dialog for the yzm field. sendQuery
 * then appends the vehicle fields to that list and posts it on a worker thread. parseResults maps
 * each error marker to a message and null, the no-violation marker to an empty list, and each
 * styled table row to one QueryResult.
 */
package cn.garvevex.android.province.hncsjj;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HncsjjQuery extends QueryTask {

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String strResult) {
		
		if (strResult.contains("验证码错误")) {
			showMessage(R.string.yzm_err);
			return null;
		}

		// This marker names the engine-number field, which is sent as fdj from carInfo.getEin().
		if (strResult.contains("发动机号后五位错误")) {
			showMessage(R.string.query_err_info);
			return null;
		}

		List<QueryResult> results = new ArrayList<QueryResult>();
		
		if (strResult.contains("暂无违法信息"))
		{
			return results;
		}
		
		// The lazy groups take each cell's text up to the first closing tag. Because . does not
		// match line breaks, a cell split over several lines is not matched.
		Pattern pattern = Pattern.compile("<td.*?>(.*?)</td>");
		Matcher m;

		// Each piece after the first begins one row. With cells a to h, the fields are wfsj a,
		// wfdd b, wfxw c, fkje d and clzt f. fxjg is e, a line break, g, a space and h, trimmed. A
		// row with fewer than eight cells makes group throw IllegalStateException once find fails.
		String[] lines = strResult.split("<tr style=\"color:#330099;");
		for (int i = 1; i < lines.length; i++) {
			m = pattern.matcher(lines[i]);

			m.find();
			String wfsj = m.group(1);

			m.find();
			String wfdd = m.group(1);

			m.find();
			String wfxw = m.group(1);

			m.find();
			String fkje = m.group(1);

			m.find();
			String fxjg1 = m.group(1);

			m.find();
			String clzt = m.group(1);

			m.find();
			String fxjg2 = fxjg1 + "\n" + m.group(1);

			m.find();
			String fxjg = (fxjg2 + " " + m.group(1)).trim();

			QueryResult result = new QueryResult();
			result.setWfsj(wfsj);
			result.setWfdd(wfdd);
			result.setWfxw(wfxw);
			result.setFkje(fkje);
			result.setFxjg(fxjg);
			result.setClzt(clzt);
			
			results.add(result);
		}
		
		return results;
	}

	@Override
	protected void showCaptcha() {
		
		String yzmUrl = "http://www.hncsjj.gov.cn/tpfw/captcha.action";
		String refererUrl = "http://www.hncsjj.gov.cn/tpfw/category.do?method=cate&&id=1302";

		QueryFormViews.showCaptchaDialog(context, this, formParams, yzmUrl,
				refererUrl, "yzm", null);
	}

	@Override
	protected void sendQuery() {

		progressDialog = QueryFormViews.showProgressDialog(this, context);

		new Thread(new Runnable() {

			public void run() {

				try {
					HttpPost post = HttpHelper
							.createPost("http://www.hncsjj.gov.cn/tpfw/category.do?method=searchWf&&id=1302",
									"http://www.hncsjj.gov.cn/tpfw/category.do?method=cate&&id=1302");

					formParams.add(new BasicNameValuePair("cpd", carInfo.getSjc()
							.getJc()));
					formParams.add(new BasicNameValuePair("fdj", carInfo
							.getEin()));
					formParams.add(new BasicNameValuePair("hm", carInfo
							.getCarno()));
					formParams.add(new BasicNameValuePair("zl", carInfo
							.getHpzl().getId()));

					// The same charset is passed to executeRequest for the reply.
					post.setEntity(new UrlEncodedFormEntity(formParams, "GB2312"));

					executeRequest(post, "GB2312");
				} catch (Exception ex) {
					handleError(ex);
				}
			}
		}).start();
	}
}
