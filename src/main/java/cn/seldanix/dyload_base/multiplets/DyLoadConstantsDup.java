package cn.seldanix.dyload_base.multiplets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader's constants and state as the core sees them: the launch time stamps, the loader's
 * preferences ("dyload_info") with its props, the versions of the updates waiting for the next
 * start, and the folders for crash and console dumps.
 */
public class DyLoadConstantsDup {
    private static final String TAG = "DyLoadConstantsDup";
    private static final String PREFS_FILE = "dyload_info";
    private static final String PROP_PREFIX = "prop_";
    private static final String NEW_APK_VERCODE = "seldanix_core_new_apk_vercode";
    private static final String NEW_APK_PROMPT_TIME = "seldanix_core_new_apk_prompt_time";
    private static final String NEW_DIFF_VERSION = "seldanix_core_new_diff_version";

    /**
     * Shared by all threads; every access locks on the array itself.
     */
    private static final JSONArray sLaunchTimeStamps = new JSONArray();

    /** Records that the launch reached label now, with a value that the label gives meaning. */
    public static void appendTimeStampToArray(String label, double value) {
        JSONObject stamp = new JSONObject();
        try {
            stamp.put("label", label);
            // Milliseconds since boot, counting sleep, so stamps stay comparable when the wall
            // clock changes.
            stamp.put("timestamp", SystemClock.elapsedRealtime());
            stamp.put("value", value);
        } catch (JSONException e) {
            // A NaN or infinite value makes put() throw. The stamp is still appended, with label
            // and timestamp but no value.
            Log.e(TAG, "appendTimeStampToArray(): JSON error");
        }
        synchronized (sLaunchTimeStamps) {
            sLaunchTimeStamps.put(stamp);
        }
    }

    public static JSONArray getLaunchTimeStamp() throws JSONException {
        synchronized (sLaunchTimeStamps) {
            // A copy made through its text, so callers can't change the shared array.
            return new JSONArray(sLaunchTimeStamps.toString());
        }
    }

    public static SharedPreferences getDyLoadInfoPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static String getDyLoadProp(Context context, String key) {
        // Props share the file with the version keys, and the prefix keeps them apart:
        // "diff_debug_url" is stored as "prop_diff_debug_url".
        return getDyLoadInfoPrefs(context).getString(PROP_PREFIX + key, null);
    }

    /** A null value removes the prop. */
    public static void setDyLoadProp(Context context, String key, String value) {
        putOrRemove(context, PROP_PREFIX + key, value);
    }

    public static String getSeldaNixCoreNewApkVerCode(Context context) {
        return getDyLoadInfoPrefs(context).getString(NEW_APK_VERCODE, null);
    }

    public static void setSeldaNixCoreNewApkVerCode(Context context, String ver_code) {
        putOrRemove(context, NEW_APK_VERCODE, ver_code);
    }

    /** The day (yyyyMMdd) the user was last asked to install the new apk. */
    public static String getSeldaNixCoreNewApkPromptTime(Context context) {
        return getDyLoadInfoPrefs(context).getString(NEW_APK_PROMPT_TIME, null);
    }

    public static void setSeldaNixCoreNewApkPromptTime(Context context, String day) {
        putOrRemove(context, NEW_APK_PROMPT_TIME, day);
    }

    /** The core version that a finished diff update brings at the next start, or null. */
    public static String getSeldaNixCoreNewDiffVersion(Context context) {
        return getDyLoadInfoPrefs(context).getString(NEW_DIFF_VERSION, null);
    }

    public static void setSeldaNixCoreNewDiffVersion(Context context, String version) {
        putOrRemove(context, NEW_DIFF_VERSION, version);
    }

    public static String getBreakpadCrashDumpsDir(Context context) {
        // Only the path; the folder is not created here.
        return new File(context.getFilesDir(), "crash_dumps").getPath();
    }

    public static String getConsoleDumpsDir(Context context) {
        return new File(context.getFilesDir(), "console_dumps").getPath();
    }

    /**
     * A null value removes the key, so readers get null again. commit() writes synchronously, so
     * the value is saved before the caller goes on.
     */
    private static void putOrRemove(Context context, String key, String value) {
        SharedPreferences.Editor editor = getDyLoadInfoPrefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
}
