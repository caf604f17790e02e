// Stand-in for the Umeng analytics SDK (a vendor's reporting service, not rebuilt): it logs the
// page start and end that the app reports.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "onResume(): " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause(): " + context.getClass().getName());
    }
}
