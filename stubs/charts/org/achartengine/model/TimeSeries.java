// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine.model;

import java.util.Date;

/**
 * An XYSeries whose x values are dates, stored as milliseconds since the epoch.
 */
public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
