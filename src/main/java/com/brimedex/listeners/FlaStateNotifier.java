/*
 * Callback contract through which an implementer is told an integer state value.
 */
package com.brimedex.listeners;

public interface FlaStateNotifier {
    public void notifyFlaState(int state);
}
