/*
 * Queries a vehicle's violations from the kfpolice.com site with a single GET and reads the HTML
 * reply line by line. sendQuery puts the plate, engine number, plate type and VIN into the URL on
 * a worker thread. parseResults finds each record by a fixed cell marker and picks the fields at
 * fixed line offsets after it.
 */
package cn.garvevex.android.province.henan;

import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * 开封交警的处理逻辑类。
 */
public class KfPoliceQuery extends QueryTask {

    @Override
    protected List<QueryResult> parseResults(String responseBody)
            throws IOException {
        // An empty body, or one without the marker, gives an empty list, never null.
        List<QueryResult> results = new ArrayList<QueryResult>();
        BufferedReader br = new BufferedReader(new StringReader(responseBody));
        // Lines consumed inside a record are not checked again for the marker. A null from
        // readLine inside a record throws, and the exception leaves parseResults.
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            if (line.contains("<td align=\"center\" class=\"Tr_6\" style=\"width: 60px; height: 25px\">")) {
                // Offsets are counted from the marker line n: the date is line n+10, the address
                // n+13, the behavior n+16, the office n+19, the first status n+22 and the second
                // status n+25. Each field is three lines after the one before.
                for (int i = 0; i < 9; i++) {
                    br.readLine();
                }
                String date = br.readLine().trim();// 违法时间

                br.readLine();
                br.readLine();
                String address = br.readLine().trim();// 违法地点

                br.readLine();
                br.readLine();
                String behavior = br.readLine().trim();// 违法行为

                br.readLine();
                br.readLine();
                String office = br.readLine().trim();// 处理机构

                br.readLine();
                br.readLine();
                // 处理状态
                String progress = br.readLine().replace("<font style='color:red;'>", "")
                        .replace("</font>", "").trim();

                br.readLine();
                br.readLine();
                // The two status cells are joined with one space, so "A" and "B" become "A B".
                // This site sets no fine or points.
                progress += (" " + br.readLine()
                        .replace("<font style='color:red;'>", "")
                        .replace("</font>", "").trim());

                QueryResult result = new QueryResult();
                result.setWfsj(date);
                result.setWfdd(address);
                result.setWfxw(behavior);
                result.setFxjg(office);
                result.setClzt(progress);
                results.add(result);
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
                    // sbdm receives the VIN. Each value is URL-encoded as UTF-8 before it is
                    // placed in the query string.
                    String url = "http://www.kfpolice.com/web/wsbs/VehicleQuery.aspx?"
                            + "hphm=%s&fdjh=%s&hpzl=%s&sbdm=%s";
                    HttpGet httpGet = HttpHelper.createGet(String.format(url,
                            URLEncoder.encode(carInfo.getHphm(), "UTF-8"),
                            URLEncoder.encode(carInfo.getEin(), "UTF-8"),
                            URLEncoder.encode(carInfo.getHpzl()
                                    .getId(), "UTF-8"),
                            URLEncoder.encode(carInfo.getVin(), "UTF-8")),
                            "http://www.kfpolice.com/web/default.aspx");
                    executeRequest(httpGet, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

}
