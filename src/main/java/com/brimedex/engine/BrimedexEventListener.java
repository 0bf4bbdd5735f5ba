/*
 * Receives each decoded event from ServiceHandler.eventsNotifier.
 */
package com.brimedex.engine;

public interface BrimedexEventListener {
    public void onEventOccured(BrimedexEvent mev);
}
