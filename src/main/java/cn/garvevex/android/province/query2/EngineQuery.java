/*
 * Queries violation records by posting a GB2312 form and scraping the returned HTML line by line.
 * loadCaptcha only GETs the form page and checks its status before calling onCaptchaLoaded; no
 * image is fetched. sendQuery appends the car fields to formParams and posts them through
 * executeRequest. parseResults looks for fixed phrases that mark bad input or no records, and
 * otherwise reads each record from fixed line offsets after a marker row.
 */
package cn.garvevex.android.province.query2;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EngineQuery extends QueryTask {

	private static final String WEBSITE = "http://www.dd122.com/pages/xxcx.asp";
	private static final String POST_URL = "http://www.dd122.com/pages/chaxun01.asp";
	private static final String REFERER = "http://www.dd122.com/pages/xxcx.asp";

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String wzxx) throws IOException {

		// Null when either input-error phrase appears (after a message is shown), an empty list
		// when the no-record phrase appears, and otherwise the scraped rows.
		List<QueryResult> items = null;
		if (wzxx.contains("请输入发动机号")) {
			showMessage(R.string.query_err_info);
		} else if (wzxx.contains("车牌号或发动机号有误")) {
			showMessage(R.string.query_err_info);
		} else {
			items = new ArrayList<QueryResult>();
			if (!wzxx.contains("没有交通违法记录")) {
				BufferedReader br = new BufferedReader(new StringReader(wzxx));
				String line;
				QueryResult item;
				while ((line = br.readLine()) != null) {
					// After a marker row the reader skips one line, then reads time, place, points
					// and fine, skips two lines and reads the behaviour text, so the page's row
					// layout must match exactly.
					if (line
							.contains("<td align=\"center\" nowrap=\"nowrap\" bgcolor=\"#f9f9f9\" class=\"zp_wzcx_z2 \">")) {
						br.readLine();
						item = new QueryResult();
						String wfsj = br.readLine();
						// Keeps the text between the first > and </td>; for <td class="a">X</td>
						// that gives X. A line without </td> throws
						// StringIndexOutOfBoundsException, and one that is missing because the
						// text ended throws NullPointerException.
						wfsj = wfsj.substring(wfsj.indexOf(">") + 1, wfsj.indexOf("</td>"));
						item.setWfsj(wfsj);
						String wfdd = br.readLine();
						wfdd = wfdd
								.substring(wfdd.indexOf(">") + 1, wfdd.indexOf("</td>"));
						item.setWfdd(wfdd);
						String wfjf = br.readLine();
						wfjf = wfjf
								.substring(wfjf.indexOf(">") + 1, wfjf.indexOf("</td>"));
						item.setWfjf(wfjf);
						String fkje = br.readLine();
						fkje = fkje
								.substring(fkje.indexOf(">") + 1, fkje.indexOf("</td>"));
						item.setFkje(fkje);
						br.readLine();
						br.readLine();
						String wfxw = br.readLine();
						wfxw = wfxw
								.substring(wfxw.indexOf(">") + 1, wfxw.indexOf("</td>"));
						item.setWfxw(wfxw);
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
					// The page is used as both URL and referer; its body is never read, and only
					// the status decides whether onCaptchaLoaded runs.
					HttpGet get = HttpHelper.createGet(WEBSITE, WEBSITE);
					HttpResponse response = HttpHelper.createClient(context).execute(get);
					if (cancelled)
						return;
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}
					progressDialog.dismiss();
					onCaptchaLoaded();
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

			@Override
			public void run() {
				try {
					HttpPost post = HttpHelper.createPost(POST_URL, REFERER);
					// The fdjh field is filled from getVin.
					formParams.add(new BasicNameValuePair("fdjh", carInfo.getVin()));
					formParams.add(new BasicNameValuePair("HPHM", carInfo.getHphm()));
					// The plate type is sent by name, not by id.
					formParams.add(new BasicNameValuePair("HPZL", carInfo.getHpzl().getName()));
					formParams.add(new BasicNameValuePair("Submit22", "查询"));
					// The form is GB2312 and executeRequest is given the same charset for the
					// reply.
					post.setEntity(new UrlEncodedFormEntity(formParams,
							"GB2312"));
					executeRequest(post, "GB2312");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();

	}
}
