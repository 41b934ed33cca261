/*
 * Pushes native ad state into the mraid JavaScript object running inside an AdWebView. Each fire
 * and set method builds a mraid.* call as a string and passes it to injectJavaScript. Sizes and
 * positions are first converted from device pixels to MRAID points using the web view's current
 * scale. The class also keeps its own copy of the ad state, the placement type and the device
 * features, guarded by the instance lock. Static helpers turn enum constants into the names
 * written into those scripts, and parse names back into constants.
 */
package cn.garvevex.android.ads.ycm.android.ads.listener;

import android.content.Context;

import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.CALENDAR_EVENT_PARAMETERS;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.EVENTS;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.EXPAND_PROPERTIES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.FEATURES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.FORCE_ORIENTATION_PROPERTIES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.ORIENTATION_PROPERTIES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.PLACEMENT_TYPES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.RESIZE_CUSTOM_CLOSE_POSITION;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.RESIZE_PROPERTIES;
import cn.garvevex.android.ads.ycm.android.ads.util.EnumUtil.STATES;
import cn.garvevex.android.ads.ycm.android.ads.util.Utils;
import cn.garvevex.android.ads.ycm.android.ads.views.AdWebView;
import cn.garvevex.android.ads.ycm.android.ads.views.DeviceFeatures;

import java.util.Locale;

/**
 * 原生 通过 adwebview 注入 JS 调用 mraid
 */
public final class MraidInterface {    
    public static final String MRAID_ERROR_ACTION_SET_ORIENTATION_PROPERTIES = "setOrientationProperties";
    public static final String MRAID_ERROR_ACTION_CREATE_EVENT = "createCalendarEvent";
    public static final String MRAID_ERROR_ACTION_CLOSE = "close";
    public static final String MRAID_ERROR_ACTION_EXPAND="expand";
    public static final String MRAID_ERROR_ACTION_PLAYVIDEO="playVideo";
    public static final String MRAID_ERROR_ACTION_OPEN="open";
    public static final String MRAID_ERROR_ACTION_HIDE="hide";
    public static final String MRAID_ERROR_ACTION_RESIZE="resize";
    
    private final AdWebView webView;
    private final Context context;
    /**
     * Local copy of the ad state. It starts as loading, is written only through setStateInternal,
     * and is read through getState.
     */
    private STATES adState;
    /**
     * Starts as inline until setPlacementType replaces it.
     */
    private PLACEMENT_TYPES adPlacementType;
    /**
     * Stays null until setDeviceFeatures runs, so getDeviceFeatures returns null before then.
     */
    private DeviceFeatures deviceFeatures;

    public MraidInterface(Context context, AdWebView webView) {
        this.webView = webView;
        this.context = context;
        adState = STATES.loading;
        adPlacementType = PLACEMENT_TYPES.inline;
    }

    /**
     * Compares the name against the hyphenated form of each constant, case-sensitively, so
     * "top-right" matches top_right but "top_right" does not. A null or unmatched name falls back
     * to top_right.
     */
    public static RESIZE_CUSTOM_CLOSE_POSITION get_RESIZE_CUSTOM_CLOSE_POSITION_by_name(
            String _name) {
        if (_name != null) {
            RESIZE_CUSTOM_CLOSE_POSITION[] array = RESIZE_CUSTOM_CLOSE_POSITION
                    .values();
            for (RESIZE_CUSTOM_CLOSE_POSITION item : array) {
                if (get_resize_custom_close_position_name(item).equals(_name)) {
                    return item;
                }
            }
        }
        return RESIZE_CUSTOM_CLOSE_POSITION.top_right;
    }

    public static String get_calendar_event_parameters_name(
            CALENDAR_EVENT_PARAMETERS value) {
        return value.toString();
    }

    public static String get_events_name(EVENTS event) {
        return event.toString();
    }

    public static String get_expandProperties_name(EXPAND_PROPERTIES property) {
        return property.toString();
    }

    public static String get_features_name(FEATURES feature) {
        return feature.toString();
    }

    /**
     * Matches the name ignoring case, so "PORTRAIT" and "portrait" give the same constant. A null
     * or unmatched value falls back to none.
     */
    public static FORCE_ORIENTATION_PROPERTIES get_force_orientation_properties__by_name(
            String value) {
        if (value != null) {
            FORCE_ORIENTATION_PROPERTIES[] array = FORCE_ORIENTATION_PROPERTIES
                    .values();
            for (FORCE_ORIENTATION_PROPERTIES item : array) {
                if (get_force_orientation_properties_name(item)
                        .equalsIgnoreCase(value)) {
                    return item;
                }
            }
        }
        return FORCE_ORIENTATION_PROPERTIES.none;
    }

    public static String get_force_orientation_properties_name(
            FORCE_ORIENTATION_PROPERTIES value) {
        return value.toString();
    }

    public static String get_orientation_properties_name(
            ORIENTATION_PROPERTIES property) {
        return property.toString();
    }

    public static String get_placement_types_name(PLACEMENT_TYPES type) {
        return type.toString();
    }

    public static String get_resize_custom_close_position_name(
            RESIZE_CUSTOM_CLOSE_POSITION position) {
        // Turns underscores into hyphens, so top_right becomes "top-right". The parser above
        // depends on this form.
        return position.toString().replace("_", "-");
    }

    public static String get_resize_properties_name(RESIZE_PROPERTIES property) {
        return property.toString();
    }

    public static String get_states_name(STATES state) {
        // Lowercases the name using the device's default locale, and the result is sent to mraid
        // as the state string.
        return state.toString().toLowerCase(Locale.getDefault());
    }

    private void setStateInternal(STATES state) {
        // Locks on the same monitor as getState, so readers on other threads see the latest state.
        synchronized (this) {
            adState = state;
        }
    }

    /**
     * 关闭事件
     */
    public final void close() {
        webView.injectJavaScript("mraid.close();");
    }

    public final void fireCalendarAddedEvent(Boolean available) {
        get_events_name(EVENTS.calendarAddedEvent);
        // The Boolean is sent as the quoted string "true" or "false". A null argument throws a
        // NullPointerException at toString.
        webView.injectJavaScript("mraid.fireCalendarAddedEvent(\""
                + available.toString() + "\");");
    }

    public final void fireErrorEvent(String errorMessage,
                                     String errorAction) {
        // Both strings go inside double-quoted JS literals as they are, so they must not contain
        // double quotes, backslashes or line breaks.
        webView.injectJavaScript("mraid.fireErrorEvent(\"" + errorMessage + "\",\"" + errorAction + "\");");
    }

    public final void firePictureAddedEvent(Boolean available) {
        get_events_name(EVENTS.pictureAdded);
        webView.injectJavaScript("mraid.firePictureAdded(\""
                + available.toString() + "\");");
    }

    /**
     * MRAID 准备事件
     */
    public final void fireReadyEvent() {
        webView.injectJavaScript("mraid.fireReadyEvent(\"\");");
    }

    /**
     * 原生 对js 的调用
     * @param width
     * @param height
     */
    public final void fireSizeChangeEvent(int width, int height) {
        // The web view's scale is read again for each conversion, so both values use the scale in
        // effect at the time of the call.
        width = Utils.devicePixelToMraidPoint(width, webView.getScale());
        height = Utils.devicePixelToMraidPoint(height, webView.getScale());
        webView.injectJavaScript("mraid.fireSizeChangeEvent(" + String.valueOf(width) + ", " + String.valueOf(height) + ");");
    }

    public final void fireStateChangeEvent(final STATES state) {
        String stateName = MraidInterface.get_states_name(state);
        webView.injectJavaScript("mraid.fireStateChangeEvent(\"" + stateName + "\");");
    }

    public final void fireViewableChangeEvent(boolean isViewable) {
        // Sent as an unquoted JS boolean. setViewable sends the same value as a quoted string
        // instead.
        webView.injectJavaScript("mraid.fireViewableChangeEvent(" +
                String.valueOf(isViewable) + ");");
    }

    /**
     * Returns the instance that setDeviceFeatures last created, or null if it has not run yet.
     */
    public final synchronized DeviceFeatures getDeviceFeatures() {
        return this.deviceFeatures;
    }

    public final PLACEMENT_TYPES getPlacementType() {
        synchronized (this) {
            return adPlacementType;
        }
    }

    public final STATES getState() {
        synchronized (this) {
            return adState;
        }
    }

    public final synchronized void setCurrentPosition(int x, int y, int width,
                                                      int height) {
        // All four values are converted with the same scale, then passed to mraid as single-quoted
        // strings rather than numbers.
        x = Utils.devicePixelToMraidPoint(x, webView.getScale());
        y = Utils.devicePixelToMraidPoint(y, webView.getScale());
        width = Utils.devicePixelToMraidPoint(width, webView.getScale());
        height = Utils.devicePixelToMraidPoint(height, webView.getScale());
        webView.injectJavaScript("mraid.setCurrentPosition('" + String.valueOf(x) + "','" + String.valueOf(y) + "','" + String.valueOf(width) + "','" + String.valueOf(height) + "');");
    }

    /**
     * @param width
     * @param height
     * @param useCustomClose
     */
    public final synchronized void setDefaultExpandProperties(int width,
                                                              int height, String useCustomClose) {
        width = Utils.devicePixelToMraidPoint(width, webView.getScale());
        height = Utils.devicePixelToMraidPoint(height, webView.getScale());
        // useCustomClose is inserted as it is, between single quotes, after the two converted
        // sizes.
        webView.injectJavaScript("mraid.setDefaultExpandProperties('"
                + String.valueOf(width)
                + "','"
                + String.valueOf(height)
                + "','"
                + useCustomClose + "');");
    }

    public final synchronized void setDefaultPosition(int x, int y, int width,
                                                      int height) {
        // Same conversion and quoting as setCurrentPosition, but it reports the default position
        // instead of the current one.
        x = Utils.devicePixelToMraidPoint(x, webView.getScale());
        y = Utils.devicePixelToMraidPoint(y, webView.getScale());
        width = Utils.devicePixelToMraidPoint(width, webView.getScale());
        height = Utils.devicePixelToMraidPoint(height, webView.getScale());
        webView.injectJavaScript("mraid.setDefaultPosition('" + String.valueOf(x) + "','" + String.valueOf(y) + "','" + String.valueOf(width) + "','" + String.valueOf(height) + "');");
    }

    public final synchronized void setDefaultVP() {
        webView.injectJavaScript("mraid.setDefaultVP();");
    }

    /**
     * 将设备支持的功能 告知 mraid
     */
    public final synchronized void setDeviceFeatures() {
        // Builds a new DeviceFeatures from the context on every call and replaces the previous
        // one. The loop then sends one mraid.setSupports call for each FEATURES constant.
        deviceFeatures = new DeviceFeatures(context);
        String name;
        for (FEATURES feature : FEATURES.values()) {
            name = MraidInterface.get_features_name(feature);
            webView.injectJavaScript("mraid.setSupports(\"" + name + "\", "
                    + String.valueOf(deviceFeatures.isSupported(feature)) + ");");
        }
    }

    public final synchronized void setMaxSize(int spaceWidth, int spaceHeight) {
        // The available space is converted to MRAID points before it is sent, in the same way as
        // the other sizes.
        spaceWidth = Utils.devicePixelToMraidPoint(spaceWidth, webView.getScale());
        spaceHeight = Utils.devicePixelToMraidPoint(spaceHeight, webView.getScale());
        webView.injectJavaScript("mraid.setMaxSize('" + String.valueOf(spaceWidth) + "','" + String.valueOf(spaceHeight) + "');");
    }

    public final void setPlacementType(PLACEMENT_TYPES placementType) {
        synchronized (this) {
            // The field is stored and the script injected under one lock, so the local value and
            // the value sent to JS change together.
            adPlacementType = placementType;
            String name = get_placement_types_name(placementType);
            webView.injectJavaScript("mraid.setPlacementType(\"" + name + "\");");
        }
    }

    public final synchronized void setScreenSize(int parentWidth,
                                                 int parentHeight) {
        // The parent size is converted to points and sent as quoted strings, like setMaxSize.
        parentWidth = Utils.devicePixelToMraidPoint(parentWidth,
                webView.getScale());
        parentHeight = Utils.devicePixelToMraidPoint(parentHeight,
                webView.getScale());
        webView.injectJavaScript("mraid.setScreenSize('"
                + String.valueOf(parentWidth) + "','"
                + String.valueOf(parentHeight) + "');");
    }

    /**
     * 设置状态 
     * @param state
     */
    public final void setState(STATES state) {
        // The name is lowercased by get_states_name before it is sent to mraid.
        String value = MraidInterface.get_states_name(state);
        webView.injectJavaScript("mraid.setState(\"" + value + "\");");
        // The local state changes only after the script is injected, so a getState call in between
        // still returns the previous state.
        setStateInternal(state);
    }

    /**
     * 设置可见状态
     * @param isViewable
     */
    public final void setViewable(Boolean isViewable
    ) {
        // A null argument throws a NullPointerException here. A non-null value reaches mraid as
        // the string "true" or "false".
        String value = isViewable.toString();
        webView.injectJavaScript("mraid.setViewable(\"" + value + "\");");
    }
}
