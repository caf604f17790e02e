package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

/**
 * The apps on the TV as pages see them, as jPackageManager.
 */
public class SeldanixPackageManager {
    private static final String TAG = "SeldanixPackageManager";

    public SeldanixPackageManager(Context context) {
    }
}
