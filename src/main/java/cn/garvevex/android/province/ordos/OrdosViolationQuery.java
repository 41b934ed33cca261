/*
 * Queries a traffic-violation web page and turns its HTML reply into QueryResult records.
 * showCaptcha hands the shared formParams list to a captcha dialog under the field name validCode.
 * sendQuery then appends the vehicle fields to that same list and posts it from a background
 * thread. parseResults returns null after showing a message when the page reports a bad captcha or
 * wrong vehicle data. It returns an empty list when the page says there are no unpaid violations,
 * and otherwise one record per matched table row.
 */
package cn.garvevex.android.province.ordos;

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

public class OrdosViolationQuery extends QueryTask {
	/**
	 * Shared by showCaptcha, which passes it to the dialog, and sendQuery, which adds vehicle
	 * fields and encodes the whole list as the POST body.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	@Override
	protected List<QueryResult> parseResults(String result) throws IOException {
		// Stays null on either error branch, so a null return means a message was already shown,
		// while an empty list means no records.
		List<QueryResult> queryResultList = null;
		
		if (result.contains("验证码已过期或验证码不正确")) {
			showMessage(R.string.yzm_err);
		} else if (result.contains("您输入的车牌号或车辆识别代号后四位有误")) {
			showMessage(R.string.query_err_info);
		} else {
			queryResultList = new ArrayList<QueryResult>();
			
			if (!result.contains("您没有未缴款的违法记录")) {
				BufferedReader br = new BufferedReader(new StringReader(result));
				
				String lineTxt = null;
				String cell = null;
			    while ((lineTxt = br.readLine()) != null){
			    	// Each record row opens with this tag, and its cells follow one per line in
			    	// fixed order, so any change in the page layout shifts every field read below.
			    	if(lineTxt.contains("<tr onMouseOver=\"this.style.backgroundColor='ff9900'")){
			    		cell = br.readLine();
			    		// the summary row carries no record
			    		if(cell.contains("总计")) continue;
			    		
			    		cell = br.readLine();
			    		// Takes the text between the first ">" and "</td>"; for example, <td
			    		// align="center">ABC</td> gives "ABC".
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String wfsj = cell;//违法时间
			    		
			    		cell = br.readLine();
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String wfdd = cell;//违法地点
			    		
			    		cell = br.readLine();
			    		// The violation cell wraps its text in a link, so the text starts three
			    		// characters after the "\" >" marker and ends at "</a>".
			    		cell = cell.substring(cell.indexOf("\" >") + 3, cell.indexOf("</a>"));
			    		String wfxw = cell;//违法行为
			    		
			    		cell = br.readLine();
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String fxjg = cell;//发现机关
			    		
			    		cell = br.readLine();
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String clzt = cell;//处理状态
			    		
			    		cell = br.readLine();
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String fkje = cell;//罚款金额
			    		
			    		cell = br.readLine();
			    		cell = cell.substring(cell.indexOf(">") + 1, cell.indexOf("</td>"));
			    		String wfjf = cell;//违法计分
			    		
			    		QueryResult qr = new QueryResult();
						qr.setWfsj(wfsj);
						qr.setWfdd(wfdd);
						qr.setWfxw(wfxw);
						qr.setWfjf(wfjf);
						qr.setFkje(fkje);
						qr.setFxjg(fxjg);
						qr.setClzt(clzt);
						queryResultList.add(qr);
			    	}
			    }
			    
			}
		    
		}
		
		return queryResultList;
	}

	@Override
	protected void showCaptcha() {
		// Passes the captcha image address, the referring form page, the form field name validCode
		// and a null last argument.
		QueryFormViews.showCaptchaDialog(context, this, formParams, "http://218.21.213.91:9081/ordosww/ValidCodeServlet", "http://218.21.213.91:9081/ordosww/veh/wzcx/wfcx.jsp", "validCode", null);
	}

	@Override
	protected void sendQuery() {
		// The progress dialog is shown on the calling thread before the network work moves to the
		// background thread.
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		
		new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	HttpPost httpPost = HttpHelper.createPost("http://218.21.213.91:9081/ordosww/veh/wzcx/wzcx_preview.jsp", "http://218.21.213.91:9081/ordosww/veh/wzcx/wfcx.jsp");
                	// The vehicle fields are appended after whatever the captcha dialog put into
                	// the same list.
                	formParams.add(new BasicNameValuePair("clsbdh", carInfo.getVin()));
                	formParams.add(new BasicNameValuePair("hphm", carInfo.getCarno()));
                	formParams.add(new BasicNameValuePair("hpzl", carInfo.getHpzl().getId()));
                	
                	httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
                	
                	executeRequest(httpPost, "UTF-8");
                } catch (Exception e) {
                    // Any failure, including encoding or request errors, is handed to handleError
                    // instead of escaping the thread.
                    handleError(e);
                }
            }
        }).start();
	}

}
