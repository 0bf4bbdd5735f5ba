/*
 * Callback contract receiving an integer level and state for each reported event.
 */
package com.brimedex.listeners;

public interface HMWEventListener {
     void hmwEventOccured(int level, int state);
}
