/*
 * Callback contract receiving an integer action code whenever an event is reported.
 */
package com.brimedex.listeners;

public interface LDWEventListener {
     void LdwEventOccured(int action);
}
