/*
 * Queries violations on the Shenzhen transport site. loadCaptcha only requests the query page and
 * checks for HTTP 200 before calling onCaptchaLoaded. showCaptcha loads a captcha image with a
 * random rnd value and passes the shared params list to the dialog. sendQuery posts the VIN,
 * plate, a fixed query type and the plate type. parseResults reads the reply as either an error
 * marker or an HTML table of violation rows.
 */
package cn.garvevex.android.province.guangdong;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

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
import org.apache.http.message.BasicNameValuePair;

/**
 * 深圳交通网查违章
 * 
 * 
 */
public class StcViolationQuery extends QueryTask {

	// 携带的参数
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String url = "https://www.stc.gov.cn/szwsjj_web/jsp/xxcx/jdcjtwfcx.jsp";
					HttpGet get = HttpHelper
							.createGet(
									url,
									"http://www.stc.gov.cn/YLB/XXCX/JDCCX/201310/t20131030_443.htm");

					HttpResponse resp = HttpHelper.createClient(context)
							.execute(get);
					// The body of the page is never read; only the status code decides whether the
					// captcha step goes on.
					if (!cancelled) {
						if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String url = "https://www.stc.gov.cn/szwsjj_web/JdcjtwfcxServlet";
					HttpPost post = HttpHelper
							.createPost(
									url,
									"https://www.stc.gov.cn/szwsjj_web/jsp/xxcx/jdcjtwfcx.jsp");
					// 携带的参数
					params.add(new BasicNameValuePair("CJH", carInfo.getVin()));
					params.add(new BasicNameValuePair("CPHM", carInfo.getHphm()));
					// CXLXMC is always "jdcjtwf", whatever the vehicle.
					params.add(new BasicNameValuePair("CXLXMC", "jdcjtwf"));
					params.add(new BasicNameValuePair("JDCLX", carInfo.getHpzl()
							.getId()));
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					executeRequest(post, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	};

	@Override
	protected void showCaptcha() {
		// Math.random gives every captcha URL a new rnd value, so each request asks for a fresh
		// image.
		String captchaUrl = String.format(
				"https://www.stc.gov.cn/szwsjj_web/ImgServlet.action?rnd=%s",
				Math.random());
		String refererUrl = "https://www.stc.gov.cn/szwsjj_web/jsp/xxcx/jdcjtwfcx.jsp";
		QueryFormViews.showCaptchaDialog(context, this, params, captchaUrl,
				refererUrl, "YANZHEN", null);
	}

	/**
	 * Returns null after showing a message when the reply is exactly "2" or reports a VIN and
	 * plate mismatch. It returns an empty list when the reply contains 此车没有相关违法信息.
	 */
	@Override
	protected List<QueryResult> parseResults(String content) {
		List<QueryResult> result = null;
		if (content.equals("2")) {
			showMessage(R.string.yzm_err);
		} else if (content.contains("此车架号与车牌号不匹配")) {
			showMessage(R.string.query_err_info);
		} else {
			result = new ArrayList<QueryResult>();
			if (!content.contains("此车没有相关违法信息")) {
				// The lazy group captures the text between "'>" and the next "</" within a row.
				String pattern = "'>(.*?)</";
				Pattern p = Pattern.compile(pattern);
				Matcher m;

				// The piece before the first row marker and the last piece are skipped, so
				// splitting into four pieces parses pieces 1 and 2.
				String[] rows = content.split("<tr bgcolor=\"#EEF4FD\">");
				for (int i = 1; i < rows.length - 1; i++) {
					m = p.matcher(rows[i]);

					// The result of find is not checked; a row with fewer than four matches makes
					// group throw IllegalStateException out of parseResults.
					m.find();
					String wfsj = m.group(1);
					m.find();
					String wfdd = m.group(1);
					m.find();

					// The third cell packs three values, so "X/罚款:200/违法记分:3" gives wfxw "X", fkje
					// "200" and wfjf "3".
					String cell = m.group(1);
					String wfxw = cell.substring(0, cell.indexOf("/"));
					String fkje = cell.substring(
							cell.indexOf("罚款:") + 3,
							cell.lastIndexOf("/"));
					String wfjf = cell.substring(cell
							.indexOf("违法记分:") + 5);

					m.find();
					// The red font opening tag is removed from the fourth cell before it is stored
					// as the agency.
					String fxjg = m.group(1).replace("<font color='red'>", "");

					QueryResult qr = new QueryResult();
					qr.setWfsj(wfsj);
					qr.setWfdd(wfdd);
					qr.setWfxw(wfxw);
					qr.setWfjf(wfjf);
					qr.setFkje(fkje);
					qr.setFxjg(fxjg);

					result.add(qr);
				}
			}
		}
		return result;
	}
}
