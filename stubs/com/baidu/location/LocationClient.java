// Stand-in for the Baidu location SDK (a vendor's location service, not served). The fix it
// reports is read from the setting "com.baidu.location.fix" (a JVM system property holding a JSON
// object with locType, time, latitude, longitude and the address fields); without one, every
// request fails with TypeServerError.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
    private static final String TAG = "LocationClient";
    public static final String FIX_SETTING = "com.baidu.location.fix";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
        mHandler.post(mReportFix);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mReportFix);
    }

    private final Runnable mReportFix = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = new BDLocation(readFix(), mOption.mIsNeedAddress);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    private static JSONObject readFix() {
        String setting = System.getProperty(FIX_SETTING);
        if (setting != null) {
            try {
                return new JSONObject(setting);
            } catch (JSONException e) {
                Log.e(TAG, "readFix(): the setting is not a JSON object");
            }
        }
        return new JSONObject();
    }
}
