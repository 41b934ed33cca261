/*
 * Drives the app through Robolectric as a user would. Queries run through the QueryJob helper,
 * opening the returned result screen records the car's violation count, and the car tab is read
 * back through its adapter's views. Stored cars are checked directly through CarStorage, and
 * dialogs through the latest shadow dialog after the main looper is idled so posted work has run.
 * The car list refreshes only on pause and resume, except right after a delete.
 */
package cn.garvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.garvevex.android.main.activity.CarManagerAddActivity;
import cn.garvevex.android.main.activity.MainActivity;
import cn.garvevex.android.main.activity.QueryResultActivity;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.query.CarStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The car manager tab: cars stored by queries and result screens, listed, queried, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CarManagerTest {

    @Test
    public void validQueriesAndTheResultScreenStoreTheCarOnce() throws Exception {
        // Two identical queries must leave one stored car; the first result intent is kept to open
        // the result screen later.
        Intent result = query("长春", "吉A54321");
        query("长春", "吉A54321");
        assertEquals(1, stored().size());
        Activity shown = Robolectric.buildActivity(QueryResultActivity.class, result).setup().get();
        // The save button is hidden because the car is already stored.
        assertEquals(View.GONE, shown.findViewById(R.id.buttonTitleRight).getVisibility());

        // Every query of the app stores its car first, so the button shows only for a car deleted meanwhile.
        CarStorage.deleteCar(shown, stored().get(0));
        shown = Robolectric.buildActivity(QueryResultActivity.class, result).setup().get();
        TextView save = (TextView) shown.findViewById(R.id.buttonTitleRight);
        assertEquals("保存车辆", save.getText().toString());
        // Saving from the result screen stores the car with this result's count, 1, and hides the
        // button at once.
        save.performClick();
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(Arrays.asList("吉A54321 1"), records());
    }

    @Test
    public void carTabListsTheStoredCarsOnEveryResume() throws Exception {
        QueryJob.open("长春");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = carTab(main.get());
        // No stored car yet: the list is empty and the hint is visible.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.textViewMainCarManagerHint).getVisibility());

        Robolectric.buildActivity(QueryResultActivity.class, query("长春", "吉A54321")).setup();
        Robolectric.buildActivity(QueryResultActivity.class, query("上海", "京A12345")).setup();
        // Stored cars appear only after the main screen resumes. The newest car is listed first,
        // with the counts recorded by the opened result screens.
        main.pause().resume();
        assertEquals(Arrays.asList("京A12345 上海 上次查询：2 条违章", "吉A54321 长春 上次查询：1 条违章"), items(list));
        // The adapter's id of a row is its position, so row 1 has id 1.
        assertEquals(1, list.getAdapter().getItemId(1));
        assertEquals(View.GONE, main.get().findViewById(R.id.textViewMainCarManagerHint).getVisibility());
    }

    @Test
    public void tapOnAValidCarQueriesItAndUpdatesItsRecord() throws Exception {
        query("长春", "吉A54321");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = carTab(main.get());
        // A query alone records count 0; the count changes only when a result screen is opened.
        assertEquals(Arrays.asList("吉A54321 长春 上次查询：0 条违章"), items(list));

        // Tapping a car that passes the rules starts its query. QueryJob.await hands back the
        // result screen's intent.
        list.performItemClick(item(list, 0), 0, 0);
        Intent result = (Intent) QueryJob.await(main.get(), true);
        assertEquals(QueryResultActivity.class.getName(), result.getComponent().getClassName());
        Robolectric.buildActivity(QueryResultActivity.class, result).setup();
        main.pause().resume();
        assertEquals(Arrays.asList("吉A54321 长春 上次查询：1 条违章"), items(list));
    }

    @Test
    public void tapOnACarThatNoLongerPassesTheRulesOffersToEditIt() throws Exception {
        query("长春", "吉A54321");
        CarInfo car = stored().get(0);
        // VIN "12" fails the rules even though the stored flag says valid, so the check is made
        // again when the car is tapped.
        car.setVin("12");
        car.setValid(true);
        CarStorage.saveCar(RuntimeEnvironment.getApplication(), car);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = carTab(main);

        list.performItemClick(item(list, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("吉A54321", shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(R.string.valid_err2), shadowOf(dialog).getMessage().toString());
        // After the looper idles, the positive button opens the edit screen in mode 1 with the
        // car, failing VIN included.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(CarManagerAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("mode", 0));
        assertEquals("12", ((CarInfo) edit.getSerializableExtra("carinfo")).getVin());
    }

    @Test
    public void editScreenShowsTheCityFormAndReplacesTheCarWhenValid() throws Exception {
        query("长春", "吉A54321");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = carTab(main.get());
        // Long-pressing row 0 and choosing 修改 opens the edit screen. Its text must show the city,
        // the plate prefix, the rest of the plate and the VIN 4321.
        Activity edit = Robolectric.buildActivity(CarManagerAddActivity.class, longPress(list, 0, 0)).setup().get();
        String shown = StartTest.screen(edit);
        assertTrue(shown, shown.contains("[长春]") && shown.contains("[吉]") && shown.contains("[A54321]") && shown.contains("[4321]"));
        // For this city the engine-number field is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.layoutQueryFormEin).getVisibility());

        ((EditText) edit.findViewById(R.id.editTextQueryFormVin)).setText("");
        edit.findViewById(R.id.buttonQueryForm).performClick();
        assertEquals(edit.getString(R.string.valid_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        assertEquals("4321", stored().get(0).getVin());

        ((EditText) edit.findViewById(R.id.editTextQueryFormHPHM)).setText("A54322");
        ((EditText) edit.findViewById(R.id.editTextQueryFormVin)).setText("9999");
        // A valid edit finishes the screen and replaces the stored car. The list shows one row
        // with the new plate and count back to 0, and the VIN is 9999.
        edit.findViewById(R.id.buttonQueryForm).performClick();
        assertTrue(edit.isFinishing());
        main.pause().resume();
        assertEquals(Arrays.asList("吉A54322 长春 上次查询：0 条违章"), items(list));
        assertEquals("9999", stored().get(0).getVin());
    }

    @Test
    public void longPressOffersEditAndDeleteWhichRefreshesTheListAtOnce() throws Exception {
        query("长春", "吉A54321");
        query("上海", "京A12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = carTab(main);

        // Row 1 is the older car, 吉A54321, since the newest is listed first; choosing 修改 gives its
        // intent in mode 1.
        Intent edit = longPress(list, 1, 0);
        assertEquals(1, edit.getIntExtra("mode", 0));
        assertEquals("吉A54321", ((CarInfo) edit.getSerializableExtra("carinfo")).getHphm());
        // Choosing 删除 on row 0 removes 京A12345, and the list updates without a resume.
        longPress(list, 0, 1);
        assertEquals(Arrays.asList("吉A54321 长春 上次查询：0 条违章"), items(list));
        assertEquals(Arrays.asList("吉A54321 0"), records());
    }

    /** Queries the car on the query tab of the city; returns the intent of the result screen. */
    private static Intent query(String city, String plate) throws Exception {
        MainActivity main = QueryJob.open(city);
        QueryJob.fill(main, plate);
        return (Intent) QueryJob.query(main, true);
    }

    private static List<CarInfo> stored() {
        return CarStorage.loadCars(RuntimeEnvironment.getApplication());
    }

    /** Plate and last result count of each stored car. */
    private static List<String> records() {
        List<String> records = new ArrayList<String>();
        for (CarInfo car : stored()) {
            records.add(car.getHphm() + " " + car.getResultCount());
        }
        return records;
    }

    private static ListView carTab(MainActivity main) {
        main.findViewById(R.id.buttonMainTabCarManager).performClick();
        // Idles the main looper so that work posted by the tab switch has run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.listViewMainCarManager);
    }

    private static View item(ListView list, int position) {
        // Builds a fresh view for the row, with no recycled view, so its text reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the list's items, as a user reads them. */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View item = item(list, i);
            items.add(((TextView) item.findViewById(R.id.textViewItemCarInfoHphm)).getText() + " "
                    + ((TextView) item.findViewById(R.id.textViewItemCarInfoCity)).getText() + " "
                    + ((TextView) item.findViewById(R.id.textViewItemCarInfoResult)).getText());
        }
        return items;
    }

    /** Long-presses the item and picks the dialog's choice (0 修改, 1 删除); returns the screen started, if any. */
    private static Intent longPress(ListView list, int position, int choice) {
        // Calls the listener directly, with the position as both position and id, matching the
        // adapter's ids.
        list.getOnItemLongClickListener().onItemLongClick(list, item(list, position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("修改", "删除"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the choice started no screen, as 删除 does.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }
}
