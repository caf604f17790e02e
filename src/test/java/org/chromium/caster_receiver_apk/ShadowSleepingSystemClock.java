package org.chromium.caster_receiver_apk;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep() as the platform has it: the calling thread sleeps. Robolectric's sleep moves
 * the clock on instead, so the app's polling threads would run the clock hours ahead.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            // The calling thread really sleeps, so the clock moves only as real time does.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, since sleep() does not throw.
            Thread.currentThread().interrupt();
        }
    }
}
