/*
 * Queries a violation page by posting a GB2312-encoded form and reading records out of the
 * returned HTML. showCaptcha gives the dialog the shared formParams list and the field name yang.
 * sendQuery then adds the action flag, plate, VIN, random image-click coordinates and plate type,
 * and posts from a background thread. parseResults returns null after a captcha-error message and
 * an empty list when the no-violation text appears. Otherwise it returns one record per matching
 * table, with no score or status set.
 */
package cn.garvevex.android.province.query2;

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

/**
 * http://www.ykjj.gov.cn/wfcx.php
 */
public class TableViolationQuery2 extends QueryTask {
	
	/**
	 * Shared by the captcha dialog and sendQuery, and used as the POST body.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	@Override
	protected List<QueryResult> parseResults(String fullHtml) throws IOException {
		// Null only on the captcha-error branch, after the message is shown.
		List<QueryResult> queryResultList = null;
		
		if (fullHtml.contains("验证码错误")) {
			showMessage(R.string.yzm_err);
		} else {
			queryResultList = new ArrayList<QueryResult>();
			
			if (!fullHtml.contains("无违章记录")) {
				BufferedReader br = new BufferedReader(new StringReader(fullHtml));
				
				String lineTxt = null;
				String cell = null;
			    while ((lineTxt = br.readLine()) != null){
			    	// Each record sits in a table with this exact opening tag, and its values are
			    	// read purely by line position after it.
			    	if(lineTxt.contains("<table height=\"26\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">")){
			    		// skip the lines before the first value cell
			    		br.readLine();
			    		br.readLine();
			    		br.readLine();
			    		
			    		// A cell's text runs from the first ">" to "</td>", with "&nbsp;" removed.
			    		// For example, <td>&nbsp;X</td> gives "X".
			    		cell = br.readLine();
			    		String wfdd = cell.substring(cell.indexOf(">")+1, cell.indexOf("</td>")).replace("&nbsp;", "");
			    		
			    		cell = br.readLine();
			    		String wfsj = cell.substring(cell.indexOf(">")+1, cell.indexOf("</td>")).replace("&nbsp;", "");
			    		
			    		cell = br.readLine();
			    		// Unlike the neighbouring cells, the fine amount keeps any "&nbsp;" it
			    		// contains.
			    		String fkje = cell.substring(cell.indexOf(">")+1, cell.indexOf("</td>"));
			    		
			    		cell = br.readLine();
			    		String fxjg = cell.substring(cell.indexOf(">")+1, cell.indexOf("</td>")).replace("&nbsp;", "");
			    		
			    		// Two lines between the agency cell and the description line are skipped.
			    		br.readLine();
			    		br.readLine();
			    		
			    		cell = br.readLine();
			    		// The description starts after the five-character label "违法行为：" and ends
			    		// at the last "</font>"; for example, <font>违法行为：ABC</font> gives "ABC".
			    		String wfxw = cell.substring(cell.indexOf("违法行为：") + 5, cell.lastIndexOf("</font>"));
			    		
			    		QueryResult qr = new QueryResult();
						qr.setWfsj(wfsj);
						qr.setWfdd(wfdd);
						qr.setWfxw(wfxw);
						qr.setFkje(fkje);
						qr.setFxjg(fxjg);
						queryResultList.add(qr);
			    	}
			    }
			}
		}
		
		return queryResultList;
	}
	
	@Override
	protected void showCaptcha() {
		// Passes the captcha image address, the form page as referrer, and the form field name
		// yang.
		QueryFormViews.showCaptchaDialog(context, this, formParams, "http://www.ykjj.gov.cn/yzheng/code.php", "http://www.ykjj.gov.cn/wfcx.php", "yang", null);
	}

	@Override
	public void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		
		new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	HttpPost httpPost = HttpHelper.createPost("http://www.ykjj.gov.cn/wfcx.php", "http://www.ykjj.gov.cn/wfcx.php");
                	formParams.add(new BasicNameValuePair("act", "1"));
                	formParams.add(new BasicNameValuePair("cp", carInfo.getHphm()));
                	formParams.add(new BasicNameValuePair("dm", carInfo.getVin()));
                	// image.x and image.y each get two random digits, the shape of an image-button
                	// click position.
                	formParams.add(new BasicNameValuePair("image.x", HttpHelper.randomDigits(2)));
                	formParams.add(new BasicNameValuePair("image.y", HttpHelper.randomDigits(2)));
                	// The plate type id is sent under the field name lei.
                	formParams.add(new BasicNameValuePair("lei", carInfo.getHpzl().getId()));
                	
                	// The form is encoded in GB2312, and executeRequest is given the same charset
                	// for the response.
                	httpPost.setEntity(new UrlEncodedFormEntity(formParams, "GB2312"));
                	
                	executeRequest(httpPost, "GB2312");
                } catch (Exception e) {
                    // Encoding or request failures are caught here and handed to handleError.
                    handleError(e);
                }
            }
        }).start();
	}
}
