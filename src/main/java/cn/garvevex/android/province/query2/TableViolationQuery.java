/*
 * Scrapes violation rows from a server-rendered form whose postback needs its hidden state echoed
 * back. loadCaptcha requests the form page, follows a script redirect if the page holds one, and
 * fetches the form page again. From that page it keeps the __VIEWSTATE and hfID values in the
 * shared formParams list. sendQuery adds the visible fields to that list and posts it, and
 * parseResults reads the returned HTML line by line, keeping only time and place for each row.
 * Both network steps run on new threads behind a progress dialog, and their errors go to
 * handleError.
 */
package cn.garvevex.android.province.query2;

import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Queries an ASP.NET form page without a captcha. loadCaptcha collects the hidden form fields,
 * and sendQuery posts them back with the plate number.
 */
public class TableViolationQuery extends QueryTask {
    // 表单布局所需参数
    private List<NameValuePair> formParams = new ArrayList<>();

    /**
     * Never returns null. It returns an empty list when the page holds 未找到违章记录 (no violation
     * record found) or has no line containing 违章时间 (violation time).
     */
    @Override
    protected List<QueryResult> parseResults(String page) throws IOException {
        BufferedReader reader = null;
        List<QueryResult> results = new ArrayList<>();
        if (!page.contains("未找到违章记录")) {
            reader = new BufferedReader(new StringReader(page));
            String line = null;
            // Scanning continues after a header is handled, so a later 违章时间 line adds its rows as
            // well.
            while ((line = reader.readLine()) != null) {
                if (line.contains("违章时间")) {
                    // 忽略两行无用数据
                    reader.readLine();
                    reader.readLine();

                    // 获取违章数据所在行
                    line = reader.readLine();

                    // 根据不完整 HTML 闭合标签分割后查找每次违章数据
                    String[] records = line.split("<tr>");
                    String wfsj, wfdd;

                    // 根据特定位置、行数取出违章时间和地点
                    Pattern p = Pattern.compile("<td>(.*?)</td>");
                    // records[0] is the text before the first <tr>, so rows start at index 1. The
                    // reluctant .*? stops at the first </td>, so each find moves one cell on. The
                    // third cell is read as place and the fourth as time: for
                    // <td>1</td><td>x</td><td>Main St</td><td>10:00</td>, wfdd is Main St and wfsj
                    // is 10:00. Each row needs at least four cells, or group throws
                    // IllegalStateException.
                    for (int i = 1; i < records.length; ++i) {
                        Matcher m = p.matcher(records[i]);
                        m.find();
                        m.find();
                        m.find();
                        wfdd = m.group(1);
                        m.find();
                        wfsj = m.group(1);

                        // 保存违章信息
                        QueryResult result = new QueryResult();
                        // Only time and place are filled in; the other QueryResult fields are left
                        // unset.
                        result.setWfsj(wfsj);
                        result.setWfdd(wfdd);
                        results.add(result);
                    }
                } // end if
            } // end while
        } // end if

        return results;
    }

    /**
     * Fetches no captcha here. It gathers the hidden form state into formParams and then calls
     * onCaptchaLoaded.
     */
    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 借助第一个请求的重定向构造第二个请求
                    HttpGet request = HttpHelper.createGet("http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx",
                            "http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx");
                    HttpClient client = HttpHelper.createClient(context);
                    HttpResponse response = client.execute(request);

                    Matcher m = null;// 匹配第二个请求的网址
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String page = EntityUtils.toString(response.getEntity(), "UTF-8");

                            // 通过正则对象获取第二个请求的后半段网址
                            Pattern p = Pattern.compile("self.location=\"(.*?)\"");
                            // The pattern captures the quoted path of a self.location script
                            // redirect, and that path is then appended to the site host to form
                            // the second request.
                            m = p.matcher(page);

                            // 构造完整的第二个 URL 的请求
                            if (m.find()) {
                                request = HttpHelper.createGet("http://www.zgcy.gov.cn" + m.group(1),
                                        "http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx");
                                // The redirect target's body is not read; only its status decides
                                // whether the form page is fetched again.
                                response = HttpHelper.createClient(context).execute(request);
                                if (!cancelled) {
                                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                        request = HttpHelper.createGet("http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx",
                                                "http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx");
                                        client = HttpHelper.createClient(context);
                                        response = client.execute(request);

                                        page = EntityUtils.toString(response.getEntity(), "UTF-8");

                                        // 逐行读取，定位并保存表单内容
                                        BufferedReader reader = new BufferedReader(new StringReader(page));
                                        String line = null;
                                        String text;
                                        while ((line = reader.readLine()) != null) {
                                            // The value is cut from just after value=" (7
                                            // characters) up to the first " />; for example,
                                            // value="abc" /> gives abc. Both markers are expected
                                            // on the same line as the field name. __VIEWSTATE is
                                            // tested first, so a line naming both fields yields
                                            // only __VIEWSTATE.
                                            if (line.contains("\"__VIEWSTATE\"")) {
                                                text = line.substring(line.indexOf("value=\"") + 7, line.indexOf("\" />"));
                                                // Entries are only ever appended and never cleared,
                                                // so a second loadCaptcha adds another pair for each
                                                // field.
                                                formParams.add(new BasicNameValuePair("__VIEWSTATE", text));
                                            } else if (line.contains("ctl00$ContentPlaceHolder1$hfID")) {
                                                text = line.substring(line.indexOf("value=\"") + 7, line.indexOf("\" />"));
                                                formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$hfID", text));
                                            } /* end if */
                                        } /* end while */

                                        progressDialog.dismiss();
                                        onCaptchaLoaded();
                                    } else {
                                        throw new QueryException();
                                    } /* end if */
                                } /* end if */
                            } else {
                                // 获取第一个请求的网页
                                request = HttpHelper.createGet("http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx",
                                        "http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx");
                                // When the page has no redirect, the form page is requested again
                                // rather than parsing the first body. The new body is then read
                                // with the same field extraction as the redirect branch.
                                client = HttpHelper.createClient(context);
                                response = client.execute(request);

                                page = EntityUtils.toString(response.getEntity(), "UTF-8");

                                // 逐行读取，定位并保存表单内容
                                BufferedReader reader = new BufferedReader(new StringReader(page));
                                String line = null;
                                String text;
                                while ((line = reader.readLine()) != null) {
                                    if (line.contains("\"__VIEWSTATE\"")) {
                                        text = line.substring(line.indexOf("value=\"") + 7, line.indexOf("\" />"));
                                        formParams.add(new BasicNameValuePair("__VIEWSTATE", text));
                                    } else if (line.contains("ctl00$ContentPlaceHolder1$hfID")) {
                                        text = line.substring(line.indexOf("value=\"") + 7, line.indexOf("\" />"));
                                        formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$hfID", text));
                                    }
                                } // end while

                                progressDialog.dismiss();
                                onCaptchaLoaded();
                            } // end if
                        } else {
                            // A non-200 first response becomes a QueryException for handleError.
                            throw new QueryException();
                        } /* end if */
                    } /* end if */
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    /**
     * Posts formParams as a UTF-8 urlencoded form and relies on loadCaptcha having filled
     * __VIEWSTATE and hfID first.
     */
    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost post = HttpHelper.createPost("http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx",
                            "http://www.zgcy.gov.cn/jtwzcx/JTWZ.aspx");
                    // These are appended to the list that already holds __VIEWSTATE and hfID from
                    // loadCaptcha. Each call appends again, so repeated calls send repeated
                    // keys.
                    formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$Button1", "查询"));
                    formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddl", "0"));
                    // The plate is added raw, and UrlEncodedFormEntity percent-encodes it as UTF-8
                    // when the entity is built.
                    formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtNO", carInfo.getHphm()));
                    formParams.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtWhere", ""));
                    post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
                    executeRequest(post, "UTF-8");
                } catch (Exception e) {
                    // Failures from building the entity or from executeRequest land here.
                    handleError(e);
                }
            }
        }).start();
    }
}
