/*
 * Opens each activity directly with Robolectric, outside the app's normal flow, and checks that
 * the views its code looks up exist with the right types. open() builds and sets up an activity,
 * then runs the main looper's queued work. has() asserts that a view with a given id exists and is
 * an instance of a given class. Some tests prepare the Bluetooth adapter, bonded devices,
 * permissions or preferences before opening a screen, then click rows and buttons and check the
 * dialogs or saved preferences that result.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.gui.*;
import com.brimedex.medisplay.pseudo_widget.PseudoWidget;
import com.brimedex.medisplay.srv.BrimedexService;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.wizard.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Every activity of the manifest opens on the packaged resources, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * setup() runs the activity through create, start and resume. Idling then runs anything those
	 * steps posted, so the returned screen is settled.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Accepts an activity or a view as the root. A failure names the id in hex, so it can be
	 * matched against R.java.
	 */
	private static View has(Object root, int id, Class<?> type) {
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		assertNotNull(Integer.toHexString(id), v);
		assertTrue(v + " is no " + type.getSimpleName(), type.isInstance(v));
		return v;
	}

	@Test
	public void mainScreenDrawsAndItsMenuAndLicenceAreThere() throws Exception {
		// The screen alone: its binding to the service stays pending (no null binder is handed back).
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), BrimedexService.class));
		BrimedexActicvity a = open(BrimedexActicvity.class, new Intent(Intent.ACTION_MAIN));
		RelativeLayout main = (RelativeLayout) has(a, R.id.mainLayout, RelativeLayout.class);
		assertTrue(main.getChildCount() > 20);
		// The volume bar must be laid out inside a RelativeLayout.
		assertTrue(has(a, R.id.VolumeSeekBar, SeekBar.class).getLayoutParams() instanceof RelativeLayout.LayoutParams);
		has(a, R.id.SystemVolumeText, TextView.class);
		has(a, R.id.vol_low_seekbar, ImageView.class);
		has(a, R.id.vol_high_seekbar, ImageView.class);
		// RoboMenu lets the options menu be inflated and searched without a window.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int id : new int[] {R.id.statistics, R.id.settingsItem, R.id.disconnect, R.id.helpGuiItem, R.id.about, R.id.exitItem})
			assertNotNull(menu.findItem(id));
		String licence = new Scanner(a.getAssets().open("LICENSE-2.0.txt")).useDelimiter("\\A").next();
		assertTrue(licence.contains("Apache License") && licence.contains("Version 2.0"));
		assertEquals("1.7.6", a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName);
	}

	@Test
	public void wizardsOpenWithDeviceRowAndItsDialog() {
		// The permission lets the wizards read the bonded device's name and address.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(dev).setName("Brimedex 5");
		shadowOf(bt).setBondedDevices(Collections.singleton(dev));

		Introduction intro = open(Introduction.class, null);
		has(intro, R.id.wizard_show_flag, CheckBox.class);
		has(intro, R.id.btnNext, Button.class);
		// The introduction is the first page, so its Back button must be disabled.
		assertTrue(!has(intro, R.id.btnBack, Button.class).isEnabled());

		BluetoothWizard bw = open(BluetoothWizard.class, null);
		// The toggle mirrors the adapter, which was enabled above.
		assertTrue(((ToggleButton) has(bw, R.id.bhtnBTSwitcher, ToggleButton.class)).isChecked());
		has(bw, R.id.btnStatistics, Button.class);

		ConnectivityWizard cw = open(ConnectivityWizard.class, new Intent().putExtra("DISCONNECTED", true));
		LinearLayout list = (LinearLayout) has(cw, R.id.connectivity_body_dev_list, LinearLayout.class);
		assertEquals(3, list.getChildCount()); // device row, "add new device", pairing info
		View row = list.getChildAt(0);
		assertEquals("00:11:22:33:44:55", ((TextView) has(row, R.id.txtDevMac, TextView.class)).getText().toString());
		has(row, R.id.txtDevName, TextView.class);
		// The row's settings button opens the auto-connect dialog with its name field.
		has(row, R.id.btnSettings, Button.class).performClick();
		View dlg = ShadowDialog.getLatestDialog().findViewById(R.id.wizard_autoconnect_dialog_edit_name);
		assertTrue(dlg instanceof EditText);
		list.getChildAt(1).performClick(); // android:onClick="addDevice"
		list.getChildAt(2).performClick(); // android:onClick="pairingInfo"
	}

	@Test
	public void statisticsRowOpensItsGraphAndPeriods() {
		Statistics st = open(Statistics.class, null);
		for (int id : new int[] {R.id.fcw_row, R.id.ldw_row, R.id.sli_row, R.id.hmw_row, R.id.drive_duration_row, R.id.speed_row, R.id.pcw_row, R.id.distance_row})
			assertNotNull(has(st, id, RelativeLayout.class).getTag());
		st.findViewById(R.id.hmw_row).performClick();
		Intent next = shadowOf(st).getNextStartedActivity();
		// The headway row's intent carries type 3, and that same intent then opens the graph.
		assertEquals(3, next.getIntExtra("type", 0));

		EventGraph g = open(EventGraph.class, next);
		ViewGroup summary = (ViewGroup) has(g, R.id.graph_summary_layout, LinearLayout.class);
		for (int id : new int[] {R.id.graph_avg_time, R.id.graph_avg_time_value, R.id.graph_events_num, R.id.graph_events_num_value,
				R.id.graph_drive_distance_value, R.id.graph_drive_duration_value})
			has(summary, id, TextView.class);
		has(g, R.id.event_image, ImageView.class);
		// The graph container must have a child, so the chart view was added.
		assertTrue(((LinearLayout) has(g, R.id.graphView, LinearLayout.class)).getChildCount() > 0);
		has(g, R.id.spinner_select_period, Button.class).performClick();
		ListView periods = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.periods_list);
		assertEquals(4, periods.getAdapter().getCount());
		// The fourth of the four periods is chosen, and the button's label changes to it.
		shadowOf(periods).performItemClick(3);
		assertEquals("Year", ((Button) g.findViewById(R.id.spinner_select_period)).getText().toString());

		DriveStatistics[] passed = {new DriveStatistics()};
		Statistics given = open(Statistics.class, new Intent().putExtra("driveStats", passed));
		given.findViewById(R.id.fcw_row).performClick();
		// assertSame shows the screen forwards the very array it was given to the next intent.
		assertSame(passed, shadowOf(given).getNextStartedActivity().getSerializableExtra("driveStats"));
	}

	/** With unit A set to auto-connect: another unit's dialog saved unticked, then Bluetooth off. */
	@Test
	public void theAutoConnectUnitStaysThroughAnotherUnitsDialogAndBluetoothOff() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice a = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		BluetoothDevice b = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"); // its name not known yet
		shadowOf(a).setName("Brimedex A");
		shadowOf(b).setName("Brimedex B");
		shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(a, b, unnamed)));
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("connectivity prefs", 0);
		prefs.edit().putBoolean("autoconnection", true).putString("auto_mac", "00:11:22:33:44:55").commit();

		ActivityController<ConnectivityWizard> cw = Robolectric.buildActivity(ConnectivityWizard.class, new Intent().putExtra("DISCONNECTED", true)).setup();
		LinearLayout list = cw.get().findViewById(R.id.connectivity_body_dev_list);
		// The unnamed device gives no row, so three bonded devices yield only two unit rows.
		assertEquals(4, list.getChildCount()); // the two units, "add new device", pairing info
		for (int i = 0; i < 2; i++) {
			// The set's order is not fixed, so unit B is found by its address rather than its
			// position.
			if (((TextView) list.getChildAt(i).findViewById(R.id.txtDevMac)).getText().toString().endsWith("66"))
				list.getChildAt(i).findViewById(R.id.btnSettings).performClick();
		}
		// Saving B's dialog without ticking auto-connect must leave unit A as the auto-connect
		// unit.
		ShadowDialog.getLatestDialog().findViewById(R.id.wizard_autoconnect_dialog_btnSave).performClick();
		assertTrue(prefs.getBoolean("autoconnection", false));
		assertEquals("00:11:22:33:44:55", prefs.getString("auto_mac", ""));

		cw.pause();
		shadowOf(bt).setEnabled(false);
		shadowOf(bt).setBondedDevices(Collections.emptySet()); // as Android reports them with Bluetooth off
		// Resuming with no bonded devices lists nothing, and the saved auto-connect choice must
		// survive that refresh.
		cw.resume();
		assertTrue(prefs.getBoolean("autoconnection", false));
		assertEquals("00:11:22:33:44:55", prefs.getString("auto_mac", ""));
	}

	/** Bluetooth switched off on its screen, which is then left and come back to with Bluetooth still off. */
	@Test
	public void noWaitDialogIsLeftAfterBluetoothWasSwitchedOff() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		ActivityController<BluetoothWizard> bw = Robolectric.buildActivity(BluetoothWizard.class).setup();
		bw.get().findViewById(R.id.bhtnBTSwitcher).performClick();
		assertFalse(bt.isEnabled());
		// The state-change broadcast is sent here, so the screen's receiver runs before the check.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Leaving the screen and coming back with Bluetooth off must not show a wait dialog again.
		bw.pause().stop().restart().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void helpButtonsShowEveryExplanation() {
		HelpActivity h = open(HelpActivity.class, null);
		ViewGroup layout = (ViewGroup) has(h, R.id.help_activity_layout, RelativeLayout.class);
		int dialogs = 0;
		// Only the ImageButton children are tapped. Each opens a list dialog whose rows must all
		// have a text view and an image with a drawable.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (!(layout.getChildAt(i) instanceof ImageButton)) continue;
			layout.getChildAt(i).performClick();
			ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int p = 0; p < lv.getAdapter().getCount(); p++) {
				View row = lv.getAdapter().getView(p, null, lv);
				has(row, R.id.uiTxtHelpExpl, TextView.class);
				assertNotNull(((ImageView) has(row, R.id.uiImgHelpExpl, ImageView.class)).getDrawable());
			}
			dialogs++;
		}
		assertEquals(10, dialogs);
	}

	@Test
	public void settingsScreensOpen() {
		Intent in = new Intent().putExtra("kph", true);
		for (String k : new String[] {"vol", "hmw", "ldw", "ped", "fla", "sli", "vb"})
			in.putExtra(k + "_real_ticks", new float[] {0, 1}).putExtra(k + "_value", "Low").putExtra(k + "_ticks", new String[] {"Low", "High"});
		NewSettings ns = open(NewSettings.class, in);
		ListView list = (ListView) has(ns, R.id.list, ListView.class);
		int widgetRows = 0;
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View row = list.getAdapter().getView(p, null, list);
			// Rows with a checkbox switcher are counted as the widget rows; every other row must
			// have a setting name.
			if (row.findViewById(R.id.uiCheckboxSwitcher) != null) {
				has(row, R.id.uiSettingNametxt, TextView.class);
				has(row, R.id.uiSettingSelectedValue, TextView.class);
				widgetRows++;
			} else has(row, R.id.setting_name, TextView.class);
		}
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(2, widgetRows);

		PreferenceActivity w = open(WidgetSettingsActivity.class, null);
		assertTrue(w.findPreference("show_float_widget_main") instanceof CheckBoxPreference);
		assertTrue(w.findPreference("floating_widget_items") instanceof PreferenceCategory);
		for (String k : new String[] {"sli_settings", "hmw_settings"})
			assertEquals("2", ((ListPreference) w.findPreference(k)).getEntryValues()[2]);
		for (String k : new String[] {"fcw", "pcw", "fla", "ldw"})
			assertTrue(w.findPreference("show_floating_" + k) instanceof CheckBoxPreference);

		Settings s = open(Settings.class, in);
		has(s, R.id.save, Button.class);
		has(s, R.id.speedUnitValue, Spinner.class);
		has(s, R.id.settingsTable, TableLayout.class);
		ActivityController<PseudoWidget> pw = Robolectric.buildActivity(PseudoWidget.class).setup();
		ShadowWindowManagerImpl windows = Shadow.extract(pw.get().getSystemService(Context.WINDOW_SERVICE));
		int shown = windows.getViews().size();
		pw.pause().stop().destroy();
		// Destroying PseudoWidget must remove two views from the window manager, its window and
		// the overlay.
		assertEquals("its window and the overlay are taken down", shown - 2, windows.getViews().size());
	}
}
