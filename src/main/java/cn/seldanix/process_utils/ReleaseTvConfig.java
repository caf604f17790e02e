package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV configuration. The app ships it as the asset tv_config.json; updateFromWeb fetches a newer
 * one from its ConfigUrl and keeps it in the app's files, where setupLocalConfig finds it on the
 * next start. A new ReleaseTvConfig(context) holds the shipped values only.
 */
public class ReleaseTvConfig {
    private static final String TAG = "ReleaseTvConfig";
    private static final String CONFIG_FILE = "tv_config.json";

    public interface UpdateCallback {
        void onDone(boolean is_success);
    }

    private static ReleaseTvConfig sCurrentConfig = null;

    /**
     * These defaults stay for every key the JSON lacks, and for all keys when there is no text or
     * it does not parse.
     */
    public String mDeviceName = "";
    public String mConfigUrl = "";
    public String mHomePageUrl = "";
    public boolean mUseLocalHomePage = false;
    public int mMaxDiskCacheSize = 0;
    public boolean mIsSeed = false;
    public String mLandingAs = "";
    public String mManufacture = "";
    public boolean mDisableDiffUpgrade = false;

    protected ReleaseTvConfig(Context context) {
        this(DiskIOUtils.getFromAssets(context, CONFIG_FILE));
    }

    private ReleaseTvConfig(String json_text) {
        if (json_text == null) {
            Log.e(TAG, "ReleaseTvConfig(): no config");
            return;
        }
        try {
            JSONObject json = new JSONObject(json_text);
            // Each opt* falls back to the field's current default, so a partial file overrides
            // only the keys it has.
            mDeviceName = json.optString("DeviceName", mDeviceName);
            mConfigUrl = json.optString("ConfigUrl", mConfigUrl);
            mHomePageUrl = json.optString("HomePageUrl", mHomePageUrl);
            mUseLocalHomePage = json.optBoolean("UseLocalHomePage", mUseLocalHomePage);
            mMaxDiskCacheSize = json.optInt("MaxDiskCacheSize", mMaxDiskCacheSize);
            mIsSeed = json.optBoolean("IsSeed", mIsSeed);
            mLandingAs = json.optString("LandingAs", mLandingAs);
            mManufacture = json.optString("Manufacture", mManufacture);
            mDisableDiffUpgrade = json.optBoolean("DisableDiffUpgrade", mDisableDiffUpgrade);
        } catch (JSONException e) {
            Log.e(TAG, "ReleaseTvConfig(): config is not JSON");
        }
    }

    /** The configuration in use: the one fetched last, or the shipped one. */
    public static synchronized ReleaseTvConfig getConfig(Context context) {
        // Built lazily on the first call; later calls return the same object until
        // setupLocalConfig replaces it.
        if (sCurrentConfig == null) {
            setupLocalConfig(context);
        }
        return sCurrentConfig;
    }

    /** Uses the configuration kept from the last fetch, or the shipped one when there is none. */
    public static synchronized void setupLocalConfig(Context context) {
        String kept = readKeptConfig(context);
        // A kept file always wins over the asset. updateFromWeb only writes text that parsed as
        // JSON, so the kept file normally holds valid JSON.
        sCurrentConfig = kept != null ? new ReleaseTvConfig(kept) : new ReleaseTvConfig(context);
    }

    /**
     * Fetches the configuration from ConfigUrl, keeps it and uses it; when that fails, the local
     * one is used. Blocks the calling thread while it fetches.
     */
    public static void updateFromWeb(Context context, UpdateCallback callback) {
        // The URL comes from the configuration in use, so a fetched configuration can change where
        // the next fetch goes.
        String config_url = getConfig(context).mConfigUrl;
        boolean success = false;
        try {
            String json_text = HttpCommunication.getFileStringFromServerNoCache(config_url);
            if (json_text != null) {
                // Parsed only to reject text that is not JSON before it replaces the kept file;
                // the object is then discarded.
                new JSONObject(json_text);
                FileOutputStream out = new FileOutputStream(keptConfigFile(context));
                try {
                    out.write(json_text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                success = true;
            }
        } catch (Exception e) {
            // Network, I/O and JSON errors all end here, and success stays false.
            Log.e(TAG, "updateFromWeb(): can't fetch " + config_url + ": " + e);
        }
        // Reloaded even on failure, so sCurrentConfig is rebuilt from whatever is kept. The
        // callback then runs on the calling thread.
        setupLocalConfig(context);
        if (callback != null) {
            callback.onDone(success);
        }
    }

    /** The device name that the configuration gives, or the system's. */
    public static String getRealDeviceName(Context context) {
        String name = getConfig(context).mDeviceName;
        // A null or empty name in the configuration falls back to manufacturer and model.
        return name == null || name.isEmpty() ? SystemInfo.getSystemDeviceName() : name;
    }

    private static File keptConfigFile(Context context) {
        return new File(context.getFilesDir(), CONFIG_FILE);
    }

    private static String readKeptConfig(Context context) {
        File file = keptConfigFile(context);
        if (!file.exists()) {
            return null;
        }
        try {
            return DiskIOUtils.readText(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "readKeptConfig(): " + e);
            return null;
        }
    }
}
