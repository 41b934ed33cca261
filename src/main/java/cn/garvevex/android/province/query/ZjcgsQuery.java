/*
 * Queries traffic violations by posting a provincial vehicle office's web form and scraping the
 * reply. loadCaptcha calls the inherited getPage with the form address and formParams. sendQuery
 * then appends the car fields to that list, posts it URL-encoded, and hands the request to
 * executeRequest. parseResults maps error texts to a message and null, maps a no-violation page to
 * an empty list, and otherwise reads four cells from the line after each row marker.
 */
package cn.garvevex.android.province.query;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 浙江车管所车辆违章查询。
 */
public class ZjcgsQuery extends QueryTask {
	
	/**
	 * The single form body for this task: loadCaptcha passes it to getPage, and sendQuery appends
	 * to it and posts it.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String html) throws IOException {
		// Either text means a wrong last four VIN characters or an empty field; the message is
		// shown here and null returned instead of a list.
		if (html.contains("车架号后四位有误") || html.contains("不能为空")) {
			showMessage(R.string.query_err_info);
			return null;
		}
		
		List<QueryResult> results = new ArrayList<QueryResult>();
		
		// Both texts must be present for this early return; a page with only one of them is still
		// scanned and, with no row markers, also gives an empty list.
		if (html.contains("该车未发现违法行为") && html.contains("共0条违章")) {
			return results;
		}
		
		Pattern p = Pattern.compile(">(.*?)</td>");
		
		BufferedReader reader = new BufferedReader(new StringReader(html));
		String line;
		while ((line = reader.readLine()) != null) {
			// 每条记录的数据在标记行的下一行
			if (line.contains("this.style.cursor=&#39;hand&#39;;")) {
				// If the marker is on the last line, readLine returns null and matcher throws
				// NullPointerException out of parseResults.
				line = reader.readLine();
				Matcher m= p.matcher(line);
				// The first cell is skipped; time, behaviour, place and status follow in that
				// order, and no fine or points are set on these results.
				m.find();
				m.find();
				String wfsj = m.group(1); // 违章时间
				m.find();
				String wfxw = m.group(1); // 违章行为
				m.find();
				String wfdd = m.group(1); // 违章地点
				m.find();
				String clzt = m.group(1); // 处理状态
				
				QueryResult result = new QueryResult();
				result.setWfsj(wfsj);
				result.setWfdd(wfdd);
				result.setWfxw(wfxw);
				result.setClzt(clzt);
				results.add(result);
			}
		}
		
		return results;
	}
	
	// 加载查询表单。
	@Override
	protected void loadCaptcha() {
		String queryUrl = "http://www.zjcgs.gov.cn/wfcx.aspx";
		String encoding = "UTF-8";
		getPage(queryUrl, encoding, formParams);
	}

	// 开始查询。
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String queryUrl = "http://www.zjcgs.gov.cn/wfcx.aspx";
					String referer = "http://www.zjcgs.gov.cn/wfcx.aspx";
					String encoding = "UTF-8";
					HttpPost request = HttpHelper.createPost(queryUrl, referer);
					// These entries are added after whatever loadCaptcha's getPage left in
					// formParams; another sendQuery on the same instance adds them again.
					formParams.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
					formParams.add(new BasicNameValuePair("__EVENTTARGET", "T_clsbdh"));
					formParams.add(new BasicNameValuePair("__LASTFOCUS", ""));
					formParams.add(new BasicNameValuePair("B_save", "提交信息"));
					// The plate type is sent as id:name in all three dropdown fields, so id 02
					// with name N sends 02:N.
					formParams.add(new BasicNameValuePair("Ddl_hpzl", carInfo.getHpzl().getId() + ":" + carInfo.getHpzl().getName()));
					formParams.add(new BasicNameValuePair("Ddl_hpzl0", carInfo.getHpzl().getId() + ":" + carInfo.getHpzl().getName()));
					formParams.add(new BasicNameValuePair("Ddl_hpzl1", carInfo.getHpzl().getId() + ":" + carInfo.getHpzl().getName()));
					formParams.add(new BasicNameValuePair("T_clsbdh", carInfo.getVin()));
					formParams.add(new BasicNameValuePair("T_clsbdh0", ""));
					formParams.add(new BasicNameValuePair("T_clsbdh1", ""));
					formParams.add(new BasicNameValuePair("T_dabh", ""));
					formParams.add(new BasicNameValuePair("T_dabh0", ""));
					// Drops the first character of the plate number, so a seven-character plate
					// sends its last six, and an empty plate makes substring throw.
					formParams.add(new BasicNameValuePair("T_hphm", carInfo.getCarno().substring(1)));
					formParams.add(new BasicNameValuePair("T_hphm0", ""));
					formParams.add(new BasicNameValuePair("T_hphm1", ""));
					formParams.add(new BasicNameValuePair("T_sfzh", ""));
					formParams.add(new BasicNameValuePair("T_sfzh0", ""));
					// The entry encodes the whole list, both what getPage left and the fields
					// added above, as UTF-8.
					request.setEntity(new UrlEncodedFormEntity(formParams, encoding));
					executeRequest(request, encoding);
				} catch (Exception e){
					// Any failure, including a bad plate or a post error, reaches handleError on
					// the worker thread.
					handleError(e);
				}
			}
		}).start();
	}

}
