/*
 * Drives the app's query flow the way a user would, for the tests of every city. A single
 * QueryServer is started once per JVM, and HttpHelper.serverOverride sends the app's requests to
 * it. open() loads data, saves the city and builds MainActivity. fill() types a car from the
 * server's data file into that city's form. query() and await() press the button and keep
 * answering captcha dialogs until a new screen starts or an attention message shows. The calls
 * must come in that order, since fill() reads HttpHelper.currentCity and the form views of the
 * opened activity.
 */
package cn.garvevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.bean.QueryRequest;
import cn.garvevex.android.main.query.CityRules;
import cn.garvevex.android.main.query.HttpHelper;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.QueryServer;

/** Runs the query job as a user does: the city's form on MainActivity, query, captcha, result. */
public class QueryJob {
    /**
     * Static, so every test class in the JVM shares one server; tests also read its captcha and
     * its car data.
     */
    public static QueryServer server;

    /** Starts the stand-in server (once) and sends the app's requests to it. */
    public static void startServer() throws Exception {
        // The guard keeps the server single; later calls reuse both the server and the address
        // left in serverOverride.
        if (server == null) {
            server = new QueryServer(new File("stubs/standin/cars.txt"));
            HttpHelper.serverOverride = server.start();
        }
    }

    /** MainActivity on the query form of the city, with the app sent to the stand-in server. */
    public static MainActivity open(String city) throws Exception {
        startServer();
        HttpHelper.loadData(RuntimeEnvironment.getApplication());
        // The city is saved before the activity is built, so MainActivity starts on that city's
        // form.
        HttpHelper.saveCity(RuntimeEnvironment.getApplication(), new City(city));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Fills the form with the car of the data file, giving each number in the length the city asks for. */
    public static void fill(Activity activity, String plate) {
        QueryServer.Car car = server.find(plate);
        // The city's rule gives how many trailing characters each number field takes.
        QueryRequest rule = CityRules.getRequest(HttpHelper.currentCity.getName());
        Spinner branch = (Spinner) activity.findViewById(R.id.spinnerQueryFormSJC);
        // There is no break: if several prefixes match, the last one wins; if none does, the
        // spinner keeps its selection.
        for (int i = 0; i < HttpHelper.platePrefixes.size(); i++) {
            if (plate.startsWith(HttpHelper.platePrefixes.get(i).getJc())) {
                branch.setSelection(i);
            }
        }
        // Drops the plate's first character, which the spinner supplies, so "京A12345" types
        // "A12345".
        type(activity, R.id.editTextQueryFormHPHM, plate.substring(1));
        type(activity, R.id.editTextQueryFormEin, tail(car.engine, rule.getEin()));
        type(activity, R.id.editTextQueryFormVin, tail(car.vin, rule.getVin()));
        type(activity, R.id.editTextQueryFormDJZSBH, tail(car.djzsbh, rule.getDjzsbh()));
        type(activity, R.id.editTextQueryFormSFZ, car.sfz);
        type(activity, R.id.editTextQueryFormOwner, car.owner);
    }

    private static String tail(String s, int length) {
        // A length of zero or less keeps the whole value; otherwise only the last length
        // characters are kept, e.g. tail("ABCDEFG", 4) is "DEFG". A length beyond the value's own
        // makes substring throw.
        return length <= 0 ? s : s.substring(s.length() - length);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses query and goes on as a user would: each captcha is answered (rightly or not). Returns
     * the intent of the screen that the job started, or the text of the message it ended in.
     */
    public static Object query(Activity activity, boolean rightCaptcha) throws Exception {
        activity.findViewById(R.id.buttonQueryForm).performClick();
        return await(activity, rightCaptcha);
    }

    /** Goes on with a query that the activity has started, as query() does. */
    public static Object await(Activity activity, boolean rightCaptcha) throws Exception {
        // An identity set means each dialog object is answered once even while it stays showing,
        // while a new captcha dialog object is answered again.
        Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
        // Runs for up to 20 seconds, idling the main looper and sleeping 10 ms per round; a
        // started activity is checked first and ends the job.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog is examined; anything else waits for the next round.
            if (dialog == null || !dialog.isShowing() || !(dialog instanceof AlertDialog)) {
                continue;
            }
            EditText captcha = (EditText) dialog.findViewById(R.id.editTextQueryYZM);
            // A captcha is entered only once its positive button is enabled and the dialog is new
            // to the set.
            if (captcha != null && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()
                    && answered.add(dialog)) {
                // The right answer is taken from the server; "0" is given as the wrong one.
                captcha.setText(rightCaptcha ? server.lastCaptcha() : "0");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (activity.getString(R.string.attention).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                // A dialog titled with the attention string ends the job with its message; if it
                // is not also the latest AlertDialog, the result is the string "null".
                return String.valueOf(ShadowAlertDialog.getLatestAlertDialog() == dialog
                        ? shadowOf((AlertDialog) dialog).getMessage() : null);
            }
        }
        // Reached when neither a screen nor a message came within the 20 seconds.
        throw new AssertionError("the query job did not end");
    }
}
