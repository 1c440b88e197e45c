/*
 * Runs a caller's Runnable on the main thread every 500 ms by posting one loop Runnable again
 * after each tick. start() does nothing while the flag is set, and stop() clears the flag and
 * removes the pending post.
 */
package com.obnenex.mcruanzinho;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main looper every half second, from start() until stop(). */
public final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop is posted again after the tick returns, so each interval is counted from
            // the end of the previous tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
