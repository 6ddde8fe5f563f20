package com.fx.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without {@link #onActivity()} (a decoded result),
 * so a forgotten scan screen doesn't keep the camera running. The timer runs on the main looper.
 */
public final class InactivityTimer {

    /**
     * 300000 ms.
     */
    static final long INACTIVITY_DELAY_MS = 5L * 60L * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            // Skips an activity that is already finishing.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    };
    private boolean shutdown;

    /** Starts the timer. */
    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /** Something happened on the screen: start the five minutes again. */
    public void onActivity() {
        // Removed first, so at most one finisher is pending.
        handler.removeCallbacks(finisher);
        // After shutdown, onActivity only cancels.
        if (!shutdown) {
            handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
        }
    }

    /** Stops the timer for good (the screen is going away). */
    public void shutdown() {
        shutdown = true;
        handler.removeCallbacks(finisher);
    }
}
