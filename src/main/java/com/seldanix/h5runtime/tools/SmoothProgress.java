/*
 * Drives a progress value that rises linearly with time toward a ceiling and reports it to a
 * callback on a given Handler's thread. start launches a polling thread that recomputes the value
 * every 50 ms from a base time, base progress and rate, all guarded by mLocker. setMaxProgress and
 * the speed methods rebase those fields while it runs. Each start and each stop bumps a token, and
 * a polling thread exits once the token differs from its own, so only the latest start keeps
 * reporting.
 */
package com.seldanix.h5runtime.tools;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public class SmoothProgress {

    private static String TAG = "SmoothProgress";
    public interface StepCallback {
        public void advance(double new_progress);
    }
    private double mMaxProgress;
    private long mBaseTimeMs;
    private double mBaseProgress;
    private double mCurrentProgress;
    private double mProgressPerMs;
    private StepCallback mStepCallback;
    private Handler mStepExecThreadHandler = null;
    private int mRunningToken = 0;
    private final Object mLocker = new Object();
    private Runnable mLastStepTask = null;

    public SmoothProgress() {
    }
    public void start(final StepCallback step_callback, Handler exec_thread_msg_handler, double max_progress_start_with, double expect_total_time) {
        if (exec_thread_msg_handler==null || step_callback==null) {
            Log.e(TAG, "SmoothProgress(): StepCallback is null, execute thread handler is null");
            return;
        }
        final int running_token;
        synchronized (mLocker) {
            mStepExecThreadHandler = exec_thread_msg_handler;
            mStepCallback = step_callback;
            mRunningToken ++;
            running_token = mRunningToken;
            mBaseTimeMs = SystemClock.elapsedRealtime();
            // The rate makes progress cover 1.0 in expect_total_time seconds: for 5 s it is 0.0002
            // per ms, so 2500 ms in gives 0.5 unless the ceiling is lower.
            mProgressPerMs = 1.0 / (1000.0 * expect_total_time);
            mMaxProgress = max_progress_start_with;
            mCurrentProgress = 0;
            mBaseProgress = 0;
        }
           
        (new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunningToken == running_token) {
                    synchronized (mLocker) {
                        if (mRunningToken == running_token) {
                            long elapsed_time = SystemClock.elapsedRealtime() - mBaseTimeMs;
                            mCurrentProgress = mBaseProgress + mProgressPerMs * elapsed_time;
                            if (mCurrentProgress > mMaxProgress) {
                                mCurrentProgress = mMaxProgress;
                            }
                            final double new_progress = mCurrentProgress;
                            // Only the newest value stays queued, because an unrun earlier step is
                            // cancelled, so a busy handler thread does not replay stale values.
                            // Once clamped at the ceiling, the same value is still posted every 50
                            // ms.
                            if (mLastStepTask!=null) {
                                mStepExecThreadHandler.removeCallbacks(mLastStepTask);
                            }
                            mLastStepTask = new Runnable() {
                                @Override
                                public void run() {
                                    mStepCallback.advance(new_progress);
                                }
                            };
                            mStepExecThreadHandler.post(mLastStepTask);
                        }
                    }
                    SystemClock.sleep(50);
                }
            }
        })).start();
    }
    public void stop() {
        synchronized (mLocker) {
            if (mLastStepTask!=null) {
                mStepExecThreadHandler.removeCallbacks(mLastStepTask);
            }
            mRunningToken ++;
        }
    }
    public void setMaxProgress(double new_max_progress) {
        synchronized (mLocker) {
            if (new_max_progress>mMaxProgress) {
                // If the value has stalled at the old ceiling, or the rate was already rebased, it
                // restarts from the current value and reaches the new ceiling in 800 ms; from 0.3
                // to 0.5 that is 0.00025 per ms. Otherwise the original rate continues and only
                // the cap rises. A lower or equal ceiling is ignored.
                if (mCurrentProgress==mMaxProgress || mBaseProgress>0) {
                    mProgressPerMs = (new_max_progress-mCurrentProgress) / 800.0;
                    mBaseProgress = mCurrentProgress;
                    mBaseTimeMs = SystemClock.elapsedRealtime();
                }
                mMaxProgress = new_max_progress;
            }
        }
    }
    public void speedUpToMax(double expect_total_time) {
        changeToMaxSpeed(expect_total_time);
    }
    public void slowDownToMax(double expect_total_time) {
        changeToMaxSpeed(expect_total_time);
    }

    private void changeToMaxSpeed(double expect_total_time) {
        synchronized (mLocker) {
            // Picks a rate that carries the current value to the ceiling in expect_total_time
            // seconds, whether faster or slower than before; speedUpToMax and slowDownToMax both
            // land here.
            mProgressPerMs = (mMaxProgress-mCurrentProgress) / (1000.0 * expect_total_time);
            mBaseProgress = mCurrentProgress;
            mBaseTimeMs = SystemClock.elapsedRealtime();
        }
    }
}
