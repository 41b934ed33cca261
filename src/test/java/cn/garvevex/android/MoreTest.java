/*
 * Tests the More tab's buttons and the query form's engine number label on a MainActivity set to
 * 北京 and wired to the local QueryServer. open() builds the activity through QueryJob and points
 * HttpHelper.pagesAddress at the server's /pages path, so the expected addresses are built from
 * the same field the app reads. Each test presses one button. It then either waits with dialog()
 * for the AlertDialog the button raised, or reads with opened() the ACTION_VIEW intent it started.
 */
package cn.garvevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.query.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab's buttons and the help link of the query form, on the stand-in server's pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private MainActivity main;

    private void open(boolean moreTab) throws Exception {
        main = QueryJob.open("北京");
        // Every expected link below is derived from this value; for example, the feedback test
        // expects pagesAddress + "/feedback.html".
        HttpHelper.pagesAddress = HttpHelper.serverOverride + "/pages";
        if (moreTab) {
            main.findViewById(R.id.buttonMainTabMore).performClick();
            // Idling runs the tab switch's posted work, so the More buttons are reachable before
            // press().
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void press(int id) {
        main.findViewById(id).performClick();
    }

    /** The dialog that the button opened, once the main thread has it. */
    private AlertDialog dialog() throws Exception {
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between checks,
        // because the dialog may appear only after the button's work has reached the main thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no dialog");
    }

    private String opened() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives null when nothing was started, and the next line then fails
        // with a NullPointerException rather than an assertion message.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void checkUpdateOffersTheNewerVersionsDownload() throws Exception {
        open(true);
        press(R.id.buttonMainMoreCheckupdate);
        AlertDialog dialog = dialog();
        // The server offers "1.1" while the app's own version is "1.0", as the about test shows,
        // so an update message is expected.
        assertEquals(main.getString(R.string.update_new, "1.1"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must open the download of that version under the pages path.
        assertEquals(HttpHelper.serverOverride + "/pages/download/app-1.1.apk", opened());
    }

    @Test
    public void checkUpdateSaysUpToDateOnTheSameVersion() throws Exception {
        open(true);
        // Raising the installed version name to the server's "1.1" makes both versions equal, so
        // no update is offered.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.1";
        press(R.id.buttonMainMoreCheckupdate);
        assertEquals(main.getString(R.string.update_none), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void feedbackOpensTheFeedbackPage() throws Exception {
        open(true);
        press(R.id.buttonMainMoreFeedback);
        assertEquals(HttpHelper.pagesAddress + "/feedback.html", opened());
    }

    @Test
    public void helpOpensTheWholeHelpPage() throws Exception {
        open(true);
        press(R.id.buttonMainMoreHelp);
        assertEquals(HttpHelper.pagesAddress + "/help.html", opened());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        open(true);
        press(R.id.buttonMainMoreAbout);
        AlertDialog dialog = dialog();
        assertEquals(main.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // The about message is the version name alone, "1.0" in the test's package info.
        assertEquals("1.0", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void engineNumberLabelOpensItsHelp() throws Exception {
        // Stays on the query tab, where the engine number label is.
        open(false);
        press(R.id.textViewQueryFormEin);
        // The label opens the help page at its #q2 anchor rather than the whole page.
        assertEquals(HttpHelper.pagesAddress + "/help.html#q2", opened());
    }
}
