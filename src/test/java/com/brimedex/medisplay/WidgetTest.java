/*
 * Checks the floating overlay that the service draws while the app is in the background, with
 * flags in app_prefs choosing whether it shows and which warnings it draws. overlay() reads one of
 * the overlay's ImageViews by reflection from the service's clients handler, and settings() stores
 * the flags before connecting so they are in place when the unit's events arrive.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.brimedex.medisplay.stubs.WarningUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The floating widget over other apps, drawn from the unit's events as the widget settings allow. */
public class WidgetTest extends ConnectedApp {

	private ImageView overlay(String field) {
		Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service(), "mClientsHandler"), "mWidgetEventHandler");
		return ReflectionHelpers.getField(handler, field);
	}

	private void settings(boolean widget) {
		// The widget itself is switched by the argument, forward collision is always on, and lane
		// departure always off.
		host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("show_float_widget_main", widget)
				.putBoolean("show_floating_fcw", true).putBoolean("show_floating_ldw", false).commit();
	}

	@Test
	public void inTheBackgroundTheOverlayShowsEnabledWarningsOnly() throws Exception {
		settings(true);
		connect();
		frame("0 0 60 0  4 2 0 0");
		assertEquals("hidden while the main screen is in front", 0, shown(overlay("uiHmw")));
		// Going home puts the app in the background, where the overlay may draw.
		host.home();
		frame("4 2 0 0  2 2 0 0");
		assertEquals(R.drawable.fcw_red_big, shown(overlay("uiHmw")));
		assertEquals("lane departure is disabled", 0, shown(overlay("uiLdwLeft")));
		// Going back clears the overlay.
		host.back();
		assertEquals(0, shown(overlay("uiHmw")));
	}

	@Test
	public void withTheWidgetSwitchedOffNothingShows() throws Exception {
		settings(false);
		connect();
		host.home();
		frame("0 0 60 0  4 2 0 0");
		assertEquals(0, shown(overlay("uiHmw")));
	}

	@Test
	public void unitConnectingWithNoScreenInFrontShowsTheOverlay() throws Exception {
		settings(true);
		// The unit's MAC stored as auto_mac together with the boot broadcast lets the service
		// connect with no activity started.
		host.app.getSharedPreferences("bt_pref", 0).edit().putString("auto_mac", WarningUnit.MAC).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.pumpUntil(this::connected, 30000));
		frame("0 0 60 0  4 2 0 0");
		assertEquals(R.drawable.fcw_red_big, shown(overlay("uiHmw")));
	}
}
