/*
 * Runs the same check over thirty cities whose queries all go through the one JSONP traffic API.
 * Each run fills the form for 京A12345, queries, and expects the result screen with both of the
 * car's violations. Around the query it reads the server's last captcha, to prove that the query
 * fetched a new captcha rather than reusing the one last served before it.
 */
package cn.garvevex.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.garvevex.android.QueryJob;
import cn.garvevex.android.StartTest;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** The query job of each class on the JSONP traffic API, from the query tab to the result screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrafficApiQueryTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cities() {
        return Arrays.asList(new Object[][] { { "北京" }, { "合肥" }, { "兰州" }, { "贵阳" }, { "海口" }, { "洛阳" }, { "濮阳" }, { "株洲" },
                { "长春" }, { "银川" }, { "西宁" }, { "扬州" }, { "苏州" }, { "连云港" }, { "南通" }, { "无锡" }, { "鞍山" }, { "阜新" },
                { "铁岭" }, { "本溪" }, { "葫芦岛" }, { "盘锦" }, { "沈阳" }, { "西安" }, { "济南" }, { "上海" }, { "太原" }, { "杭州" },
                { "哈尔滨" }, { "南昌" } });
    }

    private final String city;

    public TrafficApiQueryTest(String city) {
        this.city = city;
    }

    @Test
    public void queryListsTheCarsViolations() throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, "京A12345");
        String captcha = QueryJob.server.lastCaptcha();
        Object end = QueryJob.query(main, true);
        // assertNotSame compares references. newCaptcha builds a new String each time, so even a
        // repeat of the same four digits (1 in 9000) passes, while a query that fetched no captcha
        // leaves the same object and fails.
        assertNotSame("the API served a new captcha", captcha, QueryJob.server.lastCaptcha());
        assertTrue(String.valueOf(end), end instanceof Intent);
        // Checked before the activity is built, so a returned message or another screen fails with
        // the end's text.
        assertEquals(QueryResultActivity.class.getName(), ((Intent) end).getComponent().getClassName());
        String shown = StartTest.screen(Robolectric.buildActivity(QueryResultActivity.class, (Intent) end).setup().get());
        // Both places must show and 已处理 must appear, so the screen has to list a handled violation
        // besides the other one.
        assertTrue(shown, shown.contains("京A12345") && shown.contains("长安街与东单路口") && shown.contains("闯红灯")
                && shown.contains("三环路国贸桥") && shown.contains("已处理"));
    }
}
