package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of this device, made once from the Android id (or at random when there is none) and
 * kept in the preferences, so it stays the same across starts. Pages reach it as jDeviceUuid.
 */
public class DeviceUuidFactory {
    private static final String TAG = "DeviceUuidFactory";
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    /** The id that many devices of one faulty model share. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private final String mUuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Once stored, the id is reused as it is; the Android id is read only the first time.
        String uuid = prefs.getString(PREFS_DEVICE_ID, null);
        if (uuid == null) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null, empty or shared Android id would give many devices one uuid, so a random
            // uuid is used instead.
            if (android_id != null && !android_id.isEmpty() && !BROKEN_ANDROID_ID.equals(android_id)) {
                // A name-based UUID, so the same Android id always yields the same uuid.
                uuid = UUID.nameUUIDFromBytes(android_id.getBytes(StandardCharsets.UTF_8)).toString();
            } else {
                uuid = UUID.randomUUID().toString();
            }
            // commit() saves before the constructor returns, so a later instance reads the same
            // id.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
        }
        mUuid = uuid;
    }

    public String getDeviceUuid() {
        return mUuid;
    }
}
