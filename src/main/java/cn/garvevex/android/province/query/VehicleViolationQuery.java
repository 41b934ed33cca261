/*
 * Queries violation records for one vehicle by posting plate number, plate type id and
 * registration certificate number as a GB2312 form, with no captcha step. parseResults checks the
 * reply for error markers and reads the page count from the line holding 总共有. fetchRemainingPages
 * then parses the first page and requests Currentpage 2 to total, adding every row to one list
 * through parseRecords. parseRecords reads each field at a fixed line offset after a row marker,
 * alternating one skipped line and one read line.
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
 * 机动车违法记录查询，结果分页抓取
 */
public class VehicleViolationQuery extends QueryTask {

    /**
     * Filled only by sendQuery, which appends to it on each call.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();	//表单参数列表

    /**
     * Returns null after showMessage when the page asks for correct input. Returns an empty list
     * when 未能查到 appears. Otherwise returns the records from every page.
     */
    @Override
    protected List<QueryResult> parseResults(String responseStr) throws IOException {
        List<QueryResult> results = null;
        //判断是否有查询条件信息错误，有则显示
        if (responseStr.contains("请输入正确信息")) {
            showMessage(R.string.query_err_info);
        } //查询成功，无错误信息，返回
        else {
            results = new ArrayList<QueryResult>();
            if (!responseStr.contains("未能查到")) {
                //获取总页数，初始化为0，找不到总页数标示则只解析第一页
                int pageCount = 0;
                BufferedReader reader = new BufferedReader(new StringReader(responseStr));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.contains("总共有")) {
                        // The +5 skips the five characters of 'red">'. The count runs to
                        // "</font>页", so '总共有<font color="red">3</font>页' gives "3". The last
                        // matching line wins.
                        String pc = line.substring(line.indexOf("red\">") + 5, line.indexOf("</font>页"));
                        // A non-numeric slice throws NumberFormatException out of parseResults.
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
            if (line.contains("<tr bgcolor='#ffffff'>")) {
                //空2行
                reader.readLine();
                // After the marker, two lines are skipped. Each field then comes from the second
                // line of a two-line step.
                reader.readLine();

                //违法地点
                line = reader.readLine();
                // Place and behaviour end at the first "&nbsp;". A line without one makes
                // substring throw.
                String wfdd = line.substring(line.indexOf(">") + 1, line.indexOf("&nbsp;"));

                //违法行为
                reader.readLine();
                line = reader.readLine();
                // The same rule as the place applies: the text runs from the first ">" to the
                // first "&nbsp;".
                String wfxw = line.substring(line.indexOf(">") + 1, line.indexOf("&nbsp;"));

                //违法时间
                reader.readLine();
                line = reader.readLine();
                // Time keeps everything after the first ">", with &nbsp; turned into spaces so the
                // date and time stay separated.
                String wfsj = line.substring(line.indexOf(">") + 1).replace("&nbsp;", " ");

                //处罚结果
                reader.readLine();
                line = reader.readLine();
                String cfje1 = line.substring(line.indexOf(">") + 1).replace("&nbsp;", "");


                reader.readLine();
                line = reader.readLine();
                String cfje2 = line.substring(line.indexOf(">") + 1).replace("&nbsp;", "");

                // The two penalty parts, with &nbsp; removed, are joined by a space and trimmed.
                // For example, "" and "200" give "200" rather than " 200".
                String cfje = (cfje1 + " " + cfje2).trim();

                //处理情况
                reader.readLine();
                line = reader.readLine();
                String clqk1 = line.substring(line.indexOf(">") + 1).replace("&nbsp;", "");


                reader.readLine();
                line = reader.readLine();
                String clqk2 = line.substring(line.indexOf(">") + 1).replace("&nbsp;", "");

                // Unlike the penalty, this join is not trimmed, so two empty parts give a single
                // space.
                String clqk = clqk1 + " " + clqk2;

                QueryResult result = new QueryResult();
                result.setWfsj(wfsj);
                result.setWfdd(wfdd);
                result.setWfxw(wfxw);
                // The penalty text goes into fxjg and the handling text into clzt.
                result.setFxjg(cfje);
                result.setClzt(clqk);

                results.add(result);
            }
        }
    }

    /**
     * 抓取其余页记录
     *
     * @param results   查询结果列表
     * @param firstPage 第一页响应字符串
     * @param total     总页数
     */
    protected void fetchRemainingPages(List<QueryResult> results, String firstPage, int total) {
        // The first page is always parsed. The loop requests pages 2 to total, so a total of 0 or
        // 1 sends nothing more, and a total of 3 fetches pages 2 and 3.
        try {
            //解析第一页记录
            parseRecords(results, firstPage);
            //抓取其余页记录
            for (int page = 2; page <= total; page++) {
                //请求其余页
                HttpGet httpGet = HttpHelper.createGet(String.format("http://www.hajxj.gov.cn/jtwfcx/ClwfSearch.asp?Currentpage=%s", page), "http://www.hajxj.gov.cn/jtwfcx/clwfsearch.asp");
                // Each page request builds its own client and sends only the page number in the
                // query string.
                HttpClient client = HttpHelper.createClient(context);
                HttpResponse response = client.execute(httpGet);

                //是否停止查询
                if (cancelled) {
                    // On cancel the loop ends, and parseResults returns the records gathered so
                    // far.
                    break;
                }

                //验证返回状态
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    //按GB2312编码读取响应内容
                    String responseStr = EntityUtils.toString(response.getEntity(), "GB2312");
                    // Page bodies are read as GB2312, the same charset sendQuery uses for the
                    // first page.
                    parseRecords(results, responseStr);
                } else {
                    // A non-200 page stops the loop. The exception leaves through parseResults
                    // even though results already holds earlier records.
                    throw new QueryException();
                }
            }
        } catch (Throwable e) {
            // This method declares no checked exceptions, so IOException and QueryException are
            // rethrown unchanged without being wrapped.
            throw sneakyThrow(e);
        }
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
                    HttpPost httpPost = HttpHelper.createPost("http://www.hajxj.gov.cn/jtwfcx/clwfsearch.asp", "http://www.hajxj.gov.cn/jtwfcx/clwfsearch.asp");	    //创建新的HttpPost

                    //添加表单参数列表
                    formParams.add(new BasicNameValuePair("nameclhp",	carInfo.getHphm()));
                    // Each call appends these three pairs to the list without clearing it, so a
                    // repeated sendQuery posts them again.
                    formParams.add(new BasicNameValuePair("namecpzl",	carInfo.getHpzl().getId()));
                    formParams.add(new BasicNameValuePair("namedjzsbh", carInfo.getDjzsbh()));
                    //设置HttpPost表单参数
                    httpPost.setEntity(new UrlEncodedFormEntity(formParams, "GB2312"));

                    //以GB2312编码请求页面
                    executeRequest(httpPost, "GB2312");

                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    //不声明受检异常而原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable passes through unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
