// Stand-in for the content shell's user-log module, which uploads usage reports to the maker's
// server (not rebuilt). It keeps each packed message in memory and writes it to the log.
package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLog {
    private static final String TAG = "UserLog";

    public static final int USER_ACTION_START_SELDANIX = 1;
    public static final int USER_ACTION_EXIT_SELDANIX = 2;
    public static final int USER_ACTION_START_NEW_TAB = 3;
    public static final int USER_ACTION_MAINPAGE_ERROR = 4;
    public static final int USER_ACTION_STARTUP_TIMESTAMP = 5;
    public static final int USER_ACTION_AUTOUPDATE_ERROR = 6;
    public static final int USER_ACTION_SILENT_INSTALL = 7;
    public static final int USER_ACTION_REPORT_NETWORK_INFO = 8;
    public static final int USER_ACTION_START_SDK = 9;

    private static final List<JSONObject> sMessages = new ArrayList<JSONObject>();
    private static JSONObject sDevice = new JSONObject();

    public UserLog(Context context, String device_name, int device_type, String device_uuid,
            String version_name) {
        this(context, device_name, device_type, device_uuid, version_name, true);
    }

    public UserLog(Context context, String device_name, int device_type, String device_uuid,
            String version_name, boolean internal_project) {
        JSONObject device = new JSONObject();
        try {
            device.put("device_name", device_name);
            device.put("device_type", device_type);
            device.put("device_uuid", device_uuid);
            device.put("version_name", version_name);
            device.put("internal", internal_project);
        } catch (JSONException e) {
            Log.e(TAG, "UserLog(): JSON error");
        }
        synchronized (sMessages) {
            sDevice = device;
        }
    }

    public static void packUserLogMessage(int action, float value, String info1, String info2,
            String info3, boolean send_now) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", action);
            message.put("value", (double) value);
            message.put("info1", info1);
            message.put("info2", info2);
            message.put("info3", info3);
            synchronized (sMessages) {
                message.put("device", sDevice);
                sMessages.add(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): JSON error");
        }
        Log.i(TAG, "packUserLogMessage(): " + message);
    }

    /** The messages packed so far, oldest first. */
    public static List<JSONObject> getPackedMessages() {
        synchronized (sMessages) {
            return new ArrayList<JSONObject>(sMessages);
        }
    }
}
