package com.brimedex.medisplay.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.brimedex.engine.BrimedexEngine;

/**
 * Each call returns a new listener bound to the engine or activity passed in.
 */
public class ListenerFactory {
	public static View.OnClickListener createSettingsListener(
			final BrimedexEngine engine) {
		View.OnClickListener settings = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.sendMessage(34);
			}
		};
		return settings;
	}

	public static View.OnClickListener createCloseListener(
			final Activity activity) {
		View.OnClickListener close = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		};
		return close;
	}

	/**
	 * On click this calls reconnectToBrimedex, like the dialog listener.
	 */
	public static View.OnClickListener createDisconnectListener(
			final BrimedexEngine engine) {
		View.OnClickListener disconnect = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.reconnectToBrimedex();
			}
		};
		return disconnect;
	}

	/**
	 * The dialog arguments are ignored, and any button press calls reconnectToBrimedex.
	 */
	public static DialogInterface.OnClickListener createConnectionIndicatorListener(
			final BrimedexEngine engine) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				engine.reconnectToBrimedex();
			}
		};
		return listener;
	}

	public static View.OnClickListener createReconnectListener(
			final BrimedexEngine engine) {
		View.OnClickListener reconnection = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		};
		return reconnection;
	}

	public static View.OnClickListener createStatisticsListener(
			final BrimedexEngine engine) {
		View.OnClickListener statistics = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.sendMessage(36);
			}
		};
		return statistics;
	}
}
