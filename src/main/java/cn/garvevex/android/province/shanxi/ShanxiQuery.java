/*
 * Looks up traffic violations for this province through a JSONP service in three steps that share
 * state. loadCaptcha fetches a captcha token and image URL on a background thread, stores them and
 * calls onCaptchaLoaded. showCaptcha opens a dialog that collects the typed code into
 * captchaParams. sendQuery picks a city code from the car's city name and sends it with the plate,
 * plate type, engine and body numbers, the stored token and the typed code. parseResults keeps
 * only responses that start with "jQuery", strips the callback wrapper and turns each entry under
 * data.lists into a QueryResult.
 */
package cn.garvevex.android.province.shanxi;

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

public class ShanxiQuery extends QueryTask {

    /**
     * Written by loadCaptcha and read by sendQuery. A later loadCaptcha overwrites it, so the code
     * typed must match the most recently loaded image.
     */
    private String captchaToken;
    /**
     * Image address from the same loadCaptcha response as the token; showCaptcha passes it to the
     * dialog.
     */
    private String captchaImageUrl;
    /**
     * Starts empty and is filled by the captcha dialog. sendQuery needs at least one entry.
     */
    private List<NameValuePair> captchaParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String response) throws JSONException {
        List<QueryResult> results = null;
        // A response without this prefix returns null, not an empty list.
        if (response.startsWith("jQuery")) {
            results = new ArrayList<QueryResult>();
            // strip the JSONP callback wrapper
            response = HttpHelper.decodeUnicode(response.substring(response.indexOf("{"), response.lastIndexOf("}")+1));
            JSONObject sx = new JSONObject(response);
            // A missing "status" reads as 0 through optInt and is treated as success. A missing or
            // non-array "lists" gives an empty list.
            if (sx.optInt("status") == 0) {
                JSONArray violations = sx.optJSONObject("data").optJSONArray("lists");
                if (violations != null) {
                    for (int i=0; i<violations.length(); i++) {
                        JSONObject violation = violations.optJSONObject(i);
                        String time = violation.optString("time");
                        String address = violation.optString("address");
                        String violationType = violation.optString("violation_type");
                        String point = violation.optString("point");
                        String fine = violation.optString("fine");
                        String agency = violation.optString("agency");
                        // handled 0, or a missing field, maps to 未处理; any other number maps to
                        // 已处理. Text fields missing from an entry become empty strings through
                        // optString.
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
                    // The callback is "jQuery1", then 20 random digits, "_" and the current
                    // milliseconds. That "jQuery" prefix is what parseResults checks for.
                    String callback = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String requestUrl = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                            callback, String.valueOf(System.currentTimeMillis()));
                    HttpGet request = HttpHelper.createGet(requestUrl, "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(request);
                    // A cancel during the request drops the response, and onCaptchaLoaded is not
                    // reached.
                    if (!cancelled) {
                        // A status other than 200 throws QueryException, which the catch hands to
                        // handleError. The token and image URL then keep their old values.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new QueryException();
                        }
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Strips the JSONP wrapper as parseResults does, but skips unicode
                        // decoding.
                        responseString = responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}")+1);
                        JSONObject sx = new JSONObject(responseString);
                        captchaToken = sx.optJSONObject("data").optString("code");
                        captchaImageUrl = sx.optJSONObject("data").optString("img_url");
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
        // captchaParams is handed to the dialog, and sendQuery reads the typed code from its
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
                    // Starts from the province-wide code "shanxiquansheng". Eleven city names are
                    // each matched exactly to their own code, and any other name keeps the
                    // default. For example, "大同" becomes "datong". URLEncoder leaves these
                    // lowercase ASCII codes unchanged.
                    String city = URLEncoder.encode("shanxiquansheng", "UTF-8");
                    String cityName = carInfo.getCity().getName();
                    if (cityName.equals("太原"))
                        city = URLEncoder.encode("taiyuan", "UTF-8");
                    else if (cityName.equals("长治"))
                        city = URLEncoder.encode("changzhi", "UTF-8");
                    else if (cityName.equals("大同"))
                        city = URLEncoder.encode("datong", "UTF-8");
                    else if (cityName.equals("晋城"))
                        city = URLEncoder.encode("jincheng", "UTF-8");
                    else if (cityName.equals("晋中"))
                        city = URLEncoder.encode("jinzhong", "UTF-8");
                    else if (cityName.equals("临汾"))
                        city = URLEncoder.encode("linfen", "UTF-8");
                    else if (cityName.equals("吕梁"))
                        city = URLEncoder.encode("lvliang", "UTF-8");
                    else if (cityName.equals("朔州"))
                        city = URLEncoder.encode("shuozhou", "UTF-8");
                    else if (cityName.equals("忻州"))
                        city = URLEncoder.encode("xinzhou", "UTF-8");
                    else if (cityName.equals("阳泉"))
                        city = URLEncoder.encode("yangquan", "UTF-8");
                    else if (cityName.equals("运城"))
                        city = URLEncoder.encode("yuncheng", "UTF-8");
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // If the dialog left captchaParams empty, get(0) throws and the catch reports
                    // it through handleError.
                    String vcode = URLEncoder.encode(captchaParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // The token from loadCaptcha is sent together with the code read from that
                    // token's image.
                    String requestUrl = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            callback, city, hphm, hpzl, engine, body, captchaToken, vcode, timestamp);
                    // The callback, the timestamp and the token are placed in the URL without
                    // encoding, while every car value above is URL-encoded first.
                    HttpGet request = HttpHelper.createGet(requestUrl, "https://www.baidu.com/");
                    executeRequest(request, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
