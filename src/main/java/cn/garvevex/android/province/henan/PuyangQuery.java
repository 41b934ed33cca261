/*
 * Queries violations for one fixed city through the same Baidu traffic JSONP service, in three
 * steps linked by shared fields. loadCaptcha fetches a captcha token and image address on a worker
 * thread. showCaptcha lets the user type the code into formParams. sendQuery sends the vehicle
 * data, the token and the typed code, with the city fixed to puyang. parseResults strips the
 * callback wrapper and turns data.lists into QueryResult records, or returns null when the body
 * does not start with "jQuery".
 */
package cn.garvevex.android.province.henan;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 濮阳的百度交通查询处理逻辑类。
 */
public class PuyangQuery extends QueryTask {

    /**
     * captchaImageUrl and captchaCode are both filled by loadCaptcha. showCaptcha and
     * sendQuery depend on them.
     */
    private String captchaImageUrl;
    private String captchaCode;
    /**
     * sendQuery reads the typed captcha from the first entry of this list. An empty list makes
     * get(0) throw.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseBody)
            throws JSONException {
        // Stays null only when the body lacks the "jQuery" prefix. Any parsed reply yields a list,
        // which is empty when status is not 0 or when lists is absent.
        List<QueryResult> results = null;
        if (responseBody.startsWith("jQuery")) {
            results = new ArrayList<QueryResult>();
            // The text between the first "{" and the last "}" is the JSON inside the callback
            // call. Without a "{", substring throws and the exception leaves parseResults.
            String jsonString = HttpHelper.decodeUnicode(responseBody.substring(
                    responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1));
            JSONObject root = new JSONObject(jsonString);
            // optInt treats a missing status as 0, so such a reply is parsed like a successful
            // one.
            int status = root.optInt("status");
            if (status == 0) {
                // A reply with status 0 and no data object throws NullPointerException on this
                // line.
                JSONArray array = root.optJSONObject("data").optJSONArray("lists");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // Absent keys become empty strings through optString.
                        String date = obj.optString("time");// 违法时间
                        String address = obj.optString("address");// 违法地点
                        String behavior = obj.optString("violation_type");// 违法行为
                        String points = obj.optString("point");// 记分
                        String pay = obj.optString("fine");// 罚款金额
                        String office = obj.optString("agency");// 处理机构
                        int handled = obj.optInt("handled");// 处理状态
                        // Only handled == 0 reads as unhandled. A missing value also falls back to
                        // 0, and any other number counts as handled.
                        String progress = handled == 0 ? "未处理" : "已处理";

                        QueryResult result = new QueryResult();
                        result.setWfsj(date);
                        result.setWfdd(address);
                        result.setWfxw(behavior);
                        result.setWfjf(points);
                        result.setFkje(pay);
                        result.setFxjg(office);
                        result.setClzt(progress);
                        results.add(result);
                    }
                }
            }
        }
        return results;
    }

    @Override
    protected void loadCaptcha() {
        // The dialog is shown on the calling thread and dismissed by the worker only after both
        // captcha fields are stored. Failures go to handleError instead.
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback name is "jQuery1", then 20 random digits, then "_", then the
                    // current milliseconds, the same shape sendQuery uses.
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_"
                            + String.valueOf(System.currentTimeMillis());
                    HttpGet httpGet = HttpHelper.createGet(
                            String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/"
                                            + "component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                                    cb, String.valueOf(System.currentTimeMillis())),
                            "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(httpGet);

                    // If the task was cancelled during the request, the reply is ignored, the
                    // fields keep their old values and onCaptchaLoaded is not called.
                    if (!cancelled) {
                        // 处理网络错误。
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode != HttpStatus.SC_OK) {
                            // Thrown for any status other than 200. The catch below passes it to
                            // handleError.
                            throw new QueryException();
                        }

                        String str = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // This payload is parsed without decodeUnicode, unlike the one in
                        // parseResults.
                        String jsonString = str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1);
                        JSONObject root = new JSONObject(jsonString);
                        // A missing data object makes these calls throw NullPointerException;
                        // missing keys give empty strings.
                        captchaCode = root.optJSONObject("data").optString("code");
                        captchaImageUrl = root.optJSONObject("data").optString("img_url");
                        progressDialog.dismiss();
                        onCaptchaLoaded();
                    }
                } catch (Exception e1) {
                    handleError(e1);
                }
            }
        }).start();
    }

    @Override
    protected void showCaptcha() {
        // The dialog receives the image address stored by loadCaptcha and the formParams list
        // whose first entry sendQuery reads. "yzm" is the field name passed.
        QueryFormViews.showCaptchaDialog(context, this, formParams, captchaImageUrl,
                "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_"
                            + String.valueOf(System.currentTimeMillis());
                    // The city is always puyang here, and encoding leaves this ASCII name
                    // unchanged.
                    String cityCode = URLEncoder.encode("puyang", "UTF-8");
                    // Vehicle values are percent-encoded as UTF-8. A null value makes encode
                    // throw, and handleError receives that exception.
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl()
                            .getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String vin = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    String vcode = URLEncoder.encode(formParams.get(0)
                            .getValue(), "UTF-8");
                    // Unlike the other values, captchaCode goes into the URL without URL encoding.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // "token" is the captcha code stored by loadCaptcha and "body" carries
                    // the VIN.
                    HttpGet httpGet = HttpHelper.createGet(
                            String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae."
                                            + "baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&"
                                            + "body=%s&token=%s&vcode=%s&source=pc&_=%s",
                                    cb, cityCode, hphm, hpzl, engine, vin,
                                    captchaCode, vcode, timestamp), "https://www.baidu.com/");
                    executeRequest(httpGet, "UTF-8");

                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

}
