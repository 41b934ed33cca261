/*
 * Checks the app's start. SplashActivity must start MainActivity and finish. MainActivity must
 * then show its three tabs and a query form for 北京, with the engine number row shown and the VIN
 * row gone. screen() flattens an activity's visible texts into one string, which this test prints
 * and other tests search for expected labels and values.
 */
package cn.garvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: SplashActivity goes on to MainActivity, which shows its tabs and the query form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashEndsOnMainWithTabsAndQueryForm() throws Exception {
        // Started first, so the app's requests go to the test server.
        QueryJob.startServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println(screen(splash));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the splash's own intent, so it receives whatever the splash
        // put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String shown = screen(main);
        System.out.println(shown);
        assertTrue(shown, shown.contains("查询") && shown.contains("我的车辆") && shown.contains("更多"));
        TextView city = (TextView) main.findViewById(R.id.buttonQueryFormSelectCity);
        assertEquals("北京", city.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutQueryFormCitySupport).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutQueryFormEin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutQueryFormVin).getVisibility());
    }

    /** The activity's name and the texts of its visible text views, as a user reads them. */
    public static String screen(Activity activity) {
        // A header line comes first, then each visible text in tree order.
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside a gone layout
        // never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A view with text adds "[text] ", and an empty one with a hint adds "[(hint)] ", e.g.
            // "[(H)] " for hint H; an empty view without a hint adds nothing. Other tests match
            // these brackets, such as "[罚款：200]".
            if (text.length() > 0 || hint != null) {
                sb.append("[").append(text).append(text.length() == 0 ? "(" + hint + ")" : "").append("] ");
            }
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth-first in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
