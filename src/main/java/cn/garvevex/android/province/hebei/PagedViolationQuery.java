/*
 * Queries a paged HTML violation site whose forms and replies use GB2312. The plate is encoded
 * through two lookup tables, one for the province character and one for the first letter, and the
 * same encoded plate is rebuilt for the first query and for every later page. loadCaptcha posts
 * the vehicle form and then keeps the check-code reply as sshCode. The captcha image URL and every
 * query post carry that code, and the typed captcha from captchaParams is resent with each page.
 * parseResults finds the page count in the first reply, and parsePages then posts and parses pages
 * 2 onward one at a time.
 */
package cn.garvevex.android.province.hebei;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.QueryException;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Violation lookup on a paged GB2312 HTML site. loadCaptcha posts the plate and fetches an
 * sshcode, and showCaptcha shows an image keyed by that code. sendQuery posts the form, then
 * parseResults and parsePages read every result page.
 */
public class PagedViolationQuery extends QueryTask {

    /**
     * Maps a one-character province abbreviation to a two-digit code used in the plate fields. A
     * key missing from the table gives null.
     */
    private Map<String, String> provinceCodes;
    /**
     * Maps the plate's first letter, A to Z, to a two-digit code, with A as 11 and Z as 36.
     */
    private Map<String, String> letterCodes;
    /**
     * Raw body of the check-code reply. It keys the captcha image and is sent with every query
     * page.
     */
    private String sshCode;
    /**
     * Body of the first query post, built in sendQuery.
     */
    private List<NameValuePair> params;
    /**
     * Receives the typed captcha from the dialog, and index 0 is sent as inputcode on every page.
     */
    private List<NameValuePair> captchaParams;

    public PagedViolationQuery() {
        params = new ArrayList<NameValuePair>();
        captchaParams = new ArrayList<NameValuePair>();
        // Both tables are parsed with Gson from JSON string literals into String-to-String maps,
        // once per instance.
        Gson gson = new Gson();
        String provinceJson = "{" +
            "\"京\":\"12\"," +
            "\"津\":\"13\"," +
            "\"冀\":\"11\"," +
            "\"晋\":\"14\"," +
            "\"鲁\":\"15\"," +
            "\"蒙\":\"16\"," +
            "\"辽\":\"17\"," +
            "\"吉\":\"18\"," +
            "\"黑\":\"19\"," +
            "\"沪\":\"20\"," +
            "\"苏\":\"21\"," +
            "\"浙\":\"22\"," +
            "\"皖\":\"23\"," +
            "\"闽\":\"24\"," +
            "\"赣\":\"25\"," +
            "\"豫\":\"26\"," +
            "\"鄂\":\"27\"," +
            "\"湘\":\"28\"," +
            "\"粤\":\"29\"," +
            "\"桂\":\"30\"," +
            "\"琼\":\"31\"," +
            "\"渝\":\"32\"," +
            "\"川\":\"33\"," +
            "\"贵\":\"34\"," +
            "\"云\":\"35\"," +
            "\"藏\":\"36\"," +
            "\"陕\":\"37\"," +
            "\"甘\":\"38\"," +
            "\"青\":\"39\"," +
            "\"宁\":\"40\"," +
            "\"新\":\"41\"," +
            "\"台\":\"42\"" +
        "}";
        provinceCodes = gson.fromJson(provinceJson, new TypeToken<Map<String,String>>(){}.getType());
        letterCodes = gson.fromJson("{" +
            "\"A\":\"11\"," +
            "\"B\":\"12\"," +
            "\"C\":\"13\"," +
            "\"D\":\"14\"," +
            "\"E\":\"15\"," +
            "\"F\":\"16\"," +
            "\"G\":\"17\"," +
            "\"H\":\"18\"," +
            "\"I\":\"19\"," +
            "\"J\":\"20\"," +
            "\"K\":\"21\"," +
            "\"L\":\"22\"," +
            "\"M\":\"23\"," +
            "\"N\":\"24\"," +
            "\"O\":\"25\"," +
            "\"P\":\"26\"," +
            "\"Q\":\"27\"," +
            "\"R\":\"28\"," +
            "\"S\":\"29\"," +
            "\"T\":\"30\"," +
            "\"U\":\"31\"," +
            "\"V\":\"32\"," +
            "\"W\":\"33\"," +
            "\"X\":\"34\"," +
            "\"Y\":\"35\"," +
            "\"Z\":\"36\"" +
        "}", new TypeToken<Map<String,String>>(){}.getType());
    }

    @Override
    protected void loadCaptcha() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Posts the vehicle form first. Only its status code is checked, and the
                    // check-code request follows only on 200.
                    HttpPost post = HttpHelper.createPost("http://www.hbgajg.com/service/show-12-42.html", "http://www.hbgajg.com/");
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    list.add(new BasicNameValuePair("aapi", "a1"));
                    list.add(new BasicNameValuePair("CC_JDCWZ_Four", carInfo.getVin()));
                    // Looks up the province short name in provinceCodes; for example, 冀 gives 11.
                    list.add(new BasicNameValuePair("CC_JDCWZ_OneArea", provinceCodes.get(carInfo.getSjc().getJc())));
                    // carno is split into its first character and the rest. For carno A12345, the
                    // first character A gives 11 through letterCodes.
                    list.add(new BasicNameValuePair("CC_JDCWZ_OneZimu", letterCodes.get(carInfo.getCarno().substring(0, 1))));
                    list.add(new BasicNameValuePair("CC_JDCWZ_Three", carInfo.getHpzl().getId()));
                    list.add(new BasicNameValuePair("CC_JDCWZ_Two", carInfo.getCarno().substring(1)));
                    post.setEntity(new UrlEncodedFormEntity(list, "GB2312"));
                    HttpResponse response = HttpHelper.createClient(context).execute(post);
                    if (!cancelled) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            // Asks for the check code using carno without its first character,
                            // with the current millis as nocache.
                            HttpGet get = HttpHelper.createGet(String.format("http://www.hbgajg.com/service/index/getcheckcode?hphm=%s&nocache=%s", carInfo.getCarno().substring(1), System.currentTimeMillis()), "http://www.hbgajg.com/service/show-12-42.html");
                            response = HttpHelper.createClient(context).execute(get);
                            if (!cancelled) {
                                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    // The entire body becomes sshCode, without trimming or
                                    // parsing.
                                    sshCode = EntityUtils.toString(response.getEntity(), "GB2312");
                                    progressDialog.dismiss();
                                    onCaptchaLoaded();
                                } else {
                                    throw new QueryException();
                                }
                            }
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
        // This is built from the sshCode fetched in loadCaptcha, so it must run after that
        // step.
        String captchaUrl = String.format("http://apicode.hbgajg.com/api.php?op=acheckcode&code_len=2&fdjh=default_sg&wb=1&sshcode=%s", sshCode);
        QueryFormViews.showCaptchaDialog(context, this, captchaParams, captchaUrl, "http://www.hbgajg.com/service/show-12-42.html", "inputcode", null);
    }

    @Override
    public void sendQuery() {
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpPost post = HttpHelper.createPost("http://www.hbgajg.com/service/show-12-42.html", "http://www.hbgajg.com/service/show-12-42.html");
                    // Concatenates the province code, the letter code, the rest of the plate and
                    // the plate-type id. With 冀, carno A12345 and a type id of 02, this gives
                    // 111112345-02.
                    params.add(new BasicNameValuePair("_hphm", provinceCodes.get(carInfo.getSjc().getJc()) + letterCodes.get(carInfo.getCarno().substring(0, 1)) + carInfo.getCarno().substring(1) + "-" + carInfo.getHpzl().getId()));
                    params.add(new BasicNameValuePair("dosubmit", "提交"));
                    // Throws if the dialog left captchaParams empty, and the catch below routes
                    // that to handleError.
                    params.add(new BasicNameValuePair("inputcode", captchaParams.get(0).getValue()));
                    params.add(new BasicNameValuePair("ko", ""));
                    // The first query asks for page 0 and sends the VIN as sbdm.
                    params.add(new BasicNameValuePair("page", "0"));
                    params.add(new BasicNameValuePair("pAutoID", "0"));
                    params.add(new BasicNameValuePair("sbdm", carInfo.getVin()));
                    params.add(new BasicNameValuePair("sshcode", sshCode));
                    post.setEntity(new UrlEncodedFormEntity(params, "GB2312"));
                    // executeRequest reads the reply as GB2312, the same charset as the form body.
                    executeRequest(post, "GB2312");
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }).start();
    }

    @Override
    protected List<QueryResult> parseResults(String result) throws IOException {
        List<QueryResult> list = null;
        // Error phrases are checked first. Either one shows a message and returns null, whereas a
        // reply without violations returns an empty list.
        if (result.contains("验证码错误")) {
            showMessage(R.string.yzm_err);
        } else if (result.contains("信息有误")) {
            showMessage(R.string.query_err_info);
        } else {
            list = new ArrayList<QueryResult>();
            // A reply with the no-violations phrase skips paging and gives an empty list.
            if (!result.contains("没有未处理或未缴纳罚款的违法行为")) {
                // Stays 0 if no pages marker is found. parsePages then parses only this reply,
                // since its loop starts at 2.
                int pages = 0;
                BufferedReader reader = new BufferedReader(new StringReader(result));
                String line = null;
                // Scans the whole reply, so the last pages marker seen decides the count.
                while ((line = reader.readLine()) != null) {
                    if (line.contains("id=\"pages\"")) {
                        // The page links sit on the line after the marker. For
                        // <a>1</a><a>2</a><a>3</a><a>next</a>, cutting at the last </a><a leaves
                        // ...<a>3, and the text after the last > is 3. A line without </a><a
                        // counts as one page.
                        String temp = reader.readLine();
                        if (temp.contains("</a><a")) {
                            temp = temp.substring(0, temp.lastIndexOf("</a><a"));
                            // Integer.valueOf throws NumberFormatException if that text is not a
                            // number.
                            pages = Integer.valueOf(temp.substring(temp.lastIndexOf(">") + 1));
                        } else {
                            pages = 1;
                        }
                    }
                }
                parsePages(list, result, pages);
            }
        }
        return list;
    }

    /**
     * Appends to list rather than replacing it, so parsePages can collect rows from every page
     * into one list.
     */
    protected void parsePage(List<QueryResult> list, String result) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(result));
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line containing 序号 starts one record. The loop then continues, so each further
            // match adds another row.
            if (line.contains("序号")) {
                // each record's cells sit on fixed line offsets after the header row
                reader.readLine();
                reader.readLine();
                String clzt = reader.readLine();
                // Keeps the text between the first > and </td>, so <td>X</td> gives X.
                clzt = clzt.substring(clzt.indexOf(">") + 1, clzt.indexOf("</td>"));
                reader.readLine();
                reader.readLine();
                reader.readLine();
                String wfjf = reader.readLine();
                // This cell ends at a link rather than at </td>, so the cut stops at <a.
                wfjf = wfjf.substring(wfjf.indexOf(">") + 1, wfjf.indexOf("<a"));
                reader.readLine();
                reader.readLine();
                String fkje = reader.readLine();
                fkje = fkje.substring(fkje.indexOf(">") + 1, fkje.indexOf("</td>"));
                reader.readLine();
                reader.readLine();
                reader.readLine();
                String wfsj = reader.readLine();
                wfsj = wfsj.substring(wfsj.indexOf(">") + 1, wfsj.indexOf("</td>"));
                reader.readLine();
                reader.readLine();
                reader.readLine();
                String fxjg = reader.readLine();
                fxjg = fxjg.substring(fxjg.indexOf(">") + 1, fxjg.indexOf("</td>"));
                reader.readLine();
                reader.readLine();
                reader.readLine();
                String wfdd = reader.readLine();
                wfdd = wfdd.substring(wfdd.indexOf(">") + 1, wfdd.indexOf("</td>"));
                reader.readLine();
                reader.readLine();
                reader.readLine();
                String wfxw = reader.readLine();
                wfxw = wfxw.substring(wfxw.indexOf(">") + 1, wfxw.indexOf("</td>"));
                QueryResult item = new QueryResult();
                item.setWfsj(wfsj);
                item.setWfdd(wfdd);
                item.setWfxw(wfxw);
                item.setWfjf(wfjf);
                item.setFkje(fkje);
                item.setFxjg(fxjg);
                item.setClzt(clzt);
                list.add(item);
            }
        }
    }

    protected void parsePages(List<QueryResult> list, String result, int pages) {
        try {
            parsePage(list, result);
            // Page 1 is the reply already parsed above. Pages 2 up to pages are each fetched with
            // a new post, and none are fetched if pages is 0 or 1.
            for (int i = 2; i <= pages; i++) {
                HttpPost post = HttpHelper.createPost("http://www.hbgajg.com/service/show-12-42.html", "http://www.hbgajg.com/service/show-12-42.html");
                // Each page starts from an empty form.
                List<NameValuePair> pageParams = new ArrayList<NameValuePair>();
                pageParams.add(new BasicNameValuePair("_hphm", provinceCodes.get(carInfo.getSjc().getJc()) + letterCodes.get(carInfo.getCarno().substring(0, 1)) + carInfo.getCarno().substring(1) + "-" + carInfo.getHpzl().getId()));
                pageParams.add(new BasicNameValuePair("dosubmit", "提交"));
                pageParams.add(new BasicNameValuePair("inputcode", captchaParams.get(0).getValue()));
                pageParams.add(new BasicNameValuePair("ko", ""));
                pageParams.add(new BasicNameValuePair("page", String.valueOf(i)));
                pageParams.add(new BasicNameValuePair("pAutoID", "0"));
                // Later pages send an empty sbdm and their own page number, unlike the first
                // query's VIN and page 0.
                pageParams.add(new BasicNameValuePair("sbdm", ""));
                pageParams.add(new BasicNameValuePair("sshcode", sshCode));
                post.setEntity(new UrlEncodedFormEntity(pageParams, "GB2312"));
                HttpResponse response = HttpHelper.createClient(context).execute(post);
                // A cancel stops paging at once and keeps the rows already in list.
                if (!cancelled) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        result = EntityUtils.toString(response.getEntity(), "GB2312");
                        parsePage(list, result);
                    } else {
                        // A non-200 page aborts the remaining pages, and the exception reaches the
                        // caller through sneakyThrow.
                        throw new QueryException();
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable thrown) {
            // propagate checked exceptions to the caller without declaring them
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable without a throws clause. The cast to T is unchecked and erased, so
     * the original exception leaves unchanged. The RuntimeException return type only lets callers
     * write throw sneakyThrow(...), since the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
