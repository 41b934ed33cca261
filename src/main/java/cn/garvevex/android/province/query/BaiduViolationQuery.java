/*
 * Looks up violation records for one vehicle through a JSONP interface in two round trips.
 * loadCaptcha fetches a token and a captcha image URL on a worker thread and stores both in
 * fields. showCaptcha passes that image URL and formParams to the captcha dialog. sendQuery then
 * builds a GET URL from the vehicle fields, the stored token and the first value in formParams,
 * and sends it through executeRequest. parseResults removes the callback wrapper, decodes escapes
 * and turns each entry of data.lists into a QueryResult.
 */
package cn.garvevex.android.province.query;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过百度违章查询接口（JSONP）查询
 */
public class BaiduViolationQuery extends QueryTask {

	/**
	 * Both are set from the "data" object in loadCaptcha. The token goes into the query URL;
	 * the image URL goes to the captcha dialog.
	 */
	private String captchaToken;
	private String captchaImageUrl;
	
	/**
	 * 表单参数列表
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	/**
	 * Returns null when the reply lacks the "jQuery" prefix. Returns an empty list when status is
	 * not 0 or data holds no "lists" array. Otherwise returns one QueryResult per array entry, in
	 * array order.
	 */
	@Override
	protected List<QueryResult> parseResults(String responseStr) throws JSONException {
		// Stays null when the reply does not start with "jQuery", the prefix of the callback name
		// sent in sendQuery. No error is shown in that case.
		List<QueryResult> results = null;
		
        //查询成功，返回JSONP
        if(responseStr.startsWith("jQuery")){
        	results = new ArrayList<QueryResult>();
        	
        	//截取、转码、解析JSON
        	String jsonStr = responseStr.substring(responseStr.indexOf("{"), responseStr.lastIndexOf("}") + 1);
        	// The slice above keeps everything from the first "{" to the last "}", so a reply
        	// shaped like cb({...}); loses its callback name and parentheses. Unicode escapes are
        	// then decoded on that slice before JSON parsing. A reply with no "{" makes substring
        	// throw.
        	jsonStr = HttpHelper.decodeUnicode(jsonStr);
        	JSONObject json = new JSONObject(jsonStr);
        	
        	//解析JSON数组
        	if (json.optInt("status") == 0) {
				// optInt gives 0 when "status" is absent, so a reply without that key is treated
				// as success.
				JSONObject data = json.optJSONObject("data");
				JSONArray array = data.optJSONArray("lists");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						json = array.optJSONObject(i);
						// optString returns an empty string for a missing key, so absent fields
						// become "" rather than null.
						String wfsj = json.optString("time");
						String wfdd = json.optString("address");
						String wfxw = json.optString("violation_type");
						String wfjf = json.optString("point");
						String fkje = json.optString("fine");
						String fxjg = json.optString("agency");
						// optInt also defaults to 0 here, so a missing "handled" key reads as 未处理.
						// Any nonzero value, such as 1 or 2, reads as 已处理.
						String clzt = json.optInt("handled") == 0 ? "未处理" : "已处理";
						
						//将违章记录封装到查询结果QueryResult bean中
						QueryResult result = new QueryResult();
						result.setWfsj(wfsj);
						result.setWfdd(wfdd);
						result.setWfxw(wfxw);
						result.setWfjf(wfjf);
						result.setFkje(fkje);
						result.setFxjg(fxjg);
						result.setClzt(clzt);
						
						results.add(result);
					}
				}
			}
		}
		return results;
	}
	
	
	/**
	 * 获取Token及验证码图片地址
	 */
	@Override
	protected void loadCaptcha() {
		// The dialog opens on the calling thread. This method dismisses it itself only on the
		// success path.
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					//创建查询url
					String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
							"jQuery1"+HttpHelper.randomDigits(20)+"_"+String.valueOf(System.currentTimeMillis()),
							String.valueOf(System.currentTimeMillis()));
					
					//创建新的HttpGet
					HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
					HttpClient client = HttpHelper.createClient(context);
					
					//请求页面
					HttpResponse response = client.execute(httpGet);
					
					//是否停止查询
		            if (cancelled) {
		                // On cancel the thread ends without calling onCaptchaLoaded.
		                return;
		            }
					
		            //验证返回状态
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    	//按UTF-8读取响应内容
                    	String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                    	//处理提取token
                    	responseStr = responseStr.substring(responseStr.indexOf("{"), responseStr.lastIndexOf("}") + 1);
                    	JSONObject json = new JSONObject(responseStr);
                    	// If the reply has no "data" object, optJSONObject yields null and the
                    	// call on it throws. The catch below hands that exception to handleError.
                    	captchaToken = json.optJSONObject("data").optString("code");
                    	captchaImageUrl = json.optJSONObject("data").optString("img_url");
                    	// Token and image URL are stored before onCaptchaLoaded runs, so anything it
                    	// triggers sees the new values.
                    	progressDialog.dismiss();
                    	onCaptchaLoaded();
                    } else {
                        // A non-200 status becomes a QueryException, so it reaches handleError
                        // through the same catch as parse and network failures.
                        throw new QueryException();
                    }
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
	
	
	/**
	 * 加载验证码
	 */
	@Override
	protected void showCaptcha() {
		String submitUrl = "https://www.baidu.com/";
		// captchaImageUrl comes from loadCaptcha, so this is meant to run after that thread has
		// stored it. "yzm" is the field name handed to the dialog along with the shared
		// formParams.
		QueryFormViews.showCaptchaDialog(this.context, this, formParams, captchaImageUrl, submitUrl, "yzm", null);
	}
   

	/**
	 * 开始查询，重载函数
	 */
	@Override
	protected void sendQuery() {
		progressDialog = QueryFormViews.showProgressDialog(this, context);
		new Thread(new Runnable() {
			public void run() {
				try {
					//创建查询url
					String cb = "jQuery1"+HttpHelper.randomDigits(20)+"_"+String.valueOf(System.currentTimeMillis());
					// City is fixed to "lianyungang" whatever carInfo holds.
					String city = URLEncoder.encode("lianyungang", "UTF-8");
					String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
					String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
					String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
					String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
					// The captcha answer is taken from the first pair in formParams. If the list
					// is empty, get(0) throws IndexOutOfBoundsException, which reaches
					// handleError.
					String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
					String timestamp = String.valueOf(System.currentTimeMillis());
					
					// cb starts with "jQuery", which parseResults requires before it parses
					// anything.
					String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
							cb, city, hphm, hpzl, engine, body, captchaToken, vcode, timestamp);
							
					
					//创建新的HttpGet
					HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
					
					//请求页面
					executeRequest(httpGet, "UTF-8");
				
				} catch (Exception e) {
					handleError(e);
				}
			}
		}).start();
	}
}
