package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brimedex.medisplay.stubs.WarningUnit;

import org.junit.Test;

/**
 * Auto-launch, alone in its class: surefire gives each class a new JVM, so this runs in a new
 * process where no service has run yet.
 */
public class AutoLaunchTest extends ConnectedApp {

	@Test
	public void unitsLinkComingUpOpensTheMainScreenWhichConnects() throws Exception {
		// A unit chosen before with auto-connect, in a new process where no screen holds the service.
		host.app.getSharedPreferences("connectivity prefs", 0).edit().putBoolean("autoconnection", true)
				.putString("auto_mac", WarningUnit.MAC).putString("auto_name", WarningUnit.NAME).commit();
		Intent aclConnected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device());
		host.app.sendBroadcast(aclConnected);
		assertTrue(host.pumpUntil(this::connected, 30000));
		assertEquals("[com.brimedex.medisplay.ui.BrimedexActicvity]", host.launched.toString());

		host.app.sendBroadcast(aclConnected); // now the main screen holds the service
		host.pump(300);
		assertEquals(1, host.launched.size());
	}
}
