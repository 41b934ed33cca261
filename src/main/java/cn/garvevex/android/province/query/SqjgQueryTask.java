/*
 * Looks up violations by posting __msg form fields to one page in a fixed order, all on a worker
 * thread started by sendQuery. A fixed message goes first, then a message with the plate, plate
 * type and engine number. If that reply contains either of two error phrases the user sees
 * query_err_info and nothing more is sent. Otherwise the fixed message is posted again, followed
 * by the lookup message, whose reply goes to executeRequest. parseResults reads the array of
 * arrays after ";response=".
 */
package cn.garvevex.android.province.query;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SqjgQueryTask extends QueryTask {

	/**
	 * Only the last post in sendQuery uses this list; the earlier posts each build a local list.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

	@Override
	protected List<QueryResult> parseResults(String content) throws JSONException {
		List<QueryResult> results = new ArrayList<QueryResult>();
		// ";response=" is 10 characters long, so for "x;response=[[..]]" indexOf gives 1 and
		// parsing starts at 11, the "[". Without the marker, indexOf is -1 and parsing starts at
		// index 9.
		content = content.substring(content.indexOf(";response=") + 10);
		// A reply that is not a JSON array after the marker raises JSONException to the caller.
		JSONArray array = new JSONArray(content);
		for (int i = 0; i < array.length(); i++) {
			// Each element must be an array of at least 7 entries, because index 6 is read with
			// getString, which throws when an entry is missing.
			JSONArray jsonArray = array.getJSONArray(i);
			String wfxw = jsonArray.getString(0);
			String wfsj = jsonArray.getString(1);
			String wfdd = jsonArray.getString(2);
			// Joins entries 4 and 6 with a space; entries 3 and 5 are not read.
			String fxjg = jsonArray.getString(4) + " " + jsonArray.getString(6);

			QueryResult qr = new QueryResult();
			qr.setWfsj(wfsj);
			qr.setWfdd(wfdd);
			qr.setWfxw(wfxw);
			qr.setFxjg(fxjg);
			// wfjf, fkje and clzt are never set for these results.
			results.add(qr);
		}
		return results;
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The page address is used both as the target and as the referer.
					HttpPost post = HttpHelper.createPost("http://www.sqjg.net/jgcx/", "http://www.sqjg.net/jgcx/");
					// Each of the first three posts gets a fresh list.
					List<NameValuePair> msgParams = new ArrayList<NameValuePair>();
					msgParams.add(new BasicNameValuePair("__msg", "9,3;c001.m003xhr"));
					post.setEntity(new UrlEncodedFormEntity(msgParams, "UTF-8"));
					HttpClient client = HttpHelper.createClient(context);
					// The reply body is consumed so the entity is read and released; its content
					// is not checked.
					EntityUtils.consume(client.execute(post).getEntity());

					// plate number (without province) and engine number, each character wrapped in <>
					StringBuilder charTags = new StringBuilder();
					// Starts at 1 to skip the plate's first character. For carno "A12" and engine
					// "9F", this gives "<1><2><9><F>".
					for (int i = 1; i < carInfo.getCarno().length(); i++)
						charTags.append("<" + carInfo.getCarno().charAt(i) + ">");
					for (int i = 0; i < carInfo.getEin().length(); i++)
						charTags.append("<" + carInfo.getEin().charAt(i) + ">");

					// args holds hphm, the plate type id and the engine number, then "$", the
					// plate without its first character and the engine again, then "$" and the
					// character tags.
					String msg = String.format(
							"14,3,69;Jgcx.VehDetailxhr4,7,2,4,10,28;args%s%s%s$%s%s$%s", carInfo.getHphm(), carInfo
									.getHpzl().getId(), carInfo.getEin(), carInfo.getCarno().substring(1), carInfo
									.getEin(), charTags.toString());

					post = HttpHelper.createPost("http://www.sqjg.net/jgcx/", "http://www.sqjg.net/jgcx/");
					msgParams = new ArrayList<NameValuePair>();
					msgParams.add(new BasicNameValuePair("__msg", msg));
					post.setEntity(new UrlEncodedFormEntity(msgParams, "UTF-8"));
					client = HttpHelper.createClient(context);
					HttpResponse response = client.execute(post);
					String content = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Either phrase ends the sequence: the dialog is dismissed and a message
					// shown, with no further post and no executeRequest.
					if (content.contains("车牌号错误") || content.contains("发动机号后4位错误")) {
						progressDialog.dismiss();
						showMessage(R.string.query_err_info);
					} else {
						// The fixed message is sent again between the detail step and the lookup.
						post = HttpHelper.createPost("http://www.sqjg.net/jgcx/", "http://www.sqjg.net/jgcx/");
						msgParams = new ArrayList<NameValuePair>();
						msgParams.add(new BasicNameValuePair("__msg", "9,3;c001.m003xhr"));
						post.setEntity(new UrlEncodedFormEntity(msgParams, "UTF-8"));
						client = HttpHelper.createClient(context);
						EntityUtils.consume(client.execute(post).getEntity());

						// The lookup message carries only hphm and the plate type id.
						msg = String.format("11,3,19;Jgcx.getVioxhr4,7,2;args%s%s", carInfo.getHphm(), carInfo.getHpzl().getId());

						post = HttpHelper.createPost("http://www.sqjg.net/jgcx/", "http://www.sqjg.net/jgcx/");
						// The field list, which this method only ever adds to.
						formParams.add(new BasicNameValuePair("__msg", msg));
						post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
						executeRequest(post, "UTF-8");
					}
				} catch (Exception e) {
					// Any failure in any of the posts ends the sequence here.
					handleError(e);
				}
			}
		}).start();
	}

}
