/*
 * Looks up traffic violations by sending the car's plate number and a plate-type code as a form
 * POST on a background thread, then reads the returned HTML page into QueryResult records by fixed
 * line positions. parseResults finds each Table1 marker and reads at most one record from the
 * lines after it. It works only while the page keeps exactly this line layout.
 */
package cn.garvevex.android.province.iyaxin;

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

public class IyaxinQuery extends QueryTask {

    /**
     * Form fields for the POST. sendQuery appends the carid and cartype pairs here and then
     * encodes the whole list as the UTF-8 request body.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();

    @Override
    protected List<QueryResult> parseResults(String response) throws IOException {
        List<QueryResult> results = new ArrayList<QueryResult>();
        // A page containing this text gives an empty list, not null, and is not scanned.
        if (response.contains("没有违章记录")) {
            return results;
        }
        // each record is laid out over fixed line offsets after the Table1 marker
        BufferedReader reader = new BufferedReader(new StringReader(response));
        String line;
        while ((line=reader.readLine()) != null) {
            if (line.contains("ID=\"Table1\"")) {
                for (int i=0; i<7; i++) reader.readLine();
                line = reader.readLine();
                // The line eight lines after the marker picks the layout. This branch skips 35
                // more lines to the time, 4 to the address and 19 to the violation type. Every
                // skipped line is consumed, so the outer loop resumes after the last line read
                // here.
                if (line.contains("高速路违法信息")) {
                    for (int i=0; i<35; i++) reader.readLine();
                    line = reader.readLine();
                    // "size=2>" is 7 characters long, so +7 starts just after it. For example,
                    // `<font size=2>abc` gives "abc"; the time keeps the rest of the line, while
                    // the address below stops at "</font>".
                    String time = line.substring(line.indexOf("size=2>")+7);
                    for (int i=0; i<4; i++) reader.readLine();
                    line = reader.readLine();
                    String address = line.substring(line.indexOf("size=2>")+7, line.indexOf("</font>"));
                    for (int i=0; i<19; i++) reader.readLine();
                    line = reader.readLine();
                    // The marker `#FF0000">` is 9 characters long, so the type is the text from
                    // there to the first "</font>".
                    String violationType = line.substring(line.indexOf("#FF0000\">")+9, line.indexOf("</font>"));
                    QueryResult result = new QueryResult();
                    result.setWfsj(time);
                    result.setWfdd(address);
                    result.setWfxw(violationType);
                    results.add(result);
                } else if (line.contains("市区道路违法信息")) {
                    // This layout yields only a time, 33 lines further on. The address gets fixed
                    // text and the violation type stays unset.
                    for (int i=0; i<33; i++) reader.readLine();
                    line = reader.readLine();
                    String time = line.substring(line.indexOf("size=2>")+7);
                    QueryResult result = new QueryResult();
                    result.setWfsj(time);
                    result.setWfdd("市区道路");
                    results.add(result);
                }
            }
        }
        return results;
    }

    @Override
    public void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // "2" only when the plate type equals the first entry of
                    // HttpHelper.plateTypes, otherwise "1".
                    String cartype = carInfo.getHpzl().equals(HttpHelper.plateTypes.get(0)) ? "2" : "1";
                    HttpPost request = HttpHelper.createPost("http://wz.iyaxin.com/wz/index.php?s=/Index/submit2",
                            "http://wz.iyaxin.com/wz/index.php");
                    formParams.add(new BasicNameValuePair("carid", carInfo.getHphm()));
                    formParams.add(new BasicNameValuePair("cartype", cartype));
                    request.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
                    executeRequest(request, "UTF-8");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }
}
