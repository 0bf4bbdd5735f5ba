/*
 * Works the main screen's menu and Back key on a connected app: help, about box, disconnect and
 * the exit popup. text() flattens a view tree into its texts, so a dialog can be checked by what
 * it shows. aboutRequests() counts the frames the unit received that match one byte pattern.
 * Private fields are set through reflection to put the app into states that are hard to reach from
 * outside.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimedex.medisplay.gui.HelpActivity;
import com.brimedex.medisplay.stubs.WarningUnit;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.utils.BTManager;
import com.brimedex.medisplay.wizard.ConnectivityWizard;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Scanner;

/** The main screen's menu and Back key, used on the connected app with the unit's stand-in. */
public class MenuJobsTest extends ConnectedApp {

	/** All the text a dialog shows, its views' texts joined by '|'. */
	private static String text(View v) {
		// A TextView, or a subclass such as Button, ends the recursion with its text and a '|'.
		// Each other view adds its children's texts in child order, or "" if it has no children.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		// The instanceof test stops the loop at once for a view that is not a group.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	@Test
	public void helpDrawsTheSampleScreenAndEachQuestionMarkExplainsItsIcon() throws Exception {
		shadowOf(connect()).clickMenuItem(R.id.helpGuiItem);
		assertTrue(host.pumpUntil(() -> host.top() instanceof HelpActivity, 5000));
		HelpActivity help = (HelpActivity) host.top();
		assertEquals(R.drawable.speed_8, shown(ReflectionHelpers.getField(help, "uiImgSpeed1")));
		assertEquals(R.drawable.speed_6, shown(ReflectionHelpers.getField(help, "uiImgSpeed10")));
		assertEquals(R.drawable.hmw_red, shown(ReflectionHelpers.getField(help, "uiHmw")));
		String[] texts = help.getResources().getStringArray(R.array.help_activity_vehicle_array);
		TypedArray images = help.getResources().obtainTypedArray(R.array.help_activity_img_vehicle_array);
		// Each "?" must sit directly in the help layout, and tapping it must open a non-empty list
		// dialog.
		ImageButton[] marks = ReflectionHelpers.getField(help, "mHelpButtons");
		for (int k = 0; k < marks.length; k++) {
			assertEquals(help.findViewById(R.id.help_activity_layout), marks[k].getParent());
			host.tap(marks[k]);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = d.getListView();
			assertTrue(d.isShowing() && list.getAdapter().getCount() > 0);
			if (k == 5) { // the headway car's "?"
				assertEquals(help.getString(R.string.help_activity_vehicle_title), shadowOf(d).getTitle());
				assertEquals(texts.length, list.getAdapter().getCount());
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				CharSequence t = ((TextView) row.findViewById(R.id.uiTxtHelpExpl)).getText();
				int image = shown(row.findViewById(R.id.uiImgHelpExpl));
				assertTrue(t.length() > 0 && image != 0);
				// Text and resource id are joined, so one assert checks both against the two
				// arrays at the same index; -1 stands for a missing image id.
				if (k == 5) assertEquals(texts[i] + images.getResourceId(i, -1), t.toString() + image);
			}
			d.dismiss();
		}
	}

	@Test
	public void aboutBoxShowsVersionsSerialDeviceAndLinkAndOpensTheLicence() throws Exception {
		BrimedexActicvity main = connect();
		ImageView aboutButton = ReflectionHelpers.getField(main, "mAboutBoxBtn");
		// As on a link where the unit has not answered yet: the app does not know the firmware.
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(BTManager.class, "mParser"), "brainVersion", "");
		// With the firmware version empty and this id null, tapping the about button shows a toast
		// instead of the dialog.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mEngine"), "mServiceHandler"), "f_m_id", null);
		// Counted before the tap, so the check below sees only requests sent after it.
		int asked = aboutRequests();
		Dialog before = ShadowDialog.getLatestDialog();
		host.tap(aboutButton);
		assertEquals("Receiving the system information, please try later...", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the same object, so no about box was opened.
		assertEquals("no about box yet", before, ShadowDialog.getLatestDialog());
		assertTrue("asked the unit again", host.pumpUntil(() -> aboutRequests() > asked, 12000));
		frame("0 0 0 0");

		shadowOf(main).clickMenuItem(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		String shown = text(about.getWindow().getDecorView());
		for (String s : new String[] {"App Version: 1.7.6", "firmware version: 5.2.14", "Serial Number: A1B2C3",
				"connected to : Brimedex 560", main.getString(R.string.website)})
			assertTrue(shown, shown.contains(s));
		ArrayList<View> link = new ArrayList<>();
		about.getWindow().getDecorView().findViewsWithText(link, "Open Source Licenses", View.FIND_VIEWS_WITH_TEXT);
		host.tap(link.get(0));
		Dialog licence = ShadowDialog.getLatestDialog();
		assertTrue(licence != about && licence.isShowing());
		// With "\A" as the delimiter, the scanner returns the whole asset as one token.
		String asset = new Scanner(main.getAssets().open("LICENSE-2.0.txt")).useDelimiter("\\A").next();
		// The licence view holds one TextView, so text() yields the asset followed by a single
		// '|'.
		assertEquals(asset + "|", text(licence.getWindow().getDecorView().findViewById(android.R.id.content)));
		licence.dismiss();
		about.dismiss();

		frame("0 0 42 0"); // only while the car stands still
		host.tap(aboutButton);
		assertEquals(main.getString(R.string.toastAboutBox), ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the licence, so no new about box opened.
		assertEquals(licence, ShadowDialog.getLatestDialog());
	}

	@Test
	public void disconnectDropsTheLinkAndOpensTheDeviceChoice() throws Exception {
		// The user ticked "don't show the introduction again" on an earlier run.
		host.app.getSharedPreferences("INTRODUCTION_PREFS", 0).edit().putBoolean("show flag", true).commit();
		shadowOf(connect()).clickMenuItem(R.id.disconnect);
		assertTrue(host.pumpUntil(() -> host.top() instanceof ConnectivityWizard, 10000));
		// The service reports 5 after the menu disconnect, where connected() expects 2.
		assertEquals(5, host.service().getState());
		assertNull(ReflectionHelpers.getStaticField(BTManager.class, "mSocket"));
		ViewGroup list = host.top().findViewById(R.id.connectivity_body_dev_list);
		assertTrue(host.top().getIntent().getBooleanExtra("DISCONNECTED", false));
		// The wizard's first row must be a group whose texts include the unit's name.
		assertTrue(list.getChildAt(0) instanceof ViewGroup && text(list.getChildAt(0)).contains(WarningUnit.NAME));
	}

	@Test
	public void backOpensTheExitPopupToMinimizeOrCloseTheService() throws Exception {
		BrimedexActicvity main = connect();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		host.tap(exit.getButton(AlertDialog.BUTTON_POSITIVE)); // Minimize
		host.pump(500);
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// Minimize keeps the activity and closes the popup, and the service stays in state 2.
		assertFalse(exit.isShowing() || main.isFinishing());
		assertEquals(2, host.service().getState());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back in the app
		host.tap(exit.getButton(AlertDialog.BUTTON_NEUTRAL)); // Close Service
		assertTrue(host.pumpUntil(() -> host.service() == null && main.isDestroyed(), 10000));
		// Polled separately, so the socket may be cleared after the service and the screen have
		// gone.
		assertTrue(host.pumpUntil(() -> ReflectionHelpers.getStaticField(BTManager.class, "mSocket") == null, 10000));
	}

	private int aboutRequests() {
		int n = 0;
		// The length check comes first, so frames shorter than six values are skipped rather than
		// indexed.
		for (int[] f : unit.received()) if (f.length > 5 && f[1] == 0xC0 && f[2] == 0x05 && f[5] == 0x02) n++;
		return n;
	}
}
