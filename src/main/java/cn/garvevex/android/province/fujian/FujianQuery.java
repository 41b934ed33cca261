/*
 * Runs an asynchronous violation lookup against an ASP.NET site. sendQuery submits plate, plate
 * type, VIN and captcha code by GET and gets back a query id, or "code" for a rejected captcha,
 * then polls every five seconds until the status reply is non-empty. parseResults maps that status
 * to a message, an empty list, or, on "ok", fetches the first result page, reads the record count
 * and __VIEWSTATE from it and lets fetchPages post back for every further page. queryId and
 * viewState are written by earlier steps and read by later ones, so parseResults relies on a prior
 * successful submit. Checked exceptions are rethrown unchecked and end in sendQuery's handleError.
 */
package cn.garvevex.android.province.fujian;

import android.content.Intent;

import cn.garvevex.android.R;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FujianQuery extends QueryTask {
	/**
	 * Filled by the captcha dialog; only the value of entry 0 is read, as the code.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	/**
	 * Id returned by submit.aspx; used for polling, the first result page and each later page.
	 */
	private String queryId;
	/**
	 * __VIEWSTATE from the first result page, posted back unchanged for every later page.
	 */
	private String viewState;
	
	@Override
	protected List<QueryResult> parseResults(String result) {
		List<QueryResult> resultList = null;
		
		try {
			// Any status other than 001, not and ok returns null, as does 001 after its message.
			if ("001".equals(result)) {
				// 网络原因
				showMessage(R.string.query_err_network);
			} else if ("not".equals(result)) {
				// 没有违法零条记录
				resultList = new ArrayList<QueryResult>();
			} else if ("ok".equals(result)) {
				resultList = new ArrayList<QueryResult>();
				// 获取查询结果
				int pageCount = 0;
				// Runs on sendQuery's worker thread, so the network calls here stay off the UI
				// thread.
				String queryIdEnc = URLEncoder.encode(queryId, HTTP.UTF_8);
				String random = String.valueOf(Math.random());
				String url = String.format("http://jjcx.fjgat.gov.cn:800/result.aspx?id=%s&t=5&r=%s", queryIdEnc, random);
				String referer = "http://jjcx.fjgat.gov.cn:800/jdcwfcx.aspx";
				HttpGet httpget = HttpHelper.createGet(url, referer);
				HttpResponse response = HttpHelper.createClient(context).execute(httpget);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new QueryException();
				}
				String html = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				BufferedReader bf = new BufferedReader(new StringReader(html));
				String line;
				while ((line = bf.readLine()) != null) {
					if (line.contains("ctl00_ContentPlaceHolder1_GridControl1_AspNetPager1")) {// 总页数
						line = bf.readLine();
						line = bf.readLine();
						// The count sits two lines below the pager marker, between the last 共 and
						// 条记录; with six rows per page, 13 records gives ceil(13/6.0) = 3 pages.
						String strPageCount = line.substring(line.lastIndexOf("共")+1, line.indexOf("条记录"));
						pageCount = (int)Math.ceil(Integer.valueOf(strPageCount)/6.0);
					} else if (line.contains("\"__VIEWSTATE\"")) {// 视图状态
						// +7 skips past value=" to the start of the value, which runs up to the "
						// /> closing the tag.
						viewState = line.substring(line.indexOf("value=\"")+7, line.indexOf("\" />"));
					}
				}
				// pageCount stays 0 when no pager line is found, and fetchPages then parses only
				// this first page.
				fetchPages(resultList, html, pageCount);
				return resultList;
			}
		} catch (Exception e) {
			// Rethrows checked exceptions, which this override does not declare. They reach
			// handleError through sendQuery's catch.
			throw sneakyThrow(e);
		}
		return resultList;
	}
	
	protected void parseTable(List<QueryResult> resultList, String html) throws IOException {
		String line;
		// Non-greedy, so each find stops at the nearest </td> and yields one cell.
		Pattern p = Pattern.compile("<td>(.*?)</td>");
		BufferedReader bf = new BufferedReader(new StringReader(html));
		while ((line = bf.readLine()) != null) {
			if (line.contains("<tr class=\"dgItem\">")) {// 标签匹配
				// Cells are taken from the single line after the dgItem marker, so a row's cells
				// must all sit on that line.
				line = bf.readLine();
				Matcher m = p.matcher(line);
				m.find();
				// Cell 1 is passed over; time is cell 2, with <br> turned into a space.
				m.find();
				String wfsj = m.group(1).replace("<br>", " ");// 违法时间
				m.find();
				String wfdd = m.group(1);// 违法地点
				m.find();
				String wfxw = m.group(1);// 违法内容
				m.find();
				// &nbsp; is removed, so blank fine and point cells become "".
				String fkje = m.group(1).replace("&nbsp;", "");// 罚款金额
				m.find();
				String wfjf = m.group(1).replace("&nbsp;", "");// 违法记分
				m.find();
				// Status text is kept as the site shows it; these rows get no agency.
				String clzt = m.group(1);// 处理情况
				QueryResult result = new QueryResult();
				result.setWfsj(wfsj);
				result.setWfdd(wfdd);
				result.setWfxw(wfxw);
				result.setWfjf(wfjf);
				result.setFkje(fkje);
				result.setClzt(clzt);
				resultList.add(result);
			}
		}
	}
	
	protected void fetchPages(final List<QueryResult> resultList, final String html, final int pageCount) {
		try {
			parseTable(resultList, html);
			// Page 1 is the html already fetched, so posts start at 2; for 3 pages the loop posts
			// twice.
			for (int i = 2;i <= pageCount;i++) {
				String queryIdEnc = URLEncoder.encode(queryId, HTTP.UTF_8);
				String random = String.valueOf(Math.random());
				String url = String.format("http://jjcx.fjgat.gov.cn:800/result.aspx?id=%s&t=5&r=%s", queryIdEnc, random);
				HttpPost httppost = HttpHelper.createPost(url, url);
				List<NameValuePair> pageParams = new ArrayList<NameValuePair>();
				// Replays the pager postback: __EVENTTARGET names the pager control and
				// __EVENTARGUMENT the page number.
				pageParams.add(new BasicNameValuePair("__EVENTARGUMENT", String.valueOf(i)));
				pageParams.add(new BasicNameValuePair("__EVENTTARGET", "ctl00$ContentPlaceHolder1$GridControl1$AspNetPager1"));
				pageParams.add(new BasicNameValuePair("__VIEWSTATE", viewState));
				httppost.setEntity(new UrlEncodedFormEntity(pageParams, HTTP.UTF_8));
				HttpResponse response = HttpHelper.createClient(context).execute(httppost);
				// A cancel stops paging; rows already gathered stay in resultList.
				if (cancelled) {
					break;
				}
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new QueryException();
				}
				String pageHtml = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				parseTable(resultList, pageHtml);// 获取第N页的信息
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	protected void showCaptcha() {
		String captchaUrl = "http://jjcx.fjgat.gov.cn:800/ValidateImage.ashx";
		String captchaReferer = "http://jjcx.fjgat.gov.cn:800/jdcwfcx.aspx";
		QueryFormViews.showCaptchaDialog(context, this, params, captchaUrl, captchaReferer, "yzm", null);
	}
	
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// 查询URL
					String hphm = URLEncoder.encode(carInfo.getHphm(), HTTP.UTF_8);
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), HTTP.UTF_8);
					String vin = URLEncoder.encode(carInfo.getVin(), HTTP.UTF_8);
					String yzm = URLEncoder.encode(params.get(0).getValue(), HTTP.UTF_8);
					
					String random = String.valueOf(Math.random());
					String url = String.format("http://jjcx.fjgat.gov.cn:800/submit.aspx?q_hpzl=%s&q_hphm=%s&q_dn=%s&q_sfz=undefined&q_dah=0&q_tty=5&q_tks=&q_tke=&code=%s&r=%s", hpzl, hphm, vin, yzm, random);
					String referer = "http://jjcx.fjgat.gov.cn:800/jdcwfcx.aspx";
					HttpGet httpget = HttpHelper.createGet(url, referer);
					HttpResponse response = HttpHelper.createClient(context).execute(httpget);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new QueryException();
					}
					String strId = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					// The reply "code" means the captcha was rejected; any other text is taken as
					// the query id.
					if (!"code".equals(strId)) {
						queryId = strId;
						String pageContent;
						// The loop has no attempt limit; it ends on cancel, a non-empty reply, or
						// an error.
						while (true) {
							if (cancelled) {
								return;
							}
							// The five-second wait comes before every poll, including the first.
							Thread.sleep(5000);
							// 轮询查询状态
							String queryIdEnc = URLEncoder.encode(queryId, HTTP.UTF_8);
							random = String.valueOf(Math.random());
							url = String.format("http://jjcx.fjgat.gov.cn:800/get.aspx?id=%s&r=%s", queryIdEnc, random);
							referer = "http://jjcx.fjgat.gov.cn:800/jdcwfcx.aspx";
							HttpGet request = HttpHelper.createGet(url, referer);
							response = HttpHelper.createClient(context).execute(request);
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								throw new QueryException();
							}
							pageContent = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
							if (!"".equals(pageContent)) {
								// 出现结果
								break;
							}
						}
						// parseResults runs on this worker thread and may make further requests
						// for the result pages.
						List<QueryResult> resultList = parseResults(pageContent);
						if (cancelled) {
							return;
						}
						progressDialog.dismiss();
						// null means parseResults showed a message or did not recognise the
						// status, so no result screen opens.
						if (resultList != null) {
							Intent intent = new Intent(context, QueryResultActivity.class);
							intent.putExtra("result", (ArrayList<QueryResult>) resultList);
							intent.putExtra("carinfo", carInfo);
							intent.putExtra("spendpoint", spendPoint);
							context.startActivity(intent);
						}
					} else {
						progressDialog.dismiss();
						showMessage(R.string.yzm_err);
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
	
	// 不声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erases to Throwable, so the original exception is thrown
		// as-is; the RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
}
