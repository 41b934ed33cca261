/*
 * Runs each row's city through the query flow and checks the three ways a job can end: a list of
 * violations, a message, or a result screen showing its none layout. The first test takes its
 * expectations from the violations that QueryJob.server holds for the plate, so it follows the
 * data file rather than fixed text. assertEnd and result() share the end checks. EMPTY demands an
 * Intent to QueryResultActivity whose none layout is visible. Any other value demands exactly the
 * message of that string resource.
 */
package cn.garvevex.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.garvevex.android.QueryJob;
import cn.garvevex.android.R;
import cn.garvevex.android.StartTest;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import standin.QueryServer;

/**
 * The query job of each class on its own site (镇江 and the Liaoning cities), from the query tab to the
 * result screen; then how a wrong car, a wrong captcha and a car without violations end. 大连 shows two
 * violations a page, so its job runs with a car of three.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SitesDQueryTest {
    /** The job ends on an empty result screen (the class has no marker for that reply). */
    private static final int EMPTY = 0;
    /** The class asks no captcha. */
    private static final int NONE = -1;

    /**
     * Columns: city, plate for the violation test, unknown-car end, wrong-captcha end. 锦州 ends
     * both failures on an empty result screen, while 镇江, 抚顺, 丹东 and 辽阳 skip the captcha step with
     * NONE.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cities() {
        return Arrays.asList(new Object[][] {
                { "镇江", "京A12345", R.string.query_err_info, NONE },
                { "大连", "辽B20000", R.string.query_err_info, R.string.yzm_err },
                { "抚顺", "京A12345", EMPTY, NONE },
                { "丹东", "京A12345", R.string.query_err_info, NONE },
                { "锦州", "京A12345", EMPTY, EMPTY },
                { "营口", "京A12345", EMPTY, R.string.yzm_err },
                { "辽阳", "京A12345", R.string.query_err_info, NONE } });
    }

    private final String city;
    private final String plate;
    private final int unknownCarEnd;
    private final int wrongCaptchaEnd;

    public SitesDQueryTest(String city, String plate, int unknownCarEnd, int wrongCaptchaEnd) {
        this.city = city;
        this.plate = plate;
        this.unknownCarEnd = unknownCarEnd;
        this.wrongCaptchaEnd = wrongCaptchaEnd;
    }

    @Test
    public void queryListsTheCarsViolations() throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, plate);
        // result() fails first if the job returned a message instead of starting the result
        // screen.
        String shown = StartTest.screen(result(QueryJob.query(main, true)));
        QueryServer.Car car = QueryJob.server.find(plate);
        // The count is read from the data, so 大连's car of three must show 共有3条违章记录 even though its
        // site shows two a page.
        assertTrue(shown, shown.contains("共有" + car.violations.size() + "条违章记录"));
        for (String[] v : car.violations) {
            // v[0] is the time and v[2] the act, in the order of the Car fields. The place is not
            // checked here.
            assertTrue(shown, shown.contains(v[0]) && shown.contains(v[2]));
        }
    }

    @Test
    public void unknownCarAndWrongCaptchaEndInTheClassesOwnWay() throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, "京A12345");
        ((EditText) main.findViewById(R.id.editTextQueryFormHPHM)).setText("A99999");
        assertEnd(main, unknownCarEnd, QueryJob.query(main, true));

        // NONE rows ask no captcha, so the wrong-captcha query runs only for 大连, 锦州 and 营口.
        if (wrongCaptchaEnd != NONE) {
            main = QueryJob.open(city);
            QueryJob.fill(main, "京A12345");
            // false is the wrong-captcha case. 大连 and 营口 expect yzm_err, and 锦州 an empty result
            // screen.
            assertEnd(main, wrongCaptchaEnd, QueryJob.query(main, false));
        }
    }

    @Test
    public void carWithoutViolationsEndsOnAnEmptyResult() throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, "苏B88888");
        assertEnd(main, EMPTY, QueryJob.query(main, true));
    }

    private static void assertEnd(MainActivity main, int expected, Object end) {
        // EMPTY has no message to compare, so the result screen is built and its none layout must
        // be visible.
        if (expected == EMPTY) {
            assertEquals(View.VISIBLE, result(end).findViewById(R.id.layoutQueryResultNone).getVisibility());
        } else {
            // Compares the message String with the end object. An Intent end fails here, as does a
            // message with other wording.
            assertEquals(main.getString(expected), end);
        }
    }

    /** The result screen that the job started. */
    private static QueryResultActivity result(Object end) {
        // When the job did not start a screen, this fails with the end's text, for example the
        // returned message. The class-name check then rules out an Intent to another activity.
        assertTrue(String.valueOf(end), end instanceof Intent);
        assertEquals(QueryResultActivity.class.getName(), ((Intent) end).getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the views hold their
        // final content before they are read.
        return Robolectric.buildActivity(QueryResultActivity.class, (Intent) end).setup().get();
    }
}
