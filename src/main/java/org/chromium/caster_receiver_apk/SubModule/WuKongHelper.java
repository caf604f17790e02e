/*
 * Starts the optional WukongSDK by reflection when the helper is constructed and records whether
 * that worked, which IsActive reports; it uses the activity's actual Context for the class loader
 * and the display name resource.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.R;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class WuKongHelper {

    private TvMainActivity mTvMainActivity;
    private boolean mIsLoaded = false;
    private Context mContext = null;
    private static final String TAG = "WuKongHelper";
    public WuKongHelper(TvMainActivity tmp_activity) {
        mTvMainActivity = tmp_activity;
        mContext = mTvMainActivity.getActualActivity();
        loadWuKong();        
    }

    public boolean IsActive() {
        return mIsLoaded;
    }

    private void loadWuKong() {
        ClassLoader self_class_loader = mContext.getClassLoader();
        Class<?> wukong_class = null;
        try {
            // start the optional WukongSDK via reflection, if the lib is bundled
            String display_name = mContext.getResources().getString(R.string.WuKong_DisplayName);
            // Any failure, whether the class, its static start(Context, String) method or the
            // string resource is missing, is caught below and leaves mIsLoaded false.
            wukong_class = self_class_loader.loadClass("com.wukongtv.sdk.WukongSDK");
            Method func_start = wukong_class.getDeclaredMethod("start", Context.class, String.class);
            func_start.invoke(null, mContext, display_name);
            mIsLoaded = true;
            Log.i(TAG, "onCreate(): load wukong class success");
        } catch (Exception e) {
            Log.e(TAG, "No contains wukong lib, disable it");
        }
    }

}
