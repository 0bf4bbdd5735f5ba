/*
 * Receives arg1 of each connection or state reply from the service.
 */
package com.brimedex.engine;

public interface OnBrimedexStateChangeListener {

    public void onBrimedexStateChanged(int state);

}
