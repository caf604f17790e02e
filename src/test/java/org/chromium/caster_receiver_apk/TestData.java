package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;

/** What the tests' servers serve, and a run of an updater as AutoUpdateTv starts one. */
public class TestData {
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Starts a new check of the updater; returns its final status, or "failed REASON". */
    public static String runUpdater(AutoUpdater updater) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        updater.recheckToUpdateAsync(new AutoUpdater.UpdateListener() {
            @Override
            public void onStatusChanged(AutoUpdater.UpdateStatus new_status) {
            }

            @Override
            public void onProgressUpdated(double new_progress) {
            }

            @Override
            public void onFailed(int failed_reason) {
                result.set("failed " + failed_reason);
            }

            @Override
            public void onFinished(AutoUpdater.UpdateStatus finished_status) {
                result.set(finished_status.toString());
            }
        });
        // the main looper runs meanwhile: downloads through the phone link report on it
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(result.get() != null);
        return result.get();
    }
}
