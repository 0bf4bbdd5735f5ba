/*
 * Builds a list of device settings from the launching intent's extras and lets the user change
 * them. setTicks turns each setting key's tick arrays into a SettingTicks row and then appends
 * five fixed rows. SettingsListAdapter draws these as plain, checkbox or widget rows. Row taps
 * handled by the list open a single-choice dialog from buildDialog, whose Save calls
 * saveSpeedUnits or saveSetting to record the choice in data, in app_prefs and in
 * ProtocolSettings, and then broadcasts data.
 */
package com.brimedex.medisplay.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.protocol.ProtocolSettings;
import com.brimedex.medisplay.srv.Constants;
import com.brimedex.medisplay.utils.SettingTicks;
import com.brimedex.medisplay.srv.BrimedexService;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen built from the setting values passed in as extras. Each row opens a
 * single-choice dialog or toggles a checkbox. A dialog's Save broadcasts the gathered changes with
 * action "brimedex.intent.action.settings".
 */
public class NewSettings extends Activity {
	/**
	 * Used both as the app_prefs key for the stored sign style and as the extra key that
	 * saveSetting broadcasts for the signs row.
	 */
	public static final String SIGN_STYLE_KEY = "sign_style";
	/**
	 * Extra key read in setTicks for the current unit, where true means kilometres, and written
	 * back by saveSpeedUnits.
	 */
	public static final String SPEED_UNITS_KEY = "kph";
	public static final String NOTIFICATION_BAR_KEY = "mobieleye_notification_indicator_key";
	public static final String WIDGET_KEY = "mobieleye_widget_indicator_key";
	private static final String USER_SPEED_SIGNS_TYPES_CHANGE_KEY = "user_speed_signs_type";
	private static final String USER_SPEED_UNITS_CHANGE_KEY = "user_speed_units";
	/**
	 * IDs 0 to 6 are positions in SETTING_STRINGS; the fixed-row IDs 7 to 11 continue that
	 * numbering into mSettingsItems.
	 */
	private static final int SPEED_SIGNS_TYPE_ID = 8;
	/**
	 * Position of "fla" in SETTING_STRINGS; that setting gets a row only when it has at least two
	 * real ticks.
	 */
	private static final int FLA_SETTING_INDEX = 4;
	/**
	 * Distance from the end of the list back to the "sli" row; it has no link to
	 * SPEED_UNITS_MEASUREMENT despite the same value.
	 */
	private static final int SPEED_SLI_OFFSET = 7;
	private static final int SPEED_UNITS_MEASUREMENT = 7;
	private static final int NOTIFICATION_BAR_INDICATOR_ID = 9;
	private static final int WIDGET_INDICATOR_ID = 10;
	private static final int START_ON_BOOT_ID = 11;
	/**
	 * These values equal the positions of the EU and US entries in the signs dialog, so a chosen
	 * index can be stored and passed on directly.
	 */
	public static final int EU_SIGN_STYLE = 0;
	public static final int US_SIGN_STYLE = 1;
	public static final int DEFAULT_SIGN_STYLE = EU_SIGN_STYLE;

	/**
	 * Extras key prefixes for the device settings; each position is also the row's setting ID and
	 * indexes mSettingsItems for its display name.
	 */
	static String[] SETTING_STRINGS = { "vol", "hmw", "ldw", "ped", "fla",
			"sli", "vb" };

	/**
	 * One builder is reused for every dialog, so each buildDialog call overwrites the title,
	 * buttons and items set by the previous one.
	 */
	AlertDialog.Builder builder;
	private ListView mSettingsList;
	/**
	 * Rows in display order; filled once by setTicks before the adapter is created and not resized
	 * afterwards.
	 */
	List<SettingTicks> mSettingsTicks = new ArrayList<SettingTicks>();	
	private SettingsListAdapter mListAdapter;
	private String[] mKey;
	private boolean mShowDisconnectedIcon;
	private boolean mWidgetEnabled;
	private int mCurrentSpeedSignsType;

	/**
	 * selectedValueIndex is shared between the dialog's choice handler and its Save handler.
	 */
	int newValueIndex, selectedValueIndex;
	private final String[] speedUnits = { "Kilometers", "Miles" };
	/**
	 * Grows for the life of the activity: extras are added or overwritten but never removed.
	 */
	private Intent data = new Intent();
	private boolean speed_change = false;
	private boolean isStartOnBoot = false;
	/**
	 * Indexed by setting ID, but only entries 0 to 6 are shown; the fixed rows added in setTicks
	 * use their own labels.
	 */
	private static final String[] mSettingsItems = { "Volume",
			"Headway Warning Sensitivity",
			"Lane Departure Warning Sensitivity",
			"Pedestrian Detection Mode",
			"Intelligent High-Beam Control Mode",
			"Speed Limit Indication Mode",
			"Virtual Bumper Mode",
			"Speed Measurement Units",
			"Signs Type",
			"Brimedex Notification Bar",
			"Widget",
			"StartOnBoot"};

	Bundle b = new Bundle();

	public String getKey(int settingID) {
		return mKey[settingID];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_settings);
		builder = new AlertDialog.Builder(this);
		mKey = new String[mSettingsItems.length];
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Read before setTicks because it uses these three values for the fixed rows' initial
		// labels; absent prefs give true, true and the EU style.
		mShowDisconnectedIcon = getSharedPreferences("app_prefs",
				MODE_PRIVATE).getBoolean("brimedex_disconnected_notification", true);
		mWidgetEnabled = getSharedPreferences("app_prefs",
				MODE_PRIVATE).getBoolean("show_float_widget_main", true);
		mCurrentSpeedSignsType = getSharedPreferences("app_prefs",
				MODE_PRIVATE).getInt(NewSettings.SIGN_STYLE_KEY,
				NewSettings.DEFAULT_SIGN_STYLE);
		// Without extras no rows are built and the list stays empty.
		if (data != null) {
			setTicks(data);
		}
		mListAdapter = new SettingsListAdapter(NewSettings.this, mSettingsTicks);
		mSettingsList = (ListView) findViewById(R.id.list);
		mSettingsList.setAdapter(mListAdapter);
		mSettingsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View selectedSetting, int position, long id) {
						// getItem reads the list passed to the adapter, whose order matches the
						// rows drawn by getView.
						SettingTicks selectedSettingTicks = mListAdapter
								.getItem(position);
						buildDialog(
								selectedSettingTicks,
								selectedSettingTicks.getSettingId(),
								selectedSettingTicks.getSettingName(),
								selectedSettingTicks.getAvailableValues(),
								selectedSettingTicks.getSelectedValueIndex())
								.show();

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True if either widget flag is set; both default to true when absent.
		mWidgetEnabled = getSharedPreferences("app_prefs",
				MODE_PRIVATE).getBoolean("show_float_widget_main", true)
				| getSharedPreferences("app_prefs", MODE_PRIVATE)
						.getBoolean("show_float_widget_main_just_turned", true);
		// Redrawing makes the widget row re-read its stored flag, for instance after returning
		// from WidgetSettingsActivity.
		mListAdapter.notifyDataSetChanged();
	}

	private void setTicks(Bundle bundle) {
		for (int i = 0; i < SETTING_STRINGS.length; i++) {
			String key = SETTING_STRINGS[i];
			// Each of the seven keys needs a _real_ticks array in the extras; an empty array
			// leaves that setting out.
			if (bundle.getFloatArray(key + "_real_ticks").length >= 1) {
				// fla is listed only with two or more real ticks: a single tick skips fla, while
				// vol with a single tick is still listed.
				if (i == FLA_SETTING_INDEX)
					if (bundle.getFloatArray(key
							+ "_real_ticks").length <= 1)
						continue;
				// The row's ID is its position in SETTING_STRINGS, so "sli" gets 5 and "vb" gets
				// 6.
				mSettingsTicks.add(new SettingTicks(i, key, mSettingsItems[i],
						bundle.getString(key + "_value"),
						bundle.getStringArray(key
								+ "_ticks"), bundle
								.getFloatArray(key
										+ "_real_ticks")));
			}
		}

		// add speed units
		boolean kph = bundle.getBoolean(NewSettings.SPEED_UNITS_KEY);
		String currentSpeedUnits = kph ? "Kilometers" : "Miles";
		// Each fixed row has real ticks 0 and 1, so saving one through saveSetting broadcasts 0.0
		// or 1.0 under its key, with the first label at index 0.
		mSettingsTicks.add(new SettingTicks(SPEED_UNITS_MEASUREMENT,
				NewSettings.SPEED_UNITS_KEY, "Speed Units", currentSpeedUnits,
				speedUnits, new float[] { 0, 1 }));
		// add speed signs settings
		mSettingsTicks.add(new SettingTicks(SPEED_SIGNS_TYPE_ID,
				NewSettings.SIGN_STYLE_KEY, "Speed Signs Type",
				showSelectedSpeedSignsType(mCurrentSpeedSignsType),
				new String[] { "EU Speed Signs", "US Speed Signs" },
				new float[] { 0, 1 }));
		// add Brimedex notification bar settings
		mSettingsTicks.add(new SettingTicks(NOTIFICATION_BAR_INDICATOR_ID,
				NewSettings.NOTIFICATION_BAR_KEY,
				getString(R.string.mobielye_service_disconnected_notification),
				showDisconnectedStatus(mShowDisconnectedIcon), new String[] {
						getString(R.string.brimedex_disconnected_notification_show),
						getString(R.string.brimedex_disconnected_notification_hide) },
				new float[] { 0, 1 }));

		// getView matches this row's label and turns the row into a link to WidgetSettingsActivity
		// instead of a dialog.
		mSettingsTicks.add(new SettingTicks(WIDGET_INDICATOR_ID,
				NewSettings.WIDGET_KEY,
				getString(R.string.brimedex_widget_notification),
				showWidgetStatus(mWidgetEnabled), new String[] {
						getString(R.string.brimedex_widget_notification_enable),
						getString(R.string.brimedex_widget_notification_disable) },
				new float[] { 0, 1 }));
		// getStartOnBootState also sets isStartOnBoot, which createCheckboxItem later reads for
		// the checkbox's initial state.
		mSettingsTicks.add(new SettingTicks(START_ON_BOOT_ID,
				"start_on_boot",
				getString(R.string.brimedex_start_on_boot),
				getStartOnBootState(),
				new String[] {
						getString(R.string.brimedex_start_on_boot_on),
						getString(R.string.brimedex_start_on_boot_off) },
				new float[] { 0, 1 }));
	}

	/**
	 * Any value other than EU_SIGN_STYLE is shown as US.
	 */
	private String showSelectedSpeedSignsType(int pCurrentSignsStyle) {

		return pCurrentSignsStyle == EU_SIGN_STYLE ? "EU Speed Signs"
				: "US Speed Signs";

	}

	private String showSelectedSpeedUnits(boolean pIsKph) {

		return pIsKph ? "KPH" : "MPH";

	}

	/**
	 * Defaults to on when the preference was never stored.
	 */
	private String getStartOnBootState() {
		isStartOnBoot = getSharedPreferences("app_prefs",
				MODE_PRIVATE).getBoolean("start_on_boot", true);

		return isStartOnBoot ? getString(R.string.brimedex_start_on_boot_on)
				: getString(R.string.brimedex_start_on_boot_off);

	}

	private String showWidgetStatus(boolean isEnable) {

		return isEnable ? "Enabled, click for details..." : "Disabled";

	}

	private String showDisconnectedStatus(boolean pShowDisconnectedIcon) {
		return pShowDisconnectedIcon ? "Show" : "Hide";
	}

	/**
	 * Draws the three row kinds and wires their click handling; the row set is fixed, and
	 * notifyDataSetChanged only redraws it.
	 */
	private class SettingsListAdapter extends ArrayAdapter<SettingTicks> {
		private TextView txtSettingName, txtSettingSelected;
		private Context mContext;
		private List<SettingTicks> mmSettingsTick;

		public SettingsListAdapter(Context context,
				List<SettingTicks> settings) {
			super(context, R.layout.settings_row_layout, settings);
			// getView reads from this copy while getItem reads the original list; both hold the
			// same SettingTicks objects, so value changes show on redraw, but rows added to the
			// original later would not.
			mmSettingsTick = new ArrayList<SettingTicks>(settings);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so click listeners
			// are always attached to a fresh view.
			View rowView = null;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SettingTicks currentSetting = mmSettingsTick.get(position);
			// The row kind is chosen by comparing the label with string resources, so these labels
			// must stay distinct from every other setting's name.
			if (currentSetting.getSettingName().equals(
					getString(R.string.brimedex_widget_notification))) {
				rowView = inflater.inflate(R.layout.settings_row_layout,
						parent, false);
				createWidgetSettingsItem(rowView, currentSetting);

			} else if (currentSetting.getSettingName().equals(
					getString(R.string.brimedex_start_on_boot))
					|| currentSetting.getSettingName().equals(
							getString(R.string.mobielye_service_disconnected_notification))) {
				rowView = inflater.inflate(R.layout.widget_item_layout,
						parent, false);
				createCheckboxItem(rowView, currentSetting);
			} else {
				rowView = inflater.inflate(R.layout.settings_row_layout,
						parent, false);
				txtSettingName = (TextView) rowView
						.findViewById(R.id.setting_name);
				txtSettingSelected = (TextView) rowView
						.findViewById(R.id.setting_selected_value);
				txtSettingName.setText(currentSetting.getSettingName());
				txtSettingSelected.setText(currentSetting.getCurrentValue());
			}

			return rowView;
		}

		private void createCheckboxItem(View rowView,
				final SettingTicks currentSetting) {
			// Stays false for any label other than the two checkbox rows.
			boolean tmpEnabledFalg = false;
			final CheckBox uiCheckBox = (CheckBox) rowView
					.findViewById(R.id.uiCheckboxSwitcher);
			TextView txtSettingName = (TextView) rowView
					.findViewById(R.id.uiSettingNametxt);
			final TextView txtSettingSelected = (TextView) rowView
					.findViewById(R.id.uiSettingSelectedValue);

			if (currentSetting.getSettingName().equals(
					getString(R.string.brimedex_start_on_boot))) {
				tmpEnabledFalg = isStartOnBoot;
			}
			if(currentSetting.getSettingName().equals(
					getString(R.string.mobielye_service_disconnected_notification))){
				tmpEnabledFalg = mShowDisconnectedIcon;
			}
			
			uiCheckBox.setChecked(tmpEnabledFalg);
			// The checkbox ignores touches and focus so that the row's click listener below does
			// all the toggling.
			uiCheckBox.setClickable(false);
			uiCheckBox.setFocusable(false);
			uiCheckBox.setFocusableInTouchMode(false);
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean checked;

					checked = uiCheckBox.isChecked() ? false : true;

					uiCheckBox.setChecked(checked);
					// Persists first, then selects index 0 when checked and 1 when unchecked,
					// matching the on/show then off/hide order of the row's values: unchecking
					// start on boot stores false and shows the off label.
					saveCheckBoxItemState(currentSetting, checked);
					currentSetting.setNewCurrentValueWithIndex(!checked ? 1 : 0);
					txtSettingSelected.setText(currentSetting
							.getCurrentValue());
				}
			});
			txtSettingName.setText(currentSetting.getSettingName());
			txtSettingSelected.setText(currentSetting.getCurrentValue());
		}

		public void createWidgetSettingsItem(View rowView,
				final SettingTicks currentSetting) {
			// Reads only "show_float_widget_main" on each draw, so the status follows the stored
			// flag rather than mWidgetEnabled.
			boolean enabled = getSharedPreferences("app_prefs",
					MODE_PRIVATE).getBoolean("show_float_widget_main", true);
			txtSettingName = (TextView) rowView
					.findViewById(R.id.setting_name);
			txtSettingSelected = (TextView) rowView
					.findViewById(R.id.setting_selected_value);
			txtSettingName.setText(currentSetting.getSettingName());
			txtSettingSelected.setText(showWidgetStatus(enabled));
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NewSettings.this.startActivity(new Intent(NewSettings.this,
							WidgetSettingsActivity.class));
				}
			});
		}
	}

	/**
	 * Sends vol as the given value and every other key from b, using -1 for keys b lacks: with val
	 * 3 and an empty b, vol is 3.0 and the rest are -1.0.
	 */
	public static void sendVolume(Context context, int val, Bundle b) {
		Intent volumeLevel = new Intent("brimedex.intent.action.settings");
		volumeLevel.putExtra(SETTING_STRINGS[0], (float) val);
		for (int i = 1; i < SETTING_STRINGS.length; i++) {
			volumeLevel.putExtra(SETTING_STRINGS[i],
					b.getFloat(SETTING_STRINGS[i], -1));
		}
		context.sendBroadcast(volumeLevel, BrimedexService.CONTROL_PERMISSION);
	}

	private Dialog buildDialog(final SettingTicks setting, final int settingID,
			final String settingName, final String[] values,
			int checkedItemIndex) {

		// Starts at the row's current index, so Save with no tap re-applies the current value.
		selectedValueIndex = checkedItemIndex;
		builder.setTitle(settingName);
		builder.setView(new ListView(NewSettings.this));
		// Set up the buttons
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the row labelled "Speed Units" takes the units path; every other
						// row, the signs row included, goes through saveSetting.
						if (settingName.equals("Speed Units"))
							saveSpeedUnits(setting, selectedValueIndex);
						else {
							try {
								saveSetting(setting, settingID,
										selectedValueIndex);
							} catch (ArrayIndexOutOfBoundsException e) {
								System.err
										.println("Invalid index while saving setting,changed to maximal setting index\n"
												+ " settingID = "
												+ settingID
												+ " selectedValueIndex = "
												+ selectedValueIndex + "\n");

							}

						}

						// data also carries extras from earlier saves and checkbox toggles, so
						// this one broadcast reports all of them together.
						data.setAction("brimedex.intent.action.settings");
						NewSettings.this.sendBroadcast(data, BrimedexService.CONTROL_PERMISSION);
						dialog.dismiss();
					}
				});
		// Each tap only records the index; nothing is saved until Save.
		builder.setSingleChoiceItems(values, checkedItemIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						newValueIndex = which;
						Log.d("SETTINGS", "which = " + which
								+ " newValueIndex = " + newValueIndex);
						selectOption(which);
					}
				});
		return builder.create();
	}

	private void selectOption(int index) {
		selectedValueIndex = index;
	}

	private void saveCheckBoxItemState(SettingTicks settingTick,
			boolean stateToSave) {

		// Matched by label; a label that is neither string changes nothing.
		if (settingTick.getSettingName().equals(
				getString(R.string.brimedex_start_on_boot))) {
			isStartOnBoot = stateToSave;
			getSharedPreferences("app_prefs", MODE_PRIVATE)
					.edit().putBoolean("start_on_boot", stateToSave)
					.commit();

		}
		if (settingTick.getSettingName().equals(
				getString(R.string.mobielye_service_disconnected_notification))) {
			mShowDisconnectedIcon = stateToSave;
			final String value = showDisconnectedStatus(mShowDisconnectedIcon);
			getSharedPreferences("app_prefs", MODE_PRIVATE)
					.edit()
					.putBoolean("brimedex_disconnected_notification", stateToSave)
					.commit();
			// The text "Show" or "Hide" only goes into data, so it reaches a receiver with the
			// next dialog Save broadcast, since toggling sends nothing itself.
			data.putExtra("brimedex_disconnected_notification", value);
		}
	}

	private void saveSpeedUnits(SettingTicks setting, int selectedIndex) {
		String regexPattern = "";
		String replacement = "";
		// Index 0 is "Kilometers", the first entry of speedUnits. "Miles+" also matches "Miles",
		// so unit words in the speed-limit labels are swapped in either direction.
		if (selectedIndex == 0) {
			regexPattern = "Miles+";
			replacement = "Kilometers";
			data.putExtra(NewSettings.SPEED_UNITS_KEY, true);
			getSharedPreferences("app_prefs", MODE_PRIVATE)
					.edit().putBoolean("isKph", true).commit();
			ProtocolSettings
					.setSpeedUnits(Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS);
			speed_change = true;
		} else {
			data.putExtra(NewSettings.SPEED_UNITS_KEY, false);
			regexPattern = "Kilometers+";
			replacement = "Miles";
			getSharedPreferences("app_prefs", MODE_PRIVATE)
					.edit().putBoolean("isKph", false).commit();
			ProtocolSettings
					.setSpeedUnits(Constants.MeasurementUnits.MILES_MEASUREMENT_UNITS);
			speed_change = true;
		}

		getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
				.putBoolean(USER_SPEED_UNITS_CHANGE_KEY, true).commit();

		// The speed-limit row is found by its distance from the end of the list: the "vb" row and
		// the five rows that setTicks appends in a fixed order follow it. Adding, removing or
		// reordering those rows changes which setting this loop rewrites.
		SettingTicks st = mListAdapter.getItem(mListAdapter.getCount()
				- SPEED_SLI_OFFSET);
		// The edited array is handed back to the row through changeLabelsAndValues below.
		String[] values = st.getAvailableValues();
		for (int i = 0; i < values.length; i++) {
			// Replaces the first number in the label, together with the character after it, by the
			// real tick minus 5, as ProtocolSettings.value2string counts it. The result is rounded
			// to a whole number with a trailing space: a real tick of 15 gives "10 ". Labels with no
			// digits are left unchanged.
			values[i] = values[i].replaceFirst("(\\d+)(\\d?)(\\d?)(.)(\\d?)",
					String.format("%.0f ", st.getRealTickByIndex(i)
							- 5));
			// Then the old unit word becomes the new one: choosing Miles turns "Kilometers" into
			// "Miles".
			values[i] = values[i].replaceFirst(regexPattern, replacement);
		}
		st.setNewCurrentValueWithIndex(st.getSelectedValueIndex());
		st.changeLabelsAndValues(values);

		setting.setNewCurrentValueWithIndex(selectedIndex);
		// speed_change is set in both branches above, so "speedChange" is always added here.
		if (speed_change) {
			data.putExtra("speedChange", true);
		}
		mListAdapter.notifyDataSetChanged();

	}

	private void saveSetting(SettingTicks setting, int settingId,
			int selectedIndex) {

		// The real tick at the chosen index is sent under the row's key: choosing index 1 on the
		// signs row puts 1.0 under "sign_style".
		data.putExtra(setting.getSettingKey(),
				setting.getRealTickByIndex(selectedIndex));
		// Matched by label; the chosen index is stored and passed on as the sign style, 0 for EU
		// and 1 for US.
		if (setting.getSettingName().equalsIgnoreCase("Speed Signs Type")) {
			getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
					.putInt(SIGN_STYLE_KEY, selectedIndex).commit();
			ProtocolSettings.setSignsStyle(selectedIndex);
			getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
					.putBoolean(USER_SPEED_SIGNS_TYPES_CHANGE_KEY, true)
					.commit();

		}
		setting.setNewCurrentValueWithIndex(selectedIndex);
		mListAdapter.notifyDataSetChanged();

	}
}
