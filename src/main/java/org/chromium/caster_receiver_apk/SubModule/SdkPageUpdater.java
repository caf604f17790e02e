/*
 * Configures a page updater from the JSON in the start intent's "extra.localjs.config" extra. That
 * JSON may set whether the pages ship in assets, an alias, and an update-check URL. The
 * constructor parses the config before extracting, because extraction runs only when InAsset was
 * read as true. buildHomepageUrl only logs an error and returns null.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldanix.h5runtime.tools.LocalJsManager;
import com.seldanix.h5runtime.tools.PageUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPageUpdater extends PageUpdater {
    private static final String TAG = "SdkPageUpdater";

    public SdkPageUpdater(Context ctx, LocalJsManager js_manager, Intent start_intent) {
        super(ctx, js_manager, "other_homepage");
        // Field initializers run after super returns but before this line, so the values set by
        // parseIntent are not reset to their defaults. start_intent must not be null.
        parseIntent(start_intent);
        extractFromAssetIfNeeded();
    }

    @Override
    protected String buildHomepageUrl() {
        Log.e(TAG, "Shall not reach, homepage URL shall be replaced by BrowserNavigationDelegate.setHomepage()");
        return null;
    }

    @Override
    protected void onSoftwareUpdate() {
        // With the empty default, no update info is set unless the config named a URL.
        if(!mUpdateCheckUrl.isEmpty()) {
            setSoftwareUpdateInfo(mUpdateCheckUrl);
        }
    }

    private void parseIntent(Intent start_intent) {
        String config_string = start_intent.getStringExtra("extra.localjs.config");
        if (config_string != null) {
            // Keys are applied in order, so a malformed later value leaves the earlier keys
            // already applied. A missing extra keeps every default.
            try {
                JSONObject config_json = new JSONObject(config_string);
                if (config_json.has("InAsset")) {
                    mInAsset = config_json.getBoolean("InAsset");
                }
                if (config_json.has("Alias")) {
                    String alias = config_json.getString("Alias");
                    setAlias(alias);
                }
                if (config_json.has("UpdateCheckUrl")) {
                    mUpdateCheckUrl = config_json.getString("UpdateCheckUrl");
                }
            } catch (JSONException e) {
                Log.e(TAG, "parseIntent(): ERROR");
            }
        }
    }
    private void extractFromAssetIfNeeded() {
        if (mInAsset) {
            extractFromAsset(false);
        }
    }

    private boolean mInAsset;
    private String mUpdateCheckUrl = "";
}
