/*
 * Exercises the image result screens through ResultCache. Each test fills or empties the static
 * list, starts the result screen with a car intent, and checks what a user sees. The first test
 * also follows a list tap into the detail screen and checks its image and starting matrix. It then
 * recreates a result screen to check that the cached images survive.
 */
package cn.garvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.province.hunan.HunanGroup1QueryResultActivity;
import cn.garvevex.android.province.hunan.HunanGroup1QueryResultDetailActivity;
import cn.garvevex.android.province.hunan.ResultCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hunan image result screens, started as their code reads them. */
@RunWith(RobolectricTestRunner.class)
public class HunanResultTest {

    /**
     * Builds the result screen from the extras it reads: a car with city and plate, and spendpoint
     * true.
     */
    private static HunanGroup1QueryResultActivity start() {
        CarInfo car = new CarInfo();
        car.setCity(new City("株洲"));
        car.setHphm("湘B12345");
        Intent intent = new Intent().putExtra("carinfo", car).putExtra("spendpoint", true);
        return Robolectric.buildActivity(HunanGroup1QueryResultActivity.class, intent).setup().get();
    }

    @Test
    public void twoImagesListAndTheSecondOpensDoubled() {
        Bitmap second = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // The static list is cleared first, so the test starts from exactly these two images.
        ResultCache.bitmaps.clear();
        ResultCache.bitmaps.add(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        ResultCache.bitmaps.add(second);
        HunanGroup1QueryResultActivity result = start();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String shown = StartTest.screen(result);
        assertTrue(shown, shown.contains("湘B12345") && shown.contains("存在违法记录"));
        assertEquals(View.GONE, result.findViewById(R.id.detail_button).getVisibility());

        ListView list = (ListView) result.findViewById(R.id.listview);
        // Four adapter entries for two images. Position 2 has item id 1, the second image, which
        // ItemClickListener passes on.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", -1));

        HunanGroup1QueryResultDetailActivity detail = Robolectric.buildActivity(HunanGroup1QueryResultDetailActivity.class, next)
                .setup().get();
        ImageView image = (ImageView) detail.findViewById(R.id.imageview);
        assertSame(second, ((BitmapDrawable) image.getDrawable()).getBitmap());
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The detail image starts at scale 2 on the x axis.
        assertEquals(2f, values[Matrix.MSCALE_X], 0f);

        // Recreating a fresh result screen must leave the cached bitmaps unrecycled, since that
        // screen shows them again.
        Robolectric.buildActivity(HunanGroup1QueryResultActivity.class, result.getIntent()).setup().recreate();
        assertFalse("a recreated screen shows the images again", second.isRecycled());
    }

    @Test
    public void noImagesShowTheEmptyViewAndTheNoViolationButton() {
        // With no cached images, the screen shows the empty view and the no-violation button
        // instead of the list.
        ResultCache.bitmaps.clear();
        HunanGroup1QueryResultActivity result = start();
        assertEquals(View.VISIBLE, result.findViewById(R.id.emptyview).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.listview).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.detail_button).getVisibility());
        assertEquals(result.getString(R.string.none_violation_record),
                ((android.widget.Button) result.findViewById(R.id.detail_button)).getText().toString());
    }
}
