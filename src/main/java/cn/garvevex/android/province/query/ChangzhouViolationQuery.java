package cn.garvevex.android.province.query;

import cn.garvevex.android.R;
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
 * 常州电子警察违法记录查询，提交表单（需验证码）后解析HTML结果
 */
public class ChangzhouViolationQuery extends QueryTask {

    /**
     * Shared with the captcha dialog in showCaptcha, and sendQuery appends the vehicle fields to
     * this same list before posting it.
     */
    private List<NameValuePair> formParams = new ArrayList<NameValuePair>();	//表单参数列表

    /**
     * 解析响应字符串
     *
     * @param responseStr 响应字符串
     * @return 查询结果列表
     * @throws IOException IO异常
     */
    @Override
    protected List<QueryResult> parseResults(String responseStr) throws IOException {
        // Stays null when the page reports a captcha or input error (after showMessage). An empty
        // list means the query worked but found no records.
        List<QueryResult> results = null;
        //判断是否有验证码错误，有则显示
        if (responseStr.contains("请输入正确的验证码")) {
            showMessage(R.string.yzm_err);
        }//判断是否有查询条件信息错误，有则显示
        else if (responseStr.contains("请仔细核对")) {
            showMessage(R.string.query_err_info);
        } //查询成功，无错误信息，返回
        else {
            results = new ArrayList<QueryResult>();
            if (!responseStr.contains("没有未处理电子警察违法记录")) {
                BufferedReader reader = new BufferedReader(new StringReader(responseStr));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.contains("<tr class=\"f12\">")) {
                        //跳过3行
                        reader.readLine();
                        reader.readLine();
                        reader.readLine();

                        //违法时间
                        line = reader.readLine();
                        // Text starts 9 characters after the marker, the length of style12">. If a
                        // line has no "</div>", substring throws.
                        String wfsj = line.substring(line.indexOf("style12\">") + 9, line.indexOf("</div>"));
                        //违法地点
                        line = reader.readLine();
                        String wfdd = line.substring(line.indexOf("style12\">") + 9, line.indexOf("</div>"));
                        //违法行为
                        line = reader.readLine();
                        String wfxw = line.substring(line.indexOf("style12\">") + 9, line.indexOf("</div>"));
                        //罚缴结果
                        line = reader.readLine();
                        String fxjg = line.substring(line.indexOf("style12\">") + 9, line.indexOf("</div>"));


                        //将违章记录封装到查询结果QueryResult bean中
                        QueryResult result = new QueryResult();
                        result.setWfsj(wfsj);
                        result.setWfdd(wfdd);
                        result.setWfxw(wfxw);
                        result.setFxjg(fxjg);

                        results.add(result);

                    }
                }
            }
        }
        return results;
    }

    /**
     * 加载验证码
     */
    @Override
    protected void showCaptcha() {
        // The second URL is the same result page that sendQuery posts to. "vcode" is the field
        // name handed to the dialog.
        QueryFormViews.showCaptchaDialog(this.context, this, this.formParams, "http://czjxj.czinfo.net/psn.asp", "http://czjxj.czinfo.net/dzjc_result_free.asp", "vcode", null);
    }

    /**
     * 开始查询，重载函数
     */
    @Override
    protected void sendQuery() {
        // The network work runs on a new thread. Any exception from building the form or from the
        // request goes to handleError.
        progressDialog = QueryFormViews.showProgressDialog(this, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The plate is sent without its first character, and the province as the first
                    // two characters of hphm. So carno needs at least 1 character and hphm at
                    // least 2, or substring throws.
                    HttpPost httpPost = HttpHelper.createPost("http://czjxj.czinfo.net/dzjc_result_free.asp", "http://czjxj.czinfo.net/dzjc_result_free.asp");	    //创建新的HttpPost

                    //添加表单参数列表
                    formParams.add(new BasicNameValuePair("chepai", carInfo.getCarno().substring(1)));			//车牌号
                    formParams.add(new BasicNameValuePair("fadongji", carInfo.getEin()));								//发动机号
                    formParams.add(new BasicNameValuePair("LCNNM", carInfo.getHpzl().getName()));					//号牌种类
                    formParams.add(new BasicNameValuePair("shengfen", carInfo.getHphm().substring(0, 2)));		//省份
                    formParams.add(new BasicNameValuePair("Submit", "查  询"));	//提交表单项目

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

}
