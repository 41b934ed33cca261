/*
 * Looks up violations by posting a form and scraping the HTML reply line by line. showCaptcha
 * points the dialog at validate.aspx with field name tbCheckCode. sendQuery appends the car fields
 * and several fixed fields to formParams and posts the whole list on a worker thread. parseResults
 * finds each divWzInfo marker and reads a fixed run of four lines after it.
 */
package cn.garvevex.android.province.query;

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

/**
 * Scrapes an HTML result page. The same formParams list goes to getPage and the captcha dialog,
 * and sendQuery() then posts the whole list.
 */
public class XzjgwQueryTask extends QueryTask {

	/**
	 * Holds what getPage and the dialog put in before sendQuery appends its own fields.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String content) throws IOException {
		List<QueryResult> results = new ArrayList<QueryResult>();
		BufferedReader reader = new BufferedReader(new StringReader(content));
		String line;
		while ((line = reader.readLine()) != null) {
			// After each marker, the next four lines hold, in this order: wfdd, wfjf with fkje,
			// wfxw and wfsj.
			if (line.contains("<div class=\"divWzInfo\">")) {
				line = reader.readLine();
				// Takes the text between the first ">" and the first "</". For "<td>abc</td>", s
				// is 4 and e is 7, giving "abc".
				int e = line.indexOf("</");
				int s = line.indexOf(">") + 1;
				String wfdd = line.substring(s, e);

				line = reader.readLine();
				// The part before "罚款" holds wfjf and the part after it holds fkje; a line without
				// "罚款" has no strs[1], so reading it throws.
				String[] strs = line.split("罚款");
				e = strs[0].indexOf("</span>");
				// 11 is the length of `spanWzRed">`, so s lands on the first character after that
				// text.
				s = strs[0].indexOf("spanWzRed\">") + 11;
				String wfjf = strs[0].substring(s, e);
				e = strs[1].indexOf("</span>");
				s = strs[1].indexOf("spanWzRed\">") + 11;
				String fkje = strs[1].substring(s, e);

				line = reader.readLine();
				e = line.indexOf("</");
				s = line.indexOf(">") + 1;
				String wfxw = line.substring(s, e);

				line = reader.readLine();
				e = line.indexOf("</");
				s = line.indexOf(">") + 1;
				String wfsj = line.substring(s, e);

				// fxjg and clzt are never set for these results.
				QueryResult qr = new QueryResult();
				qr.setWfsj(wfsj);
				qr.setWfdd(wfdd);
				qr.setWfxw(wfxw);
				qr.setWfjf(wfjf);
				qr.setFkje(fkje);
				results.add(qr);
			}
		}
		return results;
	}

	@Override
	protected void loadCaptcha() {
		getPage("http://cx.xzjgw.com/", "UTF-8", formParams);
	}

	@Override
	protected void showCaptcha() {
		// The image comes from validate.aspx, and the entered code is stored under tbCheckCode in
		// formParams.
		QueryFormViews.showCaptchaDialog(context, this, formParams, "http://cx.xzjgw.com/validate.aspx", "http://cx.xzjgw.com/", "tbCheckCode", null);
	}

	@Override
	public void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost post = HttpHelper.createPost("http://cx.xzjgw.com/", "http://cx.xzjgw.com/");
					// The fixed fields are appended after any entries that getPage and the dialog
					// have already added.
					formParams.add(new BasicNameValuePair("btnSel", "违 章 查 询"));
					formParams.add(new BasicNameValuePair("charset", "1"));
					formParams.add(new BasicNameValuePair("classid", "0"));
					formParams.add(new BasicNameValuePair("fdjh", carInfo.getEin()));
					// The plate's first character is dropped before sending.
					formParams.add(new BasicNameValuePair("hphm", carInfo.getCarno().substring(1)));
					// Drops at most one leading "0": "02" becomes "2", "10" stays "10" and "002"
					// becomes "02".
					String plateType = carInfo.getHpzl().getId();
					if (plateType.startsWith("0"))
						plateType = plateType.substring(1);
					formParams.add(new BasicNameValuePair("hpzl", plateType));
					formParams.add(new BasicNameValuePair("isShow", "1"));
					formParams.add(new BasicNameValuePair("keyboard", ""));
					formParams.add(new BasicNameValuePair("param1", ""));
					formParams.add(new BasicNameValuePair("param2", ""));
					formParams.add(new BasicNameValuePair("show", "title,listbq,smalltext"));
					formParams.add(new BasicNameValuePair("storage", "1"));
					formParams.add(new BasicNameValuePair("wzdz", ""));
					// The whole list, including the getPage and captcha entries, is URL-encoded as
					// UTF-8.
					post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
					executeRequest(post, "UTF-8");
				} catch (Exception e) {
					// Any failure while building or posting the form ends here on the worker
					// thread.
					handleError(e);
				}
			}
		}).start();
	}

}
