/*
 * Accumulates one drive's statistics: timing, event counts, violation durations, distance and
 * speeds, in a Serializable object whose mutators and getters are mostly synchronized on the
 * instance. A drive is driven by setStartDrive, then repeated setAvgSpeed, setUpdateTime and
 * setStationaryTime calls that recompute duration and distance from the clock, and ends with
 * setEndDriving. resetEvents starts a new chunk of the same drive by folding elapsed duration and
 * stop time into prevDuration and prevStationary, which setDuration then subtracts. union2DS
 * merges two records into one, and the two-argument constructor moves a record, zeroing the
 * source.
 */
package com.brimedex.engine;

import java.io.Serializable;
import java.util.Calendar;

/**
 * This class holds all the drive's data.
 */
public class DriveStatistics implements Serializable {
    /**
     * Pins the serialization version so stored instances stay readable as long as the field layout
     * is compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds either an hour-truncated time from setStartDrive or a raw timestamp from setDate and
     * resetEvents.
     */
    private long date = 0;
    private long start = 0;
    private long end = 0;
    private long duration = 0;
    /**
     * Milliseconds spent stopped, added per stop and subtracted from duration in setDuration.
     */
    private long stationary = 0;

    private int fcw = 0;
    private int pcw = 0;
    private int ldw = 0;
    /**
     * hmw and sli are summed durations in milliseconds, unlike the fcw, pcw and ldw counts.
     */
    private long hmw = 0;
    private long sli = 0;

    private int sliEvents = 0;

    private double hmwCounter = 0;
    private int hmwEvents = 0;
    private double hmwDistance = 0;

    private double distance = 0;
    private double highestSpeed = 0;
    private double avgSpeed = 0;

    /**
     * True when end was still 0 at setIsSameDrive, and forced true by union2DS and resetEvents.
     */
    private boolean sameDrive = false;
    /**
     * Gates setDuration: while false, duration stays frozen at its last value.
     */
    private boolean isDriving = false;

    /**
     * Data base row id
     */
    private long mCurrentRowId = 0;

    private long prevDuration = 0; // for duration calculation during reset
    private long prevStationary = 0; // for stationary calculation during reset

    public int currenSpeed;

    public DriveStatistics() {

    }

    /**
     * Restores a stored record with isDriving false, row id 0 and no previous-chunk offsets, so
     * duration does not advance until driving is switched back on.
     */
    public DriveStatistics(long date, long start, long end, long duration, long stationary, int fcw,
                           int pcw, int ldw, long hmw, long sli, double distance,
                           double highestSpeed, double avgSpeed, boolean isSameDrive, int sliEvents, int hmwEvents,
                           double hmwCounter, double hmwDistance) {

        this.date = date;
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.stationary = stationary;
        this.fcw = fcw;
        this.pcw = pcw;
        this.ldw = ldw;
        this.hmw = hmw;
        this.sliEvents = sliEvents;
        this.hmwCounter = hmwCounter;
        this.hmwEvents = hmwEvents;
        this.hmwDistance = hmwDistance;
        this.sli = sli;

        this.distance = distance;
        this.highestSpeed = highestSpeed;
        this.avgSpeed = avgSpeed;
        this.sameDrive = isSameDrive;

        this.isDriving = false;

        mCurrentRowId = 0;
    }

    /**
     * Copies every field except prevDuration, prevStationary and currenSpeed, which start at 0 in
     * the copy, so setDuration on a driving copy measures from start without subtracting earlier
     * chunks.
     */
    public DriveStatistics(DriveStatistics ds) {
        this.date = ds.date;
        this.start = ds.start;
        this.end = ds.end;
        this.duration = ds.duration;
        this.stationary = ds.stationary;
        this.fcw = ds.fcw;
        this.pcw = ds.pcw;
        this.ldw = ds.ldw;
        this.hmw = ds.hmw;
        this.sli = ds.sli;
        this.sliEvents = ds.sliEvents;
        this.hmwCounter = ds.hmwCounter;
        this.hmwEvents = ds.hmwEvents;
        this.hmwDistance = ds.hmwDistance;

        this.distance = ds.distance;
        this.highestSpeed = ds.highestSpeed;
        this.avgSpeed = ds.avgSpeed;
        this.sameDrive = ds.sameDrive;
        this.isDriving = ds.isDriving;

        this.mCurrentRowId = ds.mCurrentRowId;
    }

    /**
     * Moves the record: each value is transferred and the source field is zeroed, including the
     * previous-chunk offsets, leaving the source as clearEvents would apart from currenSpeed.
     */
    public DriveStatistics(DriveStatistics ds, boolean del) {
        this.date = ds.date;
        ds.date = 0;

        this.start = ds.start;
        ds.start = 0;

        this.end = ds.end;
        ds.end = 0;

        this.duration = ds.duration;
        ds.duration = 0;

        this.stationary = ds.stationary;
        ds.stationary = 0;

        this.fcw = ds.fcw;
        ds.fcw = 0;

        this.pcw = ds.pcw;
        ds.pcw = 0;

        this.ldw = ds.ldw;
        ds.ldw = 0;

        this.hmw = ds.hmw;
        ds.hmw = 0;

        this.sli = ds.sli;
        ds.sli = 0;

        this.sliEvents = ds.sliEvents;
        ds.sliEvents = 0;

        this.hmwCounter = ds.hmwCounter;
        ds.hmwCounter = 0;

        this.hmwEvents = ds.hmwEvents;
        ds.hmwEvents = 0;

        this.hmwDistance = ds.hmwDistance;
        ds.hmwDistance = 0;

        this.distance = ds.distance;
        ds.distance = 0;

        this.highestSpeed = ds.highestSpeed;
        ds.highestSpeed = 0;

        this.avgSpeed = ds.avgSpeed;
        ds.avgSpeed = 0;

        this.sameDrive = ds.sameDrive;
        ds.sameDrive = false;

        this.isDriving = ds.isDriving;
        ds.isDriving = false;

        this.mCurrentRowId = ds.mCurrentRowId;
        ds.mCurrentRowId = 0;

        ds.prevDuration = 0;
        ds.prevStationary = 0;
    }

    /**
     * Writes 17 comma-separated values on one line ending in a newline, with hmw placed between
     * fcw and pcw rather than in declaration order; any parser must follow this order. Row id and
     * flags are left out.
     */
    public String getStringedData() {
        StringBuilder stb = new StringBuilder();
        stb.append(date).append(", ").append(start).append(", ").append(end)
                .append(", ").append(duration).append(", ").append(stationary)
                .append(", ").append(fcw).append(", ").append(hmw)
                .append(", ").append(pcw).append(", ").append(ldw)
                .append(", ").append(sli).append(", ").append(sliEvents)
                .append(", ").append(hmwCounter).append(", ")
                .append(hmwEvents).append(", ").append(hmwDistance)
                .append(", ").append(distance).append(", ")
                .append(highestSpeed).append(", ").append(avgSpeed)
                .append("\n");

        return stb.toString();
    }

    // add together the current drive object with the new one
    public static DriveStatistics union2DS(DriveStatistics current, DriveStatistics toUnity) {
        // Takes the earliest date and start, the latest end and the highest top speed, sums the
        // counters and distances, and weights the average speed by duration. The result is marked
        // as driving and the same drive, and takes toUnity's row id so it replaces that stored
        // row.
        DriveStatistics ds = new DriveStatistics();

        ds.date = Math.min(current.date, toUnity.date);
        ds.start = Math.min(current.start,toUnity.start);
        ds.end = Math.max(current.end,toUnity.end);
        ds.duration = current.duration + toUnity.duration;
        ds.stationary = current.stationary + toUnity.stationary;

        ds.fcw = current.fcw + toUnity.fcw;
        ds.pcw = current.pcw + toUnity.pcw;
        ds.ldw = current.ldw + toUnity.ldw;
        ds.hmw = current.hmw + toUnity.hmw;
        ds.sli = current.sli + toUnity.sli;
        ds.sliEvents = current.sliEvents + toUnity.sliEvents;
        ds.hmwCounter = current.hmwCounter + toUnity.hmwCounter;
        ds.hmwEvents = current.hmwEvents + toUnity.hmwEvents;
        ds.hmwDistance = current.hmwDistance + toUnity.hmwDistance;

        ds.distance = current.distance + toUnity.distance;
        ds.highestSpeed = Math.max(current.highestSpeed,toUnity.highestSpeed);
        ds.sameDrive = true;

        ds.avgSpeed = calculateAvgSpeed(current.avgSpeed, toUnity.avgSpeed, current.duration,
                toUnity.duration);

        ds.isDriving = true;

        ds.mCurrentRowId = toUnity.mCurrentRowId;

        return ds;
    }

    /**
     * Converts each average back to distance and divides by total hours, e.g. 60 over 1 h and 30
     * over 2 h gives (60 + 60) / 3 = 40. With both durations 0, hours are forced to 1, so the
     * result is 0 rather than 0/0 NaN.
     */
    private static double calculateAvgSpeed(double avg1, double avg2, long duration1, long duration2) {

        final double MILISECINHOUR = (double) (60 * 60 * 1000);
        final double distance1 = avg1*(duration1 / MILISECINHOUR);
        final double distance2 = avg2*(duration2 / MILISECINHOUR);
        double totalHours = (duration1 + duration2) / MILISECINHOUR;

        totalHours = (totalHours == 0) ? 1 : totalHours;

        return (distance1 + distance2)/ totalHours;
    }

    /**
     * Synchronized so increments from different threads are not lost.
     */
    public synchronized void incFcw() {
        this.fcw++;
    }

    public synchronized void incPcw() {
        this.pcw++;
    }

    public synchronized void incLdw() {
        this.ldw++;
    }

    public synchronized void incSliEvt() {
        this.sliEvents++;
    }

    public synchronized void incHmwEvt() {
        this.hmwEvents++;
    }

    /**
     * Stores the raw timestamp, unlike setStartDrive, which truncates it to the hour.
     */
    public synchronized void setDate() {
        this.date = System.currentTimeMillis();
    }

    /**
     * Must run before updates count: setting isDriving is what lets setDuration change duration.
     */
    public synchronized void setStartDrive() {
        this.date = getDate(System.currentTimeMillis());
        this.start = System.currentTimeMillis();

        isDriving = true;
    }

    /**
     * Moves end forward and refreshes duration but keeps the drive open, unlike setEndDrive.
     */
    public synchronized void setUpdateTime() {
        this.end = System.currentTimeMillis();

        if (isDriving) {
            setDuration();
        }
    }

    /**
     * Refreshes duration one last time, then clears isDriving so later setDuration calls leave it
     * frozen.
     */
    protected synchronized void setEndDrive() {
        this.end = System.currentTimeMillis();

        if (isDriving) {
            setDuration();

            isDriving = false;
        }
    }

    /**
     * Moving time of the current chunk. For example, start 0, now 10,000,000, prevDuration
     * 3,000,000, stationary 1,000,000 and prevStationary 500,000 give 10,000,000 − 3,000,000 −
     * 1,500,000 = 5,500,000 ms.
     */
    public synchronized void setDuration() {
        if (isDriving) {
            duration = (System.currentTimeMillis() - (start + prevDuration)) - (stationary + prevStationary);
        }
    }

    /**
     * Adds the length of one stop; every stop of the chunk counts.
     */
    public synchronized void setStationaryTime(long sTime) {
        stationary+=sTime;
    }

    /**
     * Keeps a running maximum; values at or below the current peak, including negatives against
     * the initial 0, are ignored.
     */
    public synchronized void setHighestSpeed(double highSpeed) {
        if (highSpeed > highestSpeed)
            highestSpeed = highSpeed;
    }

    /**
     * An end of 0 means the record was never updated or ended since creation or clearing.
     */
    public synchronized void setIsSameDrive() {
        sameDrive = (end == 0);
    }

    /**
     * Running mean where numFrames is the count including this sample: an average of 50 over 4
     * frames plus 60 with numFrames 5 gives 50·4/5 + 60/5 = 52. A numFrames of 0 yields a
     * non-finite average, since floating division does not throw. Duration and distance are then
     * refreshed so distance follows the new average.
     */
    public synchronized void setAvgSpeed(double speed, float numFrames) {
        double newAvgSpeedUnity = speed / numFrames;

        avgSpeed *= (numFrames-1)/numFrames;
        avgSpeed += newAvgSpeedUnity;

        setDuration();
        setDistance();
    }

    public synchronized void setHmwCounter() {
        hmwCounter++;
    }

    public synchronized void setHmwDistance(double distance) {
        hmwDistance += distance;
    }

    /**
     * Overwrites rather than accumulates: average speed per hour times hours driven, e.g. 60 ×
     * 1,800,000/3,600,000 = 30. After resetEvents it therefore covers only the current chunk's
     * duration.
     */
    public synchronized void setDistance() {
        distance = avgSpeed * (duration / 3600000.0);
    }

    public synchronized void setSliViolation(long duration) {
        sli += duration;
    }

    public synchronized void setHmwViolation(long duration) {
        hmw += duration;
    }

    /**
     * Order matters: setEndDrive fixes the final duration before setDistance uses it.
     */
    public synchronized void setEndDriving() {
        setEndDrive();
        setDistance();
    }

    public synchronized boolean getIsDriving() {
        return isDriving;
    }

    public synchronized void setIsDriving(boolean isTrue) {
        isDriving = isTrue;
    }

    /**
     * Returns whichever of the hour-truncated or raw timestamp was last stored.
     */
    public synchronized long getDriveDate() {
        return date;
    }

    public synchronized long getStartDriveTime() {
        return start;
    }

    public synchronized long getEndDriveTime() {
        return end;
    }

    public synchronized long getDriveDuration() {
        return duration;
    }

    public synchronized long getStationaryTime() {
        return stationary;
    }

    public synchronized int getFcwCount() {
        return fcw;
    }

    public synchronized int getPcwCount() {
        return pcw;
    }

    public synchronized int getLdwCount() {
        return ldw;
    }

    public synchronized int getSliEvts() {
        return sliEvents;
    }

    public synchronized int getHmwEvts() {
        return hmwEvents;
    }

    public synchronized long getHmwDuration() {
        return hmw;
    }

    public synchronized long getSliDuration() {
        return sli;
    }

    public synchronized double getDriveDistance() {
        return distance;
    }

    public synchronized double getHmwCounter() {
        return hmwCounter;
    }

    public synchronized double getHmwDistance() {
        return hmwDistance;
    }

    public synchronized double getHighSpeed() {
        return highestSpeed;
    }

    public synchronized double getAvgSpeed() {
        return avgSpeed;
    }

    public synchronized boolean isSameDrive() {
        return sameDrive;
    }

    /**
     * Zeroes minute, second and millisecond in the default time zone but keeps the hour, so
     * 14:37:12.500 becomes 14:00:00.000 of the same day.
     */
    public long getDate(long date) {
        Calendar cl = Calendar.getInstance();

        cl.setTimeInMillis(date);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);

        long startOfDate = cl.getTimeInMillis();
        cl.setTimeInMillis(System.currentTimeMillis());
        return startOfDate;
    }

    /**
     * Unsynchronized, and leaves isDriving and duration untouched.
     */
    public void setStart(long startTime) {
        this.start = startTime;
    }

    public void startDriving() {

    }

    /**
     * Full wipe, including the previous-chunk offsets that resetEvents keeps; unlike most setters,
     * it is not synchronized.
     */
    public void clearEvents() {
        this.date = 0;
        this.start = 0;
        this.end = 0;
        this.duration = 0;
        this.stationary = 0;

        this.fcw = 0;
        this.pcw = 0;
        this.ldw = 0;
        this.hmw = 0;
        this.sli = 0;

        this.sliEvents = 0;

        this.hmwCounter = 0;
        this.hmwEvents = 0;

        this.hmwDistance = 0;

        this.distance = 0;
        this.highestSpeed = 0;
        this.avgSpeed = 0;

        this.sameDrive = false;
        this.isDriving = false;

        this.mCurrentRowId = 0;

        this.prevDuration = 0;
        this.prevStationary = 0;
    }

    /**
     * Builds a synthetic record dated month days before now, with an average speed of 5 (5·month /
     * month on a fresh object) and a duration from start to now. The end offset is 86,400,000 /
     * (60,000·month) ms, e.g. 1440 ms for month 1; month 0 throws ArithmeticException from the int
     * division. The loop leaves fcw at 33334 and pcw and ldw at 33333 each.
     */
    public static DriveStatistics generateDriveStats(int month) {

        final long MILSCOUNT = 100000;
        DriveStatistics ds = new DriveStatistics();
        long currentTime = System.currentTimeMillis() - month * 24L * 60 * 60 * 1000;

        ds.date = ds.getDate(currentTime);
        ds.start = currentTime;
        ds.end = currentTime + (24 * 60 * 60 * 1000) / (60 * 1000 * month);

        ds.isDriving = true;
        ds.setAvgSpeed(month * 5, month);
        ds.isDriving = false;

        long start = 0;
        for (int i = 0; i < MILSCOUNT; ++i) {
            if (i % 3 == 0) {
                ds.incFcw();
            }
            if (i % 3 == 1) {
                ds.incPcw();
            }
            if (i % 3 == 2) {
                ds.incLdw();
            }

            if (i % 11 == 0 && i !=0) {
                start = System.currentTimeMillis();
            }

            if (i % 11 == 100) {
                ds.hmw += System.currentTimeMillis() - start;
            }
        }

        return ds;
    }

    /**
     * Starts a new chunk of the same drive. Duration and stop time so far move into the prev
     * fields, so the next setDuration counts from near zero, e.g. a chunk of 600,000 ms adds
     * 600,000 to prevDuration. Start, end, highestSpeed, avgSpeed and isDriving carry over, while
     * counters, distance and row id are cleared.
     */
    public void resetEvents() {

        // insert the duration and stationary from the previous events
        prevDuration += duration;
        prevStationary += stationary;

        date = System.currentTimeMillis();

        hmwCounter = 0;
        sliEvents = 0;
        hmwDistance = 0;
        hmwEvents = 0;
        duration = 0;
        stationary = 0;

        fcw = 0;
        pcw = 0;
        ldw = 0;
        hmw = 0;
        sli = 0;
        distance = 0;
        sameDrive = true;

        mCurrentRowId = 0;
    }

    /**
     * union2DS copies this id from its second argument, so it decides which stored row a merged
     * record belongs to.
     */
    public void setCurrentRowId(long rowId) {
        mCurrentRowId = rowId;
    }

    public long getRowId() {
        return mCurrentRowId;
    }
}
