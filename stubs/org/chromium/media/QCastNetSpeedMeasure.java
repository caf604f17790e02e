// Stand-in for the content shell's internet speed measure, which the engine computes from the
// media it streams. The stand-in streams nothing and leaves both buffers as they are.
package org.chromium.media;

import android.content.Context;

import java.nio.FloatBuffer;

public class QCastNetSpeedMeasure {
    public static boolean getNetSpeed(Context context, FloatBuffer min_speed, FloatBuffer max_speed) {
        return false;
    }
}
