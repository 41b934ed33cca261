/*
 * Queries violation records from a server-rendered form page that needs its hidden state fields
 * sent back. loadCaptcha fetches the page twice, scrapes a view-state field, an event-validation
 * field and a grid callback-state field from the second copy into formParams, and then calls
 * onCaptchaLoaded without fetching any image. sendQuery appends the visible form fields after
 * those and posts them through executeRequest. parseResults takes the behaviour and time cells
 * from each matching table row.
 */
package cn.garvevex.android.province.query2;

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
import org.apache.http.util.EntityUtils;

public class ViewStateQuery extends QueryTask {

	private static final String WEBSITE = "http://www.fs110.gov.cn/Form/MoreNews.aspx?lx=116";
	private static final String REFERER = "http://www.fs110.gov.cn/Form/MoreNews.aspx?lx=116";

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String wzxx) throws IOException {

		// Never null: an empty list when the no-data phrase appears or when no row matches.
		List<QueryResult> items = new ArrayList<QueryResult>();
		if (!wzxx.contains("没有数据")) {
			BufferedReader br = new BufferedReader(new StringReader(wzxx));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("<td class=\"dxgv\" align=\"center\" style=\"border-bottom-width:0px;\">")) {
					// Each row sits on one line, so splitting on </td> gives its cells; cells 2
					// and 3, cut after their first >, hold behaviour and time. For <td a>x</td><td
					// b>y</td><td c>P</td><td d>T</td>, that yields P and T. A row with fewer than
					// four cells throws ArrayIndexOutOfBoundsException.
					String[] cells = line.split("</td>");
					String wfxw = cells[2].substring(cells[2].indexOf(">") + 1);
					String wfsj = cells[3].substring(cells[3].indexOf(">") + 1);
					QueryResult item = new QueryResult();
					item.setWfsj(wfsj);
					item.setWfxw(wfxw);
					items.add(item);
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
					HttpGet firstReq = HttpHelper.createGet(WEBSITE, WEBSITE);
					HttpResponse firstResp = HttpHelper.createClient(context).execute(firstReq);
					// The body is consumed so the first response is fully read before any checks.
					EntityUtils.consume(firstResp.getEntity());
					if (cancelled)
						return;
					if (firstResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}
					// The first response is checked only for status, and its body dropped. The hidden
					// fields come from this second fetch, whose status and cancel flag are not checked.
					HttpGet getReq = HttpHelper.createGet(WEBSITE, WEBSITE);
					HttpResponse getResp = HttpHelper.createClient(context).execute(getReq);
					String str = EntityUtils.toString(getResp.getEntity(),
							"UTF-8");
					String line;
					BufferedReader br = new BufferedReader(new StringReader(str));
					while ((line = br.readLine()) != null) {
						// The value lies between value=" (7 characters) and " />, so value="abc"
						// /> yields abc. A field that the page lacks is simply not added.
						if (line.contains("\"__VIEWSTATE\"")) {
							String viewState = line.substring(
									line.indexOf("value=\"") + 7,
									line.indexOf("\" />"));
							formParams.add(new BasicNameValuePair("__VIEWSTATE",
									viewState));
						} else if (line.contains("__EVENTVALIDATION")) {
							String eventValidation = line.substring(
									line.indexOf("value=\"") + 7,
									line.indexOf("\" />"));
							formParams.add(new BasicNameValuePair("__EVENTVALIDATION",
									eventValidation));
						} else if (line.contains("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$GridView$CallbackState")) {
							String callbackState = line.substring(
									line.indexOf("value=\"") + 7,
									line.indexOf("\" />"));
							formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$GridView$CallbackState",
									callbackState));
						}
					}
					progressDialog.dismiss();
					onCaptchaLoaded();
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	/**
	 * This relies on loadCaptcha having already put the hidden fields into formParams. The visible
	 * fields are appended after them. The form is UTF-8 to match how the page was read.
	 */
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpPost post = HttpHelper.createPost(WEBSITE, REFERER);
					// The event fields and the search button go as empty strings, with the fixed
					// DXScript list sent unchanged.
					formParams.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
					formParams.add(new BasicNameValuePair("__EVENTTARGET", ""));
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$But_CX", ""));
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$Drop_CarLx", carInfo.getHpzl().getName()));
					// The plate prefix is the first two characters of getHphm, and the plate text
					// below is getCarno without its first character.
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$Drop_CarPai", carInfo.getHphm().substring(0, 2)));
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$GridView$DXSelInput", ""));
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$GridView$DXSyncInput", ""));
					formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$Text_CarPai", carInfo.getCarno().substring(1)));
					formParams.add(new BasicNameValuePair("DXScript", "1_32,2_22,2_29,1_61,2_15,1_39,1_52,3_7,2_21,1_36,1_54,1_51,2_16"));
					post.setEntity(new UrlEncodedFormEntity(formParams,
							"UTF-8"));
					executeRequest(post, "UTF-8");
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

}
