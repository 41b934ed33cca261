/*
 * Runs the Guizhou lookup as a chain of steps that pass state through fields. The captcha request
 * stores captchaToken and captchaUrl, the dialog fills params with the typed code, and the query
 * reads all three, so the steps only work in that order. Both network steps show a progress
 * dialog, do their work on a new thread and route any exception to handleError. The query URL
 * carries a callback name starting with jQuery and a city slug picked from the car's city name,
 * and parseResults accepts only a reply that starts with that prefix.
 */
package cn.garvevex.android.province.guizhou;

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
 * Violation lookup for Guizhou over a JSONP service. loadCaptcha fetches a captcha token and
 * image URL, showCaptcha asks for the code, sendQuery sends the code with the vehicle details,
 * and parseResults turns the reply into QueryResult rows.
 */
public class GuizhouQuery extends QueryTask {

    /**
     * Set by loadCaptcha from the reply's img_url, and passed to the captcha dialog by
     * showCaptcha.
     */
    private String captchaUrl;
    private String captchaToken;
    /**
     * Created empty once per instance. The captcha dialog adds the typed code, and sendQuery reads
     * index 0 only.
     */
    private List<NameValuePair> params;

    public GuizhouQuery() {
        params = new ArrayList<NameValuePair>();
    }

    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Callback name made of jQuery1, 20 random digits, an underscore and the
                    // current time in milliseconds. The reply comes back wrapped in a call to this
                    // name.
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // Sent as the _ parameter so each request URL differs.
                    String time = String.valueOf(System.currentTimeMillis());
                    HttpGet get = HttpHelper.createGet(String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, time), "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(get);
                    // When the task was cancelled during the request, the reply is dropped with no
                    // callback and no error.
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            // strip the JSONP callback wrapper
                            result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                            JSONObject json = new JSONObject(result);
                            // The token and the image URL come from the same reply. sendQuery
                            // sends this token next to the typed characters, so both belong to one
                            // captcha.
                            captchaToken = json.optJSONObject("data").optString("code");
                            captchaUrl = json.optJSONObject("data").optString("img_url");
                            // Dismissed before onCaptchaLoaded, so the progress dialog is gone
                            // when the captcha step begins.
                            progressDialog.dismiss();
                            onCaptchaLoaded();
                        } else {
                            // A non-200 status is raised as QueryException, so it goes through the
                            // same handleError path as network failures.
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
    protected List<QueryResult> parseResults(String result) throws JSONException {
        // Null means the reply lacked the jQuery prefix. A prefixed reply always yields a list,
        // which is empty when status is not 0 or data has no lists array.
        List<QueryResult> list = null;
        if (result.startsWith("jQuery")) {
            list = new ArrayList<QueryResult>();
            // Keeps the outermost braces only, so cb({"status":0}) becomes {"status":0}.
            // HttpHelper.decodeUnicode runs on the bare object afterwards.
            result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
            result = HttpHelper.decodeUnicode(result);
            JSONObject json = new JSONObject(result);
            int status = json.optInt("status");
            if (status == 0) {
                JSONArray array = json.optJSONObject("data").optJSONArray("lists");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Each row is read with optString, so a missing key gives a default value
                        // rather than an exception.
                        json = array.optJSONObject(i);
                        String wfsj = json.optString("time");
                        String wfdd = json.optString("address");
                        String wfxw = json.optString("violation_type");
                        String wfjf = json.optString("point");
                        String fkje = json.optString("fine");
                        String fxjg = json.optString("agency");
                        // optInt gives 0 for a missing or non-numeric handled field, so such rows
                        // count as 未处理. Any nonzero value gives 已处理.
                        String clzt = json.optInt("handled") == 0 ? "未处理" : "已处理";
                        QueryResult item = new QueryResult();
                        item.setWfsj(wfsj);
                        item.setWfdd(wfdd);
                        item.setWfxw(wfxw);
                        item.setWfjf(wfjf);
                        item.setFkje(fkje);
                        item.setFxjg(fxjg);
                        item.setClzt(clzt);
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void showCaptcha() {
        // The dialog gets params for the entered code, and sendQuery reads its first entry.
        QueryFormViews.showCaptchaDialog(context, this, params, captchaUrl, "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The reply to this callback starts with "jQuery", which parseResults requires.
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // Fallback slug for the province as a whole, kept when the city name matches
                    // none of the names below.
                    String city = "guizhouquansheng";
                    // The comparison is exact and whole-string, so a name with a suffix such as
                    // 贵阳市 would not match 贵阳 and would keep the fallback.
                    String localCity = carInfo.getCity().getName();
                    if (localCity.equals("贵阳")) {
                        city = "guiyang";
                    } else if (localCity.equals("安顺")) {
                        city = "anshun";
                    } else if (localCity.equals("毕节")) {
                        city = "bijie";
                    } else if (localCity.equals("六盘水")) {
                        city = "liupanshui";
                    } else if (localCity.equals("黔东南")) {
                        city = "qiandongnan";
                    } else if (localCity.equals("黔南")) {
                        city = "qiannan";
                    } else if (localCity.equals("黔西南")) {
                        city = "qianxinan";
                    } else if (localCity.equals("铜仁")) {
                        city = "tongren";
                    } else if (localCity.equals("遵义")) {
                        city = "zunyi";
                    }
                    // The slugs are plain ASCII letters, so encoding leaves them unchanged.
                    city = URLEncoder.encode(city, "UTF-8");
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");
                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // The typed code comes from the dialog via params. With an empty list this
                    // throws, and the catch below passes that to handleError.
                    String vcode = URLEncoder.encode(params.get(0).getValue(), "UTF-8");
                    String time = String.valueOf(System.currentTimeMillis());
                    // captchaToken goes in as received from loadCaptcha, without URL encoding.
                    HttpGet get = HttpHelper.createGet(String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s", cb, city, hphm, hpzl, engine, body, captchaToken, vcode, time), "https://www.baidu.com/");
                    // Hands the GET and the UTF-8 charset to executeRequest, which takes over
                    // sending it.
                    executeRequest(get, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

}
