/*
 * Queries a municipal vehicle-violation site: the captcha dialog puts the typed code into params,
 * sendQuery appends plate, plate type and VIN to the same list and posts it as a form, and
 * parseResults reads the reply. The reply is either a bare status code or HTML table rows whose
 * cell values sit in double quotes.
 */
package cn.garvevex.android.province.chongqing;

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
import org.apache.http.protocol.HTTP;

public class ChongqingQuery extends QueryTask {
	/**
	 * Shared by the captcha dialog and sendQuery; the form posts every entry in insertion order.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	
	@Override
	protected List<QueryResult> parseResults(String result) {
		List<QueryResult> resultList = null;
		// Codes 1 and 3 show a message and return null, so no result list is produced; 5 gives an
		// empty list; any other text is parsed as table rows.
		if ("1".equals(result)) {
			showMessage(R.string.yzm_err);// 验证码错误
		} else if ("3".equals(result)) {
			showMessage(R.string.query_err_info);// 输入信息不正确，查不到信息
		} else {
			resultList = new ArrayList<QueryResult>();
			if ("5".equals(result)) {
				// 没有违法零条记录
			} else {
				// 解析html表格
				Pattern p = Pattern.compile("\"(.*?)\"");
				// Each piece after splitting on <tr> is one row; pieces with no quoted value, such
				// as the text before the first <tr>, fail the first find and are skipped.
				String[] tr_items = result.split("<tr>");
				for (int i = 0;i < tr_items.length;i++) {
					String tr_item = tr_items[i];
					Matcher m = p.matcher(tr_item);
					if (m.find()) {
						// Quoted values are read by position: the first two are passed over, then
						// time is the 3rd, address 4th, agency 5th, points 6th, fine 7th, content
						// 8th and status 9th.
						m.find();
						m.find();
						String wfsj = m.group(1);// 违法时间
						m.find();
						String wfdd = m.group(1);// 违法地点
						m.find();
						String fxjg = m.group(1);// 发现机关
						m.find();
						String wfjf = m.group(1);// 违法记分
						m.find();
						String fkje = m.group(1);// 罚款
						m.find();
						String wfxw = m.group(1);// 违法内容
						m.find();
						String clzt = m.group(1);// 处理状态
						String strZt = null;
						// Only status codes 1 and 3 get a label; any other code leaves the status
						// null.
						if("1".equals(clzt)) {
							strZt = "非现场未处理";
						} else if("3".equals(clzt)){
							strZt = "已处理未缴款";
						}
						QueryResult wf = new QueryResult();
						wf.setWfsj(wfsj);
						wf.setWfdd(wfdd);
						wf.setWfxw(wfxw);
						wf.setWfjf(wfjf);
						wf.setFkje(fkje);
						wf.setFxjg(fxjg);
						wf.setClzt(strZt);
						resultList.add(wf);
					}
				}
			}
		}
		return resultList;
	}

	@Override
	protected void showCaptcha() {
		String captchaUrl = "http://www.cqjg.gov.cn/cxxt/captcha-image.html";
		String captchaReferer = "http://www.cqjg.gov.cn/cxxt/jdcwf.html";
		QueryFormViews.showCaptchaDialog(context, this, params, captchaUrl, captchaReferer, "yzm", null);
	}

	@Override
	public void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					// 查询URL
					String url = "http://www.cqjg.gov.cn/cxxt/jdccxjg.html";
					String referer = "http://www.cqjg.gov.cn/cxxt/jdcwf.html";
					HttpPost request = HttpHelper.createPost(url, referer);
					// Appended after the captcha entry that the dialog placed in params.
					params.add(new BasicNameValuePair("hphm", carInfo.getHphm()));
					params.add(new BasicNameValuePair("hpzl", carInfo.getHpzl().getId()));
					params.add(new BasicNameValuePair("vin", carInfo.getVin()));
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					executeRequest(request, HTTP.UTF_8);
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}

	
}
