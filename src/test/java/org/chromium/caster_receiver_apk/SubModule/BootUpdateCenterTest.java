package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A boot-time updater run by the update center while the main thread waits for it. */
@RunWith(RobolectricTestRunner.class)
public class BootUpdateCenterTest {
    @Test
    public void runsABootUpdaterAndReleasesItsWaiter() {
        final Context context = RuntimeEnvironment.getApplication();
        // The device has been up 25 days, far longer than three minutes since the last start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(25));
        final BootUpdateCenter center = BootUpdateCenter.getCenter(context);
        assertTrue(center.willDoBootUpdate());

        final AtomicReference<String> ran_on = new AtomicReference<>();
        // The updater reports itself done after 300 ms, well inside the 2000 ms wait below, so the
        // wait must return true.
        center.registerUpdater(BootUpdateCenter.ID_SERVICE_SDK, true, 20000, () -> {
            ran_on.set(Thread.currentThread().getName());
            SystemClock.sleep(300);
            center.updateDone(BootUpdateCenter.ID_SERVICE_SDK);
        });

        assertTrue(center.waitUpdateDone(BootUpdateCenter.ID_SERVICE_SDK, 2000));
        // The updater runs on the center's own thread, named "update_center", not on the test
        // thread.
        assertEquals("update_center", ran_on.get());
        // Nothing registered ID_TV_CONFIG, so this wait runs out its 2000 ms and returns false.
        assertFalse(center.waitUpdateDone(BootUpdateCenter.ID_TV_CONFIG, 2000));
    }
}
