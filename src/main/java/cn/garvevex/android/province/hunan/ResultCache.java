/*
 * A single static list that lives as long as the process. Whatever fills it decides what the
 * result and detail screens and ViolationChecker show.
 */
package cn.garvevex.android.province.hunan;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The result images of the last query, shared by the result and detail screens.
 */
public class ResultCache {
	public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
}
