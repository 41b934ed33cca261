/*
 * Posts a plate and VIN to the lhcar.nsf form on a worker thread and parses the HTML reply by
 * fixed line offsets. parseResults returns an empty list when the page says there are no
 * violations. Otherwise it builds one record for each line containing the time label, holding only
 * the time, the place and the status.
 */
package cn.garvevex.android.province.henan;

import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * lhcar.nsf 查询页面的处理逻辑类。
 */
public class LhCarQuery extends QueryTask {

    /**
     * Entries are posted in the order sendQuery adds them.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String responseBody)
            throws IOException {
        List<QueryResult> results = new ArrayList<QueryResult>();
        if (!responseBody.contains("没有违章信息")) {
            BufferedReader br = new BufferedReader(new StringReader(responseBody));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.contains("违章时间")) {
                    // From a label on line n, the date is line n+2, the address n+9 and the status
                    // n+16. A reply that ends before these lines makes readLine return null, and
                    // trim then throws NullPointerException, which leaves parseResults.
                    br.readLine();
                    String date = br.readLine().trim();// 违法时间

                    for (int i = 0; i < 6; i++) {
                        br.readLine();
                    }
                    String address = br.readLine().trim();// 违法地点

                    for (int i = 0; i < 6; i++) {
                        br.readLine();
                    }
                    String progress = br.readLine().trim();// 处理状态

                    QueryResult result = new QueryResult();
                    result.setWfsj(date);
                    result.setWfdd(address);
                    result.setClzt(progress);
                    results.add(result);
                }
            }
        }
        return results;
    }

    @Override
    protected void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://221.176.231.44/jtwz/lh/lhcar.nsf";
                    String referer = "http://221.176.231.44/jtwz/lh/lhcar.nsf";
                    // The form is posted back to the same address that serves it, and that address
                    // is also used as the referer.
                    HttpPost httpPost = HttpHelper.createPost(url, referer);
                    // buscfcs carries the plate and busddcs the VIN. The last two entries are
                    // fixed values.
                    formParams.add(new BasicNameValuePair("buscfcs", carInfo
                            .getHphm()));
                    formParams.add(new BasicNameValuePair("busddcs", carInfo
                            .getVin()));
                    formParams.add(new BasicNameValuePair(
                            "event_submit_do_search_flight", "查询"));
                    formParams.add(new BasicNameValuePair("keyAgentAction",
                            "cx"));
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
