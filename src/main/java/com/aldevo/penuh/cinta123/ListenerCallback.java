/*
 * Two outcomes of a task: the statistics it found, or the error it threw.
 */
package com.aldevo.penuh.cinta123;

/**
 * Receives the outcome of a track info task on the main thread.
 */
public interface ListenerCallback {

    void onListenerComplete(ListenerStats stats);

    void onListenerError(Throwable exception);
}
