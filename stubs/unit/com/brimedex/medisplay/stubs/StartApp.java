/*
 * Starts the app as Android and its user do, under Robolectric (the host): it launches the
 * manifest's launcher activity, lets the service bind and choose the first-run screens, taps
 * through them as the user (Next; Bluetooth's switch if it is off, Next; the unit's row, Next),
 * waits for the connection to the unit's stand-in and then feeds the unit one input line at a
 * time. Each screen shown, and the main screen after each frame, is saved under target/screens/.
 * Run it with the README's start command:
 *   mvn -B test -Dtest=StartApp -Dinput=stubs/unit/sample-input.txt
 */
package com.brimedex.medisplay.stubs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brimedex.medisplay.R;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.wizard.BluetoothWizard;
import com.brimedex.medisplay.wizard.ConnectivityWizard;
import com.brimedex.medisplay.wizard.Introduction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("input", "stubs/unit/sample-input.txt")).toPath());
		WarningUnit unit = new WarningUnit(true, 1, 2000).install();
		AppHost host = new AppHost(new File("target/screens"));
		host.launch(host.launcherIntent());
		host.pump(500);
		host.shot("launcher");
		assertTrue("connected", connect(host));
		host.shot("connected");
		int n = 0;
		for (String line : lines) {
			if (line.replaceAll("#.*", "").trim().isEmpty()) continue;
			unit.send(line);
			assertTrue("unit sent the frame", unit.awaitSent(15000));
			host.pump(700);
			host.shot("frame-" + (++n));
		}
		unit.stop();
	}

	/** Makes the user's taps on whatever first-run screen the service shows, until connected. */
	public static boolean connect(AppHost host) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			host.pump(300);
			Activity top = host.top();
			if (top instanceof Introduction) {
				host.shot("introduction");
				host.tap(top.findViewById(R.id.btnNext));
			} else if (top instanceof BluetoothWizard) {
				CompoundButton bluetooth = top.findViewById(R.id.bhtnBTSwitcher);
				if (!bluetooth.isChecked()) host.tap(bluetooth);
				host.shot("bluetooth");
				host.tap(top.findViewById(R.id.btnNext));
			} else if (top instanceof ConnectivityWizard) {
				ViewGroup list = top.findViewById(R.id.connectivity_body_dev_list);
				host.tap(list.getChildAt(0));
				host.shot("choose-unit");
				host.tap(top.findViewById(R.id.btnNext));
			} else if (top instanceof BrimedexActicvity && host.service() != null && host.service().getState() == 2) {
				host.pump(500);
				return true;
			}
		}
		return false;
	}
}
