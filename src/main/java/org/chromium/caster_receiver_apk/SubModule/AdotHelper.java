// Stand-in for the ad SDK's status receiver (an ad service, not rebuilt): registering and
// unregistering it are only logged.
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The ad service's status while the activity shows.
 */
public class AdotHelper {
    private static final String TAG = "AdotHelper";

    /**
     * The activity is not kept.
     */
    public AdotHelper(TvMainActivity activity) {
    }

    public void registerStatusReceiver() {
        // Registering and unregistering only log, so they may come in any order or repeat.
        Log.i(TAG, "registerStatusReceiver()");
    }

    public void unregisterStatusReceiver() {
        Log.i(TAG, "unregisterStatusReceiver()");
    }
}
