/*
 * Checks that drive statistics built from the unit's frames reach the database and the graphs.
 * stored() sums every stored row from time zero to now. The first test shows a drive is written on
 * the minute timer and again when the drive ends, and that the graph reads it back. The second
 * test watches the speed-limit counters on the service's live DriveStatistics object.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.gui.EventGraph;
import com.brimedex.medisplay.gui.Statistics;
import com.brimedex.medisplay.ui.BrimedexActicvity;
import com.brimedex.medisplay.utils.DBManager;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class DriveStatisticsTest extends ConnectedApp {

	/** Totals of the last 24 hours as the app reads them back: {fcw, stationary ms}. */
	private long[] stored() {
		// Sums over all rows, so the totals stay the same however many writes a drive was split
		// into.
		long fcw = 0, stationary = 0;
		for (DriveStatistics ds : new DBManager(host.app).getStatistics(0, System.currentTimeMillis(), false)) {
			fcw += ds.getFcwCount();
			stationary += ds.getStationaryTime();
		}
		return new long[] {fcw, stationary};
	}

	@Test
	public void aDriveWithTwoStopsIsWrittenOnTheMinuteTheRequestAndTheEndAndTheGraphReadsItBack() throws Exception {
		BrimedexActicvity main = connect();
		frame("0 0 60 0  4 2 0 0"); // driving at 60 with a hard forward-collision warning
		frame("0 0 0 0  4 0 0 0"); // first stop
		// Each stop lasts at least 1.6 s, so two stops give 3200 ms, above the 3000 checked below.
		host.pump(1600);
		frame("0 0 60 0");
		frame("0 0 0 0"); // second stop
		host.pump(1600);
		frame("0 0 60 0");

		// Moves the main looper's clock past one minute, so the timed write runs without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the minute timer
		assertTrue("written on the minute", host.pumpUntil(() -> stored()[0] == 1, 5000));
		assertTrue("both stops count: " + stored()[1], stored()[1] > 3000);

		shadowOf(main).clickMenuItem(R.id.statistics);
		assertTrue(host.pumpUntil(() -> host.top() instanceof Statistics, 5000));
		host.tap(host.top().findViewById(R.id.fcw_row));
		assertTrue(host.pumpUntil(() -> host.top() instanceof EventGraph, 5000));
		// The chart's first series holds one bar per period. Its Y values summed give the number
		// of warnings the graph read back.
		XYSeries bars = ReflectionHelpers.<org.achartengine.model.XYMultipleSeriesDataset>getField(
				ReflectionHelpers.getField(host.top(), "gView"), "dataset").getSeriesAt(0);
		double sum = 0;
		for (int i = 0; i < bars.getItemCount(); i++) sum += bars.getY(i);
		assertEquals(1, sum, 0);
		assertTrue(((TextView) host.top().findViewById(R.id.graph_drive_distance_value)).getText().toString().endsWith(" km"));

		frame("4 2 0 0");
		shadowOf(main).clickMenuItem(R.id.disconnect); // the drive ends
		// The second warning is counted only once the write at the end of the drive has run.
		assertTrue("written when the drive ends", host.pumpUntil(() -> stored()[0] == 2, 10000));
	}

	@Test
	public void aSpeedLimitViolationIsTimedFromTheSignsFlashingToItsPlainShow() throws Exception {
		connect();
		// Held once and read after each frame, so it must be the object the service keeps
		// updating.
		DriveStatistics drive = host.service().getCurrentDriveStats();
		frame("0 0 60 0  7 2 50 0"); // a 50 sign, plain
		assertEquals(0, drive.getSliEvts());
		frame("0 0 70 0  7 2 50 2"); // flashing: over the limit
		assertEquals(1, drive.getSliEvts());
		// Keeps the violation going for at least 1000 ms before the plain frame ends it.
		host.pump(1000);
		frame("0 0 50 0  7 2 50 0");
		assertTrue("timed: " + drive.getSliDuration(), drive.getSliDuration() >= 1000);
		frame("7 0 0 0"); // the sign is gone
		assertEquals(1, drive.getSliEvts());
	}
}
