/*
 * Thin wrappers that each send one analytics event with a fixed event name. The city, menu, label
 * or count passed in becomes the event's label.
 */
package cn.garvevex.android.main.query;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Usage counts, each an analytics event with a label.
 */
public class StatisticsHelper {

	public static void recordMenuClick(Context context, String menu) {
		MobclickAgent.onEvent(context, "menu", menu);
	}

	/** A query of the city was started. */
	public static void recordCityQuery(Context context, String city) {
		MobclickAgent.onEvent(context, "city_query", city);
	}

	/** A saved car of the city was tapped. */
	public static void recordCityClick(Context context, String city) {
		MobclickAgent.onEvent(context, "city_click", city);
	}

	public static void logEvent(Context context, String label) {
		MobclickAgent.onEvent(context, "event", label);
	}

	/** A result of the city was shown. */
	public static void logQueryCity(Context context, String city) {
		MobclickAgent.onEvent(context, "query_city", city);
	}

	public static void logSpendPoint(Context context, String city) {
		MobclickAgent.onEvent(context, "spend_point", city);
	}

	/**
	 * The count is sent as its decimal string, since event labels are strings; 3 is sent as "3".
	 */
	public static void logResultCount(Context context, int count) {
		MobclickAgent.onEvent(context, "result_count", String.valueOf(count));
	}
}
