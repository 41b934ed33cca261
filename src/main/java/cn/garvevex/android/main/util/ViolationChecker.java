/*
 * Answers from the shared result-image list in ResultCache, so it reflects whatever images the
 * last query left there.
 */
package cn.garvevex.android.main.util;

import android.content.Context;

import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.province.hunan.ResultCache;

/**
 * Whether the result screen has violations to show for the car: true when the query gave result
 * images.
 */
public class ViolationChecker {

	public static boolean hasViolation(Context context, CarInfo carInfo) {
		return !ResultCache.bitmaps.isEmpty();
	}
}
