/*
 * Lets the user choose which driving warnings the floating widget shows and stores each choice as
 * a boolean in the "app_prefs" shared preferences. onCreate inflates the preference screen, hooks
 * the two list listeners and fills the controls from defaults or from storage; onResume refreshes
 * the list summaries and the master switch; onPause writes everything back through
 * savePreferences, which also derives "show_float_widget_main". The two summary builders also set
 * the boolean fields that savePreferences persists, so a list change reaches storage only by
 * passing through them. The master switch's click listener rewrites every stored warning to its
 * default or to off.
 */
package com.brimedex.medisplay.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.brimedex.medisplay.R;

public class WidgetSettingsActivity extends PreferenceActivity {

    /**
     * Option values of the HMW and traffic-sign lists; the load methods also pass them to
     * setValueIndex, so each list's entries must sit in this value order (HMW red-only is value 2
     * and also index 2).
     */
    private static final int HMW_OFF = 0;
    private static final int HMW_FULL = 1;
    private static final int HMW_RED_ONLY = 2;
    private static final int SLI_OFF = 0;
    private static final int SLI_ONLY = 1;
    private static final int TSR_SLI = 2;
    /**
     * Indexes into mValues, one per warning checkbox.
     */
    private static final int FCW = 0;
    private static final int LDW = 1;
    private static final int PCW = 2;
    private static final int FLA = 3;
    private SharedPreferences mPrefs = null;
    private boolean isReset;
    private boolean mIsWidgetTurnedOn;
    private CheckBoxPreference mWidgetsEnabledChk = null;
    private ListPreference mSliSetting = null;
    private ListPreference mHmwSetting = null;
    /**
     * List flags, set by the summary builders and the load methods and written by savePreferences;
     * after each summary call at most one flag of each pair is true.
     */
    private boolean isSliEnabled;
    private boolean isTsrEnabled;
    private boolean isHmwFullEnabled;
    private boolean isHmwRedOnlyEnabled;
    /**
     * Checkbox states for FCW, LDW, PCW and FLA; created by either load method in onCreate, and
     * savePreferences needs it to exist.
     */
    private boolean[] mValues;
    private PreferenceCategory widgetItemsCategory = null;
    /**
     * Traffic sign setting change listener. Stores the new value and
     * updates the summary.
     */
    private Preference.OnPreferenceChangeListener sliSettingChangeListener =
            new Preference.OnPreferenceChangeListener() {
                // getTrafficSignWarningSummary also sets isSliEnabled and isTsrEnabled from the
                // parsed value, which is how the new choice reaches savePreferences.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mSliSetting.setValue((String) newValue);
                    int option = Integer.parseInt(mSliSetting.getValue());
                    mSliSetting.setSummary(getTrafficSignWarningSummary(option));
                    return true;
                }
            };

    /**
     * HMW setting change listener. Stores the new value and updates the
     * summary.
     */
    private Preference.OnPreferenceChangeListener hmwSettingChangeListener =
            new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // getHmwWarningSummary likewise sets the two HMW flags that savePreferences
                    // stores.
                    mHmwSetting.setValue((String) newValue);
                    int option = Integer.parseInt(mHmwSetting.getValue());
                    mHmwSetting.setSummary(getHmwWarningSummary(option));
                    return true;
                }
            };

    /**
     * Preferences activity create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.widget_settings_activity);

        // mPrefs is the one "app_prefs" store that every load and save in this screen reads or
        // writes.
        mPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        mIsWidgetTurnedOn = mPrefs.getBoolean("show_float_widget_main",true);
        isReset = getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("isReset",false);
        mSliSetting = (ListPreference) findPreference("sli_settings");
        mSliSetting.setOnPreferenceChangeListener(sliSettingChangeListener);
        mHmwSetting = (ListPreference) findPreference("hmw_settings");
        mHmwSetting.setOnPreferenceChangeListener(hmwSettingChangeListener);

        // A true isReset flag is cleared first, so the reset applies once; the controls then show
        // defaults, which reach storage only when onPause saves.
        if (isReset) {
            getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("isReset",false).commit();
            loadDefaultSettings();
        } else {
            loadUserSettings();
        }
    }

    /**
     * Called when widget preferences screen is ready to be displayed on
     * the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Setup the initial values.
        int option = Integer.parseInt(mSliSetting.getValue());
        mSliSetting.setSummary(getTrafficSignWarningSummary(option));

        option = Integer.parseInt(mHmwSetting.getValue());
        mHmwSetting.setSummary(getHmwWarningSummary(option));

        mWidgetsEnabledChk = (CheckBoxPreference) findPreference("show_float_widget_main");
        // Read again here, as onPause may have stored it off; true when nothing is stored yet.
        mIsWidgetTurnedOn = mPrefs.getBoolean("show_float_widget_main", true);
        mWidgetsEnabledChk.setChecked(mIsWidgetTurnedOn);
        mWidgetsEnabledChk.setOnPreferenceClickListener(widgetSwitchClickListener);

        widgetItemsCategory = (PreferenceCategory) findPreference("floating_widget_items");
        // Item controls are greyed out while the master switch is off.
        widgetItemsCategory.setEnabled(mIsWidgetTurnedOn);

    }

    /**
     * Builds the strings for the HMW warning list.
     */
    private String getHmwWarningSummary(int option) {
        // Maps an HMW list value to its summary and sets isHmwFullEnabled and isHmwRedOnlyEnabled
        // to match; any value other than HMW_FULL or HMW_RED_ONLY, including HMW_OFF, counts as
        // off.
        String summary = null;
        switch (option) {
        case HMW_FULL:
            isHmwFullEnabled = true;
            isHmwRedOnlyEnabled = false;
            summary = getString(R.string.brimedex_widget_hmw_notification_summary);
            break;
        case HMW_RED_ONLY:
            isHmwFullEnabled = false;
            isHmwRedOnlyEnabled = true;
            summary = getString(R.string.brimedex_widget_hmw_red_only_notification_summary);
            break;
        default:
            isHmwFullEnabled = false;
            isHmwRedOnlyEnabled = false;
            summary = getString(R.string.brimedex_widget_signs_warnings_disabled_summ);
            break;
        }
        return summary;
    }

    /**
     * Builds the strings for the traffic sign warning list.
     */
    private String getTrafficSignWarningSummary(int option) {
        // Maps a sign list value to its summary and sets isSliEnabled and isTsrEnabled to match;
        // any value other than SLI_ONLY or TSR_SLI, including SLI_OFF, turns both off.
        String summary = null;
        switch (option) {
        case SLI_ONLY:
            isSliEnabled = true;
            isTsrEnabled = false;
            summary = getString(R.string.brimedex_widget_sli_notification_summary);
            break;

        case TSR_SLI:
            isSliEnabled = false;
            isTsrEnabled = true;
            summary = getString(R.string.brimedex_widget_tsr_notification_summary);
            break;

        default:
            isSliEnabled = false;
            isTsrEnabled = false;
            summary = getString(R.string.brimedex_widget_signs_warnings_disabled_summ);
            break;
        }
        return summary;
    }

    /**
     * Called when leaving the widget settings screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Writes the current controls back every time the screen leaves the foreground.
        savePreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadDefaultSettingForSli() {
        int option;
        String summary;

        // Fixed defaults of speed-limit only, so the SLI_ONLY branch runs and the list shows index
        // 1.
        isSliEnabled = true;
        isTsrEnabled = false;

        if (isTsrEnabled == true) {
            option = TSR_SLI;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        } else if (isSliEnabled == true) {
            option = SLI_ONLY;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        } else {
            option = SLI_OFF;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        }

        mSliSetting.setSummary(summary);
    }

    private void loadUserSettingForSli() {
        int option;
        String summary;

        // TSR is checked first, so when both stored flags are true the list shows TSR_SLI and the
        // summary builder clears isSliEnabled; with nothing stored, SLI on and TSR off select
        // SLI_ONLY.
        isSliEnabled = mPrefs.getBoolean("show_floating_sli", true);
        isTsrEnabled = mPrefs.getBoolean("show_flaoting_tsr", false);

        if (isTsrEnabled == true) {
            option = TSR_SLI;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        } else if (isSliEnabled == true) {
            option = SLI_ONLY;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        } else {
            option = SLI_OFF;
            mSliSetting.setValueIndex(option);
            summary = getTrafficSignWarningSummary(option);
        }

        mSliSetting.setSummary(summary);
    }

    private void loadDefaultSettingForHmw() {
        int option;
        String summary;

        // Fixed defaults of red-only, so the HMW_RED_ONLY branch runs and the list shows index 2.
        isHmwFullEnabled = false;
        isHmwRedOnlyEnabled = true;

        if (isHmwFullEnabled == true) {
            option = HMW_FULL;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        } else if (isHmwRedOnlyEnabled == true) {
            option = HMW_RED_ONLY;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        } else {
            option = HMW_OFF;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        }

        mHmwSetting.setSummary(summary);
    }

    private void loadUserSettingForHmw() {
        int option;
        String summary;

        // Full HMW takes precedence when both stored flags are true; with nothing stored, red-only
        // is chosen.
        isHmwFullEnabled = mPrefs.getBoolean("show_floating_hmw" , false);
        isHmwRedOnlyEnabled = mPrefs.getBoolean("show_floating_hmw_red_only", true);

        if (isHmwFullEnabled == true) {
            option = HMW_FULL;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        } else if (isHmwRedOnlyEnabled == true) {
            option = HMW_RED_ONLY;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        } else {
            option = HMW_OFF;
            mHmwSetting.setValueIndex(option);
            summary = getHmwWarningSummary(option);
        }

        mHmwSetting.setSummary(summary);
    }

    private void loadDefaultSettings() {
        // A fresh all-false mValues matches the four boxes unchecked below, while the list methods
        // set their own flags.
        mValues = new boolean[4];
        loadDefaultSettingForSli();
        loadDefaultSettingForHmw();

        ((CheckBoxPreference) findPreference("show_floating_fcw")).setChecked(false);
        ((CheckBoxPreference) findPreference("show_floating_pcw")).setChecked(false);
        ((CheckBoxPreference) findPreference("show_floating_fla")).setChecked(false);
        ((CheckBoxPreference) findPreference("show_floating_ldw")).setChecked(false);
    }


    private void loadUserSettings() {
        mValues = new boolean[4];
        loadUserSettingForSli();
        loadUserSettingForHmw();

        // Each stored flag, false when missing, sets both its mValues slot and its checkbox.
        mValues[FCW] = mPrefs.getBoolean("show_floating_fcw", false);
        ((CheckBoxPreference) findPreference("show_floating_fcw")).setChecked(mValues[FCW]);

        mValues[PCW] = mPrefs.getBoolean("show_floating_pcw", false);
        ((CheckBoxPreference) findPreference("show_floating_pcw")).setChecked(mValues[PCW]);

        mValues[FLA] = mPrefs.getBoolean("show_floating_fla", false);
        ((CheckBoxPreference) findPreference("show_floating_fla")).setChecked(mValues[FLA]);

        mValues[LDW] = mPrefs.getBoolean("show_floating_ldw", false);
        ((CheckBoxPreference) findPreference("show_floating_ldw")).setChecked(mValues[LDW]);

    }

    private void savePreferences() {

        SharedPreferences.Editor editor = mPrefs.edit();


        // Each put is committed at once; the list flags come from the last summary build, while
        // the checkbox values are read back from the controls below.
        editor.putBoolean("show_floating_hmw", isHmwFullEnabled).commit();
        editor.putBoolean("show_floating_hmw_red_only", isHmwRedOnlyEnabled).commit();
        editor.putBoolean("show_floating_sli", isSliEnabled).commit();
        editor.putBoolean("show_flaoting_tsr", isTsrEnabled).commit();
        mValues[FCW] =
                ((CheckBoxPreference) findPreference("show_floating_fcw")).isChecked();
        editor.putBoolean("show_floating_fcw", mValues[FCW]).commit();
        editor.putBoolean("show_flaoting_tsr", isTsrEnabled).commit();

        mValues[PCW] =
                ((CheckBoxPreference) findPreference("show_floating_pcw")).isChecked();
        editor.putBoolean("show_floating_pcw", mValues[PCW]).commit();

        mValues[FLA] =
                ((CheckBoxPreference) findPreference("show_floating_fla")).isChecked();
        editor.putBoolean("show_floating_fla", mValues[FLA]).commit();

        mValues[LDW] =
                ((CheckBoxPreference) findPreference("show_floating_ldw")).isChecked();
        editor.putBoolean("show_floating_ldw", mValues[LDW]).commit();

        // Any checked warning box sets the master flag true and ends the save; every warning key
        // has already been written by then.
        for (boolean value : mValues) {
            if (value == true) {
                editor.putBoolean("show_float_widget_main", true).commit();
                return;
            }
        }

        // With no box checked, the master flag follows the list flags: HMW red-only with every box
        // clear stores true, and all warnings off stores false.
        if (isHmwFullEnabled == false && isHmwRedOnlyEnabled == false &&
            isSliEnabled == false  && isTsrEnabled == false){

            editor.putBoolean("show_float_widget_main", false).commit();
        }
        else {
            editor.putBoolean("show_float_widget_main", true).commit();
        }
    }

    
     /**
      * Writes the default set (HMW red-only, speed-limit on, TSR and all four boxes off) in one
      * commit, then sets the controls to the same defaults.
      */
     private void enableDefaultlWidgets() {

        //get shared preferences
        SharedPreferences lPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor lEdit  = lPrefs.edit();

        //put widget preferences with default values
        lEdit.putBoolean("show_floating_hmw", false);
        lEdit.putBoolean("show_floating_hmw_red_only", true);
        lEdit.putBoolean("show_floating_sli", true);
        lEdit.putBoolean("show_floating_fcw", false);
        lEdit.putBoolean("show_flaoting_tsr", false);
        lEdit.putBoolean("show_floating_pcw", false);
        lEdit.putBoolean("show_floating_fla", false);
        lEdit.putBoolean("show_floating_ldw", false);
        lEdit.commit();

        loadDefaultSettings();
    }

     /**
      * Stores every warning as off, then reloads the controls from storage, so both lists show
      * their off option and every box is cleared.
      */
     private void disableAlltWidgets() {

         //get shared preferences
         SharedPreferences lPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
         SharedPreferences.Editor lEdit  = lPrefs.edit();

         //turn off all widget preferences
         lEdit.putBoolean("show_floating_hmw", false).commit();
         lEdit.putBoolean("show_floating_hmw_red_only", false).commit();
         lEdit.putBoolean("show_floating_sli", false).commit();
         lEdit.putBoolean("show_floating_fcw", false).commit();
         lEdit.putBoolean("show_flaoting_tsr", false).commit();
         lEdit.putBoolean("show_floating_pcw", false).commit();
         lEdit.putBoolean("show_floating_fla", false).commit();
         lEdit.putBoolean("show_floating_ldw", false).commit();
         loadUserSettings();
     }

    private Preference.OnPreferenceClickListener widgetSwitchClickListener = new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {

            // Reads the switch's current state and enables or greys out the item controls to match
            // it.
            mIsWidgetTurnedOn = mWidgetsEnabledChk.isChecked();
            widgetItemsCategory.setEnabled(mIsWidgetTurnedOn); 
            if(mIsWidgetTurnedOn)       
                enableDefaultlWidgets();
            else{
                // Turning the widget off also clears isReset.
                getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("isReset",false).commit();
                disableAlltWidgets();
            }  
            // Stores the master flag now; savePreferences in onPause recomputes it from the
            // controls and reaches the same value, true after the defaults (speed-limit on) and
            // false after everything is turned off.
            getSharedPreferences("app_prefs",
                                 MODE_PRIVATE).edit().putBoolean("show_float_widget_main",
                                                                 mIsWidgetTurnedOn).commit();

            return false;
        }

    };

}
