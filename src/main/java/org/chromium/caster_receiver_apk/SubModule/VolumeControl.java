package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The TV's volume as pages see it, as jVolumeController.
 */
public class VolumeControl {
    private static final String TAG = "VolumeControl";

    public VolumeControl(TvMainActivity activity) {
    }
}
