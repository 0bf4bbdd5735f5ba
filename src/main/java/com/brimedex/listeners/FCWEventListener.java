/*
 * Callback contract that receives an integer action code when an event fires.
 */
package com.brimedex.listeners;

public interface FCWEventListener {
     void fcwEventOccured(int action);
}
