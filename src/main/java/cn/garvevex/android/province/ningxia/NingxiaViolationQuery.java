/*
 * Looks up traffic violations for a Ningxia car through Baidu's JSONP traffic endpoints, in two
 * network steps that share state through the fields. loadCaptcha fetches a captcha token and image
 * URL on a background thread, then calls onCaptchaLoaded. showCaptcha opens a dialog with that
 * image, and the dialog receives requestParams. sendQuery builds the query from carInfo, the token
 * and the first entry of requestParams, then passes it to executeRequest. parseResults turns a
 * JSONP reply body into QueryResult records, so the captcha must be loaded and answered before
 * sendQuery runs.
 */
package cn.garvevex.android.province.ningxia;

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
 * 宁夏违章查询，通过百度交通查询接口，需先获取验证码。
 * 按城市名选择城市参数，其他城市按宁夏全省(ningxiaquansheng)查询。
 */
public class NingxiaViolationQuery extends QueryTask {

    /**
     * Set by loadCaptcha from the reply's data.code and sent as the token parameter in
     * sendQuery, so a captcha must be loaded before the query runs.
     */
    private String captchaToken;
    /**
     * Set by loadCaptcha from data.img_url and shown by showCaptcha; it stays null until a captcha
     * reply has been read.
     */
    private String captchaImageUrl;
    /**
     * sendQuery reads the typed captcha code from the first entry of this list, so the
     * captcha dialog must have filled it before the query starts.
     */
    private List<NameValuePair> requestParams = new ArrayList<>();

    /**
     * Returns null when the body does not start with "jQuery". It returns an empty list when
     * status is not 0 or data.lists is absent, and otherwise one QueryResult per list entry.
     * Missing string fields become empty strings through optString.
     */
    @Override
    protected List<QueryResult> parseResults(String responseBody) throws JSONException {
        List<QueryResult> wfjlList = null;
        if (responseBody.startsWith("jQuery")) {
            wfjlList = new ArrayList<>();
            // 去掉 JSONP 回调包装，只保留 JSON 部分
            String jsonData = responseBody.substring(
                    responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
            jsonData = HttpHelper.decodeUnicode(jsonData);
            JSONObject jsonObject = new JSONObject(jsonData);
            // optInt gives 0 for a missing status, so a reply without one is treated as success.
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
                        // A missing handled key also reads as 0, which marks the record 未处理; any
                        // other value, such as 1 or 2, marks it 已处理.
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
     * The request runs on a new thread. Any exception, including the QueryException thrown for a
     * non-200 status, ends in handleError.
     */
    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The callback is jQuery1, twenty random digits, an underscore and the current
                    // milliseconds, which gives the jQuery prefix that parseResults checks for.
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                            callback, String.valueOf(System.currentTimeMillis()));
                    HttpGet httpGet = HttpHelper.createGet(url, "https://www.baidu.com/");
                    HttpClient httpClient = HttpHelper.createClient(context);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // If the task was cancelled during the request, the reply is dropped and
                    // neither onCaptchaLoaded nor handleError runs.
                    if (!cancelled) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            String responseBody = EntityUtils.toString(
                                    httpResponse.getEntity(), "UTF-8");
                            // Keeps the text from the first { to the last } inclusive, which
                            // strips the callback wrapper. A body without braces makes substring
                            // throw, and that exception is caught below.
                            String jsonData = responseBody.substring(
                                    responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // With no data object, optJSONObject gives null, so this line throws
                            // and control goes to handleError instead of onCaptchaLoaded.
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
     * Builds the query URL on a new thread and leaves sending and reading the reply to
     * executeRequest. Exceptions raised while the URL is built go to handleError.
     */
    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // Computed on every call but used only when the city name matches none of the
                    // five branches.
                    String defaultCity = java.net.URLEncoder.encode("ningxiaquansheng", "UTF-8");
                    String cityName = carInfo.getCity().getName();
                    String city;
                    // Maps the car's city name to the value the API takes; for example, 吴忠 becomes
                    // wuzhong, and any unlisted name falls through to ningxiaquansheng. Encoding
                    // these ASCII letters leaves them unchanged.
                    if (cityName.equals("银川")) {
                        city = java.net.URLEncoder.encode("yinchuan", "UTF-8");
                    } else if (cityName.equals("固原")) {
                        city = java.net.URLEncoder.encode("guyuan", "UTF-8");
                    } else if (cityName.equals("石嘴山")) {
                        city = java.net.URLEncoder.encode("shizuishan", "UTF-8");
                    } else if (cityName.equals("吴忠")) {
                        city = java.net.URLEncoder.encode("wuzhong", "UTF-8");
                    } else if (cityName.equals("中卫")) {
                        city = java.net.URLEncoder.encode("zhongwei", "UTF-8");
                    } else {
                        city = defaultCity;
                    }
                    // Car fields are URL-encoded so that characters outside ASCII, such as Chinese
                    // characters in a plate, survive in the query string.
                    String hphm = java.net.URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = java.net.URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = java.net.URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = java.net.URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // The token is put into the URL as loadCaptcha stored it, without encoding.
                    String token = captchaToken;
                    // With an empty requestParams, get(0) throws and the error goes to
                    // handleError.
                    String code = java.net.URLEncoder.encode(requestParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // Values fill the %s slots by position, so the arguments must keep this order:
                    // callback, city, plate, type, engine, body, token, code, timestamp.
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
