/*
 * Repeats a callback on the main thread's looper: start() posts loop at once, so the first tick
 * comes on the next pass, and each run calls tick and then reposts itself INTERVAL_MS later for as
 * long as running stays true.
 */
package id.pritafen.lagudiananicoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use it
 * to blink the elapsed time while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // The repost comes after tick, so a stop() made inside tick ends the loop on its
                // next run, when running is seen as false.
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Clearing the pending post matters for a quick stop() then start(): the old post would
        // otherwise still run once running is true again, leaving two loops.
        handler.removeCallbacks(loop);
    }
}
