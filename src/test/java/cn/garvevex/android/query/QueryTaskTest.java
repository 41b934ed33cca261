/*
 * Tests rules of the query job that hold across cities. Two tests drive the 长春 form through
 * QueryJob, and one walks the city dialog's two wheels. The last test runs PlainTask, a QueryTask
 * whose sendQuery() shows the progress dialog and fetches one URL on its own thread, so
 * QueryTask's ends can be checked one by one. run() wires a task to MainActivity with a handler
 * that turns each message into an AlertDialog. It then polls until a screen starts, a new message
 * dialog shows, or about two seconds pass.
 */
package cn.garvevex.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.garvevex.android.QueryJob;
import cn.garvevex.android.R;
import cn.garvevex.android.StartTest;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.QueryResult;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.QueryFormViews;
import cn.garvevex.android.main.query.QueryTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

/** The query job's rules: a wrong captcha, an invalid form, and QueryTask's own steps and ends. */
@RunWith(RobolectricTestRunner.class)
public class QueryTaskTest {

    @Test
    public void wrongCaptchaEndsOnAnEmptyResultAndAnInvalidFormSendsNothing() throws Exception {
        MainActivity main = QueryJob.open("长春");
        QueryJob.fill(main, "吉A54321");
        // In 长春 a wrong captcha does not end in a message: the job starts the result screen, which
        // shows the empty layout and none of the car's violations.
        Object end = QueryJob.query(main, false);
        QueryResultActivity result = Robolectric.buildActivity(QueryResultActivity.class, (Intent) end).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutQueryResultNone).getVisibility());
        assertFalse(StartTest.screen(result), StartTest.screen(result).contains("人民大街"));

        // Kept to show that the server issued no new captcha for the empty-form query below.
        String captcha = QueryJob.server.lastCaptcha();
        // A fresh activity has an empty form, so the query must stop at validation with valid_err.
        main = QueryJob.open("长春");
        assertEquals(main.getString(R.string.valid_err), QueryJob.query(main, true));
        assertEquals(captcha, QueryJob.server.lastCaptcha());
    }

    /** On the query tab, then on the car tab: the query fails on the network after the user has left. */
    @Test
    public void aQueryThatEndsAfterTheUserLeftShowsNothing() throws Exception {
        // Called only for its setup: the server, the data, and the saved city 长春 that the
        // activities below start on.
        QueryJob.open("长春");
        // Restored in finally, since serverOverride is static and later tests need the real
        // server.
        String server = HttpHelper.serverOverride;
        HttpHelper.serverOverride = "http://127.0.0.1:1"; // nothing listens there
        try {
            for (int tab = 0; tab < 2; tab++) {
                // Each round uses a new activity, so each is destroyed while its own query is
                // still running.
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
                if (tab == 0) {
                    QueryJob.fill(main.get(), "吉A54321");
                    main.get().findViewById(R.id.buttonQueryForm).performClick();
                } else {
                    main.get().findViewById(R.id.buttonMainTabCarManager).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    ListView list = (ListView) main.get().findViewById(R.id.listViewMainCarManager);
                    // Taps the first saved car, which starts its query from the car tab; the list
                    // must have an entry at position 0.
                    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
                }
                // The latest dialog just after the query started is taken as its progress dialog.
                Dialog progress = ShadowDialog.getLatestDialog();
                // The activity is torn down before the failing request can end.
                main.pause().stop().destroy();
                // Waits up to 500 rounds of 10 ms for the task to close the progress dialog.
                for (int i = 0; i < 500 && progress.isShowing(); i++, Thread.sleep(10)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(progress.isShowing());
                // No dialog newer than the progress dialog appeared, so the network failure showed
                // no message on the left screen.
                assertSame(progress, ShadowDialog.getLatestDialog());
            }
        } finally {
            HttpHelper.serverOverride = server;
        }
    }

    @Test
    public void theCityDialogPicksProvinceThenCity() throws Exception {
        MainActivity main = QueryJob.open("北京");
        main.findViewById(R.id.buttonQueryFormSelectCity).performClick();
        // Advancing the main looper two seconds runs delayed posts, so the dialog and its wheels
        // are in place before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        antistatic.spinnerwheel.WheelVerticalView province = (antistatic.spinnerwheel.WheelVerticalView) dialog.findViewById(R.id.wheelDialogSelectCityProvince);
        antistatic.spinnerwheel.WheelVerticalView city = (antistatic.spinnerwheel.WheelVerticalView) dialog.findViewById(R.id.wheelDialogSelectCityCity);
        // The province wheel opens on its first item.
        assertEquals(0, province.getCurrentItem());
        province.setCurrentItem(HttpHelper.provinces.indexOf("吉林"), true);
        // indexOf compares with equals, so it finds 四平 only if City equality matches a new City of
        // that name.
        city.setCurrentItem(HttpHelper.citiesByProvince.get("吉林").indexOf(new cn.garvevex.android.main.bean.City("四平")), true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("四平", ((android.widget.Button) main.findViewById(R.id.buttonQueryFormSelectCity)).getText().toString());
        // Choosing the city also moves the plate prefix spinner to that province's 吉.
        assertEquals("吉", ((cn.garvevex.android.main.bean.SJC) ((android.widget.Spinner) main.findViewById(R.id.spinnerQueryFormSJC))
                .getSelectedItem()).getJc());
        assertEquals("四平", HttpHelper.currentCity.getName());
    }

    /** A task with neither a preliminary step nor a captcha, asking the stand-in for a page. */
    static class PlainTask extends QueryTask {
        String url;
        List<QueryResult> parsed = new ArrayList<QueryResult>();
        boolean cancelFirst;

        @Override
        protected void sendQuery() {
            // progressDialog is QueryTask's own field; progressDialogShown() exposes it so the
            // test can check that every end closes it.
            progressDialog = QueryFormViews.showProgressDialog(this, context);
            // Cancelling before the request lets the test check the task's path for a dialog that
            // was closed early.
            if (cancelFirst) {
                progressDialog.cancel();
                shadowOf(Looper.getMainLooper()).idle();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request runs on its own thread, so run() must keep idling the main
                    // looper to see its outcome.
                    executeRequest(HttpHelper.createGet(url, url), "UTF-8");
                }
            }).start();
        }

        @Override
        protected List<QueryResult> parseResults(String response) {
            // The reply is ignored: the test's list, empty or null, is what the task gets back.
            return parsed;
        }

        android.app.ProgressDialog progressDialogShown() {
            return progressDialog;
        }
    }

    private static Object run(MainActivity main, PlainTask task) throws Exception {
        task.setContext(main);
        // Messages carry a string resource id or null; each becomes an AlertDialog whose message
        // run() reads back, and a null obj gives the text "null".
        task.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                new AlertDialog.Builder(main).setMessage(msg.obj == null ? "null" : main.getString((Integer) msg.obj)).show();
            }
        });
        // Dialogs from earlier runs on the same activity must not count as this run's result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        task.start();
        // At most 200 rounds of 10 ms, about two seconds; null means the task gave neither a
        // screen nor a message in that time.
        for (int i = 0; i < 200; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The progress dialog is itself an AlertDialog, so it is excluded from the messages.
            if (dialog != before && dialog != task.progressDialogShown()) {
                return String.valueOf(shadowOf(dialog).getMessage());
            }
        }
        return null;
    }

    @Test
    public void stepsGoStraightToTheQueryAndEachEndIsHandled() throws Exception {
        MainActivity main = QueryJob.open("北京");
        PlainTask task = new PlainTask();
        task.url = "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?fun=getcode&cb=x";
        // An empty parsed list still goes on to the result screen.
        Intent shown = (Intent) run(main, task);
        assertEquals(QueryResultActivity.class.getName(), shown.getComponent().getClassName());
        assertFalse(task.progressDialogShown().isShowing());

        task = new PlainTask();
        task.url = "https://www.example.invalid/none";
        // An address that cannot be reached ends in the network error message.
        assertEquals(main.getString(R.string.query_err_network), run(main, task));
        assertFalse(task.progressDialogShown().isShowing());

        task = new PlainTask();
        task.url = "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?fun=getcode&cb=x";
        // A null parse gives neither a screen nor a message, but the progress dialog is still
        // closed.
        task.parsed = null;
        assertNull(run(main, task));
        assertFalse(task.progressDialogShown().isShowing());

        task = new PlainTask();
        task.url = "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?fun=getcode&cb=x";
        task.cancelFirst = true;
        // With the progress dialog cancelled first, no screen and no message follow.
        assertNull(run(main, task));
    }
}
