/*
 * Posts plate type id, plate number and VIN as a GB2312 form and scrapes the HTML reply into
 * violation results. sendQuery appends the three fields to the params list and sends that whole
 * list. parseResults tells a failed check apart from a vehicle with no records: it returns null
 * after showing a message for the first and an empty list for the second.
 */
package cn.garvevex.android.province.query2;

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

public class LiaoyangQuery extends QueryTask {

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseStr) {
        // null stays the result only on the failed-check branch, after showMessage has run.
        List<QueryResult> results = null;
        if (responseStr.contains("核查失败")) {
            showMessage(R.string.query_err_info);
        } else {
            results = new ArrayList<QueryResult>();
            if (!responseStr.contains("该车辆无违章信息")) {
                Pattern p = Pattern.compile(">(.*?)</td>");
                Matcher m;
                // The split marker is the opening tag of each data row, so piece 0 is the page
                // before the first row and is skipped.
                String[] infoRows = responseStr.split("<tr><td height=25  align=center >");
                for (int i = 1; i < infoRows.length; i++) {
                    m = p.matcher(infoRows[i]);
                    // Each match runs from a '>' to the next </td>. The first match is skipped,
                    // and matches two to five give time, place, behaviour and agency. A row with
                    // fewer matches makes group throw out of parseResults.
                    m.find();
                    m.find();
                    String wfsj = m.group(1); // 违章时间
                    m.find();
                    String wfdd = m.group(1); // 违章地点
                    m.find();
                    // Span tags in the behaviour cell are stripped, so "<span>X</span>" becomes
                    // "X".
                    String wfxw = m.group(1).replace("<span>", "").replace("</span>", ""); // 违章行为
                    m.find();
                    String fxjg = m.group(1); // 发现机构
                    QueryResult result = new QueryResult();
                    result.setWfsj(wfsj);
                    result.setWfdd(wfdd);
                    result.setWfxw(wfxw);
                    result.setFxjg(fxjg);
                    results.add(result);
                }
            }
        }
        return results;
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(LiaoyangQuery.this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost request = HttpHelper.createPost("http://www.lygajj.gov.cn/wzcx/wzcx.asp", "http://www.lygajj.gov.cn/");
                    // params is a field, so each call appends three more pairs to what it already
                    // holds, and a repeated call sends the earlier pairs as well.
                    params.add(new BasicNameValuePair("cllx", carInfo.getHpzl().getId()));
                    params.add(new BasicNameValuePair("cphm", carInfo.getHphm()));
                    params.add(new BasicNameValuePair("djh", carInfo.getVin()));
                    // The form is encoded as GB2312 and the reply is decoded with the same charset
                    // on the next line.
                    request.setEntity(new UrlEncodedFormEntity(params, "GB2312"));
                    executeRequest(request, "GB2312");
                } catch (final Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
