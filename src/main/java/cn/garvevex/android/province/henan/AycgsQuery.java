/*
 * Queries traffic violations from the aycgs.com page through a form that needs a captcha and
 * hidden fields. loadCaptcha fetches the page into formParams. showCaptcha hands that same list to
 * the dialog along with the captcha image address. sendQuery then adds the vehicle fields and
 * posts the list on a worker thread. parseResults turns the returned HTML table into QueryResult
 * records, or it shows a message and returns null when the page reports a wrong captcha or an
 * unknown vehicle.
 */
package cn.garvevex.android.province.henan;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 安阳车管所的违法查询处理类。
 */
public class AycgsQuery extends QueryTask {

    /**
     * Math.random() runs once, when the class is initialized, so the suffix stays fixed for every
     * query in the process. postUrl and pageUrl each make their own call, so the two differ from
     * each other even though they share the same path.
     */
    private static final String postUrl = "http://www.aycgs.com/Jdc_cx.aspx?WinCount=0"
            + "&_=" + Math.random();
    private static final String pageUrl = "http://www.aycgs.com/Jdc_cx.aspx?WinCount=0"
            + "&_=" + Math.random();

    /**
     * One list per instance, filled in three steps: by loadCaptcha, by the dialog and by
     * sendQuery. UrlEncodedFormEntity posts the entries in the order they were added.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseBody) {
        // results stays null on the two error pages, where only a message is shown. Any other page
        // returns a list, which is empty when the page says there are no violations.
        List<QueryResult> results = null;
        if (responseBody.contains("验证码填写有误")) {
            showMessage(R.string.yzm_err);
        } else if (responseBody.contains("没有找到相关的车辆信息")) {
            showMessage(R.string.query_err_info);
        } else {
            results = new ArrayList<QueryResult>();
            if (!responseBody.contains("没有您的违法信息")) {
                // 有违法记录。
                Pattern p = Pattern.compile(">(.*?)</td>");
                // Splitting removes the row prefix, so each piece starts with the rest of its
                // first cell, like ">value</td><td ...>value</td>". A body that contains the
                // prefix three times splits into four pieces, and the loop reads only pieces 2 and
                // 3, giving two records.
                String[] lines = responseBody.split("<tr><td align='center'");
                for (int i = 2; i < lines.length; i++) {
                    // 第0个和第1个不是要解析的内容。
                    Matcher m = p.matcher(lines[i]);
                    // The six finds take the first six cells in order, and the lazy .*? stops at
                    // the nearest </td>, so each match is one cell. If a piece holds fewer than
                    // six cells, find returns false and the next group(1) throws
                    // IllegalStateException, which leaves parseResults.
                    m.find();
                    String date = m.group(1);// 违法时间
                    m.find();
                    String address = m.group(1);// 违法地点
                    m.find();
                    String behavior = m.group(1);// 违法行为
                    m.find();
                    String office = m.group(1);// 处理机构
                    m.find();
                    String pay = m.group(1);// 罚款金额
                    m.find();
                    String progress = m.group(1);// 处理状态

                    QueryResult result = new QueryResult();
                    result.setWfsj(date);
                    result.setWfdd(address);
                    result.setWfxw(behavior);
                    result.setFkje(pay);
                    result.setFxjg(office);
                    result.setClzt(progress);
                    results.add(result);
                }
            }
        }
        return results;
    }

    @Override
    protected void loadCaptcha() {
        // loadCaptcha fills formParams with the page's hidden form fields. The same list is then
        // handed to the captcha dialog and completed and posted by sendQuery.
        getPage(pageUrl, "UTF-8", formParams);
    }

    @Override
    protected void showCaptcha() {
        // The dialog gets the same formParams list that loadCaptcha filled. The field name
        // passed here is "txtYzm".
        QueryFormViews.showCaptchaDialog(context, this, formParams,
                "http://www.aycgs.com/GetYzmCode.ashx", pageUrl, "txtYzm", null);
    }

    @Override
    public void sendQuery() {
        // The progress dialog is shown on the calling thread before the network work moves to a
        // new thread. Any exception on that thread, including an encoding failure, goes to
        // handleError.
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The post uses pageUrl as its second argument, which is the same address
                    // loadCaptcha fetched and the dialog was given.
                    HttpPost httpPost = HttpHelper.createPost(postUrl, pageUrl);
                    // The list already holds the hidden fields from loadCaptcha and the typed
                    // code from the dialog. The button value contains full-width spaces and is
                    // sent exactly as written.
                    formParams.add(new BasicNameValuePair("Button1", " 查　询 "));
                    formParams.add(new BasicNameValuePair("ddlHpzl", carInfo
                            .getHpzl().getId()));
                    formParams.add(new BasicNameValuePair("txtFdjh", carInfo
                            .getEin()));
                    formParams.add(new BasicNameValuePair("txtHphm", carInfo
                            .getHphm()));
                    httpPost.setEntity(new UrlEncodedFormEntity(formParams,
                            "UTF-8"));
                    executeRequest(httpPost, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

}
