// Stand-in for the content shell's readback of a rendered view into a bitmap.
package org.chromium.content.browser;

import android.graphics.Bitmap;

public class ContentReadbackHandler {
    /** Called with the bitmap, or null when nothing could be read back. */
    public interface GetBitmapCallback {
        void onFinishGetBitmap(Bitmap bitmap);
    }
}
