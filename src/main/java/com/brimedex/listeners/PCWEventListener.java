/*
 * Callback contract receiving an integer action code for each reported event occurrence.
 */
package com.brimedex.listeners;

public interface PCWEventListener {
     public abstract void pcwEventOcccured(int action);
}
