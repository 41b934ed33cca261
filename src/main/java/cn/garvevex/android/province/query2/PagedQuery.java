/*
 * Queries violation records from a form site that splits results across pages and needs a captcha
 * solved by the user. showCaptcha points the captcha dialog at a fixed image URL, and the dialog
 * fills captchaParams; sendQuery posts the car fields and the first captcha value as a GB2312 form
 * through executeRequest. parseResults checks phrases for captcha or input errors, reads a total
 * record count to work out the page count, and hands over to fetchPages. fetchPages parses the
 * page it is given, then posts again for each later page and adds every record to the same list.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PagedQuery extends QueryTask {

	private static final String WEBSITE = "http://jiaojing.ga.dl.gov.cn/chaxun/vioVehFind.htm";
	private static final String REFERER = "http://jiaojing.ga.dl.gov.cn";
	private static final String YZM_PIC_URL = "http://jiaojing.ga.dl.gov.cn/images/image.jsp";
	private static final String YZM = "yanzhengma";

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	/**
	 * Read at index 0 by both sendQuery and fetchPages, so one captcha answer is resubmitted for
	 * every page.
	 */
	private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String wzxx) throws IOException {

		// Null after either error message, an empty list when the no-record phrase appears,
		// otherwise the records from all pages.
		List<QueryResult> items = null;

		if (wzxx.contains("验证号错误")) {
			showMessage(R.string.yzm_err);
		} else if (wzxx.contains("车辆识别代码错误")) {
			showMessage(R.string.query_err_info);
		} else {
			items = new ArrayList<QueryResult>();
			if (!wzxx.contains("该车暂无违法记录")) {
				// Stays 0 if no line holds the total marker; fetchPages then parses only the given
				// page because its loop starts at 2. If several lines match, the last one wins.
				int pageNum = 0;
				BufferedReader br = new BufferedReader(new StringReader(wzxx));
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains("总共")) {
						// Takes the count between the two-character marker and the unit character
						// and rounds half of it up: 5 records give 2.5, so 3 pages, and 4 give 2.
						// A non-numeric count throws NumberFormatException.
						pageNum = (int) Math.ceil(Integer.valueOf(line
								.substring(line.indexOf("总共") + 2,
										line.indexOf("条"))) / 2.0);
					}
				}
				fetchPages(items, wzxx, pageNum);
			}
		}
		return items;

	}

	protected void parsePage(List<QueryResult> items, String wzxx)
			throws IOException {
		BufferedReader br = new BufferedReader(new StringReader(wzxx));
		QueryResult item;
		String line;
		while ((line = br.readLine()) != null) {
			if (line.contains("<!-- 违法时间 -->")) {
				item = new QueryResult();
				String wfsj = br.readLine();
				wfsj = wfsj.substring(wfsj.indexOf(">") + 1,
						wfsj.indexOf("</td>")).replace("<br>", " ");
				item.setWfsj(wfsj);
				br.readLine();
				String wfdd = br.readLine();
				wfdd = wfdd.substring(wfdd.indexOf(">") + 1,
						wfdd.indexOf("</td>")).replace("<br>", " ");
				item.setWfdd(wfdd);
				br.readLine();
				String wfxw = br.readLine();
				wfxw = wfxw.substring(wfxw.indexOf(">") + 1,
						wfxw.indexOf("</td>")).replace("<br>", " ");
				item.setWfxw(wfxw);
				br.readLine();
				String fxjg = br.readLine();
				fxjg = fxjg.substring(fxjg.indexOf(">") + 1,
						fxjg.indexOf("</td>")).replace("<br>", " ");
				item.setFxjg(fxjg);
				items.add(item);
			}
		}

	}

	/**
	 * Page 1 is the text already fetched, so requests start at page 2; each one uses a new client
	 * and a fresh parameter list that differs only in page.
	 */
	protected void fetchPages(List<QueryResult> items, String wzxx, int totalPage) {
		try {
			parsePage(items, wzxx);
			for (int i = 2; i <= totalPage; i++) {
				// Uses the page URL as referer, whereas sendQuery uses REFERER.
				HttpPost post = HttpHelper.createPost(WEBSITE, WEBSITE);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("hphm", carInfo.getCarno().substring(1)));
				params.add(new BasicNameValuePair("hphm_city", carInfo.getHphm().substring(0, 2)));
				params.add(new BasicNameValuePair("hpzl", carInfo.getHpzl().getId()));
				params.add(new BasicNameValuePair("page", String.valueOf(i)));
				params.add(new BasicNameValuePair("wfxw", carInfo.getVin()));
				params.add(new BasicNameValuePair("yanzhengma", captchaParams
						.get(0).getValue()));
				post.setEntity(new UrlEncodedFormEntity(params, "GB2312"));
				HttpResponse response = HttpHelper.createClient(context).execute(post);
				// The body is consumed before breaking or throwing so the unread response is
				// released.
				if (cancelled || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					EntityUtils.consume(response.getEntity());
				}
				// On cancel, records from earlier pages stay in the list.
				if (cancelled)
					break;
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new QueryException();
				}
				String str = EntityUtils.toString(response.getEntity(), "GB2312");
				parsePage(items, str);
			}
		} catch (Throwable t) {
			// Lets network and I/O exceptions escape undeclared; throwing the return value tells
			// the compiler the method ends here.
			throw sneakyThrow(t);
		}

	}

	@Override
	protected void showCaptcha() {
		QueryFormViews.showCaptchaDialog(context, this, captchaParams, YZM_PIC_URL, REFERER, YZM, null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpPost post = HttpHelper.createPost(WEBSITE, REFERER);
					// hphm is getCarno without its first character, and hphm_city is the first two
					// characters of getHphm; for "ABC" these give "BC" and "AB".
					formParams.add(new BasicNameValuePair("hphm", carInfo
							.getCarno().substring(1)));
					formParams.add(new BasicNameValuePair("hphm_city", carInfo
							.getHphm().substring(0, 2)));
					formParams.add(new BasicNameValuePair("hpzl", carInfo
							.getHpzl().getId()));
					// The wfxw field is filled from getVin.
					formParams
							.add(new BasicNameValuePair("wfxw", carInfo.getVin()));
					// The captcha dialog must have filled captchaParams before this runs. If it is
					// empty, get(0) throws and the error goes to handleError.
					formParams.add(new BasicNameValuePair("yanzhengma", captchaParams
							.get(0).getValue()));
					post.setEntity(new UrlEncodedFormEntity(formParams,
							"GB2312"));
					executeRequest(post, "GB2312");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so it never fails at runtime and the original
		// throwable is thrown unchanged.
		throw (T) thrown;
	}

}
