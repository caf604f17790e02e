package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps on the TV as pages see them, as jPackageManager.
 */
public class SeldanixPackageManager {
    private static final String TAG = "SeldanixPackageManager";

    private final Context mContext;

    public SeldanixPackageManager(Context context) {
        mContext = context;
    }

    /**
     * The installed app's version, as a JSON string {"VersionCode", "VersionName"}, or "" when
     * the app isn't installed.
     */
    @JavascriptInterface
    public String getPackageInfo(String package_name) {
        try {
            // Flags 0 are enough, because only the version fields are read. The result looks like
            // {"VersionCode":12,"VersionName":"1.2"}.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(package_name, 0);
            JSONObject json = new JSONObject();
            json.put("VersionCode", info.versionCode);
            json.put("VersionName", info.versionName);
            return json.toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "getPackageInfo(): not installed: " + package_name);
        } catch (JSONException e) {
            Log.e(TAG, "getPackageInfo(): JSON error");
        }
        // A missing app and a JSON error both give "", so the page can't tell them apart.
        return "";
    }
}
