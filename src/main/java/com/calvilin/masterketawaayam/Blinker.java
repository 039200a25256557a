package com.calvilin.masterketawaayam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Blinker.this.task.run();
            // The next tick is posted after the task returns, so ticks are 500 ms apart plus the
            // task's own time.
            Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; starting again while running keeps a single beat. */
    public void start() {
        // Removes any pending tick first, so repeated start() calls never run two chains.
        this.handler.removeCallbacks(this.tick);
        // The first tick comes half a second after start(), not at once.
        this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
