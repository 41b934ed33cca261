/*
 * Queries violation records by posting a captcha-protected form and scraping the HTML result
 * pages. showCaptcha hands formParams to the captcha dialog. sendQuery then appends a two-year
 * date range, vehicle type, engine number, random click coordinates and plate parts to that same
 * list and posts it. parseResults checks the reply for error markers and reads the total page
 * count from the pager block. fetchRemainingPages then parses page one and requests pages 2 to
 * total, adding every row to one list through parseRecords. All fields are read at fixed line
 * offsets from marker lines, so a change in the page layout shifts every field.
 */
package cn.garvevex.android.province.query;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
 * 南京交警违法记录查询，需要验证码，结果分页抓取
 */
public class NanjingViolationQuery extends QueryTask {

    //表单参数列表
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

    /**
     * Returns null after showMessage for a captcha error or an unknown vehicle. Returns an empty
     * list when the no-records marker appears. Otherwise returns the records from every page.
     */
    @Override
    protected List<QueryResult> parseResults(String responseStr) throws IOException {
        List<QueryResult> results = null;
        //判断是否有验证码错误，有则显示
        if (responseStr.contains("请输入正确的验证码")) {
            showMessage(R.string.yzm_err);
        }//判断是否有查询条件信息错误，有则显示
        else if (responseStr.contains("没有找到匹配的机动车信息")) {
            showMessage(R.string.query_err_info);
        } //查询成功，无错误信息，返回
        else {
            results = new ArrayList<QueryResult>();
            if (!responseStr.contains("数据库中无违法记录")) {
                //获取总页数，初始化为0，找不到总页数标示则只解析第一页
                int pageCount = 0;
                BufferedReader reader = new BufferedReader(new StringReader(responseStr));
                String line = "";
                // The whole page is scanned, so if the pager marker appears more than once, the
                // last count read wins.
                while ((line = reader.readLine()) != null) {
                    if (line.contains("<div id=\"pager\">")) {
                        //跳过9行后读取总页数所在行
                        for (int i = 0; i < 11 - 2; i++) {
                            reader.readLine();
                        }
                        line = reader.readLine();
                        // Takes the text after the first "/". For example, "1/4&nbsp;页" gives "4".
                        // If no pager is found, pageCount stays 0 and only the first page is
                        // parsed.
                        String pc = line.substring(line.indexOf("/") + 1, line.indexOf("&nbsp;页"));
                        // Integer.valueOf throws NumberFormatException when the slice is not a
                        // plain number, and that exception leaves parseResults.
                        pageCount = Integer.valueOf(pc);
                    }
                }

                //解析第一页并抓取其余页记录
                fetchRemainingPages(results, responseStr, pageCount);
            }
        }
        return results;
    }

    /**
     * 解析记录
     *
     * @param results     结果列表
     * @param responseStr 响应字符串
     * @throws IOException
     */
    protected void parseRecords(List<QueryResult> results, String responseStr) throws IOException {
        //解析记录
        BufferedReader reader = new BufferedReader(new StringReader(responseStr));
        String line = "";
        while ((line = reader.readLine()) != null) {
            //找记录起始标记
            if (line.contains("<td class=\"first_td bg1\">")) {
                String wfsj;        //违法时间
                String wfdd;        //违法地址
                String wfxw;        //违法内容
                String fkje;        //罚款金额
                String clzt;        //处理状态

                reader.readLine();

                line = reader.readLine();
                // Takes the text between the first ">" and the first "</td>". For example,
                // "<td>ABC</td>" gives "ABC".
                wfsj = line.substring(line.indexOf(">") + 1, line.indexOf("</td>"));

                line = reader.readLine();
                wfdd = line.substring(line.indexOf(">") + 1, line.indexOf("</td>"));

                line = reader.readLine();
                wfxw = line.substring(line.indexOf(">") + 1, line.indexOf("<font "));
                // The content ends at "<font ". The fine starts right after the four characters of
                // 罚款金额 and ends at the first "</font>". For example, "<td>闯红灯<font>罚款金额200</font>"
                // gives content "闯红灯" and fine "200".
                fkje = line.substring(line.indexOf("罚款金额") + 4, line.indexOf("</font>"));

                line = reader.readLine();
                // The +4 skips the four characters of "red>", so the status is the text between
                // that tag end and the first "</font>".
                clzt = line.substring(line.indexOf("red>") + 4, line.indexOf("</font>"));

                //将违章记录封装到查询结果QueryResult bean中
                QueryResult result = new QueryResult();
                result.setWfsj(wfsj);
                result.setWfdd(wfdd);
                result.setWfxw(wfxw);
                result.setFkje(fkje);
                result.setClzt(clzt);

                results.add(result);
            }
        }
    }

    /**
     * 抓取其余页记录
     *
     * @param results          查询结果列表
     * @param firstPageContent 第一页响应字符串
     * @param total            总页数
     */
    protected void fetchRemainingPages(List<QueryResult> results, String firstPageContent, int total) {
        // The first page is always parsed from the content passed in. The loop runs only for pages
        // 2 to total, so a total of 0 or 1 makes no further requests. A total of 4 fetches pages
        // 2, 3 and 4.
        try {
            //解析第一页记录
            parseRecords(results, firstPageContent);
            //抓取其余页记录
            for (int page = 2; page <= total; page++) {
                //请求其余页
                HttpGet httpGet = HttpHelper.createGet(String.format("http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcx2011.jsp?pid=%s&yzmflag=yes", page), "http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcxform.jsp");
                // Each page request builds its own client. The request carries only the page
                // number and yzmflag in the query string.
                HttpClient client = HttpHelper.createClient(context);
                HttpResponse response = client.execute(httpGet);

                //是否停止查询
                if (cancelled) {
                    // On cancel, the page body is consumed before leaving the loop. The records
                    // gathered so far stay in results and are returned by parseResults.
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                //验证返回状态
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    //按UTF-8读取响应内容
                    String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Pages are appended to the same list in page order, so the records keep the
                    // server's page sequence.
                    parseRecords(results, responseStr);
                } else {
                    EntityUtils.consume(response.getEntity());
                    // The body is consumed before throwing. The exception then leaves
                    // parseResults, so records already gathered are not returned.
                    throw new QueryException();
                }
            }
        } catch (Throwable e) {
            // This method declares no checked exceptions, so IOException and QueryException are
            // rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * 加载验证码
     */
    @Override
    protected void showCaptcha() {
        // The form URL is the Referer that sendQuery's POST uses. "rand" is the field name handed
        // to the dialog.
        QueryFormViews.showCaptchaDialog(this.context, this, this.formParams, "http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/123.jsp", "http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcxform.jsp", "rand", null);
    }

    /**
     * 开始查询，重载函数
     */
    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    //创建新的HttpPost
                    HttpPost httpPost = HttpHelper.createPost("http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcx2011.jsp", "http://www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcxform.jsp");

                    //添加表单参数列表
                    //开始日期为当前日期往前推两年
                    Calendar c = Calendar.getInstance();
                    // The begin date is today's month and day two years back. Calendar.MONTH is
                    // zero-based, hence the +1. Parts are not zero-padded, so March 5 gives
                    // "-3-5".
                    int year = c.get(Calendar.YEAR) - 2;
                    int month = c.get(Calendar.MONTH) + 1;
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // formParams is only appended to here, never cleared. A second sendQuery on
                    // the same instance would post every field twice after the captcha pair.
                    formParams.add(new BasicNameValuePair("begindate", year + "-" + month + "-" + day));

                    //车型码
                    formParams.add(new BasicNameValuePair("chexing", carInfo.getHpzl().getId()));

                    //结束日期为当前日期
                    year = c.get(Calendar.YEAR);
                    // Reads come from the same Calendar instance as the begin date, so both dates
                    // share today's month and day.
                    month = c.get(Calendar.MONTH) + 1;
                    day = c.get(Calendar.DAY_OF_MONTH);
                    formParams.add(new BasicNameValuePair("enddate", year + "-" + month + "-" + day));

                    //发动机号
                    formParams.add(new BasicNameValuePair("fdjh", carInfo.getEin()));

                    //图片按钮点击坐标，取随机值
                    String x = HttpHelper.randomDigits(2);
                    // Each coordinate is two random digits sent as a string.
                    String y = HttpHelper.randomDigits(2);
                    formParams.add(new BasicNameValuePair("imageButton.x", x));
                    formParams.add(new BasicNameValuePair("imageButton.y", y));

                    //号牌前两位及车牌号
                    formParams.add(new BasicNameValuePair("keywords", carInfo.getHphm().substring(0, 2)));
                    // keywords takes the first two characters of hphm, and keywords2 drops the
                    // first character of carno.
                    formParams.add(new BasicNameValuePair("keywords2", carInfo.getCarno().substring(1)));
                    formParams.add(new BasicNameValuePair("newsearch", "1"));

                    //设置HttpPost表单参数
                    httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

                    //以UTF-8编码请求页面
                    executeRequest(httpPost, "UTF-8");

                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    //不声明受检异常而原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)", which ends the
        // branch for the compiler.
        throw (T) thrown;
    }
}
