/*
 * Queries violations through a JSONP service whose replies are cut down to the JSON between the
 * first "{" and the last "}". loadCaptcha runs on a background thread, stores a captcha token and
 * image address, then calls onCaptchaLoaded. showCaptcha shows that image in a dialog tied to
 * formParams. sendQuery builds a GET URL from the vehicle details, the stored token and the first
 * form value. The two captcha fields are written by the loader thread and read later, so
 * loadCaptcha has to finish before showCaptcha or sendQuery can use them.
 */
package cn.garvevex.android.province.query2;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step JSONP query: loadCaptcha stores a token and an image URL, then sendQuery sends
 * that token with the user's typed answer.
 */
public class BaiduViolationQuery extends QueryTask{
	
	/**
	 * Given to the captcha dialog; sendQuery reads only the value of its first entry.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	private String captchaCode;
	private String captchaImageUrl;

	@Override
	protected List<QueryResult> parseResults(String result) throws JSONException{
		List<QueryResult> queryResultList = null;
		
		// Replies are wrapped in the callback name built as cb, which starts with "jQuery"; any
		// other body gives a null result.
		if (result.startsWith("jQuery")){
			queryResultList = new ArrayList<QueryResult>();
			
			// For example, jQuery1_5({"status":0}) becomes {"status":0}.
			String json = result.substring(result.indexOf("{"),result.lastIndexOf("}")+1);
			json = HttpHelper.decodeUnicode(json);
			
			JSONObject jsonObject = new JSONObject(json);
			// optInt yields 0 when status is absent, so a missing status is handled the same as
			// status 0.
			if(jsonObject.optInt("status") == 0){
				JSONObject jsonObjectData = jsonObject.optJSONObject("data");
				JSONArray jsonArray = jsonObjectData.optJSONArray("lists");
				// Without a lists array, the empty list created above is returned.
				if(jsonArray != null)
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObjectTemp = jsonArray.optJSONObject(i);
						
						String wfsj = jsonObjectTemp.optString("time");
						
						String wfdd = jsonObjectTemp.optString("address");
						
						String wfxw = jsonObjectTemp.optString("violation_type");
						
						String wfjf = jsonObjectTemp.optString("point");
						
						String fkje = jsonObjectTemp.optString("fine");
						
						String fxjg = jsonObjectTemp.optString("agency");
						
						int clztInt = jsonObjectTemp.optInt("handled");
						// A handled value of 0, or a missing one, maps to the unhandled label; any
						// other number maps to the handled label.
						String clzt = clztInt==0 ? "未处理" : "已处理";
						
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
		
		return queryResultList;
	}

	@Override
	protected void loadCaptcha() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		
		new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	String url = "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s";
          			// The callback name is "jQuery1", 20 random digits, "_" and the current
          			// milliseconds, which gives the prefix parseResults checks for.
          			String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
          			String timestamp = String.valueOf(System.currentTimeMillis());
                	Object[] values = {cb,timestamp};
                	// String.format fills the two %s placeholders in array order: cb first, then
                	// the timestamp for the _ parameter.
                	HttpGet httpGet = HttpHelper.createGet(String.format(url, values), "https://www.baidu.com/");
                	HttpResponse response = HttpHelper.createClient(context).execute(httpGet);
                	// If the task was cancelled while the request ran, the reply is dropped and
                	// nothing after this runs.
                	if (cancelled) return ;

                	// A non-200 status throws QueryException, which the catch below passes to
                	// handleError.
                	if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK){
                		throw new QueryException();
                	}
                	
                	String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                	// Same unwrap as parseResults, but without HttpHelper.decodeUnicode.
                	result = result.substring(result.indexOf("{"),result.lastIndexOf("}")+1);

                	JSONObject jsonObject = new JSONObject(result);
                	// The code becomes the token in sendQuery, and img_url is what
                	// showCaptcha displays.
                	captchaCode = jsonObject.optJSONObject("data").optString("code");
                	captchaImageUrl = jsonObject.optJSONObject("data").optString("img_url");
                	
                	// The progress dialog is dismissed before onCaptchaLoaded runs.
                	progressDialog.dismiss();
                	onCaptchaLoaded();
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start(); 
	}

	@Override
	protected void showCaptcha() {
		// Uses the image address stored by loadCaptcha, which is still null if loading has not
		// finished, with form field name yzm.
		QueryFormViews.showCaptchaDialog(context, this, formParams, captchaImageUrl, "https://www.baidu.com/", "yzm", null);
	}

	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					// The nine placeholders are filled in the order of the values array below.
					String url = "https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s";
					
					String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
					// The city parameter is always the fixed value tieling, whatever the vehicle.
					String city = URLEncoder.encode("tieling", "UTF-8");
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					// engine is the engine number from getEin and body is the VIN from getVin,
					// each URL-encoded as UTF-8.
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// The token is inserted as returned by the captcha call, without URL encoding.
					String token = captchaCode;
					// The first form entry is taken as vcode. If the list is empty, get throws and
					// the error reaches handleError.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());
					Object[] values = {cb,city,hphm,hpzl,engine,body,token,vcode,timestamp};
					
					HttpGet httpGet = HttpHelper.createGet(String.format(url, values), "https://www.baidu.com/");
					// executeRequest receives the GET and the UTF-8 charset for reading the reply.
					executeRequest(httpGet, "UTF-8");					
				}catch(Exception e){
					handleError(e);
				}
			}
			
		}).start();
	}

}
