package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of this device that are not shipped with the app, kept in the preferences.
 */
public class PrivateConfig {
    private static final String TAG = "PrivateConfig";
    /**
     * Renaming this file or the key below loses the setting on devices that already have it.
     */
    private static final String PREFS_FILE = "private_config";
    private static final String CLEANUP_BROWSER_DATA = "cleanup_browser_data";

    private static PrivateConfig sConfig = null;
    private final SharedPreferences mPrefs;

    private PrivateConfig(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized PrivateConfig getConfig(Context context) {
        if (sConfig == null) {
            // The application context is kept, so an activity passed in is not held by the
            // singleton.
            sConfig = new PrivateConfig(context.getApplicationContext());
        }
        return sConfig;
    }

    /** Whether the browser's cache and data are to be wiped when the assets are next extracted. */
    public boolean needCleanupBrowserData() {
        // A missing key reads as false.
        return mPrefs.getBoolean(CLEANUP_BROWSER_DATA, false);
    }
}
