/*
 * Feeds frames from the simulated unit of the ConnectedApp base and checks which drawable each
 * view of the main screen's DisplayGUI shows. start() connects and keeps the GUI object for the
 * test, so it runs first in every test that reads gui. Frame strings carry one or more groups of
 * four numbers, and a later group with the same first number and 0 after it turns that item off,
 * as the checks show. Other tests check landscape placement, the service's floating overlay views,
 * a second Messenger client and a unit set up for miles.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimedex.medisplay.stubs.WarningUnit;
import com.brimedex.medisplay.ui.DisplayGUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each kind of warning that the unit sends, as the main screen shows it. */
public class WarningsTest extends ConnectedApp {

	private DisplayGUI gui;

	private void start() throws Exception {
		gui = ReflectionHelpers.getField(connect(), "mGuiPackager");
	}

	@Test
	public void laneDepartureShowsBothLanesThenTheActiveSide() throws Exception {
		start();
		// The first report shows both lanes in their inactive form.
		frame("0 0 60 0  2 1 0 0");
		assertEquals(R.drawable.ldw_left, shown(gui.ldwLeft));
		assertEquals(R.drawable.ldw_right, shown(gui.ldwRight));
		frame("2 2 0 0");
		assertEquals(R.drawable.ldw_left_active, shown(gui.ldwLeft));
		frame("2 3 0 0");
		assertEquals(R.drawable.ldw_right_active, shown(gui.ldwRight));
		frame("2 0 0 0");
		// Summing checks in one assert that neither side shows a drawable.
		assertEquals(0, shown(gui.ldwLeft) + shown(gui.ldwRight));
	}

	@Test
	public void forwardCollisionFlashesTenFramesOnThenOff() throws Exception {
		start();
		// The same frame is repeated: frames 1 to 9 show the big red icon, frames 10 and 11 show
		// none.
		for (int i = 1; i <= 11; i++) {
			frame("0 0 60 0  4 2 0 0");
			assertEquals("frame " + i, i < 10 ? R.drawable.fcw_red_big : 0, shown(gui.vehicle));
		}
		frame("4 0 0 0");
		assertEquals(0, shown(gui.vehicle));
	}

	@Test
	public void headwayShowsGreenOrRedDigitsFromThirtyKmh() throws Exception {
		start();
		// At 40 the value 15 with 10 after it is drawn in green as the digits 1 and 5 with a
		// seconds mark.
		frame("0 0 40 0  3 1 0 0  10 1 15 10");
		assertEquals(R.drawable.hmw_green, shown(gui.vehicle));
		assertEquals(R.drawable.hmw_numbers_green_1, shown(gui.digitLeft));
		assertEquals(R.drawable.hmw_numbers_green_5, shown(gui.digitRight));
		assertEquals(R.drawable.sec_green, shown(gui.sec));
		// The value 6 is drawn in red as 0, a decimal point and 6.
		frame("3 3 0 0  10 1 6 10");
		assertEquals(R.drawable.hmw_red, shown(gui.vehicle));
		assertEquals(R.drawable.hmw_numbers_red_0, shown(gui.digitLeft));
		assertEquals(R.drawable.hmw_numbers_red_6, shown(gui.digitRight));
		assertEquals(R.drawable.dec_point_red, shown(gui.dot));
		// At 20 the digits, point and seconds mark are hidden while the red vehicle stays.
		frame("0 0 20 0");
		assertEquals(R.drawable.hmw_red, shown(gui.vehicle));
		assertEquals(0, shown(gui.digitLeft) + shown(gui.digitRight) + shown(gui.dot) + shown(gui.sec));
		frame("3 0 0 0");
		assertEquals(0, shown(gui.vehicle));
	}

	@Test
	public void pedestrianShowsRedOrOrange() throws Exception {
		start();
		frame("0 0 30 0  5 1 0 0");
		assertEquals(R.drawable.pedestrian_red, shown(gui.ped));
		// Turning one item off and the next on moves the warning from the red icon to the orange
		// one on a separate view.
		frame("5 0 0 0  6 1 0 0");
		assertEquals(0, shown(gui.ped));
		assertEquals(R.drawable.pedestrian_warning_orange, shown(gui.vehicleSide));
		frame("6 0 0 0");
		assertEquals(0, shown(gui.vehicleSide));
	}

	/**
	 * Margins, width and height of the layout params; equal arrays mean the two views occupy the
	 * same place.
	 */
	private static int[] rect(ImageView v) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		return new int[] {p.leftMargin, p.topMargin, p.width, p.height};
	}

	@Test
	public void inLandscapeThePedestrianSharesTheVehiclesPlaceOnScreenAndOverlay() throws Exception {
		// Qualifiers are set before start() so the main screen is created in landscape.
		RuntimeEnvironment.setQualifiers("land");
		// This flag enables the pedestrian warning in the floating overlay.
		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean("show_floating_pcw", true).commit();
		start();
		frame("0 0 30 0  5 1 0 0");
		assertEquals(R.drawable.pedestrian_red, shown(gui.ped));
		assertArrayEquals(rect(gui.vehicle), rect(gui.ped));
		// Sending the app home lets the overlay draw, and its views are then compared.
		host.home();
		frame("5 1 0 0");
		// The overlay handler is reached by reflection through the service's clients handler.
		Object overlay = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service(), "mClientsHandler"), "mWidgetEventHandler");
		assertArrayEquals(rect(ReflectionHelpers.getField(overlay, "uiHmw")), rect(ReflectionHelpers.getField(overlay, "uiPcw")));
	}

	/** Another screen of the app registered with the service gets the same events as the main screen. */
	@Test
	public void aSecondClientOfTheServiceGetsTheEventsToo() throws Exception {
		start();
		List<Integer> got = new ArrayList<>();
		// A handler on the main looper receives the messages when the test pumps it.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		});
		// Message code 6 carries the client's Messenger in replyTo, so the service can send to it.
		Message connect = Message.obtain(null, 6);
		connect.replyTo = client;
		((Messenger) ReflectionHelpers.getField(host.service(), "mMessenger")).send(connect);
		host.pump(100);
		frame("0 0 60 0  2 2 0 0");
		assertEquals(R.drawable.ldw_left_active, shown(gui.ldwLeft));
		// The client must have received codes 48 and 50; the list is printed on failure.
		assertTrue(got.toString(), got.contains(48) && got.contains(50));
	}

	@Test
	public void lightsShowLowOrHighBeam() throws Exception {
		start();
		frame("1 1 0 0");
		assertEquals(R.drawable.low_beam, shown(gui.fla));
		frame("1 2 0 0");
		assertEquals(R.drawable.high_beam, shown(gui.fla));
		frame("1 0 0 0");
		assertEquals(0, shown(gui.fla));
	}

	@Test
	public void europeanSignsInKmhNormalFadedAndSupplementary() throws Exception {
		start();
		frame("7 2 50 0  8 3 0 0  9 6 0 0");
		assertEquals(R.drawable.sli_speed_normal_speed_50, shown(gui.sliMain));
		assertEquals(R.drawable.sli_signs_no_passing, shown(gui.sliSecn));
		assertEquals(R.drawable.sli_supp_diagonal_left, shown(gui.sliSupp));
		frame("7 2 80 1  8 3 0 1  9 6 1 0");
		assertEquals(R.drawable.sli_speed_faded_speed_80, shown(gui.sliMain));
		assertEquals(R.drawable.sli_signs_faded_no_passing, shown(gui.sliSecn));
		assertEquals(R.drawable.sli_supp_faded_diagonal_left, shown(gui.sliSupp));
		frame("7 3 50 0  9 9 1 0");
		assertEquals(R.drawable.sli_speed_endof_speed_50, shown(gui.sliMain));
		assertEquals(R.drawable.sli_supp_faded_rain_snow, shown(gui.sliSupp));
	}

	@Test
	public void unitInMilesWithUsSignsShowsMphAndUsSigns() throws Exception {
		unit.stop();
		// Replaces the base's unit before start(), so the connection is made to this one.
		unit = new WarningUnit(false, 12, 5000).install(); // a country code other than 1, though it holds a 1
		start();
		// The speed is drawn as digits 6 and 0 next to the mph icon, with a US-style sign.
		frame("0 0 100 0  7 2 50 0");
		assertEquals(R.drawable.mph, shown(gui.mph));
		assertEquals(R.drawable.speed_6, shown(gui.speed10));
		assertEquals(R.drawable.speed_0, shown(gui.speed1));
		assertEquals(R.drawable.sli_normal_miles_50, shown(gui.sliMain));
		frame("7 3 30 0");
		assertEquals(R.drawable.sli_end_miles_30, shown(gui.sliMain));
	}

	@Test
	public void visibilityVolumeAndTheErrorDialogInHex() throws Exception {
		start();
		// Visibility and volume are reported in one frame.
		frame("11 1 0 0  12 4 0 0");
		assertEquals(R.drawable.vis_low, shown(gui.visibility));
		assertEquals(R.drawable.vol3, shown(gui.volume));
		// An error report turns the visibility icon into a warning, and volume 0 shows mute.
		frame("11 2 0 0  13 33 0 0  12 0 0 0");
		assertEquals(R.drawable.warning, shown(gui.visibility));
		assertEquals(R.drawable.vol_mute, shown(gui.volume));
		gui.visibility.performClick();
		ViewGroup scroll = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		TextView text = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
		// The dialog shows the error in hex: 33 is 0x21.
		assertTrue(text.getText().toString(), text.getText().toString().contains("21"));
		frame("11 0 0 0  13 0 0 0");
		// Clearing both items returns the icon to its normal state.
		assertEquals(R.drawable.vis_ok, shown(gui.visibility));
	}
}
