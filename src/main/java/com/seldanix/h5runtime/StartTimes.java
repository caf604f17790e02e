/*
 * Keeps a lazily created, process-wide record of when this app run started, together with the
 * start time saved by the previous run. Both values come from SystemClock.elapsedRealtime in
 * milliseconds. They are read and written once, in the constructor.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class StartTimes {
    private static final String TAG = "StartTimes";

    /**
     * Stays 0 when no earlier start time was saved.
     */
    private long mPrevAppStartTime = 0 /* ms */;
    private long mCurrentAppStartTime;

    private static StartTimes sStartTimes = null;
    private static final Object sLock = new Object();
    private static final String CFG_LATEST_START_TIME = "LatestStartTime";

    private StartTimes(Context ctx) {
        updateTimes(ctx);
    }

    /**
     * The lock guarantees a single construction; ctx is used only on the first call and ignored
     * afterwards.
     */
    public static StartTimes instance(Context ctx) {
        synchronized(sLock) {
            if (sStartTimes == null) {
                sStartTimes = new StartTimes(ctx);
            }
            return sStartTimes;
        }
    }

    public long getPrevAppStartTime() {
        return mPrevAppStartTime;
    }
    public long getCurrentAppStartTime() {
        return mCurrentAppStartTime;
    }
    /**
     * elapsedRealtime restarts from zero at reboot, so this can be negative. For example, a
     * previous value of 900000 and a current value of 50000 give -850000.
     */
    public long getLatestStartTimeGap() {
        return mCurrentAppStartTime - mPrevAppStartTime;
    }
    public long getLifeTime() {
        return SystemClock.elapsedRealtime() - mCurrentAppStartTime;
    }

    private void updateTimes(Context ctx) {
        SharedPreferences shared_pref = ctx.getApplicationContext()
                .getSharedPreferences("seldanix_start_time",Context.MODE_PRIVATE);
        if (shared_pref != null) {
            // The saved value is read before the new one is written, so it still holds the
            // previous run's start.
            mPrevAppStartTime = shared_pref.getLong(CFG_LATEST_START_TIME, 0);
        }

        mCurrentAppStartTime = SystemClock.elapsedRealtime();
        if (shared_pref != null) {
            // apply() persists the value in the background, without waiting for the disk write.
            shared_pref.edit().putLong(CFG_LATEST_START_TIME, mCurrentAppStartTime).apply();
        }

        Log.i(TAG, "updateTimes(): prev=" + mPrevAppStartTime
                + " current=" + mCurrentAppStartTime);
    }
}
