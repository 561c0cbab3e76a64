/*
 * Repeats tick on the main looper: start posts this runnable once, each run schedules the next one
 * 500 ms later, and stop removes any queued run.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread twice a second between {@link #start()} and {@link #stop()}.
 */
public class Blinker implements Runnable {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The flag keeps a second start from queuing a second chain of ticks, which would double
        // the rate.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
