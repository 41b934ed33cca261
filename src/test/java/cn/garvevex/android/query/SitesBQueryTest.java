/*
 * Runs the query job for each city in cities(). Each row names the result fields that city's site
 * gives and the messages its wrong captcha and unknown car end in. The first test builds the
 * result screen and checks every listed field, in its format, for each violation of the data
 * file's 京A12345. The second test drives the failing cases, then a car without violations. FIELDS
 * and FORMATS are read together by index.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The query job of each class on the sites of 河南, 河北, 山东, 内蒙古, 新疆 and 云南, from the query tab to
 * the result screen, and the replies that end it otherwise: a wrong captcha, an unknown car, a car
 * without violations. 石家庄 lists one violation a page, so 京A12345 there also fetches a second page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SitesBQueryTest {
    /** The result fields in the order of the data file's violation columns, with the formats that show them. */
    private static final List<String> FIELDS = Arrays.asList("wfsj", "wfdd", "wfxw", "wfjf", "fkje", "fxjg", "clzt");
    /**
     * Same order as FIELDS: entry i of one belongs to entry i of the other.
     */
    private static final int[] FORMATS = { R.string.result_wfsj, R.string.result_wfdd, R.string.result_wfxw,
            R.string.result_wfjf, R.string.result_fkje, R.string.result_fxjg, R.string.result_clzt };

    /** city, the fields its site gives, the message of a wrong captcha and of an unknown car (0: none). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cities() {
        // A 0 in either of the last two columns means that case is skipped for the city.
        return Arrays.asList(new Object[][] {
                { "郑州", "wfsj wfdd wfxw wfjf fkje clzt", 0, R.string.query_err_info },
                { "安阳", "wfsj wfdd wfxw fkje fxjg clzt", R.string.yzm_err, R.string.query_err_info },
                { "开封", "wfsj wfdd wfxw fxjg clzt", 0, 0 },
                { "漯河", "wfsj wfdd clzt", 0, 0 },
                { "石家庄", "wfsj wfdd wfxw wfjf fkje fxjg clzt", R.string.yzm_err, R.string.query_err_info },
                { "济宁", "wfsj wfdd wfxw wfjf fkje clzt", 0, R.string.query_err_info },
                { "潍坊", "wfsj wfdd wfxw wfjf fkje clzt", 0, R.string.query_err_info },
                { "鄂尔多斯", "wfsj wfdd wfxw wfjf fkje fxjg clzt", R.string.yzm_err, R.string.query_err_info },
                { "乌鲁木齐", "wfsj wfdd wfxw", 0, 0 },
                { "昆明", "wfsj wfdd wfxw wfjf fkje fxjg", R.string.query_err_info, R.string.query_err_info } });
    }

    private final String city;
    private final String fields;
    private final int wrongCaptcha;
    private final int unknownCar;

    public SitesBQueryTest(String city, String fields, int wrongCaptcha, int unknownCar) {
        this.city = city;
        this.fields = fields;
        this.wrongCaptcha = wrongCaptcha;
        this.unknownCar = unknownCar;
    }

    @Test
    public void queryListsTheCarsViolations() throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, "京A12345");
        Object end = QueryJob.query(main, true);
        assertTrue(String.valueOf(end), end instanceof Intent);
        assertEquals(QueryResultActivity.class.getName(), ((Intent) end).getComponent().getClassName());
        QueryResultActivity result = Robolectric.buildActivity(QueryResultActivity.class, (Intent) end).setup().get();
        String shown = StartTest.screen(result);
        // The count line is checked with 2 formatted into result_count.
        assertTrue(shown, shown.contains("[京A12345]") && shown.contains("[" + result.getString(R.string.result_count, 2) + "]"));
        // The data file's violation rows supply the expected values.
        for (String[] v : QueryJob.server.find("京A12345").violations) {
            for (String field : fields.split(" ")) {
                int i = FIELDS.indexOf(field);
                // Indices 0 to 5 are the row's text as it is; index 6, clzt, shows 已处理 when the
                // column is "1" and 未处理 otherwise, e.g. v[6] "1" gives result_clzt formatted with
                // 已处理.
                String value = i < 6 ? v[i] : v[6].equals("1") ? "已处理" : "未处理";
                // Only the opening bracket is matched, so the formatted field may be followed by
                // more text in the same view.
                assertTrue(field + " " + shown, shown.contains("[" + result.getString(FORMATS[i], value)));
            }
        }
    }

    /** A wrong captcha and an unknown car end in the class's message where it has one; a car without violations on an empty result. */
    @Test
    public void wrongCaptchaAndUnknownCarEndInTheClasssMessageAndNoViolationsInAnEmptyResult() throws Exception {
        MainActivity main = QueryJob.open(city);
        if (wrongCaptcha != 0) {
            QueryJob.fill(main, "京A12345");
            assertEquals(main.getString(wrongCaptcha), QueryJob.query(main, false));
            // await returns on any showing attention dialog that is the latest one, so this
            // message is dismissed before the next query.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // After fill(), the number is replaced with one the data file lacks.
        if (unknownCar != 0) {
            QueryJob.fill(main, "京A12345");
            ((EditText) main.findViewById(R.id.editTextQueryFormHPHM)).setText("A99999");
            assertEquals(main.getString(unknownCar), QueryJob.query(main, true));
        }
        // A fresh activity, so no dialog or field from the failing cases is left over.
        main = QueryJob.open(city);
        QueryJob.fill(main, "苏B88888");
        Object end = QueryJob.query(main, true);
        assertTrue(String.valueOf(end), end instanceof Intent);
        assertEquals(QueryResultActivity.class.getName(), ((Intent) end).getComponent().getClassName());
        // An empty list in the intent's "result" extra marks the car without violations.
        assertTrue(((List<?>) ((Intent) end).getSerializableExtra("result")).isEmpty());
    }
}
