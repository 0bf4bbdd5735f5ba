/*
 * Static factories that wrap a BrimedexEngine or an Activity in click listeners, each capturing
 * its argument as a final reference. The settings and statistics listeners send a request code
 * through engine.sendMessage. The close listener finishes the activity, and the disconnect and
 * dialog listeners reconnect the engine.
 */
package com.brimedex.medisplay.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.brimedex.engine.BrimedexEngine;
import com.brimedex.engine.Constants;

public class ListenerFactory {
	public static View.OnClickListener createSettingsListener(
			final BrimedexEngine engine) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap sends a new request, so repeated taps send repeated messages.
				engine.sendMessage(Constants.BRIMEDEX_REQUEST_SETTINGS);
			}
		};
	}

	public static View.OnClickListener createCloseListener(
			final Activity activity) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ends the captured activity, not the clicked view's own context.
				activity.finish();
			}
		};
	}

	/**
	 * On click this calls reconnectToBrimedex, like the dialog listener.
	 */
	public static View.OnClickListener createDisconnectListener(
			final BrimedexEngine engine) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.reconnectToBrimedex();
			}
		};
	}

	/**
	 * The dialog arguments are ignored, and any button press calls reconnectToBrimedex.
	 */
	public static DialogInterface.OnClickListener createConnectionIndicatorListener(
			final BrimedexEngine engine) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				engine.reconnectToBrimedex();
			}
		};
	}

	public static View.OnClickListener createReconnectListener(
			final BrimedexEngine engine) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		};
	}

	public static View.OnClickListener createStatisticsListener(
			final BrimedexEngine engine) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.sendMessage(Constants.BRIMEDEX_REQUEST_STATISTICS);
			}
		};
	}
}
