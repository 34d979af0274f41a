package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every half second, from start() until stop().
 * Starting a running task does not start it twice.
 */
public class RepeatingTask {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked on each tick, so a tick that had already left the queue when stop() was
            // called does nothing and does not post again.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes on the next pass of the main loop, not after a wait; later runs
            // follow 500 ms after each run ends.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Removes the tick that is waiting, so start() right after stop() never leaves two chains
        // of ticks running.
        handler.removeCallbacks(tick);
    }
}
