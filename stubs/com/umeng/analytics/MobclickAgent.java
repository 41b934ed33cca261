// Stand-in for the Umeng analytics agent: sends nothing; it only keeps the calls it gets in memory so
// that tests can read them.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

    // One entry per call: "pageStart:<page>", "pageEnd:<page>", "resume:<context class>",
    // "pause:<context class>", "event:<eventId>:<label>".
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public static void onPageStart(String page) {
        records.add("pageStart:" + page);
    }

    public static void onPageEnd(String page) {
        records.add("pageEnd:" + page);
    }

    public static void onResume(Context context) {
        records.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        records.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        records.add("event:" + eventId + ":" + label);
    }
}
