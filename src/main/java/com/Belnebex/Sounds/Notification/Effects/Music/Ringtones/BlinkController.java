package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a body every intervalMillis on the main thread while running is set. Callers start it by
 * posting tick with intervalMillis and setting running; stop() ends it.
 */
class BlinkController {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable tick;

    BlinkController(final Runnable body) {
        tick = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    body.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
