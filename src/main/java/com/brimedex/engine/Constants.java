/*
 * Holds the numeric and string constants shared across the engine: time conversions, period and
 * export selectors, event and SLI sign codes, connection states, handler message codes, intent
 * actions and Bundle keys. createBundleWithData copies one ProtocolOutput into a Bundle under
 * those string keys. setTitlesTypes and isDuration turn the event codes LDW_EVT to SLI_EVT into
 * display labels. Several numeric families share values, so a code only has meaning together with
 * the family it was taken from.
 */
package com.brimedex.engine;

import android.os.Bundle;

/**
 * Constants values, used all over the project.
 */
public final class Constants {

    public static final long MILLIS_IN_DAY = 86400000L;
    /**
     * Evaluated in long arithmetic because MILLIS_IN_DAY is long, giving 604800000.
     */
    public static final long MILLIS_IN_WEEK = 7 * MILLIS_IN_DAY;
    /**
     * Milliseconds per hour, so a millisecond count is divided by it to get hours, e.g. 7200000 /
     * 3600000 = 2.
     */
    public static final int MILLIS_TO_HOURS = 3600000;
    public static final int MILLIS_TO_MINUTES = 60000;
    public static final int MILLIS_TO_SECONDS = 1000;

    // export data types
    public final static int TYPE_DAY = 0;
    /**
     * Values 0 to 3 overlap the period selectors below (TYPE_MONTH and LAST_WEEK are both 2), so
     * export types and periods must not be mixed.
     */
    public final static int TYPE_WEEK = 1;
    public final static int TYPE_MONTH = 2;
    public final static int TYPE_YEAR = 3;

    /**
     * Bundle keys used by createBundleWithData for the speed, headway and measurement fields.
     */
    public final static String HW_MEASUREMENT = "hw_measurement";
    public final static String SPEED = "speed";
    public final static String HEADWAY = "headway";

    /**
     * Period selectors numbered 0 to 6, with each LAST_ variant directly after its current period.
     */
    public final static int DAY = 0;
    public final static int WEEK = 1;
    public final static int LAST_WEEK = 2;
    public final static int MONTH = 3;
    public final static int LAST_MONTH = 4;
    public final static int YEAR = 5;
    public final static int LAST_YEAR = 6;

    /**
     * Event codes 1 to 5, declared out of numeric order; they are the case labels of
     * setTitlesTypes and isDuration.
     */
    public final static int LDW_EVT = 1;
    public final static int FCW_EVT = 2;
    public final static int SLI_EVT = 5;
    public final static int HMW_EVT = 3;
    public final static int PCW_EVT = 4;

    public static final int CHART_TITLE = 0;
    public static final int X_AXIS_TITLE = 1;
    public static final int Y_AXIS_TITLE = 2;

    /**
     * STOP_HMW takes 0, so a zeroed value reads as that state.
     */
    public static final int CIPV_HMW = 1;
    public static final int FAR_HMW = 2;
    public static final int CLOSE_HMW = 3;
    public static final int STOP_HMW = 0;

    /**
     * Bucket counts per period: 24 per day, 7 per week, 31 to hold the longest month, 12 per year.
     */
    public final static int DAY_SCALE = 24;
    public final static int WEEK_SCALE = 7;
    public final static int MONTH_SCALE = 31;
    public final static int YEAR_SCALE = 12;
    public final static double HMW_MIN = 0.9;

    /**
     * No SLI type in this list uses the value 2.
     */
    public static final int SLI_SPEED_SIGN_TYPE = 0;
    public static final int SLI_FADED_SPEED_SIGN_TYPE = 1;
    public static final int SLI_END_SPEED_SIGN_TYPE = 3;
    public static final int SLI_PRIMARY_TYPE = 4;
    public static final int SLI_SECONDARY_TYPE = 5;
    public static final int SLI_FADED_PRIMARY_TYPE = 6;
    public static final int SLI_FADED_SECONDARY_TYPE = 7;
    public static final int SLI_SUPP_TYPE = 8;
    public static final int SLI_FADED_SUPP_TYPE = 9;

    /**
     * Connection states. Together with STATE_IDLE to STATE_RECONNECT below, they form one
     * numbering from 0 to 11 with no duplicates, so a new state must take a free value. The STATE_
     * values reuse numbers from the BRIMEDEX_ codes (STATE_WIZARD_REQUIRED and
     * BRIMEDEX_REQUEST_CONNECT are both 6), so the two families must never be compared against
     * each other.
     */
    public static final int STATE_ERROR = 4;
    public static final int STATE_WIZARD_REQUIRED = 6;
    public static final int STATE_COULD_NOT_CONNECT = 8;
    public static final int STATE_BLUETOOTH_ERROR = 9;
    public static final int STATE_TIMEOUT_RECONNECTION = 10;
    public static final int STATE_CONNECTION_TIMEOUT = 11;
    public static final int EMPTY_FLAG = 0;

    /**
     * Message codes must stay distinct from every other BRIMEDEX_ code in this class.
     */
    public static final int UPDATE_DATABASE = 63;
    /**
     * This block continues from UPDATE_DATABASE at 63 and sits above the msg.what block at 48 to
     * 55, so the two ranges do not collide.
     */
    public static final int BRIMEDEX_ROTATING = 64;
    public static final int BRIMEDEX_ACK_ROTATING = 65;
    public static final int BRIMEDEX_SHOW_WIDGET = 66;
    public static final int BRIMEDEX_HIDE_WIDGET = 67;

    // msg.what
    public static final int BRIMEDEX_UPDATE_VOLUME = 49;
    /**
     * The event message block runs from 48 to 55, with 48 declared after 49.
     */
    public static final int BRIMEDEX_EVENT_NOTIFICATION = 48;
    public static final int BRIMEDEX_LDW_EVT = 50;
    public static final int BRIMEDEX_HMW_EVT = 51;
    public static final int BRIMEDEX_SLI_EVT = 52;
    public static final int BRIMEDEX_PCW_EVT = 53;
    public static final int BRIMEDEX_FCW_EVT = 54;
    public static final int BRIMEDEX_FLA_STATE = 55;

    // events messages
    public static final String FLA = "fla";
    /**
     * Most of these strings are also the Bundle keys written by createBundleWithData, so renaming
     * one changes what a receiver must look up.
     */
    public static final String LDW = "ldw";
    public static final String FCW = "fcw";
    public static final String PED_FCW = "ped_fcw";
    public static final String PED_DZ = "ped_dz";
    public static final String SLI_PRIMARY = "sli_primary";
    public static final String SLI_SECONDARY = "sli_secondary";
    public static final String SLI_SUPP = "sli_supp";
    public static final String SLI_PRIMARY_VALUE = "sli_primary_value";
    public static final String SLI_SECONDARY_VALUE = "sli_secondary_value";
    public static final String SLI_PRIMARY_MODE = "sli_primary_mode";
    public static final String SLI_SECONDARY_MODE = "sli_secondary_mode";
    public static final String SLI_SUPP_MODE = "sli_supp_mode";
    public static final String HW = "hw";
    public static final String VOLUME = "volume";
    public static final String CLOSE_APP_ACTION = "android.intent.action.close.app.action";
    public static final String VISIBILITY = "visibility";
    public static final String ERROR = "error";
    public static final String BRIMEDEX_DEVICE_SETTINGS_ACTION =
            "brimedex.intent.action.settings";

    public static final String BRIMEDEX_DEVICE_CONNECTION_ACTION =
            "android.intent.action.connect2Brimedex_with_mac";
    /**
     * Requests and their responses take consecutive values from 6 to 24.
     */
    public static final int BRIMEDEX_REQUEST_CONNECT = 6;
    public static final int BRIMEDEX_RESPONSE_CONNECT_CONNECTING = 7;
    public static final int BRIMEDEX_RESPONSE_CONNECT_OK = 8;
    public static final int BRIMEDEX_RESPONSE_CONNECT_ERROR = 9;
    public static final int BRIMEDEX_REQUEST_DISCONNECT = 10;
    public static final int BRIMEDEX_RESPONSE_DISCONNECT_OK = 11;
    public static final int BRIMEDEX_RESPONSE_DISCONNECT_ERROR = 12;
    public static final int BRIMEDEX_RESPONSE_CONNECTION_LOST = 13;

    public static final int BRIMEDEX_REQUEST_STATE = 14;
    public static final int BRIMEDEX_RESPONSE_STATE = 15;
    public static final int BRIMEDEX_RESPONSE_STATE_IDLE = 16;
    public static final int BRIMEDEX_RESPONSE_STATE_CONNECTING = 17;
    public static final int BRIMEDEX_RESPONSE_STATE_DISCONNECTING = 18;
    public static final int BRIMEDEX_RESPONSE_STATE_CONNECTED = 19;
    public static final int BRIMEDEX_RESPONSE_STATE_ERROR = 20;
    public static final int BRIMEDEX_RESPONSE_STATE_DISCONNECTED = 21;
    public static final int BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED = 22;
    public static final int BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_YES = 23;
    public static final int BRIMEDEX_RESPONSE_STATE_WIZARD_REQUIRED_NO = 24;
    /**
     * A separate range, 768 to 773, plus 819 for the retry case, kept clear of the 6 to 37 codes.
     */
    public static final int BRIMEDEX_DEVICE_CONNECT_REQUEST = 768;
    public static final int BRIMEDEX_DEVICE_CONNECTED_OK = 769;
    public static final int BRIMEDEX_DEVICE_DISCONNECTED_OK = 770;
    public static final int BRIMEDEX_DEVICE_CONNECTION_ERROR = 771;
    public static final int BRIMEDEX_DISCONNECT_REQUEST = 772;
    public static final int BRIMEDEX_DEVICE_CONNECTING = 773;
    public static final int BRIMEDEX_DEVICE_CONNECTION_ERROR_RETRY = 819;

    /**
     * Request and response pairs continue at 32 to 37, above the 6 to 24 range.
     */
    public static final int BRIMEDEX_REQUEST_RECONNECT = 32;
    public static final int BRIMEDEX_RESPONSE_RECONNECT = 33;

    public static final int BRIMEDEX_REQUEST_SETTINGS = 34;
    public static final int BRIMEDEX_RESPONSE_SETTINGS = 35;

    public static final int BRIMEDEX_REQUEST_STATISTICS = 36;
    public static final int BRIMEDEX_RESPONSE_STATISTICS = 37;

    /**
     * These fill the gaps left by the STATE_ values above, completing the range 0 to 11.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_DISCONNECTED =5;
    public static final int STATE_RECONNECT = 7;

    /**
     * Copies 20 fields: speed and headway go in as floats, and the other 18 as ints under this
     * class's keys, so a receiver must use getFloat for SPEED and HEADWAY and getInt for the rest.
     * A null Data throws NullPointerException on the first read.
     */
    public static Bundle createBundleWithData(ProtocolOutput Data) {
        Bundle lclData = new Bundle();

        lclData.putFloat(SPEED, Data.speed);
        lclData.putFloat(HEADWAY, Data.headway);
        lclData.putInt(SLI_PRIMARY_VALUE, Data.sli_primary_value);
        lclData.putInt(SLI_SECONDARY_VALUE, Data.sli_secondry_value);
        lclData.putInt(Constants.FLA, Data.fla);
        lclData.putInt(Constants.LDW, Data.ldw);
        lclData.putInt(HW, Data.hw);
        lclData.putInt(HW_MEASUREMENT, Data.hw_measurement);
        lclData.putInt(FCW, Data.fcw);
        lclData.putInt(PED_DZ, Data.ped_dz);
        lclData.putInt(PED_FCW, Data.ped_fcw);
        lclData.putInt(SLI_PRIMARY, Data.sli_primary);
        lclData.putInt(SLI_SECONDARY, Data.sli_secondry);
        lclData.putInt(SLI_SUPP, Data.sli_supp);
        lclData.putInt(SLI_PRIMARY_MODE, Data.sli_primary_mode);
        lclData.putInt(SLI_SECONDARY_MODE, Data.sli_secondry_mode);
        lclData.putInt(SLI_SUPP_MODE, Data.sli_supp_mode);
        lclData.putInt(VISIBILITY, Data.visibility);
        lclData.putInt(VOLUME, Data.volume);
        lclData.putInt(ERROR, Data.error);

        return lclData;
    }

    /**
     * Maps an event code to its chart title; with no default branch, any other code, such as 0 or
     * 6, returns an empty string.
     */
    public static String setTitlesTypes(int event) {

        String title = "";

        switch (event) {
            case LDW_EVT:
                title = "Lane Departure";
                break;

            case FCW_EVT:
                title = "Forward Collision";
                break;

            case HMW_EVT:
                title = "Headway Monitoring";
                break;

            case PCW_EVT:
                title = "Pedestrian";
                break;

            case SLI_EVT:
                title = "Speed Violation";
                break;
        }

        return title;
    }
    /**
     * Picks the axis label for an event code: a count label for LDW, FCW and PCW and a duration
     * label for HMW and SLI. The strings differ slightly between cases ("Events" or "Event",
     * trailing space), so callers must compare them exactly. Unknown codes return an empty string.
     */
    public static String isDuration(int event) {

        String title = "";

        switch (event) {
            case LDW_EVT:
                title = "Events Counter";
                break;

            case FCW_EVT:
                title = "Event Counter";
                break;

            case HMW_EVT:
                title = "Event Duration ";
                break;

            case PCW_EVT:
                title = "Events Counter";
                break;

            case SLI_EVT:
                title = "Event Duration ";
                break;
        }

        return title;
    }
}
