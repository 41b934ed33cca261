/*
 * Looks up violations by plate on a web form service in two requests. sendQuery posts the VIN,
 * registration number, plate and plate type, together with the captcha answer that the dialog from
 * showCaptcha put into params. Only when the reply contains "success" does it fetch the result
 * list page through executeRequest, where parseResults scrapes the HTML table. Other replies
 * either open the result screen with an empty list, show the service's data update notice, or
 * report a network error.
 */
package cn.garvevex.android.province.guangdong;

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

/**
 * 按车牌查违章
 * 
 * 
 */
public class GansuPlateViolationQuery extends QueryTask {

	// 携带的参数
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * Posts the form first and then, depending on the reply text, fetches the result list or ends
	 * the query directly.
	 */
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					String url = "http://210.76.69.58/wfcx/_queryCph.jsp";
					HttpPost post = HttpHelper
							.createPost(url,
									"http://210.76.69.58/wfcx/query.jsp");
					// 携带的参数
					params.add(new BasicNameValuePair("clsbdh", carInfo
							.getVin()));
					// These fields are appended after whatever the captcha dialog already placed
					// in params, so the posted form carries both.
					params.add(new BasicNameValuePair("djzsbh", carInfo
							.getDjzsbh()));
					params.add(new BasicNameValuePair("hphm", carInfo
							.getCarno()));
					params.add(new BasicNameValuePair("hpzl", carInfo.getHpzl()
							.getId()));
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					HttpResponse resp = HttpHelper.createClient(context)
							.execute(post);
					if (!cancelled) {
						if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String content = EntityUtils.toString(
									resp.getEntity(), "UTF-8");
							// The result list comes from a separate GET with the query page as
							// referer; its body is what executeRequest handles.
							if (content.contains("success")) {
								String urlStr = "http://210.76.69.58/wfcx/cphResultList.jsp";
								HttpGet get = HttpHelper
										.createGet(urlStr,
												"http://210.76.69.58/wfcx/query.jsp");
								executeRequest(get, "UTF-8");
							} else if (content.contains("没有未处理的违法记录")) {
								// The list was created just above, so the null check always passes
								// and the result screen opens showing no records.
								List<QueryResult> result = new ArrayList<QueryResult>();
								progressDialog.dismiss();
								if (result != null) {
									Intent intent = new Intent(context,
											QueryResultActivity.class);
									// The list is cast to ArrayList so that it can be passed as a
									// Serializable extra.
									intent.putExtra("result",
											(ArrayList<QueryResult>) result);
									intent.putExtra("carinfo", carInfo);
									intent.putExtra("spendpoint", spendPoint);
									context.startActivity(intent);
								}
							} else if (content.contains("数据更新时间")) {
								progressDialog.dismiss();
								showMessage("每天00:00-02:00,12:00-14:00为数据更新时间，不提供查询服务，敬请原谅！");
							} else {
								progressDialog.dismiss();
								// Any reply that matches none of the three expected texts is
								// reported as a network error.
								showMessage(R.string.query_err_network);
							}
						} else {
							throw new QueryException();
						}
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	};

	@Override
	protected void showCaptcha() {
		// The captcha image comes from a fixed URL; "captcha" is passed as the name for the answer
		// added to params.
		QueryFormViews.showCaptchaDialog(context, this, params,
				"http://210.76.69.58/wfcx/captcha/_queryCph.jsp",
				"http://210.76.69.58/wfcx/query.jsp", "captcha", null);
	}

	/**
	 * Finds each line containing zt_listTbody and reads the lines after it at fixed offsets,
	 * yielding one QueryResult per marker. Each cell's text is taken between the first '>' and
	 * "</td>", so "<td>abc</td>" gives "abc". If the page ends early, readLine returns null and
	 * the substring call throws.
	 */
	@Override
	protected List<QueryResult> parseResults(String content)
			throws IOException {
		List<QueryResult> result = new ArrayList<QueryResult>();
		BufferedReader br = new BufferedReader(new StringReader(content));
		String row = null;
		while ((row = br.readLine()) != null) {
			if (row.contains("zt_listTbody")) {
				// Skips the line between the marker and the time cell.
				br.readLine();

				row = br.readLine(); // 违法时间
				String wfsj = row.substring(row.indexOf(">") + 1,
						row.indexOf("</td>"));

				row = br.readLine(); // 违法地点
				String wfdd = row.substring(row.indexOf(">") + 1,
						row.indexOf("</td>"));

				row = br.readLine(); // 违法行为
				String wfxw = row.substring(row.indexOf(">") + 1,
						row.indexOf("</td>"));

				// Skips one cell between the behaviour cell and the status cell.
				br.readLine();
				row = br.readLine(); // 处理状态
				String clzt = row.substring(row.indexOf(">") + 1,
						row.indexOf("</td>"));

				row = br.readLine();
				String fxjg = row.substring(row.indexOf(">") + 1,
						row.indexOf("</td>"));
				row = br.readLine();
				// The agency is built from two consecutive cells joined by a newline.
				fxjg += "\n"
						+ row.substring(row.indexOf(">") + 1,
								row.indexOf("</td>"));

				QueryResult qr = new QueryResult();
				qr.setWfsj(wfsj);
				qr.setWfdd(wfdd);
				qr.setWfxw(wfxw);
				qr.setFxjg(fxjg);
				qr.setClzt(clzt);

				result.add(qr);
			}
		}
		// A page without any zt_listTbody line yields an empty list.
		return result;
	}
}
