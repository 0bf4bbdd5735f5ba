/*
 * Stand-in for the Android host, played by Robolectric: it does only what the system does for
 * this app. It launches the activities that the app starts (SINGLE_TOP as a new intent), pauses,
 * stops and destroys them when they finish or are moved back, broadcasts the Bluetooth adapter's
 * state changes, creates the service when the app binds or starts it, delivers start commands,
 * binders and rebinds, destroys it once stopped and unbound, runs the main looper while the app's
 * own threads talk to the unit, makes the user's taps as touch events and saves screenshots
 * (Robolectric's native graphics) as PNG files.
 */
package com.brimedex.medisplay.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brimedex.medisplay.srv.BrimedexService;
import com.brimedex.medisplay.utils.BTManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class AppHost {

	public final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName serviceName = new ComponentName(app, BrimedexService.class);
	private final Intent bindIntent = new Intent("brimedex.intent.action.bind2Service").setComponent(serviceName);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<ServiceConnection> served = new HashSet<>();
	/** Class names of the screens launched, in order. */
	public final List<String> launched = new ArrayList<>();
	private final File shots;
	private ServiceController<BrimedexService> service;
	private IBinder binder;
	private boolean started, stopRequested, unbound;
	private int startId, shotNo;
	private int btState = BluetoothAdapter.getDefaultAdapter().getState();

	public AppHost(File shots) {
		this.shots = shots;
		// Robolectric only records the bindings; this host answers them itself.
		shadowOf(app).declareComponentUnbindable(serviceName);
	}

	public Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		return main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public BrimedexService service() {
		return service == null ? null : service.get();
	}

	/** Starts an activity as the system would for this intent. */
	public Activity launch(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) return null; // another app's screen, e.g. the system settings
			intent.setClassName(app, info.activityInfo.name);
		}
		launched.add(intent.getComponent().getClassName());
		ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		try {
			singleTop |= app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (prev != null && singleTop && prev.get().getClass().getName().equals(intent.getComponent().getClassName())) {
			prev.newIntent(intent);
			return prev.get();
		}
		if (prev != null && !shadowOf(prev.get()).isTaskMovedToBack()) prev.pause();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			if (prev != null && !shadowOf(prev.get()).isTaskMovedToBack()) prev.stop();
			stack.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host for the given real time: the main looper, started screens and the service. */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false after the timeout. */
	public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) return true;
			sleep(10);
		}
		return false;
	}

	private void step() {
		int state = BluetoothAdapter.getDefaultAdapter().getState();
		if (state != btState) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, btState).putExtra(BluetoothAdapter.EXTRA_STATE, state));
			btState = state;
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!serviceName.equals(i.getComponent())) continue;
			create();
			started = true;
			service.withIntent(i).startCommand(0, ++startId);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (serviceName.equals(i.getComponent()) && service != null) stopRequested = true;
		}
		List<ServiceConnection> active = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
		active.removeAll(shadowOf(app).getUnboundServiceConnections());
		for (ServiceConnection c : active) {
			if (served.add(c)) {
				create();
				if (binder == null) {
					binder = service.get().onBind(bindIntent);
				} else if (unbound) {
					service.get().onRebind(bindIntent);
				}
				unbound = false;
				c.onServiceConnected(serviceName, binder);
			}
		}
		served.retainAll(active);
		if (service != null && served.isEmpty() && binder != null && !unbound) {
			unbound = service.get().onUnbind(bindIntent);
		}
		if (service != null && served.isEmpty() && (stopRequested || !started)) {
			service.destroy();
			service = null;
			binder = null;
			started = stopRequested = unbound = false;
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) launch(i);
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				boolean wasTop = k == stack.size() - 1;
				stack.remove(k);
				if (!c.get().isDestroyed()) {
					// Taken down from the state that it is in: paused and stopped once, as Android does.
					if (c.get().isResumed()) c.pause();
					if (!(Boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.stop();
					c.destroy();
				}
				if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			} else if (shadowOf(c.get()).isTaskMovedToBack() && c.get().getWindow().getDecorView().getVisibility() == View.VISIBLE) {
				c.pause().stop();
				c.get().getWindow().getDecorView().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ends the app as the system does when its process goes: screens finished, service destroyed,
	 * then waits until the app's own threads have closed their link to the unit.
	 */
	public void close() {
		for (ActivityController<? extends Activity> c : stack) c.get().finish();
		step();
		if (service != null) {
			service.destroy();
			service = null;
		}
		pumpUntil(() -> ReflectionHelpers.getStaticField(BTManager.class, "mSocket") == null
				&& !(Boolean) ReflectionHelpers.getStaticField(BTManager.class, "mIsConnecting"), 20000);
	}

	private void create() {
		if (service == null) {
			service = Robolectric.buildService(BrimedexService.class, bindIntent).create();
		}
	}

	/** The user presses Home: the screen in front is paused and stopped. */
	public void home() {
		stack.get(stack.size() - 1).pause().stop();
		step();
	}

	/** The user comes back to the screen that was in front. */
	public void back() {
		stack.get(stack.size() - 1).restart().resume();
		step();
	}

	/** A user's tap: finger down and up on the view. */
	public void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		step();
	}

	/** Saves the top screen, with any dialog shown over it, as target/.../NN-name.png. */
	public File shot(String name) throws IOException {
		Activity a = top();
		View root = a.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		shots.mkdirs();
		File f = new File(shots, String.format("%02d-%s.png", ++shotNo, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
