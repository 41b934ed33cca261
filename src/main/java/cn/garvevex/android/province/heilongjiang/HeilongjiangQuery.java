/*
 * Runs a two-request JSONP query. loadCaptcha fetches a captcha token and image address on a
 * worker thread, and showCaptcha hands the image address to the shared captcha dialog. sendQuery
 * then puts the token, the typed captcha and the car's details into one GET, whose reply
 * parseResults turns into results. token and imgUrl carry state from the first request to the
 * dialog and the second; formParams carries the typed captcha back from the dialog. Subclasses
 * change only cityCode, so they reuse both requests and the parser.
 */
package cn.garvevex.android.province.heilongjiang;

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
 * 黑龙江违章查询，与吉林相同的 JSONP 接口：loadCaptcha 取验证码 token 和图片地址，sendQuery 带上
 * token 和输入的验证码查询。
 */
public class HeilongjiangQuery extends QueryTask {
    /**
     * Captcha token from the first request; it goes into the query URL as received, without URL
     * encoding.
     */
    private String token;
    /**
     * Captcha image address from the first request, read by showCaptcha.
     */
    private String imgUrl;

    // 验证码布局所需参数
    private List<NameValuePair> formParams = new ArrayList<>();

    @Override
    protected List<QueryResult> parseResults(String page) throws JSONException {
        // Only a reply wrapped in a callback whose name starts with jQuery is parsed. Anything
        // else returns null, so executeRequest opens no result screen.
        if (page.startsWith("jQuery")) {
            List<QueryResult> results = new ArrayList<>();

            // Strips the callback wrapper by keeping the text from the first { to the last }. For
            // example, cb({"status":0}) becomes {"status":0}.
            page = page.substring(page.indexOf("{"), page.lastIndexOf("}") + 1);
            page = HttpHelper.decodeUnicode(page);

            JSONObject response = new JSONObject(page);
            // Status 0 reads the list. Any other status, or a missing lists array, gives an empty
            // list, which still opens the result screen. A missing data object throws
            // NullPointerException, which handleError reports with the generic message.
            if (response.optInt("status") == 0) {
                JSONArray array = response.optJSONObject("data").optJSONArray("lists");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject violation = array.optJSONObject(i);

                        QueryResult result = new QueryResult();
                        result.setWfsj(violation.optString("time"));
                        result.setWfdd(violation.optString("address"));
                        result.setWfxw(violation.optString("violation_type"));
                        result.setWfjf(violation.optString("point"));
                        result.setFkje(violation.optString("fine"));
                        result.setFxjg(violation.optString("agency"));
                        // A handled value of 0, or no value at all, means unhandled; any other
                        // number means handled.
                        result.setClzt(violation.optInt("handled") == 0 ? "未处理" : "已处理");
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh callback name for each request: "jQuery1", 20 digits from
                    // HttpHelper.randomDigits, "_", and the current time in milliseconds.
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String url = String.format("https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?cb=%s&fun=getcode&caller=ae&_=%s", cb, timestamp);

                    HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
                    HttpResponse response = HttpHelper.createClient(context).execute(request);
                    // When cancelled, the reply is dropped and the dialog is left open. Otherwise
                    // any status but 200 becomes a QueryException.
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String page = EntityUtils.toString(response.getEntity(), "UTF-8");
                            // Same unwrapping as in parseResults, but without the prefix check. A
                            // reply with no braces makes substring throw, and handleError reports
                            // it.
                            page = page.substring(page.indexOf("{"), page.lastIndexOf("}") + 1);

                            JSONObject json = new JSONObject(page);
                            token = json.optJSONObject("data").optString("code");
                            imgUrl = json.optJSONObject("data").optString("img_url");

                            // The dialog is closed before showCaptcha is posted to the UI thread.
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
        // formParams is handed to the dialog, and sendQuery later takes the vcode from its first
        // entry. The dialog's OK must therefore leave the typed captcha there.
        QueryFormViews.showCaptchaDialog(context, this, formParams, imgUrl,
                "https://www.baidu.com/", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This callback name is what gives the reply the jQuery prefix that
                    // parseResults requires.
                    String cb = "jQuery1" + HttpHelper.randomDigits(20) + "_" + String.valueOf(System.currentTimeMillis());
                    // The city name is mapped by cityCode, then URL-encoded like every other user
                    // value.
                    String city = URLEncoder.encode(cityCode(carInfo.getCity().getName()), "UTF-8");

                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String engine = URLEncoder.encode(carInfo.getEin(), "UTF-8");

                    // The VIN goes in the body parameter and the engine number in engine.
                    String body = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // Throws IndexOutOfBoundsException if formParams is still empty, which
                    // handleError reports with the generic message.
                    String vcode = URLEncoder.encode(formParams.get(0).getValue(), "UTF-8");
                    String timestamp = String.valueOf(System.currentTimeMillis());

                    String url = String.format("https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/" +
                                    "traffic.pae.baidu.com/data/query?cb=%s&city=%s&hphm=%s&hpzl=%s" +
                                    "&engine=%s&body=%s&token=%s&vcode=%s&source=pc&_=%s",
                            cb, city, hphm, hpzl, engine, body, token, vcode, timestamp);

                    HttpGet request = HttpHelper.createGet(url, "https://www.baidu.com/");
                    // Runs on this worker thread. executeRequest closes the dialog and either
                    // opens the results or reports the failure.
                    executeRequest(request, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    /** The site's code of the city; other cities are asked for the whole province. */
    protected String cityCode(String cityName) {
        // Exact match only: "哈尔滨" gives "haerbin", while "哈尔滨市" or any unlisted name falls through
        // to the province code.
        if (cityName.equals("哈尔滨")) {
            return "haerbin";
        } else if (cityName.equals("大庆")) {
            return "daqing";
        } else if (cityName.equals("大兴安岭")) {
            return "daxinganling";
        } else if (cityName.equals("鹤岗")) {
            return "hegang";
        } else if (cityName.equals("黑河")) {
            return "heihe";
        } else if (cityName.equals("佳木斯")) {
            return "jiamusi";
        } else if (cityName.equals("鸡西")) {
            return "jixi";
        } else if (cityName.equals("牡丹江")) {
            return "mudanjiang";
        } else if (cityName.equals("齐齐哈尔")) {
            return "qiqihaer";
        } else if (cityName.equals("七台河")) {
            return "qitaihe";
        } else if (cityName.equals("双鸭山")) {
            return "shuangyashan";
        } else if (cityName.equals("绥化")) {
            return "suihua";
        } else if (cityName.equals("伊春")) {
            return "yichun";
        }
        return "heilongjiangquansheng";
    }
}
