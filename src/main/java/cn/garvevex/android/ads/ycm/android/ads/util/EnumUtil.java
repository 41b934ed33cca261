/*
 * Groups enums whose constants name calendar-event parameters, events, expand, resize and
 * orientation properties, device features, placement types, close-button positions and view
 * states.
 */
package cn.garvevex.android.ads.ycm.android.ads.util;

public class EnumUtil {

    public EnumUtil() {
    }

    /**
     * ordinal() and compareTo follow declaration order, so reordering or inserting constants in
     * any enum here changes those values.
     */
    public enum CALENDAR_EVENT_PARAMETERS {
        description, location, summary, start, end;
    }

    public enum EVENTS {
        ready, error, stateChange, viewableChange, calendarAddedEvent, pictureAdded, sizeChange;
    }

    public enum EXPAND_PROPERTIES {
        width, height, useCustomClose, isModal
    }

    public enum FEATURES {
        sms, tel, calendar, storePicture, inlineVideo;
    }

    public enum FORCE_ORIENTATION_PROPERTIES {
        portrait, landscape, none
    }

    public enum ORIENTATION_PROPERTIES {
        allowOrientationChange, forceOrientation
    }

    public enum PLACEMENT_TYPES {
        inline, interstitial
    }

    public enum RESIZE_CUSTOM_CLOSE_POSITION {
        top_left, top_right, top_center, center, bottom_left, bottom_right, bottom_center
    }

    public enum RESIZE_PROPERTIES {
        width, height, customClosePosition, offsetX, offsetY, allowOffscreen
    }

    public enum STATES {
        /**
         * DEFAULT is in upper case because default is a Java keyword and cannot be a constant
         * name, while the other states stay lower case.
         */
        loading, DEFAULT, expanded, resized, hidden;
    }
}
