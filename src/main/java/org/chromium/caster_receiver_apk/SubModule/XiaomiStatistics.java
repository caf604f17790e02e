/*
 * Wraps the MiStatInterface statistics SDK through reflection with static state. initialize looks
 * up the class, starts the SDK with the app id and key from the manifest meta-data and sets its
 * upload policy, then caches the page start and end methods. The record methods act only once
 * those methods are cached, so without the SDK or after any failure in initialize they do nothing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class XiaomiStatistics {
    private static final String TAG = "XiaomiStatistics";

    private static Context mAppContext = null;
    private static Method mRecordPageStartMethod = null;
    private static Method mRecordPageEndMethod = null;

    public static void initialize(Context context) {
        // Holding the application context in the static field keeps it independent of the caller's
        // lifetime.
        mAppContext = context.getApplicationContext();

        ClassLoader classLoader = mAppContext.getClassLoader();
        try {
            // MiStatInterface is looked up via reflection, it may be absent
            Class<?> xiaomi_class = classLoader.loadClass("com.xiaomi.mistatistic.sdk.MiStatInterface");
            Method initialize_method = xiaomi_class.getDeclaredMethod("initialize", Context.class, String.class, String.class, String.class);

            // upload policy: upload while initializing
            Method setuploadpolicy_method = xiaomi_class.getDeclaredMethod("setUploadPolicy", int.class, long.class);
            Field upload_policy_field = xiaomi_class.getDeclaredField("UPLOAD_POLICY_WHILE_INITIALIZE");

            // read xiaomi appid & appkey
            ApplicationInfo appinfo = mAppContext.getPackageManager().getApplicationInfo(mAppContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appinfo.metaData;
            // Each value has its first character removed before use; a missing key makes getString
            // return null, and the resulting exception ends initialize.
            String xiaomi_app_id = bundle.getString("XiaomiAppID").substring(1);
            String xiaomi_app_key = bundle.getString("XiaomiAppKey").substring(1);
            bundle.getInt("MarketCode", -11);

            initialize_method.invoke(null, mAppContext, xiaomi_app_id, xiaomi_app_key, "xiaomi_tv_store");
            // The policy constant is read from the SDK's static field, with 0 as the second
            // argument.
            setuploadpolicy_method.invoke(null, upload_policy_field.getInt(null), 0L);

            // These are cached only after initialization succeeded; an exception anywhere earlier
            // leaves them null, and the catch below logs nothing.
            mRecordPageStartMethod = xiaomi_class.getDeclaredMethod("recordPageStart", Context.class, String.class);
            mRecordPageEndMethod = xiaomi_class.getDeclaredMethod("recordPageEnd");
            Log.i(TAG, "Initialize xiaomi statistics success");

        } catch (Exception e) {
        }
    }

    public static void recordPageStart() {
        // A null method means initialize failed or was not called, so the call is skipped.
        if (mRecordPageStartMethod != null) {
            try {
                // The page is always recorded under the name SeldaNixActivity.
                mRecordPageStartMethod.invoke(null, mAppContext, "SeldaNixActivity");
            } catch (Exception e) {
                Log.e(TAG, "xiaomi statistics record page start failed.");
            }
        }
    }

    public static void recordPageEnd() {
        if (mRecordPageEndMethod != null) {
            try {
                mRecordPageEndMethod.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "xiaomi statistics record page end failed.");
            }
        }
    }
}
