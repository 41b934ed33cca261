/*
 * Queries a city traffic site for one vehicle's violations. showCaptcha passes params to the
 * captcha dialog. sendQuery sends the first entry of params as the answer, in a GET request with
 * plate type id, plate number, plate type name and VIN. parseResults turns the HTML table in the
 * reply into results. sendQuery reads params.get(0), so the dialog must have filled params before
 * it runs.
 */
package cn.garvevex.android.province.query2;

import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;

public class JinzhouQuery extends QueryTask {

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseStr) {
        // When the page says there are no records, an empty list is returned, never null.
        List<QueryResult> results = new ArrayList<QueryResult>();

        if (!responseStr.contains("没有违法记录")) {
            // The lazy group keeps each capture inside one cell. Because . does not match line
            // breaks, a cell that spans lines is not matched, and neither is a td tag that carries
            // attributes.
            Pattern p = Pattern.compile("<td>(.*?)</td>");
            Matcher m;
            // Each piece holds one row, and piece 0 is the text before the first row boundary, so
            // the loop starts at 1. For example, "head</tr><tr>A</tr><tr>B" gives three pieces and
            // at most two results.
            String[] infoRows = responseStr.split("</tr><tr>");
            for (int i = 1; i < infoRows.length; i++) {
                m = p.matcher(infoRows[i]);
                m.find();
                String wfsj = m.group(1); // 违章时间
                // The second cell is skipped; cells one, three and four give time, place and
                // behaviour. If a row has fewer than four matching cells, find fails and group
                // throws IllegalStateException out of parseResults.
                m.find();
                m.find();
                String wfdd = m.group(1); // 违章地点
                m.find();
                String wfxw = m.group(1); // 违章行为
                QueryResult result = new QueryResult();
                result.setWfsj(wfsj);
                result.setWfdd(wfdd);
                result.setWfxw(wfxw);
                results.add(result);
            }
        }
        return results;
    }

    @Override
    protected void showCaptcha() {
        QueryFormViews.showCaptchaDialog(context, JinzhouQuery.this, params, "http://www.jzgajx.com/Admin/imageValidate.aspx", "http://www.jzgajx.com/homepart/default2.aspx", "yzm", null);
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(JinzhouQuery.this, context);
        // The request runs on a new thread, and any failure, including an encoding error, goes to
        // handleError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String hpzl = URLEncoder.encode(carInfo.getHpzl().getId(), "UTF-8");
                    String hphm = URLEncoder.encode(carInfo.getHphm(), "UTF-8");
                    String nr = URLEncoder.encode(carInfo.getHpzl().getName(), "UTF-8");
                    String code = URLEncoder.encode(carInfo.getVin(), "UTF-8");
                    // With params empty, get(0) throws and handleError receives the exception.
                    String yzm = URLEncoder.encode(params.get(0).getValue(), "UTF-8");
                    String getResultUrl = String.format("http://www.jzgajx.com/page/PeccancyResultForCar.aspx?HPZL=%s&HM=%s&NR=%s&code=%s&ev=%s",
                            hpzl, hphm, nr, code, yzm);
                    HttpGet getResult = HttpHelper.createGet(getResultUrl, "http://www.jzgajx.com/homepart/default2.aspx");
                    executeRequest(getResult, "UTF-8");
                } catch (final Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
