/*
 * Drives a repeating action on the main looper. start() schedules the first tick, each tick runs
 * the task and schedules the next while running is true, and stop() both clears the flag and
 * removes any pending tick.
 */
package com.aldevo.penuh.cinta123;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // If the task itself calls stop(), this tick still posts one more; that tick then
                // finds running false and the chain ends.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running timer does nothing, so repeated Paused broadcasts keep one rhythm.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
