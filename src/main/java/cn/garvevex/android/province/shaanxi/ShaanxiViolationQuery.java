/*
 * Looks up traffic violations for a Shaanxi car through Baidu's JSONP traffic endpoints, with a
 * captcha step first. loadCaptcha reads a token and image URL on a background thread and then
 * calls onCaptchaLoaded. showCaptcha opens a dialog with that image, handing it requestParams for
 * the typed code. sendQuery joins carInfo, the token and that code into the query URL for
 * executeRequest, and parseResults maps the JSONP reply to QueryResult records. Loading and
 * answering the captcha must come before sendQuery.
 */
package cn.garvevex.android.province.shaanxi;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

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
 * 陕西违章查询，通过百度交通查询接口，需先获取验证码。
 * <p>城市参数固定为西安(xian)。
 */
public class ShaanxiViolationQuery extends QueryTask {

    /**
     * Set by loadCaptcha from the reply's data.code and sent as the token parameter in
     * sendQuery, so a captcha must be loaded before the query runs.
     */
    private String captchaToken;
    /**
     * Assigned by loadCaptcha from data.img_url and used by showCaptcha; it is null before any
     * captcha reply has been read.
     */
    private String captchaImageUrl;
    /**
     * sendQuery reads the typed captcha code from the first entry of this list.
     */
    private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

    /**
     * Gives null when the body lacks the "jQuery" prefix. It gives an empty list when status is
     * non-zero or data.lists is missing, and otherwise one QueryResult per entry. Text fields
     * missing from an entry become empty strings.
     */
    @Override
    protected List<QueryResult> parseResults(String responseBody) throws JSONException {
        List<QueryResult> wfjlList = null;
        if (responseBody.startsWith("jQuery")) {
            wfjlList = new ArrayList<QueryResult>();
            // 去掉 JSONP 回调包装，只保留 JSON 部分
            String jsonData = responseBody.substring(
                    responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
            jsonData = HttpHelper.decodeUnicode(jsonData);
            JSONObject jsonObject = new JSONObject(jsonData);
            // optInt returns 0 for a missing status, so that case is handled as success.
            int status = jsonObject.optInt("status");
            if (status == 0) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                JSONArray listArray = dataObject == null ? null : dataObject.optJSONArray("lists");
                if (listArray != null) {
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject obj = listArray.optJSONObject(i);
                        String wfsj = obj.optString("time");
                        String wfdd = obj.optString("address");
                        String wfxw = obj.optString("violation_type");
                        String wfjf = obj.optString("point");
                        String fkje = obj.optString("fine");
                        String fxjg = obj.optString("agency");
                        // A missing handled key reads as 0 and gives 未处理; any non-zero value gives
                        // 已处理.
                        String clzt = obj.optInt("handled") == 0 ? "未处理" : "已处理";
                        QueryResult wfjl = new QueryResult();
                        wfjl.setWfsj(wfsj);
                        wfjl.setWfdd(wfdd);
                        wfjl.setWfxw(wfxw);
                        wfjl.setWfjf(wfjf);
                        wfjl.setFkje(fkje);
                        wfjl.setFxjg(fxjg);
                        wfjl.setClzt(clzt);
                        wfjlList.add(wfjl);
                    }
                }
            }
        }
        return wfjlList;
    }

    /**
     * Runs on a new thread. A non-200 status becomes a QueryException, so every failure path ends
     * in handleError.
     */
    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback is jQuery1, twenty random digits, an underscore and the current
                    // milliseconds, which supplies the prefix that parseResults looks for.
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                            callback, String.valueOf(System.currentTimeMillis()));
                    HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
                    HttpClient httpClient = HttpHelper.createClient(context);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // When the task has been cancelled, the reply is discarded without calling
                    // onCaptchaLoaded or handleError.
                    if (!cancelled) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            String responseBody = EntityUtils.toString(
                                    httpResponse.getEntity(), "UTF-8");
                            // Takes the span from the first { to the last } inclusive, removing
                            // the callback wrapper. If there are no braces, substring throws into
                            // the catch below.
                            String jsonData = responseBody.substring(
                                    responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // A reply without data makes optJSONObject return null, so this throws
                            // and handleError runs in place of onCaptchaLoaded.
                            captchaToken = jsonObject.optJSONObject("data").optString("code");
                            captchaImageUrl = jsonObject.optJSONObject("data").optString("img_url");
                            progressDialog.dismiss();
                            onCaptchaLoaded();
                        } else {
                            throw new QueryException();
                        }
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    @Override
    protected void showCaptcha() {
        QueryFormViews.showCaptchaDialog(context, this, requestParams,
                captchaImageUrl, "https://www.baidu.com/", "yzm", null);
    }

    /**
     * Assembles the query on a new thread and relies on executeRequest to send it and read the
     * reply. Failures during assembly go to handleError.
     */
    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // The city is always xian, whatever city carInfo holds.
                    String city = java.net.URLEncoder.encode("xian", "UTF-8");
                    // Car fields are URL-encoded so characters outside ASCII are kept intact in
                    // the query string.
                    String hphm = java.net.URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = java.net.URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = java.net.URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = java.net.URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // Used exactly as loadCaptcha stored it, without encoding.
                    String token = captchaToken;
                    // If the dialog left requestParams empty, get(0) throws and handleError runs.
                    String code = java.net.URLEncoder.encode(requestParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // The %s slots are filled by position, in this order: callback, city, plate,
                    // type, engine, body, token, code, timestamp.
                    String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            callback, city, hphm, hpzl, engine, body, token, code, timestamp);
                    HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
                    executeRequest(httpGet, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
