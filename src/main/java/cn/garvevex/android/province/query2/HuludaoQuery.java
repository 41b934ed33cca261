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
 * Queries through the Baidu traffic endpoint with city "huludao". The steps depend on each other
 * in this order: loadCaptcha stores code and imgUrl, showCaptcha shows imgUrl and collects the
 * answer into params, and sendQuery sends that answer with code.
 */
public class HuludaoQuery extends QueryTask {

    private String imgUrl;

    /**
     * Captcha token from the spam reply, sent as token in the query. It stays null until
     * loadCaptcha succeeds, and String.format would then write the text "null".
     */
    private String code;

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseStr) throws JSONException {
        // Returns null when the reply does not start with "jQuery". Returns an empty list when
        // status is non-zero or data or lists is absent.
        List<QueryResult> results = null;
        if (responseStr.startsWith("jQuery")) {
            results = new ArrayList<QueryResult>();
            // Strip the JSONP callback wrapper
            String unicodeResponse = responseStr.substring(responseStr.indexOf("{"),
                    responseStr.lastIndexOf("}") + 1);
            String responseJson = HttpHelper.decodeUnicode(unicodeResponse);
            JSONObject json = new JSONObject(responseJson);
            // optInt yields 0 for a missing status, so an absent status is treated as success.
            if (json.optInt("status") == 0) {
                JSONObject data = json.optJSONObject("data");
                JSONArray lists = data == null ? null : data.optJSONArray("lists");
                if (lists != null) {
                    for (int i = 0; i < lists.length(); i++) {
                        JSONObject info = lists.optJSONObject(i);
                        // optString gives an empty string for absent keys, so these fields are
                        // never null.
                        String wfsj = info.optString("time"); // 违章时间
                        String wfdd = info.optString("address"); // 违章地点
                        String wfxw = info.optString("violation_type"); // 违章行为
                        String wfjf = info.optString("point"); // 违章记分
                        String fkje = info.optString("fine"); // 罚款金额
                        String fxjg = info.optString("agency"); // 发现机构
                        // A missing handled key also reads as 0 and shows as unprocessed. Any
                        // other number counts as processed.
                        String clzt = info.optInt("handled") == 0 ? "未处理" : "已处理"; // 处理状态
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

    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(HuludaoQuery.this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback name starts with "jQuery1", which matches the "jQuery" prefix
                    // that parseResults checks for.
                    String callbackCode = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String getCaptchaUrl = String.format(
                            "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s",
                            callbackCode,
                            timestamp);
                    HttpGet getCaptcha = HttpHelper.createGet(getCaptchaUrl, "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(getCaptcha);
                    // If cancelled, the reply is dropped without dismissing the dialog or calling
                    // onCaptchaLoaded.
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String unicodeResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            // Keeps the text from the first "{" to the last "}" to remove the
                            // callback wrapper. A reply without braces makes substring throw, and
                            // that exception reaches handleError.
                            String responseJson = unicodeResponse.substring(unicodeResponse.indexOf("{"),
                                    unicodeResponse.lastIndexOf("}") + 1);
                            JSONObject json = new JSONObject(responseJson);
                            code = json.optJSONObject("data").optString("code");
                            imgUrl = json.optJSONObject("data").optString("img_url");
                            progressDialog.dismiss();
                            onCaptchaLoaded();
                        } else {
                            // A non-200 status reaches handleError the same way as network and JSON
                            // errors.
                            throw new QueryException();
                        }
                    }
                } catch (final Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    @Override
    protected void showCaptcha() {
        QueryFormViews.showCaptchaDialog(context, HuludaoQuery.this, params, imgUrl, "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(HuludaoQuery.this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String callbackCode = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String city = URLEncoder.encode("huludao", "UTF-8");
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // The first entry of params is read as the captcha answer. With params empty,
                    // get(0) throws and handleError receives the exception.
                    String vcode = URLEncoder.encode(params.get(0).getValue(), "UTF-8");
                    // Changes on every call, so no two query URLs are identical.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String getResultUrl = String.format(
                            "https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            callbackCode,
                            city,
                            hphm,
                            hpzl,
                            engine,
                            body,
                            code,
                            vcode,
                            timestamp);
                    HttpGet getResult = HttpHelper.createGet(getResultUrl, "https://www.baidu.com/");
                    executeRequest(getResult, "UTF-8");
                } catch (final Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
