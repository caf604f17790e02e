package com.seldanix.h5runtime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows whether the runtime's activity is in the foreground, from its own resume and pause, for
 * the threads that inject keys and taps.
 */
public class ActivityStatusObserverImpl implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityStatusObserverImpl";

    /**
     * Compared by identity with each activity, so only this activity's own resume and pause count;
     * a non-activity context never matches.
     */
    private final Context mActivity;
    /**
     * Written on the main thread and read by the key and tap threads, hence volatile.
     */
    private volatile boolean mIsForeground = false;

    public ActivityStatusObserverImpl(Context activity_context) {
        // The callbacks stay registered until this activity is destroyed.
        mActivity = activity_context;
        ((Application) activity_context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == mActivity) {
            mIsForeground = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mActivity) {
            mIsForeground = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mActivity) {
            mIsForeground = false;
            ((Application) activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle saved_instance_state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle out_state) {
    }
}
