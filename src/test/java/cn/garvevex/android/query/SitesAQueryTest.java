/*
 * Runs the whole query job once for each city in cities(), through QueryJob on the local server
 * and its data file. query() opens the city's form, fills it with a car from the data file, and
 * optionally replaces the number. job() requires the job to end on the city's result screen:
 * TianjinQueryResultActivity for 天津 and QueryResultActivity elsewhere. The tests then read the
 * built screens' texts through StartTest.screen, and for 天津 they follow the result's image into
 * the detail screen. QueryIllegalTask.resultBitmaps is static state shared by those screens.
 */
package cn.garvevex.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.garvevex.android.QueryJob;
import cn.garvevex.android.R;
import cn.garvevex.android.StartTest;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.CarStorage;
import cn.garvevex.android.main.query.ImageTouchListener;
import cn.garvevex.android.province.tianjin.QueryIllegalTask;
import cn.garvevex.android.province.tianjin.TianjinQueryResultActivity;
import cn.garvevex.android.province.tianjin.TianjinQueryResultDetailActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The query job of the classes on their own sites (Tianjin, Chongqing, Fujian, Shenzhen, the other
 * Guangdong cities, Hubei, Changsha), from the query tab to the result screen, and their replies.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SitesAQueryTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cities() {
        // Each name is one parameter set, and it also labels the test runs.
        return Arrays.asList(new Object[][] { { "天津" }, { "重庆" }, { "福州" }, { "深圳" }, { "广州" }, { "武汉" }, { "长沙" } });
    }

    private final String city;

    public SitesAQueryTest(String city) {
        this.city = city;
    }

    /** The job for the car of the data file, its number replaced by another when given. */
    private Object query(String plate, String number, boolean rightCaptcha) throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, plate);
        // Typed after fill(), so it replaces only the number, while the other fields stay those of
        // the data file's car.
        if (number != null) {
            ((EditText) main.findViewById(R.id.editTextQueryFormHPHM)).setText(number);
        }
        return QueryJob.query(main, rightCaptcha);
    }

    private Class<? extends Activity> resultScreen() {
        return city.equals("天津") ? TianjinQueryResultActivity.class : QueryResultActivity.class;
    }

    /** The intent of the result screen that the job started. */
    private Intent job(String plate) throws Exception {
        Object end = query(plate, null, true);
        // The end is printed on failure, so a message that ended the job shows in the report.
        assertTrue(String.valueOf(end), end instanceof Intent);
        assertEquals(resultScreen().getName(), ((Intent) end).getComponent().getClassName());
        return (Intent) end;
    }

    @Test
    public void queryListsTheCarsViolations() throws Exception {
        Intent end = job("京A12345");
        if (city.equals("天津")) {
            // 天津's screens differ, so the remaining checks are skipped for it.
            followTianjinToItsImage(end);
            return;
        }
        if (city.equals("福州")) {
            // Runs a second job for another car before this car's screen is checked.
            fujianReadsTheLaterResultPages();
        }
        // The result screen is built from the job's intent, as the app would start it.
        String shown = StartTest.screen(Robolectric.buildActivity(QueryResultActivity.class, end).setup().get());
        assertTrue(shown, shown.contains("京A12345") && shown.contains("共有2条违章记录") && shown.contains("长安街与东单路口")
                && shown.contains("闯红灯") && shown.contains("三环路国贸桥") && shown.contains("违法停车"));
        // the class's fields in their places (Guangdong's list shows no points or fine, Changsha's no points)
        if (!city.equals("广州")) {
            assertTrue(shown, shown.contains("[罚款：200]") && (city.equals("长沙") || shown.contains("[记分：6]")));
        }
        if (!city.equals("深圳")) {
            // 深圳's list is not checked for the handled state.
            assertTrue(shown, shown.contains("已处理"));
        }
    }

    /**
     * Tianjin's own screens: the count and the site's image of the violations; save stores the car
     * and hides; a tap shows the image on the detail screen with the pinch-zoom listener.
     */
    private void followTianjinToItsImage(Intent end) throws Exception {
        CarInfo car = (CarInfo) end.getSerializableExtra("carinfo");
        // Deleting the car makes the save button visible, which the steps below press.
        CarStorage.deleteCar(RuntimeEnvironment.getApplication(), car); // the query tab has saved it
        // recreate() tears down and rebuilds the screen, after which the static bitmap must still
        // be usable.
        TianjinQueryResultActivity result = Robolectric.buildActivity(TianjinQueryResultActivity.class, end).setup().recreate().get();
        assertFalse("a recreated screen shows the image again", QueryIllegalTask.resultBitmaps.get(0).isRecycled());
        String shown = StartTest.screen(result);
        assertTrue(shown, shown.contains("京A12345") && shown.contains("共有2条违章记录"));
        assertEquals(1, QueryIllegalTask.resultBitmaps.size());
        // Two violations give 30 + 24 × 2 = 78.
        assertEquals(30 + 24 * 2, QueryIllegalTask.resultBitmaps.get(0).getHeight()); // a line per violation

        assertEquals(View.VISIBLE, result.findViewById(R.id.buttonTitleRight).getVisibility());
        result.findViewById(R.id.buttonTitleRight).performClick();
        // Pressing save stores the car, and the button is then hidden.
        assertTrue(CarStorage.isCarSaved(result, car));
        assertEquals(View.GONE, result.findViewById(R.id.buttonTitleRight).getVisibility());

        ListView list = (ListView) result.findViewById(R.id.listViewQueryResult);
        // A ListView makes its rows only on layout, so it is measured and laid out at 1000 by 1000
        // before a row is read.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The first row after the headers holds the image.
        View item = list.getChildAt(list.getHeaderViewsCount());
        ImageView image = (ImageView) item.findViewById(R.id.imageViewTianjinQueryResultListItem);
        // The row shows the task's very bitmap object, not another.
        assertSame(QueryIllegalTask.resultBitmaps.get(0), ((BitmapDrawable) image.getDrawable()).getBitmap());
        // Clicking the row must start the detail screen.
        list.performItemClick(item, list.getHeaderViewsCount(), list.getItemIdAtPosition(list.getHeaderViewsCount()));
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(TianjinQueryResultDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity big = Robolectric.buildActivity(TianjinQueryResultDetailActivity.class, detail).setup().get();
        ImageView view = (ImageView) big.findViewById(R.id.imageViewTianjinQueryResultDetailActivity);
        assertSame(QueryIllegalTask.resultBitmaps.get(0), ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The detail image gets the pinch-zoom listener.
        assertTrue(shadowOf(view).getOnTouchListener() instanceof ImageTouchListener);
    }

    @Test
    public void wrongCaptchaAndUnknownCarEndInTheClassesMessages() throws Exception {
        // Every other city ends both cases in its own captcha or car message.
        boolean noMarkers = city.equals("广州"); // its code knows only "success" and no records
        assertEquals(noMarkers ? "网络连接失败，请检查网络后重试" : "验证码错误，请重新查询", query("京A12345", null, false));
        // The unknown car is a number absent from the data file; 福州 and 广州 end it as a network
        // failure.
        assertEquals(noMarkers || city.equals("福州") ? "网络连接失败，请检查网络后重试" : "查询失败，请检查车辆信息是否正确",
                query("京A12345", "B99999", true));
    }

    @Test
    public void aCarWithoutViolationsGetsAnEmptyResult() throws Exception {
        // 苏B88888 is the data file's car without violations.
        Intent end = job("苏B88888");
        // Clearing the static bitmaps makes the screen start as if none were kept.
        QueryIllegalTask.resultBitmaps = null; // as after the process was restarted
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(resultScreen(), end).setup();
        Activity result = screen.get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutQueryResultNone).getVisibility());
        assertFalse(StartTest.screen(result).contains("共有"));
        // Finishing and then destroying runs the screen's teardown with the bitmaps still null.
        result.finish();
        screen.pause().stop().destroy();
    }

    /** A car of seven violations fills more than Fujian's first result page. */
    @SuppressWarnings("unchecked")
    private void fujianReadsTheLaterResultPages() throws Exception {
        // The results are read from the intent's "result" extra rather than from the screen.
        List<QueryResult> results = (List<QueryResult>) job("闽D77777").getSerializableExtra("result");
        assertEquals(7, results.size());
        // The seventh entry can only have come from a later result page.
        assertEquals("2026-07-09 16:20", results.get(6).getWfsj());
        assertEquals("环岛路", results.get(6).getWfdd());
    }
}
