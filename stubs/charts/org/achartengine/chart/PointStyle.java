// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine.chart;

/**
 * Point marker style of a line series. The app only stores it; bar charts do not draw points.
 */
public enum PointStyle {
    CIRCLE
}
