/*
 * Runs each city of the table through the app's query flow and checks where it ends. Every query
 * goes open, fill, query. end() turns the job's result into comparable text: the screen text of
 * the QueryResultActivity that a returned Intent starts, or else the returned message. open()
 * empties the shared cookie store, so a form starts a new session. The last query of the second
 * test calls QueryJob.open directly, so it keeps the session of the unknown-car query. Each row
 * decides which texts must show, whether the handled violation appears, and which message each
 * failure case must contain.
 */
package cn.garvevex.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import cn.garvevex.android.QueryJob;
import cn.garvevex.android.R;
import cn.garvevex.android.StartTest;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.query.QueryFormHelper;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * The query job of each class on a site of its own (朝阳, and the Jiangsu cities 南京 to 盐城), from the
 * query tab to the result screen, and how each ends on a wrong captcha, an unknown car and a car without violations.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SitesCQueryTest {

    /**
     * City; the texts the result shows for 京A12345 besides the places and times (| between them); whether the
     * site lists handled violations too; the end of a wrong captcha (0: no captcha); the end for an unknown car.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cities() {
        // none, info and yzm are the string resource ids that the rows use as expected ends. The 0
        // in the fourth column is kept apart from them to mean that the site asks no captcha.
        int none = R.string.none_violation_record, info = R.string.query_err_info, yzm = R.string.yzm_err;
        // For 朝阳 the texts are empty: "".split gives one empty string, which every screen
        // contains, so only the common checks apply. 常州 has false in the third column, so its
        // screen must not show both the time and the place of the second violation.
        return Arrays.asList(new Object[][] {
                { "朝阳", "", true, 0, none },
                { "南京", "违法行为：闯红灯|罚款：200|状态：未处理|状态：已处理", true, yzm, info },
                { "常州", "违法行为：闯红灯|采集机关：罚款200元，记6分", false, yzm, info },
                { "淮安", "违法行为：闯红灯|采集机关：罚款200元 记6分|状态：未处理 未缴款|状态：已处理 已缴款", true, 0, info },
                { "宿迁", "违法行为：闯红灯|采集机关：北京市公安局公安交通管理局东城交通支队 未处理", true, 0, info },
                { "徐州", "违法行为：闯红灯|记分：6|罚款：200", true, none, none },
                { "盐城", "违法行为：闯红灯|罚款：200|采集机关：北京市公安局公安交通管理局东城交通支队|状态：已处理 已交款", true, 0, info } });
    }

    private final String city;
    private final String texts;
    private final boolean listsHandled;
    /**
     * 0 skips the wrong-captcha step. Any other value is a string resource whose text the end must
     * contain.
     */
    private final int wrongCaptchaEnd;
    private final int unknownCarEnd;

    public SitesCQueryTest(String city, String texts, boolean listsHandled, int wrongCaptchaEnd, int unknownCarEnd) {
        this.city = city;
        this.texts = texts;
        this.listsHandled = listsHandled;
        this.wrongCaptchaEnd = wrongCaptchaEnd;
        this.unknownCarEnd = unknownCarEnd;
    }

    /** The city's form on a new session of the sites. */
    private static MainActivity open(String city) throws Exception {
        // The static cookie store outlives a single query. Clearing it makes the next form start a
        // fresh session instead of continuing the previous one.
        QueryFormHelper.cookieStore.clear();
        return QueryJob.open(city);
    }

    /** The message the job ended in, or the texts of the result screen it started. */
    private static String end(Object end) {
        // An Intent means the job opened the result screen, which is built and set up through
        // Robolectric and read as text. Anything else is taken as the message, and a null end
        // becomes "null", so the assertion text stays readable.
        return end instanceof Intent
                ? StartTest.screen(Robolectric.buildActivity(QueryResultActivity.class, (Intent) end).setup().get())
                : String.valueOf(end);
    }

    /** Paged sites (南京, 淮安) give the second violation on page 2; 盐城 says 请稍候 first; 朝阳 redirects first. */
    @Test
    public void queryListsTheCarsViolations() throws Exception {
        MainActivity main = open(city);
        QueryJob.fill(main, "京A12345");
        String shown = end(QueryJob.query(main, true));
        // Every row shares the first violation of 京A12345 (this time and place), so these checks
        // hold for all cities. The class-name check makes a returned message fail instead of pass.
        assertTrue(shown, shown.contains("QueryResultActivity") && shown.contains("京A12345")
                && shown.contains("时间：2026-10-01 08:15") && shown.contains("地点：长安街与东单路口"));
        // The separator is escaped because split takes a regex. Each piece is asserted on its own,
        // so a failure names the text that is missing.
        for (String text : texts.split("\\|")) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // With true, the second violation's time and place must both show. With false, at least
        // one of the two must be missing.
        assertEquals(shown, listsHandled, shown.contains("时间：2026-11-12 17:40") && shown.contains("地点：三环路国贸桥"));
    }

    /**
     * A wrong captcha (where the site has one) and an unknown car end in the class's own end; the later
     * queries run in the session of the first: for 朝阳 without the script redirect.
     */
    @Test
    public void wrongCaptchaAndUnknownCarEndInTheClassesOwnEndAndACarWithoutViolationsOnAnEmptyResult() throws Exception {
        MainActivity main;
        String shown;
        // Skipped for the rows with 0: 朝阳, 淮安, 宿迁 and 盐城.
        if (wrongCaptchaEnd != 0) {
            main = open(city);
            QueryJob.fill(main, "京A12345");
            // false is the wrong-captcha case. The end must contain the row's message, for example
            // yzm_err for 南京 and none_violation_record for 徐州.
            shown = end(QueryJob.query(main, false));
            assertTrue(shown, shown.contains(main.getString(wrongCaptchaEnd)));
        }
        // A new session again, so the unknown-car query does not continue the session left by the
        // wrong captcha.
        main = open(city);
        QueryJob.fill(main, "京A12345");
        ((EditText) main.findViewById(R.id.editTextQueryFormHPHM)).setText("A99999");
        shown = end(QueryJob.query(main, true));
        assertTrue(shown, shown.contains(main.getString(unknownCarEnd)));

        // No cookie clear here, so this query continues the session of the unknown-car query.
        main = QueryJob.open(city);
        QueryJob.fill(main, "苏B88888");
        shown = end(QueryJob.query(main, true));
        // The car has no violations, so the end must be the result screen carrying the no-record
        // message, not a returned message.
        assertTrue(shown, shown.contains("QueryResultActivity") && shown.contains(main.getString(R.string.none_violation_record)));
    }
}
