/*
 * Checks that unit settings changed in the app reach the simulated unit as settings-write frames
 * and take effect on screen, using the ConnectedApp base for connect, frame and the frames the
 * unit received. The volume dialog, the settings list and the refusals while moving or on a unit
 * error are driven through real views. Helpers open the settings list (openSettings), render a row
 * as text (row), tap a row or choose in its dialog (tapRow, choose), and look for a write frame
 * (unitRead).
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brimedex.medisplay.gui.NewSettings;
import com.brimedex.medisplay.gui.WidgetSettingsActivity;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.ui.DisplayGUI;
import com.brimedex.medisplay.utils.SettingTicks;
import com.brimedex.medisplay.utils.StartServiceAtBoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class UnitSettingsTest extends ConnectedApp {

	@Test
	public void volumeDialogWritesTheLevelToTheUnitAndTheIconShowsIt() throws Exception {
		BrimedexActicvity main = connect();
		frame("0 0 0 0");
		DisplayGUI gui = ReflectionHelpers.getField(main, "mGuiPackager");
		host.tap(gui.getVolumeBtn());
		SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.uiVolumeSeekBar);
		// The dialog opens at the level from the unit's last report.
		assertEquals(3, bar.getProgress());
		// The user drags the bar to its end and lets go.
		long t = SystemClock.uptimeMillis();
		// The last pixel of the bar at half its height is where a touch maps to the highest
		// progress.
		float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The unit's setting 0 must become 5 within the pumped time limit.
		assertTrue(host.pumpUntil(() -> unit.setting(0) == 5, 10000));
		assertTrue(unitRead(0, 1, 5));
		// Another frame is needed before the icon is checked, since the icon is redrawn from the
		// unit's report.
		frame("0 0 0 0");
		assertEquals(R.drawable.vol3, shown(gui.volume));
	}

	@Test
	public void settingsScreenWritesTheUnitAndItsLocalRowsTakeEffect() throws Exception {
		BrimedexActicvity main = connect();
		ListView list = openSettings(main);
		// Row text is the name, the current value, then the choices in brackets.
		assertEquals("Headway Warning Sensitivity = 1.2 Sec [0.6 Sec, 1.0 Sec, 1.2 Sec, 1.5 Sec, 2.0 Sec, 2.5 Sec]", row(list, 1));
		// Choice 3 is 1.5 Sec, written with factor 10 as 15.
		choose(list, 1, 3);
		assertTrue(host.pumpUntil(() -> unit.setting(1) == 15, 10000));
		assertTrue(unitRead(1, 10, 15));

		// Miles: the speed-limit row is relabelled, its numbers kept.
		choose(list, 7, 1);
		assertEquals("Speed Limit Indication Mode = At Speed Limit [Off, At Speed Limit, 5  Miles above limit , "
				+ "10  Miles above limit , 15  Miles above limit ]", row(list, 5));
		assertEquals("Speed Signs Type = EU Speed Signs [EU Speed Signs, US Speed Signs]", row(list, 8));
		// Choice 1 of row 8 is US Speed Signs.
		choose(list, 8, 1);
		// Tapping the start-on-boot row toggles it Off, so the boot receiver below starts no
		// service.
		tapRow(list, 11);
		assertEquals("Start on boot = Off [On, Off]", row(list, 11));
		new StartServiceAtBoot().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(host.app).peekNextStartedService());
		// The widget row opens its own activity instead of a dialog.
		tapRow(list, 10);
		assertTrue(host.pumpUntil(() -> host.top() instanceof WidgetSettingsActivity, 5000));
		host.top().finish();

		// The unit's next report carries what was written.
		host.service().requestManuallySettingsFromME();
		// Waits until the unit has received two frames with 0x40 at index 2 and 0x04 at index 5.
		assertTrue(host.pumpUntil(() -> unit.received().stream().filter(f -> f.length > 5 && f[5] == 0x04 && f[2] == 0x40).count() == 2, 10000));
		host.pump(1000);
		host.top().finish();
		// Finishing the settings screen must bring the main screen back before its views are read.
		assertTrue(host.pumpUntil(() -> host.top() == main, 5000));
		frame("0 0 100 0  7 2 50 0");
		DisplayGUI gui = ReflectionHelpers.getField(main, "mGuiPackager");
		// The main screen now draws in miles with the US sign set.
		assertEquals(R.drawable.mph, shown(gui.mph));
		assertEquals(R.drawable.speed_6, shown(gui.speed10));
		assertEquals(DisplayGUI.SLI_SPEED_MILES[10], shown(gui.sliMain));
		// The reopened list shows the values carried by the unit's report.
		list = openSettings(main);
		assertTrue(row(list, 1).startsWith("Headway Warning Sensitivity = 1.5 Sec"));
		assertTrue(row(list, 7).startsWith("Speed Units = Miles"));
	}

	@Test
	public void settingsAreRefusedWhileMovingOrWhileTheUnitReportsAnError() throws Exception {
		BrimedexActicvity main = connect();
		DisplayGUI gui = ReflectionHelpers.getField(main, "mGuiPackager");
		// A frame reporting movement makes the settings icon show a refusal toast.
		frame("0 0 30 0");
		host.tap(gui.getSettingsButton());
		assertEquals(main.getString(R.string.SettingDisabledMessage), ShadowToast.getTextOfLatestToast());
		// The menu key is refused too, with its own toast.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(main.getString(R.string.toastMenu), ShadowToast.getTextOfLatestToast());

		// This frame stops the movement and carries an error report, so the refusal now comes from
		// the error.
		frame("0 0 0 0  13 5 0 0");
		shadowOf(main).clickMenuItem(R.id.settingsItem);
		// Pumping lets the error toast be posted before it is read.
		host.pump(500);
		assertEquals(main.getString(R.string.device_error_notification), ShadowToast.getTextOfLatestToast());
		assertFalse(host.launched.contains(NewSettings.class.getName()));
	}

	/** The settings icon, then the menu's Settings item; returns the settings list. */
	private ListView openSettings(BrimedexActicvity main) {
		host.tap(ReflectionHelpers.<DisplayGUI>getField(main, "mGuiPackager").getSettingsButton());
		shadowOf(main).clickMenuItem(R.id.settingsItem);
		assertTrue(host.pumpUntil(() -> host.top() instanceof NewSettings, 10000));
		return host.top().findViewById(R.id.list);
	}

	private static String row(ListView list, int pos) {
		// The list adapter's items are SettingTicks, which give each row's name, value and
		// choices.
		SettingTicks t = (SettingTicks) list.getAdapter().getItem(pos);
		return t.getSettingName() + " = " + t.getCurrentValue() + " " + Arrays.toString(t.getAvailableValues());
	}

	/** Scrolls to the row and taps it: a checkbox or widget row takes the tap, any other opens its dialog. */
	private void tapRow(ListView list, int pos) {
		// setSelection scrolls the row into view; pumping lets the list lay out its children.
		list.setSelection(pos);
		host.pump(100);
		// getChildAt counts only visible rows, so the position is made relative to the first
		// visible one.
		android.view.View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		// Rows with their own click listener take the tap; the others go through the list's item
		// click.
		if (v.hasOnClickListeners()) host.tap(v);
		else list.performItemClick(v, pos, pos);
	}

	/** Picks a choice in the row's dialog and saves it. */
	private void choose(ListView list, int pos, int choice) {
		tapRow(list, pos);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking an item only selects it; the positive button saves, and the pump lets the write
		// go out.
		shadowOf(d).clickOnItem(choice);
		host.tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
		host.pump(200);
	}

	/** Whether the unit read a settings-write frame for one setting: index, factor, factored value. */
	private boolean unitRead(int index, int factor, int value) {
		// The header is compared as a prefix and the frame must be longer, so bytes after the
		// value are required but not checked.
		int[] head = {0x7E, 0xC0, 0x40, 0x5E, 0x40, 0x03, 0x00, 0x01, index, factor, value};
		return unit.received().stream().anyMatch(f -> f.length > head.length
				&& Arrays.equals(Arrays.copyOf(f, head.length), head));
	}
}
