/*
 * Tests the statistics screen and its graphs against drives stored straight into the database with
 * DBManager. Helpers store drives (drive, timedDrive), pick local times (noon), open a graph from
 * a statistics row (open) and read its bar series out of the chart's private dataset by reflection
 * (bars, assertBars). Tests change the default time zone, and restore() puts the machine's zone
 * back and closes the host after each test, so a zone set in one test does not leak into the next.
 * The @Before hook waits out the last minute of an hour so drives and the graph's hour buckets are
 * computed within the same hour.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.gui.EventGraph;
import com.brimedex.medisplay.graphs.DayGraph;
import com.brimedex.medisplay.graphs.GraphBuilder;
import com.brimedex.medisplay.graphs.GraphCreator;
import com.brimedex.medisplay.graphs.MonthGraph;
import com.brimedex.medisplay.graphs.WeekGraph;
import com.brimedex.medisplay.graphs.YearGraph;
import com.brimedex.medisplay.gui.Statistics;
import com.brimedex.medisplay.srv.Constants.MeasurementUnits;
import com.brimedex.medisplay.stubs.AppHost;
import com.brimedex.medisplay.utils.DBManager;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

/** The statistics screen's rows open the graphs, which draw the stored drives of each period. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsGraphsTest {

	/**
	 * Millisecond lengths used to round times to the hour and to build drive durations.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * Captured when the test object is built, before any test changes the default zone, so
	 * restore() can put it back.
	 */
	private final TimeZone machineZone = TimeZone.getDefault();
	private final AppHost host = new AppHost(new File("target/test-screens"));

	@Before
	public void notAtTheTurnOfAnHour() throws InterruptedException {
		// At 14:59:30, for example, left is 30000 ms, below one minute, so the test sleeps into
		// 15:00 before storing drives.
		long left = HOUR - System.currentTimeMillis() % HOUR; // bars move at the turn of an hour or day
		if (left < 60000) Thread.sleep(left);
	}

	@After
	public void restore() {
		host.close();
		TimeZone.setDefault(machineZone);
	}

	/** Stores one drive dated at the given time: its forward-collision count, duration and distance. */
	private void drive(long date, int fcw, long duration, double km) {
		// The date is passed as the first two times and date + duration as the third; every other
		// number of the record is 0 and the flag false.
		new DBManager(host.app).insertDriveStats(new DriveStatistics(date, date, date + duration, duration, 0, fcw, 0, 0, 0, 0, km, 0, 0, false, 0, 0, 0, 0));
	}

	/** Noon (local) of the day the given number of days back. */
	private static long noon(int daysBack) {
		// Calendar.getInstance uses the default zone at the time of the call, so noon follows
		// whatever zone the test has set.
		Calendar c = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over month and year, so 3 days back from the 2nd lands in
		// the previous month.
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Taps the statistics screen's row; the graph it opens. */
	private EventGraph open(int row) {
		// The statistics screen is reused when it is already in front, which is the case after a
		// graph is finished and the looper pumped.
		if (!(host.top() instanceof Statistics)) host.launch(new Intent(host.app, Statistics.class));
		host.tap(host.top().findViewById(row));
		// The graph must be in front right after the tap, with no pumping in between.
		assertTrue(host.top() instanceof EventGraph);
		return (EventGraph) host.top();
	}

	/** Picks the period (0 Day .. 3 Year, none for the day graph shown first); its bars, x to y. */
	private static TreeMap<Integer, Double> bars(EventGraph g, int period) {
		// A negative period keeps the day view that the graph shows first.
		if (period >= 0) {
			g.findViewById(R.id.spinner_select_period).performClick();
			ListView periods = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.periods_list);
			shadowOf(periods).performItemClick(period);
		}
		// The dataset sits in the private gView field of the graph and in its dataset field, both
		// read by reflection.
		XYMultipleSeriesDataset d = ReflectionHelpers.getField(ReflectionHelpers.getField(g, "gView"), "dataset");
		XYSeries s = d.getSeriesAt(0);
		TreeMap<Integer, Double> bars = new TreeMap<>();
		// X values are cast to int as bar keys; two items with the same x would keep only the
		// later y.
		for (int i = 0; i < s.getItemCount(); i++) bars.put((int) s.getX(i), s.getY(i));
		return bars;
	}

	private static void assertBars(int count, TreeMap<Integer, Double> expected, TreeMap<Integer, Double> bars) {
		assertEquals(count, bars.size());
		// A missing expected bar counts as 0.0, the delta is 0 so values must match exactly, and a
		// bar missing from the graph fails the assert.
		for (int x = 1; x <= count; x++) assertEquals("bar " + x, expected.getOrDefault(x, 0.0), bars.get(x), 0);
	}

	@Test
	public void everyRowOpensAndEachPeriodDrawsTheStoredDrivesAsBars() {
		// UTC has no daylight-saving shifts, so hour and day buckets are all of equal length.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Rounds down to the start of the current hour, e.g. 14:37 becomes 14:00.
		long thisHour = System.currentTimeMillis() / HOUR * HOUR;
		// Four drives with forward-collision counts 2, 5, 7 and 11, placed so each longer period
		// takes in one more of them.
		drive(thisHour, 2, 90 * 60000L, 20);
		drive(noon(3), 5, HOUR, 50);
		drive(noon(20), 7, HOUR, 50);
		drive(noon(200), 11, HOUR, 50);

		for (int row : new int[] {R.id.speed_row, R.id.drive_duration_row, R.id.distance_row, R.id.ldw_row, R.id.hmw_row, R.id.sli_row, R.id.pcw_row}) {
			// Every row's day graph has 24 hourly bars whether or not it has data.
			assertEquals(24, bars(open(row), -1).size());
			host.top().finish();
			// Pumping after finish lets the statistics screen return to the front before the next
			// row is opened.
			host.pump(0);
		}

		// With isKph false the graph shows distances in miles.
		host.app.getSharedPreferences("app_prefs", 0).edit().putBoolean("isKph", false).commit();
		EventGraph g = open(R.id.fcw_row);
		TreeMap<Integer, Double> day = new TreeMap<>();
		// The current hour is the last of the 24 day bars.
		day.put(24, 2.0);
		assertBars(24, day, bars(g, -1));
		// Only today's 90-minute drive counts, shown as 01:30.
		assertEquals("01:30 (hh:mm)", ((TextView) g.findViewById(R.id.graph_drive_duration_value)).getText().toString());
		// 20 km × 0.6214 is about 12.43 miles, shown as 12.4.
		assertEquals("12.4 miles", ((TextView) g.findViewById(R.id.graph_drive_distance_value)).getText().toString());
		assertEquals("2  Events", ((TextView) g.findViewById(R.id.graph_events_num_value)).getText().toString());
		// Choosing period 0 from the spinner gives the same bars as the initial day view.
		assertBars(24, day, bars(g, 0));

		TreeMap<Integer, Double> week = new TreeMap<>();
		// Today is bar 7 and the drive 3 days back is bar 7 − 3 = 4.
		week.put(7, 2.0);
		week.put(4, 5.0);
		assertBars(7, week, bars(g, 1));
		// 90 + 60 minutes is 150 minutes, shown as 02:30.
		assertEquals("02:30 (hh:mm)", ((TextView) g.findViewById(R.id.graph_drive_duration_value)).getText().toString());

		TreeMap<Integer, Double> month = new TreeMap<>();
		// With 31 bars, 3 days back is bar 28 and 20 days back is bar 11.
		month.put(31, 2.0);
		month.put(28, 5.0);
		month.put(11, 7.0);
		assertBars(31, month, bars(g, 2));
		// 20 + 50 + 50 = 120 km, about 74.6 miles.
		assertEquals("74.6 miles", ((TextView) g.findViewById(R.id.graph_drive_distance_value)).getText().toString());

		TreeMap<Integer, Double> year = new TreeMap<>();
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.MONTH);
		for (long[] d : new long[][] {{thisHour, 2}, {noon(3), 5}, {noon(20), 7}, {noon(200), 11}}) {
			c.setTimeInMillis(d[0]);
			// The current month is bar 12 and earlier months count down from it; adding 12 before
			// % keeps the offset non-negative, e.g. now March (2) and a drive in August (7) give
			// (2 − 7 + 12) % 12 = 7, bar 5; merge adds drives that share a month.
			year.merge(12 - (now - c.get(Calendar.MONTH) + 12) % 12, (double) d[1], Double::sum);
		}
		assertBars(12, year, bars(g, 3));
		// All four drives fall within the year, so 2 + 5 + 7 + 11 = 25 events.
		assertEquals("25  Events", ((TextView) g.findViewById(R.id.graph_events_num_value)).getText().toString());
	}

	@Test
	public void theMonthGraphCountsDaysAcrossADaylightSavingChange() {
		// A London-like zone whose summer time ended ten days ago: the day 30 days back is in summer time.
		Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The UTC calendars give the month and day of the zone's rules; a day-of-week of 0 makes
		// each rule an exact date, with summer time starting at 01:00 and ending at 02:00.
		end.add(Calendar.DAY_OF_MONTH, -10);
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		start.add(Calendar.DAY_OF_MONTH, -200);
		TimeZone.setDefault(new SimpleTimeZone(0, "Summer-ended", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, (int) HOUR,
				end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, (int) (2 * HOUR)));
		// Guards the setup: the drive 30 days back must fall in summer time, so an hour change
		// lies between the two drives.
		assertTrue(TimeZone.getDefault().inDaylightTime(new java.util.Date(noon(30))));
		drive(noon(30), 4, HOUR, 50);
		drive(noon(5), 3, HOUR, 50);

		TreeMap<Integer, Double> month = new TreeMap<>();
		// With 31 bars, 30 days back is bar 1 and 5 days back is bar 26, so the hour lost or
		// gained between them must not move either drive.
		month.put(1, 4.0);
		month.put(26, 3.0);
		assertBars(31, month, bars(open(R.id.fcw_row), 2));
	}

	/** Stores a drive at the given average speed and hours, with its headway-violation time. */
	private void timedDrive(long date, double kmh, double hours, long hmw) {
		// Converts hours to milliseconds, e.g. 1.5 h gives 5400000 ms.
		long duration = (long) (hours * HOUR);
		// The distance passed is kmh × hours, so each drive's distance and duration give back its
		// speed.
		new DBManager(host.app).insertDriveStats(new DriveStatistics(date, date, date + duration, duration, 0, 0, 0, 0, hmw, 0, kmh * hours, 0, kmh, false, 0, 0, 0, 0));
	}

	/** The graph of a period (0 day .. 3 year) as GraphBuilder prepares it, after parsing the headway type. */
	private GraphCreator headwayGraph(int period) {
		String[] legend = {"Time"};
		GraphCreator g;
		String[] labels;
		int[] indexes;
		if (period == 0) {
			DayGraph d = new DayGraph(GraphBuilder.graphStyle, legend, host.app, 24);
			g = d; labels = d.getHoursLabels(); indexes = d.getHoursLblIndexes();
		} else if (period == 1) {
			WeekGraph w = new WeekGraph(GraphBuilder.graphStyle, legend, host.app, 7);
			g = w; labels = w.getWeekLabels(); indexes = w.getWeekLblIndexes();
		} else if (period == 2) {
			MonthGraph m = new MonthGraph(GraphBuilder.graphStyle, legend, host.app, 31);
			g = m; labels = m.getMonthLabels(); indexes = m.getMonthLblIndexes();
		} else {
			YearGraph y = new YearGraph(GraphBuilder.graphStyle, legend, host.app, 12);
			g = y; labels = y.getMonthNames(); indexes = y.getMonthIndexes();
		}
		// The graph is prepared with type 3 and then parses the stored drives with the same type,
		// as the javadoc says GraphBuilder does.
		g.prepareBarGraph(host.app, 3, "", "", "", 0, new int[indexes.length], indexes.length, true, labels, indexes);
		g.parseDriveStatistics(3);
		return g;
	}

	@Test
	public void eachPeriodsTotalsGiveTheMeanSpeedAndTheHeadwayTime() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		long thisHour = System.currentTimeMillis() / HOUR * HOUR;
		timedDrive(thisHour - HOUR, 30, 2, 60000);
		timedDrive(thisHour, 60, 1, 120000);
		timedDrive(noon(3), 90, 1, 30000);
		timedDrive(noon(40), 45, 2, 30000);
		// Day: (60 + 60) km over 3 h = 40; week adds 90 km and 1 h, 210 / 4 = 52.5; the 40-day-old
		// drive is outside the 31-day month, so 52.5 again; year adds 90 km and 2 h, 300 / 6 = 50.
		double[] meanKmh = {40, 52.5, 52.5, 50};
		// Headway sums in the same windows: 60000 + 120000 = 180000, then +30000 = 210000 twice,
		// then +30000 = 240000.
		long[] headwayMs = {180000, 210000, 210000, 240000};
		for (int period = 0; period < 4; period++) {
			GraphCreator g = headwayGraph(period);
			assertEquals("period " + period, meanKmh[period], g.getAvgSpeed(), 1e-9);
			assertEquals("period " + period, headwayMs[period], g.getTotalEventDuration());
		}
		EventGraph shown = open(R.id.hmw_row);
		// The headway row shows the day total of 180000 ms as 03:00 in minutes and seconds.
		assertEquals("03:00 (mm:ss)", ((TextView) shown.findViewById(R.id.graph_events_num_value)).getText().toString());
	}

	@Test
	public void theYearGraphCountsEveryMonthOfItsWindow() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.MONTH);
		TreeMap<Integer, Double> year = new TreeMap<>();
		long[] dates = new long[14];
		for (int k = 0; k < 12; k++) { // noon of this day in each of the last twelve months
			c.setTimeInMillis(noon(0));
			// Calendar.add on MONTH keeps the day where the shorter month allows and otherwise
			// clamps it, e.g. the 31st becomes the 30th.
			c.add(Calendar.MONTH, -k);
			dates[k] = c.getTimeInMillis();
		}
		// Its bar is computed with the same month formula as every other date, so it lands
		// wherever its calendar month falls.
		dates[12] = noon(364); // the start of the window, a year back
		dates[13] = System.currentTimeMillis() / HOUR * HOUR; // a second drive this month
		for (long d : dates) {
			// Each drive has one forward-collision event, so each bar counts the drives in its
			// month.
			drive(d, 1, HOUR, 10);
			c.setTimeInMillis(d);
			year.merge(12 - (now - c.get(Calendar.MONTH) + 12) % 12, 1.0, Double::sum);
		}
		assertBars(12, year, bars(open(R.id.fcw_row), 3));
	}

	@Test
	public void unionsKeepTheDrivesTimesAndTheNewestUnitsOfAUnitAreUsed() {
		DriveStatistics early = new DriveStatistics(HOUR, HOUR + 60000, HOUR + 120000, 60000, 0, 1, 0, 0, 0, 0, 1, 60, 60, false, 0, 0, 0, 0);
		DriveStatistics late = new DriveStatistics(HOUR, HOUR + 600000, HOUR + 900000, 300000, 0, 1, 0, 0, 0, 0, 5, 60, 60, false, 0, 0, 0, 0);
		// The union's start is the earlier record's second time and its end the later record's
		// third time.
		DriveStatistics both = DriveStatistics.union2DS(early, late);
		assertEquals(HOUR + 60000, both.getStartDriveTime());
		assertEquals(HOUR + 900000, both.getEndDriveTime());

		DBManager db = new DBManager(host.app);
		db.setMeasurementUnitsWithSignsStyle("00:1A:7D:DA:71:13", MeasurementUnits.KPH_MEASUREMENT_UNITS.getMeasurementUnitsId(), 0);
		// A second write for the same MAC replaces the first, so miles and signs style 1 are read
		// back.
		db.setMeasurementUnitsWithSignsStyle("00:1A:7D:DA:71:13", MeasurementUnits.MILES_MEASUREMENT_UNITS.getMeasurementUnitsId(), 1);
		assertEquals(MeasurementUnits.MILES_MEASUREMENT_UNITS, db.getMeasurementUnits("00:1A:7D:DA:71:13"));
		assertEquals(1, db.getSignsStyle("00:1A:7D:DA:71:13"));
	}
}
