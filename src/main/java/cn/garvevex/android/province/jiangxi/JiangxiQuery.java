/*
 * Reuses the parent's captcha request, query URL and parser unchanged and swaps in this province's
 * city codes. The query still runs through the inherited loadCaptcha, showCaptcha and sendQuery.
 */
package cn.garvevex.android.province.jiangxi;

import cn.garvevex.android.province.heilongjiang.HeilongjiangQuery;

/**
 * 江西违章查询，与黑龙江相同的 JSONP 接口，只是城市代码不同。
 */
public class JiangxiQuery extends HeilongjiangQuery {

    /** The site's code of the city; other cities are asked for the whole province. */
    @Override
    protected String cityCode(String cityName) {
        // Exact match as in the parent: "南昌" gives "nanchang" and "吉安" gives "jian". Any other
        // name, including one with a suffix, falls back to "jiangxiquansheng".
        if (cityName.equals("南昌")) {
            return "nanchang";
        } else if (cityName.equals("抚州")) {
            return "fuzhou";
        } else if (cityName.equals("赣州")) {
            return "ganzhou";
        } else if (cityName.equals("吉安")) {
            return "jian";
        } else if (cityName.equals("景德镇")) {
            return "jingdezhen";
        } else if (cityName.equals("九江")) {
            return "jiujiang";
        } else if (cityName.equals("萍乡")) {
            return "pingxiang";
        } else if (cityName.equals("上饶")) {
            return "shangrao";
        } else if (cityName.equals("新余")) {
            return "xinyu";
        } else if (cityName.equals("宜春")) {
            return "yichun";
        } else if (cityName.equals("鹰潭")) {
            return "yingtan";
        }
        return "jiangxiquansheng";
    }
}
