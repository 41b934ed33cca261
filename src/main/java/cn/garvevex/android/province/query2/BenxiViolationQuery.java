/*
 * Fetches traffic violations for a plate under one fixed city code and turns the JSONP reply into
 * QueryResult rows. loadCaptcha and sendQuery each open a progress dialog, run their request on a
 * new thread, and pass any exception to handleError. The captcha reply stores token and imgUrl,
 * showCaptcha gives imgUrl and formParams to the dialog, and sendQuery reads both back, so the
 * three must run in that order.
 */
package cn.garvevex.android.province.query2;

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
 * Queries through a JSONP endpoint in two steps: loadCaptcha fetches a captcha token and image
 * URL, then sendQuery sends the plate data with that token and the typed code.
 */
public class BenxiViolationQuery extends QueryTask {
    /**
     * Holds data.code from the captcha reply; it stays null until loadCaptcha has succeeded.
     */
    private String token;
    /**
     * Holds data.img_url from the captcha reply; it stays null until loadCaptcha has succeeded.
     */
    private String imgUrl;

    // 验证码布局所需参数
    private List<NameValuePair> formParams = new ArrayList<>();

    /**
     * Returns null when the page does not start with jQuery, and a list otherwise. That list is
     * empty when status is nonzero or when lists is missing.
     */
    @Override
    protected List<QueryResult> parseResults(String page) throws JSONException {
        if (page.startsWith("jQuery")) {
            List<QueryResult> results = new ArrayList<>();

            // Cutting from the first { to the last } removes the JSONP callback wrapper. For
            // example, jQuery1…_1({"status":0}) becomes {"status":0}. Both braces must be present.
            page = page.substring(page.indexOf("{"), page.lastIndexOf("}") + 1);
            page = HttpHelper.decodeUnicode(page);

            JSONObject response = new JSONObject(page);
            // optInt gives 0 when status is absent, so a reply without it is parsed like a
            // success.
            if (response.optInt("status") == 0) {
                JSONArray array = response.optJSONObject("data").optJSONArray("lists");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject violation = array.optJSONObject(i);
                        String wfsj = violation.optString("time");
                        String wfdd = violation.optString("address");
                        String wfxw = violation.optString("violation_type");
                        String wfjf = violation.optString("point");
                        String fkje = violation.optString("fine");
                        String fxjg = violation.optString("agency");
                        // A missing or non-numeric handled reads as 0 and so counts as 未处理
                        // (unhandled). Any other number counts as 已处理 (handled).
                        String clzt = violation.optInt("handled") == 0 ? "未处理" : "已处理";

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

            return results;
        }

        return null;
    }

    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);

        // Network work runs off the calling thread and reports back only through progressDialog,
        // onCaptchaLoaded or handleError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 构造获取验证码信息的 HTTP 请求
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // The timestamp is read separately from the one inside cb, so the two
                    // millisecond values can differ.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, timestamp);

                    HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(request);
                    // After a cancel the reply is dropped without calling dismiss or onCaptchaLoaded.
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String page = EntityUtils.toString(response.getEntity(), "UTF-8");
                            // Same brace cut as parseResults, but without decodeUnicode. A body
                            // with no braces makes substring throw into handleError.
                            page = page.substring(page.indexOf("{"), page.lastIndexOf("}") + 1);

                            JSONObject json = new JSONObject(page);
                            // token is needed by sendQuery and imgUrl by the captcha dialog;
                            // both are set only here.
                            token = json.optJSONObject("data").optString("code");
                            imgUrl = json.optJSONObject("data").optString("img_url");

                            progressDialog.dismiss();
                            onCaptchaLoaded();
                        } else {
                            // A non-200 status becomes a QueryException, so it reaches handleError
                            // through the same catch as network and JSON errors.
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
        // sendQuery reads the first entry of this same formParams list as the typed code.
        QueryFormViews.showCaptchaDialog(context, this, formParams, imgUrl,
                "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        // The dialog opens on the calling thread, before the worker starts.
        progressDialog = QueryFormViews.showProgressDialog(this, context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // The city code is fixed to benxi whatever city carInfo holds.
                    String city = URLEncoder.encode("benxi", "UTF-8");
                    // Each field is percent-encoded as UTF-8; for example, 辽A12345 becomes
                    // %E8%BE%BDA12345.
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");

                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // Expects the captcha dialog to have put the typed code in the first entry. An
                    // empty list makes get(0) throw, and that lands in handleError.
                    String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());

                    // token is inserted as stored, without the URL encoding applied to the other
                    // fields.
                    String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/" +
                                    "traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s" +
                                    "&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            cb, city, hphm, hpzl, engine, body, token, vcode, timestamp);

                    HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
                    executeRequest(request, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
