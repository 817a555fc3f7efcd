/*
 * Keeps two numbers, countedMillis from finished runs and runningSince for the current run, so
 * elapsed time is their sum while running and countedMillis alone while stopped. The ticker
 * reposts itself on the main looper each second while onTick is set; stop clears onTick and
 * removes pending posts, which ends the chain. All state changes are synchronized.
 */
package com.calbeza.eurotaxi.counter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The taximeter's clock (one instance for the app, CounterTimer_): it measures the running time
 * of the trip on the SystemClock.elapsedRealtime clock, which stands still while stopped, and
 * while running it ticks the counter once a second on the main thread.
 */
public class CounterTimer {

    static final long TICK_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Read once, so a stop between the check and the run cannot null it; a null onTick
            // ends the chain without reposting.
            Runnable tick = onTick;
            if (tick != null) {
                tick.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };
    private Runnable onTick;
    /**
     * Time counted before the current run, in ms.
     */
    private long countedMillis;
    /**
     * elapsedRealtime at the start of the current run, or -1 while stopped.
     */
    private long runningSince = -1L;

    /**
     * Starts (or goes on) counting; onTick runs every second until stop.
     */
    public synchronized void start(Runnable onTick) {
        if (runningSince < 0L) {
            runningSince = SystemClock.elapsedRealtime();
        }
        // Removing first keeps a single chain when start is called twice; the first tick comes one
        // second after start.
        handler.removeCallbacks(ticker);
        this.onTick = onTick;
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    /**
     * Stops counting and ticking; the time counted so far is kept.
     */
    public synchronized void stop() {
        countedMillis = getElapsedMillis();
        runningSince = -1L;
        onTick = null;
        handler.removeCallbacks(ticker);
    }

    /**
     * Sets the time counted so far (0 to start over, or a restored trip's); a running clock goes on
     * from there.
     */
    public synchronized void setElapsedMillis(long elapsedMillis) {
        countedMillis = elapsedMillis;
        if (runningSince >= 0L) {
            runningSince = SystemClock.elapsedRealtime();
        }
    }

    public synchronized long getElapsedMillis() {
        // Example: 5,000 ms counted, started at 10,000 and read at 13,500 gives 8,500.
        return runningSince < 0L ? countedMillis : countedMillis + SystemClock.elapsedRealtime() - runningSince;
    }
}
