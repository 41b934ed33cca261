/*
 * Queries traffic violations from a city police site that answers with an HTML table. sendQuery
 * runs on a background thread. It uses fetchResponse to send a GET with the plate type, plate
 * number and engine number, and fetches again every five seconds while the page says 请稍候.
 * parseResults splits the table into rows and reads cells by position. When results are non-null,
 * sendQuery opens QueryResultActivity with the list, the car info and spendPoint.
 */
package cn.garvevex.android.province.query;

import android.content.Intent;

import cn.garvevex.android.R;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 盐城车辆违章查询。
 */
public class YanchengQuery extends QueryTask {
	
	/**
	 * 远程获取结果响应。
	 */
	private HttpResponse fetchResponse() throws Exception {
		// Each car field is URL-encoded as UTF-8 before it fills id, id2 or id3.
		String url = String.format(
				"http://www.ycga.gov.cn/zworacle.php?&id=%s&id2=%s&id3=%s&type=2",
				URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8"),
				URLEncoder.encode(carInfo.getCarno(), "UTF-8"),
				URLEncoder.encode(carInfo.getEin(), "UTF-8"));
		String referer = "http://www.ycga.gov.cn/default.php?mod=c&s=sscfe6a82";
		HttpGet request = HttpHelper.createGet(url, referer);
		// A new client is created on every call, including each retry made in sendQuery.
		return HttpHelper.createClient(context).execute(request);
	}

	// 远程调用已完成，解析结果。
	@Override
	protected List<QueryResult> parseResults(String html) {
		// This marker means no matching record; null (not an empty list) tells sendQuery to skip
		// the result screen after the error is shown.
		if (html.contains("未查到相关信息")) {
			showMessage(R.string.query_err_info);
			return null;
		}
		
		List<QueryResult> results = new ArrayList<QueryResult>();
		
		Pattern p = Pattern.compile(">(.*?)</td>");
		
		String[] items = html.split("</tr><tr>");
		// The first four pieces of the split are skipped and data rows start at index 4, so four
		// or fewer pieces give an empty list.
		for (int i = 4; i < items.length; i++) {
			String item = items[i];
			Matcher m = p.matcher(item);
			// The first cell is skipped, and each later find moves one cell right, so the columns
			// must stay in this order; a row with too few cells makes group throw
			// IllegalStateException.
			m.find();
			m.find();
			String wfsj = m.group(1); // 违章时间
			m.find();
			String fxjg = m.group(1); // 发现机构
			m.find();
			String wfdd = m.group(1); // 违章地点
			m.find();
			String wfxw = m.group(1); // 违章行为
			m.find();
			String fkje = m.group(1); // 罚款金额
			m.find();
			String clzt = m.group(1); // 处理状态
			// Only an exact 是 counts as handled; any other text, including an empty cell, gives
			// 未处理.
			if ("是".equals(clzt)) {
				clzt = "已处理";
			} else {
				clzt = "未处理";
			}
			m.find();
			String jkzt = m.group(1); // 缴款状态
			// The payment state is appended to the handling state, so 是 and 否 give 已处理 未交款.
			if ("是".equals(jkzt)) {
				clzt += " 已交款";
			} else {
				clzt += " 未交款";
			}
			clzt = clzt.trim();
			
			QueryResult result = new QueryResult();
			result.setWfsj(wfsj);
			result.setWfdd(wfdd);
			result.setWfxw(wfxw);
			result.setFkje(fkje);
			result.setFxjg(fxjg);
			result.setClzt(clzt);
			results.add(result);
		}
		
		return results;
	}

	// 开始查询。
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse response = fetchResponse();
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String html = EntityUtils.toString(response.getEntity(), "UTF-8");
						// 服务器繁忙时每5秒重试一次
						while (html.contains("请稍候")) {
							// Checked before each wait, so retries continue until the marker
							// disappears or the task is cancelled.
							if (cancelled) return;
							Thread.sleep(5000);
							html = EntityUtils.toString(fetchResponse().getEntity(), "UTF-8");
						}
						List<QueryResult> results = parseResults(html);
						// A cancel during parsing still skips dismissing the dialog and opening
						// the result screen.
						if (cancelled) return;
						progressDialog.dismiss();
						if (results != null) {
							Intent intent = new Intent(context, QueryResultActivity.class);
							// The cast selects the putExtra overload for ArrayList's Serializable
							// form; it holds because parseResults builds an ArrayList.
							intent.putExtra("result", (ArrayList<QueryResult>) results);
							intent.putExtra("carinfo", carInfo);
							intent.putExtra("spendpoint", spendPoint);
							context.startActivity(intent);
						}
					} else {
						// A non-200 first response goes to handleError like any other exception.
						throw new QueryException();
					}
				} catch (Exception e){
					handleError(e);
				}
			}
		}).start();
	}

}
