/*
 * Holds values shared by the service: widget event message codes, preference file and key names
 * with their defaults, reasons for writing drive data, a measurement-unit enum, and a helper that
 * flattens a ProtocolOutput into a Bundle. ClientsHandler compares the widget event codes against
 * msg.what, reads the app preferences for settings, and broadcasts the helper's bundle to every
 * client.
 */
package com.brimedex.medisplay.srv;

import android.os.Bundle;

import com.brimedex.medisplay.protocol.ProtocolOutput;

/**
 * This class manage all constants using in main Service and include common class
 * function's to help bundle protocol output
 *
 */
public final class Constants {
    /**
     * The widget event codes here share one msg.what space with the request codes in
     * ClientsHandler's switch, so each must differ from the others it handles.
     */
    public static final int CLEAR_ALL_WIDGET_EVENTS = 22991100;
    public static final int FLA_WIDGET_EVENT = 22990011;
    public static final int FCW_WIDGET_EVENT = 22110099;
    public static final int HMW_WIDGET_EVENT = 11220099;
    public static final int LDW_WIDGET_EVENT = 11229900;
    public static final int PCW_WIDGET_EVENT = 99112200;
    public static final int SLI_WIDGET_EVENT = 22119900;


    /**
     * Start on boot is on unless the stored preference under START_ON_BOOT_KEY says otherwise.
     */
    public static final boolean START_ON_BOOT_DEFAULT_VAL = true;
    public static final String START_ON_BOOT_KEY = "start_on_boot";

    /**
     * Preference file name; ClientsHandler reads isKph and sign_style from it when opening
     * settings.
     */
    public static final String APP_PREFS = "app_prefs";
    public static final String SHOW_FLOATING_WIDGET_MAIN = "show_float_widget_main";
    public static final String SHOW_FLOATING_WIDGET_MAIN_JUST_TURNED_ON = "show_float_widget_main_just_turned";
    public static final String SHOW_FLOATING_WIDGET_ITEMS = "floating_widget_items";
    /****************************
     * SHOW_FLOATING_WIDGET global setting*
     ****************************/
    public static final String SHOW_FLOATING_FLA = "show_floating_fla";
    public static final String SHOW_FLOATING_FCW = "show_floating_fcw";
    public static final String SHOW_FLOATING_HMW = "show_floating_hmw";
    public static final String SHOW_FLOATING_LDW = "show_floating_ldw";
    public static final String SHOW_FLOATING_PCW = "show_floating_pcw";
    public static final String SHOW_FLOATING_SLI = "show_floating_sli";
    /**
     * Saved values sit under this exact string, so it must stay as written to keep existing
     * settings.
     */
    public static final String SHOW_FLOATING_TSR = "show_flaoting_tsr";
    public static final String SHOW_FLOATING_HMW_RED_ONLY = "show_floating_hmw_red_only";
    /**
     * Defaults for the keys above: only the main widget, SLI and red-only HMW start on.
     */
    public static final boolean DEFAULT_FLOATING_FLA_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_WIDGET_MAIN_ON = true;
    public static final boolean DEFAULT_FLOATING_FCW_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_HMW_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_LDW_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_SLI_VAL_ON = true;
    public static final boolean DEFAULT_FLOATING_PCW_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_TSR_VAL_ON = false;
    public static final boolean DEFAULT_FLOATING_HMW_RED_ONLY_VAL_ON = true;

    public static final int MINIMAL_HMW_SPEED = 30;

    /**
     * Reasons passed when drive data is written out.
     */
    public static final int TIMER_DUMP = 0;
    public static final int ROUND_HOUR_DUMP = 1;
    public static final int SHUTDOWN_DUMP = 2;
    /**
     * Used by the statistics request when a drive is in progress.
     */
    public static final int MANUAL_DUMP = 3;

    /**
     * Maps the stored integer ids 0 to 2 to units and back again.
     */
    public static enum MeasurementUnits {
        /**
         * create enum values
         */
        NO_SET_UNITS(0), KPH_MEASUREMENT_UNITS(1), MILES_MEASUREMENT_UNITS(2);

        /**
         * enum id value
         */
        int mValue;

        /**
         * Create enum
         *
         * @param val enum constant
         */
        private MeasurementUnits(int val) {
            mValue = val;
        }

        /**
         *
         * @param pVal value
         * @return enum with value
         */
        public static MeasurementUnits setMeasurementUints(final int pVal) {
            // Values outside 0 to 2 reach the default case and keep NO_SET_UNITS; for example,
            // setMeasurementUints(5) returns NO_SET_UNITS.
            MeasurementUnits measurementUnits = NO_SET_UNITS;
            switch (pVal) {
                case 0:
                    measurementUnits = NO_SET_UNITS;
                    break;
                case 1:
                    measurementUnits = KPH_MEASUREMENT_UNITS;
                    break;
                case 2:
                    measurementUnits = MILES_MEASUREMENT_UNITS;
                    break;
                default:
                    break;
            }
            return measurementUnits;
        }

        /**
         *
         * @return enum key value
         */
        public int getMeasurementUnitsId() {
            // Inverse of setMeasurementUints for ids 0 to 2.
            return mValue;
        }
    }

    /**
     *
     * @param pData ProtocolOutput data Object
     * @return Bundle that include all ProtocolOutput data
     */
    public static Bundle createBundleWithData(final ProtocolOutput pData) {
        // Returns a new Bundle on each call; pData must not be null, or the first field read
        // throws a NullPointerException.
        Bundle bundle = new Bundle();
        // all Brimedex data
        bundle.putFloat("speed", pData.speed);
        bundle.putFloat("headway", pData.headway);
        bundle.putInt("sli_primary_value",
                pData.sli_primary_value);
        // Source fields spelled sli_secondry are stored under keys spelled sli_secondary, which is
        // what receivers read.
        bundle.putInt("sli_secondary_value",
                pData.sli_secondry_value);
        // =================================================================================/
        // all flags
        bundle.putInt("fla", pData.fla);
        bundle.putInt("ldw", pData.ldw);
        bundle.putInt("hw", pData.hw);
        bundle.putInt("hw_measurement", pData.hw_measurement);
        bundle.putInt("fcw", pData.fcw);
        bundle.putInt("ped_dz", pData.ped_dz);
        bundle.putInt("ped_fcw", pData.ped_fcw);
        bundle.putInt("sli_primary", pData.sli_primary);
        bundle.putInt("sli_secondary", pData.sli_secondry);
        bundle.putInt("sli_supp", pData.sli_supp);
        // =================================================================================/
        // all modes
        bundle.putInt("sli_primary_mode", pData.sli_primary_mode);
        bundle.putInt("sli_secondary_mode",
                pData.sli_secondry_mode);
        bundle.putInt("sli_supp_mode", pData.sli_supp_mode);
        bundle.putInt("visibility", pData.visibility);
        // =================================================================================/
        bundle.putInt("volume", pData.volume);
        // The device error code is sent with every update, so clients can see it without a
        // separate request.
        bundle.putInt("error", pData.error);
        // =================================================================================/

        return bundle;

    }
}
