/*
 * Scrapes a city vehicle-record page for violations in three steps that share formParams.
 * loadCaptcha fetches the form page through getPage with that list. showCaptcha opens the dialog
 * for the txtYzm field. sendQuery then appends the vehicle fields and posts the whole list from a
 * worker thread. parseResults returns null after showing query_err_info for either not-found
 * marker, an empty list for the no-violation marker, and otherwise one QueryResult per table row.
 */
package cn.garvevex.android.province.henan;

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

public class ZzcxQuery extends QueryTask {

	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String strResult) throws IOException {
		
		if (strResult.contains("没有找到相关的车辆信息")
				|| strResult.contains("车辆识别代号填写有误")) {
			showMessage(R.string.query_err_info);
			return null;
		}

		List<QueryResult> results = new ArrayList<QueryResult>();
		
		// 没有违章则直接返回
		if (strResult.contains("没有您的违法信息"))
		{
			return results;
		}
		
		BufferedReader br = new BufferedReader(new StringReader(strResult));
		String line = null;
		while ((line = br.readLine()) != null) {
			
			// The header marker can appear anywhere in a line, so each later matching line starts
			// another pass that reads three more lines.
			if (!line.contains("状态"))
				continue;
			
			// The result rows are on the third line after the header
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();

			// All rows sit on one line. Take the line ...<tr><td
			// align='center'>T</td><td>P</td><td>A</td><td>3</td><td>200</td><td>S</td> as an
			// example. Piece 0 is the text before the first row and is skipped. Piece 1 has its
			// cell openers removed and is split on </td>, giving T, P, A, 3, 200 and S. A row with
			// fewer than six cells throws ArrayIndexOutOfBoundsException.
			String[] infos = line.split("<tr><td align='center'>");
			for (int i = 1; i < infos.length; i++) {
				infos[i] = infos[i].replace("<td>", "");
				infos[i] = infos[i].replace("<td align='center'>", "");
				String[] tokens = infos[i].split("</td>");

				String wfsj = tokens[0];
				String wfdd = tokens[1];
				String wfxw = tokens[2];
				String wfjf = tokens[3];
				String fkje = tokens[4];
				String clzt = tokens[5];
				
				QueryResult result = new QueryResult();
				result.setWfsj(wfsj);
				result.setWfdd(wfdd);
				result.setWfxw(wfxw);
				result.setFkje(fkje);
				result.setWfjf(wfjf);
				result.setClzt(clzt);
				
				results.add(result);
			}
		}
		
		return results;
	}

	@Override
	protected void loadCaptcha() {
		getPage("http://zzcgs.com.cn/jdc_cx.aspx?ywdm=A_1", "UTF-8", formParams);
	}

	@Override
	protected void showCaptcha() {

		// 下载验证码图片
		String captchaUrl = "http://zzcgs.com.cn/GetYzmCode.aspx";
		String refererUrl = "http://zzcgs.com.cn/jdc_cx.aspx?ywdm=A_1";

		QueryFormViews.showCaptchaDialog(context, this, formParams, captchaUrl,
				refererUrl, "txtYzm", null);

	}

	@Override
	public void sendQuery() {

		progressDialog = QueryFormViews.showProgressDialog(this, context);

		// Network work runs off the UI thread. Every failure, including a parse of a short page,
		// goes to handleError.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					HttpPost post = HttpHelper.createPost(
							"http://zzcgs.com.cn/jdc_cx.aspx?ywdm=A_1",
							"http://zzcgs.com.cn/jdc_cx.aspx?ywdm=A_1");

					// The submit button's name and caption are sent as an ordinary form field.
					formParams.add(new BasicNameValuePair("Button1", " 查　询 "));
					formParams.add(new BasicNameValuePair("ddlHpzl", carInfo
							.getHpzl().getId()));
					formParams.add(new BasicNameValuePair("txtClsbdh", carInfo
							.getVin()));
					formParams.add(new BasicNameValuePair("txtHphm", carInfo
							.getHphm()));

					post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

					executeRequest(post, "UTF-8");
				} catch (Exception ex) {
					handleError(ex);
				}
			}
		}).start();
	}
}
