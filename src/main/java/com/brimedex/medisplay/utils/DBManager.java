/*
 * Stores drive statistics and per-device display settings in a local SQLite database and reads the
 * drive figures back grouped for charts. Drive rows are written whole through insertDriveStats, or
 * piecewise through doDump, which either inserts a new row or adds fresh figures onto the newest
 * row and keeps the inserted id in rowId. The period readers call generateMinMaxDates through
 * buildSelectQuery to fill the shared minDate and maxDate fields. They then read rows in date
 * order and fold each row into an hour, weekday, day or month bucket with
 * DriveStatistics.union2DS. The query and write methods are synchronized on the instance and open
 * and close the database on each call.
 */
package com.brimedex.medisplay.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.srv.Constants;
import com.brimedex.medisplay.srv.Constants.MeasurementUnits;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import static com.brimedex.engine.Constants.DAY;
import static com.brimedex.engine.Constants.MILLIS_IN_WEEK;
import static com.brimedex.engine.Constants.MONTH;
import static com.brimedex.engine.Constants.WEEK;
import static com.brimedex.engine.Constants.YEAR;

/**
 * As an SQLiteOpenHelper, the platform calls onCreate the first time the file is opened and
 * onUpgrade when DATABASE_VERSION is above the version stored in the file.
 */
public class DBManager extends SQLiteOpenHelper{
	private static final String DB_NAME			 = "drives.db";
	private static final String DB_TEST = "DB_TEST";
	/**
	 * Raising this makes the helper run onUpgrade, which drops and recreates both tables, so every
	 * stored drive and setting is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE 			 = "Drive";
	private static final String MEASUREMENT_UNITS_TABLE_NAME = "measurement_units";
	private static final String ID 				 = "id";
	private static final String START_TIME 		 = "start_time";
	private static final String END_TIME 		 = "end_time";
	private static final String DATE 		     = "date";
	private static final String DURATION 		 = "duration_time";
	private static final String STATIONARY 		 = "stationary_time";
	private static final String DISTANCE 		 = "distance";
	private static final String HIGH_SPEED 		 = "high_speed";
	private static final String AVG_SPEED 		 = "avg_speed";
	private static final String FCW_EVENTS 		 = "fcw_events";
	private static final String LDW_EVENTS 		 = "ldw_events";
	private static final String PCW_EVENTS 		 = "pcw_events";
	private static final String SAME_DRIVE 	     = "same_drive";
	private static final String HMW_MIN_DURATION = "hmw_duration";
	private static final String SLI_DURATION 	 = "sli_duration";
	private static final String SLI_EVENTS 	 	 = "sli_events";
	private static final String HMW_AVG_DISTANCE  = "hmw_distance";
	private static final String HMW_DIST_COUNTER = "hmw_avg_dist_counter";
	private static final String HMW_EVENTS = "hnw_events";
	private static final String MAC_ADDR = "mac_address";
	private static final String UNIT_VAL = "unit_value";
	private static final String SIGNS_STYLE = "signs_style";
	/**
	 * Positional indexes into a SELECT * row of the Drive table. They must follow the column order
	 * in CREATE_TABLE_QUERY: id is 0, date is 1, and so on up to hmw events at 18. Changing the
	 * column order without renumbering makes every reader pull the wrong values.
	 */
	private static final int DATE_INDEX = 1;
	private static final int START_TIME_INDEX = 2;
	private static final int END_TIME_INDEX = 3;
	private static final int DURATION_INDEX = 4;
	private static final int STATIONARY_INDEX = 5;
	private static final int DISTANCE_INDEX = 6;
	private static final int HIGH_SPEED_INDEX = 7;
	private static final int AVG_SPEED_INDEX = 8;
	private static final int SAME_DRIVE_INDEX = 9;
	private static final int FCW_EVENTS_INDEX = 10;
	private static final int LDW_EVENTS_INDEX = 11;
	private static final int PCW_EVENTS_INDEX = 12;
	private static final int HMW_MIN_DURATION_INDEX = 13;
	private static final int SLI_DURATION_INDEX = 14;
	private static final int SLI_EVENTS_INDEX = 15;
	private static final int HMW_DIST_COUNTER_INDEX = 16;
	private static final int HMW_AVG_DISTANCE_INDEX = 17;
	private static final int HMW_EVENTS_INDEX = 18;
	/**
	 * The readers treat date, start time and end time as epoch milliseconds and treat the duration
	 * columns as elapsed milliseconds.
	 */
	private static final String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE + "(" +
			ID 						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 	   + 
			DATE 					+ " INTEGER NOT NULL, "	 					   +
			START_TIME 				+ " REAL, "     							   +
			END_TIME 				+ " REAL, " 								   +
			DURATION 				+ " REAL NOT NULL, "						   +
			STATIONARY 				+ " REAL NOT NULL, " 						   +
			DISTANCE 				+ " REAL NOT NULL, "  						   +
			HIGH_SPEED 				+ " REAL NOT NULL, " 						   +
			AVG_SPEED				+ " REAL NOT NULL, " 						   +
			SAME_DRIVE				+ " BOOLEAN NOT NULL, " 					   +
			FCW_EVENTS				+ " INTEGER NOT NULL, " 					   +
			LDW_EVENTS				+ " INTEGER NOT NULL, " 					   +
			PCW_EVENTS				+ " INTEGER NOT NULL, " 					   +
			HMW_MIN_DURATION		+ " REAL NOT NULL, " 						   +
			SLI_DURATION			+ " REAL NOT NULL,"							   +
			SLI_EVENTS 				+ " REAL NOT NULL, "						   +
			HMW_DIST_COUNTER 		+ " REAL NOT NULL, "						   +
			HMW_AVG_DISTANCE		+ " REAL NOT NULL, "					 	   +
			HMW_EVENTS			    + " REAL NOT NULL );";
	/**
	 * Nothing makes mac_address unique, so each settings write appends a row. The readers pick the
	 * last row the cursor returns for a MAC.
	 */
	private static final String CREATE_MEASUREMENT_UNITS_TABLE = "CREATE TABLE " + MEASUREMENT_UNITS_TABLE_NAME + " (" + 
	ID 			 + " INTEGER PRIMARY KEY AUTOINCREMENT, " 	 +
	MAC_ADDR 	 + " TEXT NOT NULL, "                       +
	UNIT_VAL	 + " INTEGER NOT NULL, "             +
	SIGNS_STYLE	 + " INTEGER NOT NULL "             +
	");"; 
	/**
	 * Reassigned by each database method and closed before that method returns. Because the field
	 * is shared, those methods are synchronized.
	 */
	private SQLiteDatabase 				db;
	/**
	 * Milliseconds in one day, 86,400,000. The int product fits in an int before it is widened to
	 * long.
	 */
	private static final long 			CONVERT_MILLIS_TO_DAYS = 1000*3600*24;
	/**
	 * Inclusive window bounds in epoch milliseconds. generateMinMaxDates writes them and
	 * buildSelectQuery copies them into the SQL text straight away.
	 */
	private long 						minDate				   = 0;
	private long 						maxDate				   = 0;
	private Runnable 					dumpRunnable;
	private Thread 						dumpThread;
	private Context 					mContext 			   = null;
	/**
	 * Id of the drive row that doDump keeps adding to. A value of 0 means there is no current row,
	 * so the next dump inserts one.
	 */
	long 								rowId 				   = 0;
	/**
	 * Shared scratch calendar. getDate and roundTime set it to now again after use, and the YEAR
	 * window reads its getMaximum.
	 */
	private Calendar 					calendar 			   = Calendar.getInstance();

	/**
	 * Shared by all instances. updateData empties it before building each UPDATE statement.
	 */
	private static final StringBuilder sb = new StringBuilder();

	/**
	 * Only keeps the context. The database file is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DBManager(Context pContext) {
		super(pContext, DB_NAME, null, DATABASE_VERSION);
		this.mContext = pContext;
	}
	
	public Context getContext() {
		return this.mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase pDb) {
		pDb.execSQL(CREATE_TABLE_QUERY);
		pDb.execSQL(CREATE_MEASUREMENT_UNITS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
		// An upgrade to any version above 1 drops both tables before recreating them, so stored
		// data does not survive a schema change.
		if (pNewVersion > pOldVersion) {
			if (pNewVersion > 1) {
				final String DROP_TABLE = "DROP TABLE ";
				pDb.execSQL(DROP_TABLE + TABLE);
				pDb.execSQL(DROP_TABLE + MEASUREMENT_UNITS_TABLE_NAME);
			}
			onCreate(pDb);
		} else {
			onCreate(pDb);
		}
	}
	
	/**
	 * Uses the last row the cursor returns for this MAC, the newest. Returns NO_SET_UNITS when there
	 * is none. A null MAC is searched as the text "null".
	 */
	public synchronized MeasurementUnits getMeasurementUnits(String pMac) {
		// The MAC is bound through the placeholder, not spliced into the SQL text. getSignsStyle
		// runs the same query.
		String lSelectQuery = "SELECT * FROM " + MEASUREMENT_UNITS_TABLE_NAME +
				" WHERE " + MAC_ADDR + " = ?;";
		MeasurementUnits lUnits = MeasurementUnits.NO_SET_UNITS;
		db = getReadableDatabase();
		Cursor c = db.rawQuery(lSelectQuery, new String[] { String.valueOf(pMac) });
		if (c.getCount() > 0) {
			c.moveToLast();
			// The column is found by name, so this read does not depend on the positional index
			// constants.
			lUnits = MeasurementUnits.setMeasurementUints(c.getInt(c.getColumnIndex(UNIT_VAL)));
		} 
		c.close();
		db.close();
		return lUnits;
	}

	/**
	 * Uses the newest row for this MAC. Returns 0 when no row exists for this MAC.
	 */
	public synchronized int getSignsStyle(String pMac) {
		String lSelectQuery = "SELECT * FROM " + MEASUREMENT_UNITS_TABLE_NAME +
				" WHERE " + MAC_ADDR + " = ?;";
		int signsStyle = 0;
		db = getReadableDatabase();
		Cursor c = db.rawQuery(lSelectQuery, new String[] { String.valueOf(pMac) });
		if (c.getCount() > 0) {
			c.moveToLast();
			signsStyle = c.getInt(c.getColumnIndex(SIGNS_STYLE));
		}
		c.close();
		db.close();
		return signsStyle;
	}
	
	/**
	 * Appends a new settings row instead of updating the old one, so later calls to
	 * getMeasurementUnits and getSignsStyle see it as the last row. After writing, it also passes
	 * pUnits to MeasurementUnits.setMeasurementUints.
	 */
	public synchronized MeasurementUnits setMeasurementUnitsWithSignsStyle(String pMac, int pUnits, int pSignsStyle) {
		ContentValues cv 	    = new ContentValues();
		MeasurementUnits lUnits = MeasurementUnits.NO_SET_UNITS;
		cv.put(MAC_ADDR, pMac);
		cv.put(UNIT_VAL, pUnits);
		cv.put(SIGNS_STYLE, pSignsStyle);
		db = getWritableDatabase();
		db.insert(MEASUREMENT_UNITS_TABLE_NAME, null, cv);
		db.close();
		MeasurementUnits.setMeasurementUints(pUnits);
		return lUnits;
	}
	
	/**
	 * Returns local midnight of the day that holds pTime, in the default time zone. For example,
	 * 14:37:12.500 becomes 00:00:00.000 of the same day.
	 */
	public long getDate(long pTime){
		calendar.setTimeInMillis(pTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 		 0);
		calendar.set(Calendar.SECOND,		 0);
		calendar.set(Calendar.MILLISECOND, 	 0);
		long date = calendar.getTimeInMillis();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return date;
	}
	/**
	 * Cuts pTime down to the start of its hour in the default time zone. For example, 14:37:12.500
	 * becomes 14:00:00.000. It is not synchronized and shares the calendar with getDate.
	 */
	public long roundTime(long pTime){
		calendar.setTimeInMillis	(pTime);
		calendar.set(Calendar.MINUTE, 		 0);
		calendar.set(Calendar.SECOND,		 0);
		calendar.set(Calendar.MILLISECOND, 	 0);
		long date = calendar.getTimeInMillis();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return date;
	}
	/**
	 * Sets minDate and maxDate as a side effect, then writes both bounds as literal numbers into
	 * an inclusive range. The rows are sorted by date ascending, which the readers rely on when
	 * they compare each row's hour, day or month with the previous one.
	 */
	private String buildSelectQuery(int pPeriod, long pCurrentData,boolean pSameDrive){
		generateMinMaxDates(pPeriod, pCurrentData);
		return 		"SELECT * " 	  								 + 
				"FROM "  		+ TABLE   						 +
				" WHERE " 		+ DATE 		+ ">="     + minDate +
				" AND "			+ DATE 		+ "<="	   + maxDate +
				" ORDER BY "    +  DATE		    						 +
				";";
	}
	/**
	 * Writes one complete drive row. It returns true when SQLiteDatabase.insert gives back a row
	 * id, and false when insert returns -1. It leaves rowId unchanged, so it has no effect on
	 * which row doDump treats as current.
	 */
	public synchronized boolean insertDriveStats(DriveStatistics pDriveStatistics){
		db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DATE, 				pDriveStatistics.getDriveDate());
		cv.put(START_TIME, 			pDriveStatistics.getStartDriveTime()); 
		cv.put(END_TIME,	 		pDriveStatistics.getEndDriveTime());
		cv.put(DURATION,			pDriveStatistics.getDriveDuration());
		cv.put(STATIONARY,	 		pDriveStatistics.getStationaryTime());
		cv.put(FCW_EVENTS,			pDriveStatistics.getFcwCount());
		cv.put(PCW_EVENTS,			pDriveStatistics.getPcwCount());
		cv.put(LDW_EVENTS,			pDriveStatistics.getLdwCount());
		cv.put(HMW_MIN_DURATION,	pDriveStatistics.getHmwDuration());
		cv.put(SLI_DURATION,		pDriveStatistics.getSliDuration());
		cv.put(DISTANCE,			pDriveStatistics.getDriveDistance());
		cv.put(HIGH_SPEED,		    pDriveStatistics.getHighSpeed());
		cv.put(AVG_SPEED,		    pDriveStatistics.getAvgSpeed());
		// The boolean is stored in an integer column. The readers turn it back with getInt(...) !=
		// 0.
		cv.put(SAME_DRIVE,			pDriveStatistics.isSameDrive()); 
		cv.put(SLI_EVENTS,          pDriveStatistics.getSliEvts());
		cv.put(HMW_DIST_COUNTER,    pDriveStatistics.getHmwCounter());
		cv.put(HMW_EVENTS,			pDriveStatistics.getHmwEvts());
		cv.put(HMW_AVG_DISTANCE,    pDriveStatistics.getHmwDistance());
		long res = db.insert(TABLE, null, cv);
		db.close();
		cv.clear();
		boolean inserted = false;
		if(res < 0){
			inserted = false;
			System.err.println("Couldn't insert current drive statistics to db.");
		}else{
			inserted = true;
			System.err.println("Inserted dist: "+pDriveStatistics.getHmwDistance());
		}
		return inserted;
	}
	/**
	 * Runs doDump on a new thread for each call, so the caller is not blocked. Overlapping dumps
	 * wait for each other on the instance lock in doDump. The return value is dropped, but doDump
	 * has already stored it in rowId.
	 */
	public void dumpInThread(final int pType,final DriveStatistics pDriveStatistics){
		dumpThread  = null;
		dumpRunnable = null;
		dumpRunnable = new Runnable() {
			@Override
			public void run() {
				doDump(pType, pDriveStatistics);
			}
		};
		dumpThread = new Thread(dumpRunnable);
		dumpThread.start();
	}
	/**
	 * TIMER, SHUTDOWN and MANUAL dumps add onto the current row, or insert one when rowId is 0.
	 * ROUND_HOUR always starts a new row. For example, the first timer dump inserts row 5 and sets
	 * rowId to 5, and later timer dumps add to it. The next round-hour dump inserts row 6. An
	 * unknown type leaves rowId as it was.
	 */
	public synchronized long doDump(final int pType,final DriveStatistics pDriveStatistics){
		ContentValues cv  = prepareDataToDump(pDriveStatistics);
		switch (pType) {
		case Constants.TIMER_DUMP:
			rowId = updateData(cv,rowId);
			break;
		case Constants.ROUND_HOUR_DUMP:
			// Forget the current row so that a new one is inserted
			rowId = 0;
			rowId = updateData(cv,rowId);
			break;
		case Constants.SHUTDOWN_DUMP:
			rowId = updateData(cv,rowId);
			break;
		case Constants.MANUAL_DUMP:
			rowId = updateData(cv,rowId);
			break;
		default:
			break;
		}
		return rowId;
	}
	/**
	 * The rowId parameter hides the field, and the caller stores the returned value. When rowId is
	 * nonzero, the method overwrites end time and adds each new figure to the stored one. It keeps
	 * the larger high speed and averages the average speed. Date, start time and same_drive keep
	 * their first values.
	 */
	private synchronized long updateData(ContentValues cv, long rowId){	
		db = getReadableDatabase();
		if (rowId != 0){

			// delete stops at the current length even though it is passed the capacity, so this
			// clears the whole builder. trimToSize then shrinks the buffer.
			sb.delete(0, sb.capacity());
			sb.trimToSize();
			sb.append("UPDATE ").append(TABLE).append(" SET ");
			sb.append(END_TIME			).append(" = ").append(cv.get(END_TIME))				.append(", ");

			// ifnull treats a NULL stored value as 0, so the addition still yields a number.
			sb.append(DURATION).append(" = ").append("ifnull(").append(DURATION).append(",0)").
			append("+").append(cv.get(DURATION)).append(", ");

			sb.append(STATIONARY).append(" = ").append("ifnull(").append(STATIONARY).append(",0)").
			append("+").append(cv.get(STATIONARY)).append(", ");

			sb.append(DISTANCE).append(" = ").append("ifnull(").append(DISTANCE).append(",0)").
			append("+").append(cv.get(DISTANCE)).append(", ");

			// Keeps the larger of the stored and new top speed. For example, stored 95 and new 88
			// gives 95.
			sb.append(HIGH_SPEED).append(" = ").append("Max(").append("ifnull(").append(HIGH_SPEED).append(",0)").
			append(",").append(cv.get(HIGH_SPEED)).append("), ");

			// Each update averages the stored value with the new one and ignores durations. For
			// example, stored 60 and new 80 gives 70, and a later 40 gives 55. Later segments
			// therefore count for more.
			sb.append(AVG_SPEED).append(" = ").append("(ifnull(").append(AVG_SPEED).append(",0)").
			append("+").append(cv.get(AVG_SPEED)).append(")/2, ");
			
			sb.append(FCW_EVENTS).append(" = ").append("ifnull(").append(FCW_EVENTS).append(",0)").
			append("+").append(cv.get(FCW_EVENTS)).append(", ");
						
			sb.append(LDW_EVENTS).append(" = ").append("ifnull(").append(LDW_EVENTS).append(",0)").
			append("+").append(cv.get(LDW_EVENTS)).append(", ");
						
			sb.append(PCW_EVENTS).append(" = ").append("ifnull(").append(PCW_EVENTS).append(",0)").
			append("+").append(cv.get(PCW_EVENTS)).append(", ");
			
			sb.append(HMW_MIN_DURATION).append(" = ").append("ifnull(").append(HMW_MIN_DURATION).append(",0)").
			append("+").append(cv.get(HMW_MIN_DURATION)).append(", ");
			
			sb.append(SLI_DURATION).append(" = ").append("ifnull(").append(SLI_DURATION).append(",0)").
			append("+").append(cv.get(SLI_DURATION)).append(", ");
			
			sb.append(SLI_EVENTS).append(" = ").append("ifnull(").append(SLI_EVENTS).append(",0)").
			append("+").append(cv.get(SLI_EVENTS)).append(", ");
			
			sb.append(HMW_DIST_COUNTER).append(" = ").append("ifnull(").append(HMW_DIST_COUNTER).append(",0)").
			append("+").append(cv.get(HMW_DIST_COUNTER)).append(", ");
			
			sb.append(HMW_AVG_DISTANCE).append(" = ").append("ifnull(").append(HMW_AVG_DISTANCE).append(",0)").
			append("+").append(cv.get(HMW_AVG_DISTANCE)).append(", ");
			
			sb.append(HMW_EVENTS).append(" = ").append("ifnull(").append(HMW_EVENTS).append(",0)").
			append("+").append(cv.get(HMW_EVENTS));
			// Updates the row with the highest id in the table. The rowId passed in only decides
			// between updating and inserting.
			sb.append(" WHERE "+ID+"=(SELECT MAX("+ID+") FROM "+TABLE+");");
			sb.trimToSize();
			db.execSQL(sb.toString());
		}else{
			// insertData returns 0 on failure, so rowId stays at "no current row" and the next
			// dump tries to insert again.
			rowId = insertData(cv);
		}
		
		db.close();
		cv.clear();
		return rowId;
	}
	/**
	 * Turns insert's -1 failure into 0, the value that doDump and updateData read as "no current
	 * row".
	 */
	private long insertData(ContentValues cv){
		db = getReadableDatabase();
		long res = db.insert(TABLE, null, cv);
		long InsertedId = 0;
		if(res < 0){
			System.err.println("Couldn't insert current drive statistics to db.");
		}else{
			InsertedId = res;
		}
		
		db.close();
		cv.clear();
		return InsertedId;
	}
	/**
	 * Uses the same column mapping as insertDriveStats. Both must stay in step with the columns in
	 * CREATE_TABLE_QUERY.
	 */
	private ContentValues prepareDataToDump(final DriveStatistics pDriveStatistics){
		ContentValues cv = new ContentValues();
		cv.put(DATE, 				pDriveStatistics.getDriveDate());
		cv.put(START_TIME, 			pDriveStatistics.getStartDriveTime()); 
		cv.put(END_TIME,	 		pDriveStatistics.getEndDriveTime());
		cv.put(DURATION,			pDriveStatistics.getDriveDuration());
		cv.put(STATIONARY,	 		pDriveStatistics.getStationaryTime());
		cv.put(FCW_EVENTS,			pDriveStatistics.getFcwCount());
		cv.put(PCW_EVENTS,			pDriveStatistics.getPcwCount());
		cv.put(LDW_EVENTS,			pDriveStatistics.getLdwCount());
		cv.put(HMW_MIN_DURATION,	pDriveStatistics.getHmwDuration());
		cv.put(SLI_DURATION,		pDriveStatistics.getSliDuration());
		cv.put(DISTANCE,			pDriveStatistics.getDriveDistance());
		cv.put(HIGH_SPEED,		    pDriveStatistics.getHighSpeed());
		cv.put(AVG_SPEED,		    pDriveStatistics.getAvgSpeed());
		cv.put(SAME_DRIVE,			pDriveStatistics.isSameDrive()); 
		cv.put(SLI_EVENTS,          pDriveStatistics.getSliEvts());
		cv.put(HMW_DIST_COUNTER,    pDriveStatistics.getHmwCounter());
		cv.put(HMW_EVENTS,			pDriveStatistics.getHmwEvts());
		cv.put(HMW_AVG_DISTANCE,    pDriveStatistics.getHmwDistance());
		return cv;
	}
	
	/**
	 * Returns 24 buckets indexed by the local hour of each row's date. For example, a DAY request
	 * at 14:20 reads from 15:00 yesterday, which is 14:20 minus 23 hours rounded down, through
	 * 14:20 today. Each hour of the day then occurs once in the window, so rows from two days do
	 * not share a bucket.
	 */
	public synchronized DriveStatistics[] getStatistics(int pPeriod, long pCurrentData,boolean pSameDrive){		
		db = getReadableDatabase();
		Cursor c = db.rawQuery(buildSelectQuery(pPeriod,pCurrentData,pSameDrive), null);
		// Each bucket starts as an empty DriveStatistics, so union2DS always gets a non-null left
		// side. Hours with no rows come back empty rather than null.
		DriveStatistics[] driveStats = new DriveStatistics[24];
		int i;
		for (i =0; i< 24; i++) {
			driveStats[i] = new DriveStatistics();
		}
		i = 0;
		if(c.getCount() > 0){
			c.moveToFirst();
			int prevHour = new Date(c.getLong(DATE_INDEX)).getHours();
			int hour;
			// i counts changes of hour between consecutive rows, and the loop also stops once that
			// count reaches 24.
			while(!c.isAfterLast() && i <  24){
				hour = new Date(c.getLong(DATE_INDEX)).getHours();
				if(prevHour != hour){
					i++;
				}
				// The constructor arguments are listed in a different order from the columns. Each
				// one is fetched by its index constant, so the reads do not depend on this order.
				driveStats[hour] = DriveStatistics.union2DS(driveStats[hour],
						new DriveStatistics(
								c.getLong	 (DATE_INDEX),
								c.getLong	 (START_TIME_INDEX),
								c.getLong	 (END_TIME_INDEX),
								c.getLong	 (DURATION_INDEX),
								c.getLong	 (STATIONARY_INDEX),
								c.getInt   	 (FCW_EVENTS_INDEX),
								c.getInt   	 (PCW_EVENTS_INDEX),
								c.getInt   	 (LDW_EVENTS_INDEX),
								c.getLong    (HMW_MIN_DURATION_INDEX),
								c.getLong	 (SLI_DURATION_INDEX),
								c.getDouble  (DISTANCE_INDEX),
								c.getDouble	 (HIGH_SPEED_INDEX),
								c.getDouble	 (AVG_SPEED_INDEX),
								c.getInt(SAME_DRIVE_INDEX) != 0,
								c.getInt     (SLI_EVENTS_INDEX),
								c.getInt     (HMW_EVENTS_INDEX),
								c.getDouble  (HMW_DIST_COUNTER_INDEX),
								c.getDouble   (HMW_AVG_DISTANCE_INDEX)
								));
				prevHour = hour;
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		return driveStats;
	}
	/**
	 * Returns 7 buckets indexed by Date.getDay(), where 0 is Sunday and 6 is Saturday. The window
	 * ends at the midnight that starts the day after pCurrentData, so the whole of that day is
	 * included.
	 */
	public synchronized DriveStatistics[] getWeekStatistics(int pPeriod, long pCurrentData,boolean pSameDrive){
		buildSelectQuery(pPeriod,pCurrentData,pSameDrive);
		db = getReadableDatabase();
		Cursor c = db.rawQuery(buildSelectQuery(pPeriod,pCurrentData,pSameDrive), null);
		DriveStatistics[] driveStats = new DriveStatistics[7];
		for (int k = 0; k< 7; k++) {
			driveStats[k] = new DriveStatistics();
		}
		int i = 0;
		if(c.getCount() > 0){
			c.moveToFirst();
			int 	prevDay = new Date(c.getLong(DATE_INDEX)).getDay();
			int 	day;
			while(!c.isAfterLast() && i < 7){
				day = new Date(c.getLong(DATE_INDEX)).getDay();
				if(prevDay != day){
					i++;
				}
				driveStats[day] = DriveStatistics.union2DS(driveStats[day],
						new DriveStatistics(
								c.getLong	 (DATE_INDEX),
								c.getLong	 (START_TIME_INDEX),
								c.getLong	 (END_TIME_INDEX),
								c.getLong	 (DURATION_INDEX),
								c.getLong	 (STATIONARY_INDEX),
								c.getInt   	 (FCW_EVENTS_INDEX),
								c.getInt   	 (PCW_EVENTS_INDEX),
								c.getInt   	 (LDW_EVENTS_INDEX),
								c.getLong    (HMW_MIN_DURATION_INDEX),
								c.getLong	 (SLI_DURATION_INDEX),
								c.getDouble  (DISTANCE_INDEX),
								c.getDouble	 (HIGH_SPEED_INDEX),
								c.getDouble	 (AVG_SPEED_INDEX),
								c.getInt(SAME_DRIVE_INDEX) != 0,
								c.getInt     (SLI_EVENTS_INDEX),
								c.getInt     (HMW_EVENTS_INDEX),
								c.getDouble  (HMW_DIST_COUNTER_INDEX),
								c.getDouble   (HMW_AVG_DISTANCE_INDEX)
								));
				prevDay = day;
				c.moveToNext();
			}	
		}
		c.close();
		db.close();
		return driveStats;		
	}
	/**
	 * Returns 31 buckets counted back from the current device date, not from pCurrentData. Index
	 * 30 is today and index 0 is thirty days ago.
	 */
	public synchronized DriveStatistics[] getMonthStatistics(int pPeriod, long pCurrentData,boolean pSameDrive){
		buildSelectQuery(pPeriod,pCurrentData,pSameDrive);
		db = getReadableDatabase();
		Cursor c = db.rawQuery(buildSelectQuery(pPeriod,pCurrentData,pSameDrive), null);
		DriveStatistics[] driveStats = new DriveStatistics[31];
		for (int k = 0; k< 31; k++) {
			driveStats[k] = new DriveStatistics();
		}
		Date now = new Date(Calendar.getInstance().getTimeInMillis());
		Calendar dayCalendar = Calendar.getInstance();
		Log.d(DB_TEST, "curretnTime: Time before: "+now.toString());
		dayCalendar.set	(Calendar.HOUR_OF_DAY,	0);
		dayCalendar.set	(Calendar.MILLISECOND,	0);
		dayCalendar.set	(Calendar.MINUTE,  		0);
		dayCalendar.set	(Calendar.SECOND, 		0);
		// today's local midnight
		long curretnTime = dayCalendar.getTimeInMillis();
		dayCalendar = Calendar.getInstance();
		long dayStart = dayCalendar.getTimeInMillis();
		dayCalendar = Calendar.getInstance();
		dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		dayCalendar.set(Calendar.MILLISECOND, 0);
		dayCalendar.set(Calendar.MINUTE, 0);
		dayCalendar.set(Calendar.SECOND, 0);
		dayStart = dayCalendar.getTimeInMillis();
		dayStart = curretnTime;
		long prevDay = (curretnTime - dayStart);
		int day;
		int i = 0;
		if(c.getCount() > 0){
			c.moveToFirst();
			dayStart = c.getLong(DATE_INDEX);
			dayStart = dayStart /(CONVERT_MILLIS_TO_DAYS);
			while(!c.isAfterLast() && i < 31){
				dayStart = c.getLong(DATE_INDEX);
				// Each row's date is moved to local midnight before the day difference is taken,
				// so rows from any hour of a day land in the same slot.
				dayCalendar.setTimeInMillis(dayStart);
				dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				dayCalendar.set(Calendar.MINUTE, 0);
				dayCalendar.set(Calendar.SECOND, 0);
				dayCalendar.set(Calendar.MILLISECOND, 0);
				dayStart = dayCalendar.getTimeInMillis();
				// today goes to the last slot, 30 days ago to the first; rounded, as a day across a
				// daylight-saving change is an hour shorter or longer
				day = (int) Math.round((curretnTime  - dayStart) / (double) CONVERT_MILLIS_TO_DAYS);
				// For example, a row dated three local days before today gives a difference of 3,
				// which goes to slot 27.
				day = 30 - (day);
				driveStats[day] = DriveStatistics.union2DS(driveStats[day],
						new DriveStatistics(
								c.getLong	 (DATE_INDEX),
								c.getLong	 (START_TIME_INDEX),
								c.getLong	 (END_TIME_INDEX),
								c.getLong	 (DURATION_INDEX),
								c.getLong	 (STATIONARY_INDEX),
								c.getInt   	 (FCW_EVENTS_INDEX),
								c.getInt   	 (PCW_EVENTS_INDEX),
								c.getInt   	 (LDW_EVENTS_INDEX),
								c.getLong    (HMW_MIN_DURATION_INDEX),
								c.getLong	 (SLI_DURATION_INDEX),
								c.getDouble  (DISTANCE_INDEX),
								c.getDouble	 (HIGH_SPEED_INDEX),
								c.getDouble	 (AVG_SPEED_INDEX),
								c.getInt(SAME_DRIVE_INDEX) != 0,
								c.getInt     (SLI_EVENTS_INDEX),
								c.getInt     (HMW_EVENTS_INDEX),
								c.getDouble  (HMW_DIST_COUNTER_INDEX),
								c.getDouble   (HMW_AVG_DISTANCE_INDEX)
								));
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		return driveStats;
	}
	/**
	 * Returns 12 buckets indexed by Date.getMonth(), where 0 is January. The window can hold the
	 * same calendar month in two years, and rows from both fold into that one bucket.
	 */
	public synchronized DriveStatistics[] getYearStatistics(int pPeriod, long pCurrentData,boolean pSameDrive){
		buildSelectQuery(pPeriod,pCurrentData,pSameDrive);
		db = getReadableDatabase();
		Cursor  c = db.rawQuery(buildSelectQuery(pPeriod,pCurrentData,pSameDrive), null);
		DriveStatistics[] driveStats = new DriveStatistics[12];
		for (int k = 0; k< 12; k++) {
			driveStats[k] = new DriveStatistics();
		}
		int i = 0;
		if(c.getCount() > 0){
			c.moveToFirst();
			int 	prevMonth = new Date(c.getLong(DATE_INDEX)).getMonth();
			int 	month;
			// The window spans parts of 13 calendar months, so there are up to 12 month changes.
			while(!c.isAfterLast() && i < 13){
				month = new Date(c.getLong(DATE_INDEX)).getMonth();
				if(prevMonth != month){
					i++;
				}
				driveStats[month] = DriveStatistics.union2DS(driveStats[month],
						new DriveStatistics(
								c.getLong	 (DATE_INDEX),
								c.getLong	 (START_TIME_INDEX),
								c.getLong	 (END_TIME_INDEX),
								c.getLong	 (DURATION_INDEX),
								c.getLong	 (STATIONARY_INDEX),
								c.getInt   	 (FCW_EVENTS_INDEX),
								c.getInt   	 (PCW_EVENTS_INDEX),
								c.getInt   	 (LDW_EVENTS_INDEX),
								c.getLong    (HMW_MIN_DURATION_INDEX),
								c.getLong	 (SLI_DURATION_INDEX),
								c.getDouble  (DISTANCE_INDEX),
								c.getDouble	 (HIGH_SPEED_INDEX),
								c.getDouble	 (AVG_SPEED_INDEX),
								c.getInt(SAME_DRIVE_INDEX) != 0,
								c.getInt     (SLI_EVENTS_INDEX),
								c.getInt     (HMW_EVENTS_INDEX),
								c.getDouble  (HMW_DIST_COUNTER_INDEX),
								c.getDouble   (HMW_AVG_DISTANCE_INDEX)
								));
				prevMonth = month;
				c.moveToNext();
			}	
		}	

		c.close();
		db.close();
		return driveStats;
	}
	/**
	 * Writes one HTML table row. The cell order, including the empty cell before the HMW counter,
	 * must match the header the caller writes. Times are shown in the default time zone, durations
	 * as hours:minutes:seconds, and the bytes use the platform default charset.
	 */
	public void printRow(Cursor pCursor,OutputStream pOutputStream){
		// Times and counters are written without zero padding, so 09:05:03 shows as 9:5:3.
		// Durations are split from milliseconds and hours do not wrap at 24. For example,
		// 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as
		// 1:2:5. same_drive is printed as its stored integer text.
		String row = "<tr><td>" +
				pCursor.getInt(0) +
				"</td><td>" +
				new Date (pCursor.getLong(DATE_INDEX)).toLocaleString()+
				"</td><td>" +
				new Date (pCursor.getLong(START_TIME_INDEX)).getHours() +
				":" +
				new Date (pCursor.getLong(START_TIME_INDEX)).getMinutes() +
				":" +
				new Date (pCursor.getLong(START_TIME_INDEX)).getSeconds()+
				"</td><td>" +
				new Date (pCursor.getLong(END_TIME_INDEX)).getHours() +
				":" +
				new Date (pCursor.getLong(END_TIME_INDEX)).getMinutes() +
				":" +
				new Date (pCursor.getLong(END_TIME_INDEX)).getSeconds()+
				"</td><td>" +
				pCursor.getLong(DURATION_INDEX) / 3600000 +
				":" +
				pCursor.getLong(DURATION_INDEX) / 60000 % 60 +
				":" +
				pCursor.getLong(DURATION_INDEX) / 1000 % 60 +
				"</td><td>" +
				pCursor.getLong(STATIONARY_INDEX) / 3600000 +
				":" +
				pCursor.getLong(STATIONARY_INDEX) / 60000 % 60 +
				":" +
				pCursor.getLong(STATIONARY_INDEX) / 1000 % 60 +
				"</td><td>" +
				pCursor.getInt	  (FCW_EVENTS_INDEX)+
				"</td><td>" +
				pCursor.getInt	  (PCW_EVENTS_INDEX)+
				"</td><td>" +
				pCursor.getInt    (LDW_EVENTS_INDEX)+
				"</td><td>" +
				pCursor.getLong	  (HMW_MIN_DURATION_INDEX)+
				"</td><td>" +
				pCursor.getLong	 (SLI_DURATION_INDEX)+
				"</td><td>" +
				pCursor.getDouble (DISTANCE_INDEX)+
				"</td><td>" +
				pCursor.getDouble (HIGH_SPEED_INDEX)+
				"</td><td>" +
				pCursor.getDouble (AVG_SPEED_INDEX)+
				"</td><td>" +
				pCursor.getString(SAME_DRIVE_INDEX)+
				"</td><td>" +
				pCursor.getInt    (SLI_EVENTS_INDEX)+
				"</td><td>" +
				pCursor.getInt     (HMW_EVENTS_INDEX)+
				"</td><td>" +
				""+
				"</td><td>" +
				pCursor.getDouble (HMW_DIST_COUNTER_INDEX)+
				"</td><td>" +
				pCursor.getDouble (HMW_AVG_DISTANCE_INDEX)+
				"</td></tr>";
		// Every row written is also logged under the DATABASE tag.
		Log.d("DATABASE", row);
		try {
			// An IOException is printed and swallowed, so the caller cannot tell that a row failed
			// to write.
			pOutputStream.write(row.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets minDate and maxDate for the given period.
	 * @param pPeriod - Period of measure -Day/Week/Month/Year
	 * @param pCurrentData - Current date
	 */
	private void generateMinMaxDates (int pPeriod,long pCurrentData){
		// An unknown period leaves the previous minDate and maxDate in place, so the query reuses
		// the last window. For WEEK, MONTH and YEAR, maxDate is the midnight after pCurrentData's
		// day. For example, Wednesday 10:00 gives Thursday 00:00, and WEEK then starts at the
		// previous Thursday 00:00.
		switch (pPeriod) {
		case DAY:
			maxDate = pCurrentData;
			// 23 hours back
			minDate = roundTime(maxDate - 82800000L);
			break;
		case WEEK:
			maxDate = getDate(pCurrentData+CONVERT_MILLIS_TO_DAYS);
			// 7 days back
			minDate = maxDate - MILLIS_IN_WEEK;
			break;
		case MONTH:
			maxDate = getDate(pCurrentData+CONVERT_MILLIS_TO_DAYS);
			calendar.setTimeInMillis (System.currentTimeMillis());
			// 31 days back
			minDate = maxDate - 2678400000L;
			calendar.setTimeInMillis (System.currentTimeMillis());
			break;
		case YEAR:
			maxDate = getDate(pCurrentData+CONVERT_MILLIS_TO_DAYS);
			// For a Gregorian calendar the maximum day of year is 366, so the window is always 366
			// days long, leap year or not.
			minDate = maxDate - calendar.getMaximum(Calendar.DAY_OF_YEAR)*CONVERT_MILLIS_TO_DAYS;
			break;
		default:
			break;
		}	
	}
	
	public DriveStatistics getLastDriveStat() {
		return null;
	}
}
