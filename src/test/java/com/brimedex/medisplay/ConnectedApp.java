package com.brimedex.medisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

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
	public void startUnitAndHost() {
		unit = new WarningUnit(true, 1, 5000).install();
		newProcess();
	}

	/** Ends the app, if it runs, and starts a new process: the activity's static state cleared. */
	protected void newProcess() {
		if (host != null) host.close();
		ReflectionHelpers.setStaticField(BrimedexActicvity.class, "mState", 0);
		host = new AppHost(new File("target/test-screens"));
	}

	/** The service is connected and the unit streams its frames. */
	protected boolean connected() {
		return host.service() != null && host.service().getState() == 2 && unit.isStreaming();
	}

	/** The drawable resource an image view shows, 0 for none. */
	protected static int shown(ImageView v) {
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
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
