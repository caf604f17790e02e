// Stand-in for the content shell's display information: the size of the default display.
package org.chromium.ui.gfx;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceDisplayInfo {
    private final Context mContext;

    private DeviceDisplayInfo(Context context) {
        mContext = context;
    }

    public static DeviceDisplayInfo create(Context context) {
        return new DeviceDisplayInfo(context);
    }

    public int getDisplayWidth() {
        return metrics().widthPixels;
    }

    public int getDisplayHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return mContext.getResources().getDisplayMetrics();
    }
}
