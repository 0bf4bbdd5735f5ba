package com.brimedex.engine;

/**
 * Has the same shape as BrimedexEventListener, but setSpeedListener takes BrimedexEventListener.
 */
public interface BrimedexEventsListener {
    public void OnBrimedexEventOccured(BrimedexEvent mev);
}
