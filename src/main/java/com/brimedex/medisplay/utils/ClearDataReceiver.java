/*
 * Logs a debug line for each broadcast it receives, whatever its action, and changes no data.
 */
package com.brimedex.medisplay.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClearDataReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("TEST_CONNETION", "Clear Data Requested From the System");

	}

}
