/*
 * Looks up traffic violations through a JSONP service in three steps that share state:
 * loadCaptcha, showCaptcha and sendQuery. loadCaptcha fetches a captcha token and image URL on a
 * background thread, stores them in the fields and calls onCaptchaLoaded. showCaptcha gives the
 * image URL and captchaParams to a dialog where the code is typed. sendQuery then sends the stored
 * token and the typed code with the car's details. parseResults unwraps the JSONP text and maps
 * each listed violation to a QueryResult.
 */
package cn.garvevex.android.province.shanghai;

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

public class ShanghaiQuery extends QueryTask {

    /**
     * Set by loadCaptcha and sent unchanged as the token parameter. It must come from the same
     * load as the image the user read.
     */
    private String captchaToken;
    private String captchaImageUrl;
    /**
     * Filled by the captcha dialog; it must hold at least one entry before sendQuery runs.
     */
    private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String response) throws JSONException {
        List<QueryResult> results = null;
        // Any other response makes this return null rather than an empty list.
        if (response.startsWith("jQuery")) {
            results = new ArrayList<QueryResult>();
            // strip the JSONP callback wrapper
            response = HttpHelper.decodeUnicode(response.substring(response.indexOf("{"), response.lastIndexOf("}")+1));
            JSONObject sh = new JSONObject(response);
            // optInt gives 0 when "status" is missing, so a response without it still takes this
            // path.
            if (sh.optInt("status") == 0) {
                JSONArray violations = sh.optJSONObject("data").optJSONArray("lists");
                if (violations != null) {
                    for (int i=0; i<violations.length(); i++) {
                        JSONObject violation = violations.optJSONObject(i);
                        String time = violation.optString("time");
                        String address = violation.optString("address");
                        String violationType = violation.optString("violation_type");
                        String point = violation.optString("point");
                        String fine = violation.optString("fine");
                        String agency = violation.optString("agency");
                        // A missing "handled" reads as 0 through optInt and so shows as 未处理.
                        // Missing text fields become empty strings through optString.
                        String status = violation.optInt("handled")==0 ? "未处理" : "已处理";
                        QueryResult result = new QueryResult();
                        result.setWfsj(time);
                        result.setWfdd(address);
                        result.setWfxw(violationType);
                        result.setWfjf(point);
                        result.setFkje(fine);
                        result.setFxjg(agency);
                        result.setClzt(status);
                        results.add(result);
                    }
                }
            }
        }
        return results;
    }

    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback name is "jQuery1", 20 random digits, "_" and the current
                    // milliseconds. parseResults only accepts text that starts with "jQuery".
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String requestUrl = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                            callback, String.valueOf(System.currentTimeMillis()));
                    HttpGet request = HttpHelper.createGet(requestUrl, "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(request);
                    // When cancelled, the response is dropped, the fields keep their old values
                    // and onCaptchaLoaded is not called.
                    if (!cancelled) {
                        // A non-200 status throws QueryException, which the catch below passes to
                        // handleError.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new QueryException();
                        }
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Cuts off the JSONP wrapper the same way parseResults does, but without
                        // unicode decoding.
                        responseString = responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}")+1);
                        JSONObject sh = new JSONObject(responseString);
                        captchaToken = sh.optJSONObject("data").optString("code");
                        captchaImageUrl = sh.optJSONObject("data").optString("img_url");
                        progressDialog.dismiss();
                        onCaptchaLoaded();
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    @Override
    protected void showCaptcha() {
        // The dialog receives captchaParams. sendQuery later reads the entered code from its
        // first entry.
        QueryFormViews.showCaptchaDialog(context, this, captchaParams, captchaImageUrl, "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // The city is always "shanghai" here, whatever city the car record holds.
                    String city = URLEncoder.encode("shanghai", "UTF-8");
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // An empty captchaParams throws here, and the catch passes the error to
                    // handleError.
                    String vcode = URLEncoder.encode(captchaParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // Pairs the token from loadCaptcha with the code typed from that token's
                    // image.
                    String requestUrl = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            callback, city, hphm, hpzl, engine, body, captchaToken, vcode, timestamp);
                    HttpGet request = HttpHelper.createGet(requestUrl, "https://www.baidu.com/");
                    executeRequest(request, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
