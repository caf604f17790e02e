package org.chromium.caster_receiver_apk.SubModule;

/**
 * The full-screen video view of pages. The content shell here plays no video, so there is no view
 * maker to reset.
 */
public class FullScreenVideo {
    private static final String TAG = "FullScreenVideo";

    public static void resetFullVideoViewCreator() {
    }
}
