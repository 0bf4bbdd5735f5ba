/*
 * Drives the app's start-up paths against a simulated unit through the ConnectedApp base: the
 * launcher intent, the first-run Introduction and ConnectivityWizard screens, a start with
 * Bluetooth off, and the auto-connect choice that lets later starts skip the wizard. Each test
 * launches intents through host, pumps the main looper until a condition holds, taps real views,
 * and reads host.launched to see which activities were started. The private helper
 * connectWithAutoConnectSet does the first-run connection that two tests build on, so it runs
 * before newProcess or a disconnect.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brimedex.medisplay.stubs.StartApp;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.ui.DisplayGUI;
import com.brimedex.medisplay.wizard.BluetoothWizard;
import com.brimedex.medisplay.wizard.ConnectivityWizard;
import com.brimedex.medisplay.wizard.Introduction;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends ConnectedApp {

	@Test
	public void launcherConnectsThroughTheFirstRunScreensAndShowsTheUnitsSpeed() throws Exception {
		// connect() from the base runs the whole first-run path, so host.launched must already
		// hold Introduction when it returns.
		BrimedexActicvity main = connect();
		assertTrue(host.launched.contains("com.brimedex.medisplay.wizard.Introduction"));
		frame("0 0 42 0");
		// mGuiPackager is private to the activity and is read by reflection, so renaming that
		// field fails this test at run time, not at compile time.
		DisplayGUI gui = ReflectionHelpers.getField(main, "mGuiPackager");
		// The speed is drawn with two digit views, tens and units, and a unit icon beside them.
		assertEquals(R.drawable.speed_4, shown(gui.speed10));
		assertEquals(R.drawable.speed_0, shown(gui.speed1));
		assertEquals(R.drawable.kmh, shown(gui.mph));
	}

	/** Bluetooth off at the first start: the service shows BluetoothWizard, its switch turns it on. */
	@Test
	public void withBluetoothOffTheFirstRunTurnsItOnThenConnects() throws Exception {
		// Disabling the shadowed adapter before the launch makes the start take the Bluetooth-off
		// path.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.launch(host.launcherIntent());
		assertTrue(host.pumpUntil(() -> host.top() instanceof BluetoothWizard, 10000));
		// The wizard's switch turns the adapter on, which the next line checks on the same
		// shadowed adapter.
		host.tap(host.top().findViewById(R.id.bhtnBTSwitcher));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Connecting goes on only after the wait dialog has closed, so the test waits for the
		// latest dialog to stop showing.
		assertTrue("wait dialog closed", host.pumpUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertTrue(StartApp.connect(host));
		// host.launched.toString() is the failure message, so the started activities are listed
		// when the wizard is missing.
		assertTrue(host.launched.toString(), host.launched.contains(ConnectivityWizard.class.getName()));
	}

	/** First run: the user ticks auto-connect in the unit's dialog, then connects. */
	private void connectWithAutoConnectSet() throws Exception {
		host.launch(host.launcherIntent());
		// Either first-run screen may be in front after the launch, so both are accepted and
		// Introduction is passed with its Next button.
		assertTrue(host.pumpUntil(() -> host.top() instanceof ConnectivityWizard || host.top() instanceof Introduction, 10000));
		if (!(host.top() instanceof ConnectivityWizard)) host.tap(host.top().findViewById(R.id.btnNext));
		assertTrue(host.pumpUntil(() -> host.top() instanceof ConnectivityWizard, 10000));
		// The unit is taken as the first row of the wizard's device list; its settings button
		// opens the auto-connect dialog.
		ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.connectivity_body_dev_list)).getChildAt(0);
		host.tap(row.findViewById(R.id.btnSettings));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.wizard_autoconnect_dialog_check)).setChecked(true);
		// Saving before StartApp.connect makes sure the auto-connect choice is stored before the
		// connection is made.
		host.tap(dialog.findViewById(R.id.wizard_autoconnect_dialog_btnSave));
		assertTrue(StartApp.connect(host));
	}

	@Test
	public void withAutoConnectSetTheNextStartConnectsWithoutTheWizard() throws Exception {
		connectWithAutoConnectSet();
		// The test relies on the stored auto-connect choice surviving newProcess, so the next
		// launch can connect on its own.
		newProcess();
		host.launch(host.launcherIntent());
		assertTrue(host.pumpUntil(this::connected, 30000));
		// Neither wizard screen may appear on this start; the launched list is printed on failure.
		assertFalse(host.launched.toString(), host.launched.contains("com.brimedex.medisplay.wizard.ConnectivityWizard"));
		assertFalse(host.launched.contains(Introduction.class.getName()));
	}

	@Test
	public void afterDisconnectTheIntroductionsNextReconnectsToTheAutoConnectUnit() throws Exception {
		connectWithAutoConnectSet();
		shadowOf(host.top()).clickMenuItem(R.id.disconnect);
		assertTrue(host.pumpUntil(() -> host.top() instanceof Introduction, 10000));
		// Clearing the list limits the check below to launches made after Next is tapped.
		host.launched.clear();
		host.tap(host.top().findViewById(R.id.btnNext));
		// Reconnection is judged by the service reporting state 2 within the limit given to
		// pumpUntil.
		assertTrue(host.pumpUntil(() -> host.service().getState() == 2, 30000));
		assertFalse(host.launched.toString(), host.launched.contains(ConnectivityWizard.class.getName()));
	}
}
