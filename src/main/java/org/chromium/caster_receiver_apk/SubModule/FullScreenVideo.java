// Stand-in for the engine's full-screen video view of pages (part of the content shell, which is not
// rebuilt): the stand-in shell plays no video, so there is no view maker to reset.
package org.chromium.caster_receiver_apk.SubModule;

public class FullScreenVideo {
    private static final String TAG = "FullScreenVideo";

    /**
     * Does nothing, so it may be called at any time.
     */
    public static void resetFullVideoViewCreator() {
    }
}
