/*
 * Drives the app through broadcasts instead of the launcher. A boot broadcast starts the service,
 * which connects to the unit saved earlier, and the service's foreground notification reflects
 * whether the link is up. status() reads that notification, and unitChosenBefore() seeds the saved
 * unit. Each check pumps the host until a condition holds or its timeout runs out.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.brimedex.medisplay.srv.BrimedexService;
import com.brimedex.medisplay.stubs.WarningUnit;
import com.brimedex.medisplay.ui.BrimedexActicvity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** What the app does without the user opening it: boot start, status notification, auto-launch. */
public class BackgroundJobsTest extends ConnectedApp {

	/**
	 * Returns null while the service has posted no foreground notification; the second test reads
	 * null as the notification being hidden.
	 */
	private Notification status() {
		return shadowOf(host.service()).getLastForegroundNotification();
	}

	/**
	 * Gives the service a saved address and name to connect to, without a first run through the
	 * screens.
	 */
	private void unitChosenBefore() {
		host.app.getSharedPreferences("bt_pref", 0).edit().putString("auto_mac", WarningUnit.MAC).putString("auto_name", WarningUnit.NAME).commit();
	}

	@Test
	public void bootStartsTheServiceWhichConnectsToTheUnitChosenOnTheFirstRun() throws Exception {
		connect();
		// The first-run choice is kept in preferences. The screens, the service and the activity's
		// static state are dropped, so the boot starts from nothing.
		newProcess();
		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean("start_on_boot", false).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A fixed wait rather than pumpUntil, because nothing may start; the service must still be
		// absent when it ends.
		host.pump(300);
		assertNull("start on boot off", host.service());

		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean("start_on_boot", true).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.pumpUntil(this::connected, 30000));
		// Boot connects in the background, so no activity may have been launched.
		assertTrue("no screen opened: " + host.launched, host.launched.isEmpty());
	}

	@Test
	public void statusNotificationSaysConnectedOrNotAndOpensTheMainScreen() throws Exception {
		unitChosenBefore();
		// With this preference false, no notification shows before the link is up, which the
		// assertNull below relies on.
		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean(BrimedexService.DISCONNECTED_NOTIFICATION, false).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.pumpUntil(() -> host.service() != null, 5000));
		assertNull("hidden while not connected", status());
		assertTrue(host.pumpUntil(this::connected, 30000));
		assertEquals(R.drawable.service_icon_on, status().icon);
		assertEquals("Brimedex's service is running and connected", status().extras.getString(Notification.EXTRA_TEXT));

		Intent tap = shadowOf(status().contentIntent).getSavedIntent();
		assertEquals("brimedex.intent.action.viewer", tap.getAction());
		host.launch(tap);
		assertTrue(host.pumpUntil(() -> host.top() instanceof BrimedexActicvity && !host.top().isFinishing()
				&& (int) ReflectionHelpers.getStaticField(BrimedexActicvity.class, "mState") == 2, 10000));

		// Switched back on before disconnecting, so a "not connected" notification is posted
		// rather than hidden.
		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean(BrimedexService.DISCONNECTED_NOTIFICATION, true).commit();
		shadowOf(host.top()).clickMenuItem(R.id.disconnect);
		host.pump(300);
		assertEquals(R.drawable.service_icon_off, status().icon);
		assertEquals("Brimedex's service is running, but not connected", status().extras.getString(Notification.EXTRA_TEXT));
	}
}
