package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

/**
 * Settings of this content read from the manifest's XML.
 */
public class ReadXmlSettings {
    private static final String TAG = "ReadXmlSettings";

    /** The content's id, the manifest meta-data SeldaNixContentId; "" when there is none. */
    public static String getContentId(Context context) {
        try {
            return SeldaNixPackageInfo.getSelfApplicationMetaData(context, "SeldaNixContentId", "");
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is logged and read as no id, so callers always get a string.
            Log.e(TAG, "getContentId(): " + e);
            return "";
        }
    }
}
