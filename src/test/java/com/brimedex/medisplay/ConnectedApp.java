package com.brimedex.medisplay;

import static org.junit.Assert.assertTrue;

import com.brimedex.medisplay.stubs.AppHost;
import com.brimedex.medisplay.stubs.StartApp;
import com.brimedex.medisplay.stubs.WarningUnit;
import com.brimedex.medisplay.ui.BrimedexActicvity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Base of the tests that run the app with the unit's stand-in, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedApp {

	protected WarningUnit unit;
	protected AppHost host;

	@Before
	public void newProcess() {
		// A new process starts with the activity's static state cleared.
		ReflectionHelpers.setStaticField(BrimedexActicvity.class, "mState", 0);
		unit = new WarningUnit(true, 1, 5000).install();
		host = new AppHost(new File("target/test-screens"));
	}

	@After
	public void endProcess() {
		host.close();
		unit.stop();
	}

	/** Launches the app and taps through the first-run screens to the connected main screen. */
	protected BrimedexActicvity connect() throws Exception {
		host.launch(host.launcherIntent());
		assertTrue("connected", StartApp.connect(host));
		return (BrimedexActicvity) host.top();
	}

	/** The unit sends one frame; the app has shown it when this returns. */
	protected void frame(String records) throws InterruptedException {
		unit.send(records);
		assertTrue(unit.awaitSent(15000));
		host.pump(400);
	}
}
