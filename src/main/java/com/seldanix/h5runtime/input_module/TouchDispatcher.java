/*
 * Synthesizes touch input for the runtime. Taps are injected through Instrumentation on a
 * dedicated handler thread, and only while the activity is in the foreground. Swipes and drags are
 * built as MotionEvents and passed straight to the activity's dispatchTouchEvent, so the context
 * given to the constructor must be an Activity. flipPageUseFakedSwipeEvent turns pointer movement
 * past a screen edge into a swipe. A flag cleared on the main thread after 500 ms throttles these
 * swipes.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.ActivityStatusObserverImpl;
import com.seldanix.h5runtime.ModuleHub;

public class TouchDispatcher  {
    private final static String TAG = "TouchDispatcher";
    private HandlerThread mInstrumentationThread = null;
    private Handler mInstrumentationHandler = null;
    private Instrumentation mInstrumentation;
    private Context mContext;

    private ModuleHub mModuleHub;
    private boolean mIsSwiped = false;

    Handler mMainThreadHandler;

    public TouchDispatcher(Context ctx, ModuleHub hub) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mModuleHub = hub;
        mContext = ctx;

        // sendPointerSync waits for the event to be handled and may not run on the main thread, so
        // taps are queued to this looper instead.
        mInstrumentationThread = new HandlerThread("Instrumentation_working");
        mInstrumentationThread.start();
        mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
        mInstrumentation = new Instrumentation();
    }


    /**
     * Both dispatch hooks report the event as not consumed.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }


    /**
     * A swipe fires when the pointer plus dx passes more than 3 px beyond an edge. For example,
     * width 1080, px 1070 and dx 20 give 1090 > 1083, a leftward swipe; px 2 and dx -6 give -4 <
     * -3, a rightward one. Both swipes start at the screen centre.
     */
    public void flipPageUseFakedSwipeEvent(int dx, int dy) {
        if (!mIsSwiped) {

            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
            int px = mModuleHub.quickGet(MousePointerView.class).getPointerX();

            if (px + dx > screen_info.ScreenWidth + 3) {
                constructSwipeEvent(screen_info.ScreenWidth / 2, screen_info.ScreenHeight / 2, false);
                mIsSwiped = true;
            }

            if (px + dx < -3) {
                constructSwipeEvent(screen_info.ScreenWidth / 2, screen_info.ScreenHeight / 2, true);
                mIsSwiped = true;
            }

            // Allow at most one swipe per 500 ms
            if (mIsSwiped) {
                mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsSwiped = false;
                    }
                }, 500);
            }
        }
    }

    /**
     * The check runs on the handler thread, when the tap is executed rather than when it is
     * requested.
     */
    public void tapOnPosition(final int x_px, final int y_px) {
        mInstrumentationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mModuleHub.quickGet(ActivityStatusObserverImpl.class).isForeground()) {
                    // Times are back-dated 50 ms, so the down is at now-50 and the up at now.
                    long current_time = System.currentTimeMillis() - 50L;
                    MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
                    MotionEvent upEvent = MotionEvent.obtain(current_time, current_time + 50L, MotionEvent.ACTION_UP, x_px, y_px, 0);

                    // A SecurityException from injection is printed, and the events are still
                    // recycled afterwards.
                    try {
                        mInstrumentation.sendPointerSync(downEvent);
                        mInstrumentation.sendPointerSync(upEvent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    downEvent.recycle();
                    upEvent.recycle();
                }
            }
        });
    }

    /**
     * One down, two moves and an up, back-dated 150 ms so the up lands at the current time. Right
     * moves the finger from x to x+100, for example 540 to 640; otherwise it moves from x to
     * x-100.
     */
    public void constructSwipeEvent(int x_px, int y_px, boolean right) {

        long current_time = System.currentTimeMillis() - 150L;
        int delta = 0;
        if (right) {

            delta = 100;
        } else {
            delta = -100;
        }

        MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
        MotionEvent moveEvent1 = MotionEvent.obtain(current_time, current_time + 50L, MotionEvent.ACTION_MOVE, x_px + delta, y_px, 0);
        MotionEvent moveEvent2 = MotionEvent.obtain(current_time, current_time + 100L, MotionEvent.ACTION_MOVE, x_px + delta, y_px, 0);
        MotionEvent upEvent = MotionEvent.obtain(current_time, current_time + 150L, MotionEvent.ACTION_UP, x_px + delta, y_px, 0);

        // Fails with a ClassCastException if the context is not an Activity.
        Activity main_activity = (Activity) mContext;

        main_activity.dispatchTouchEvent(downEvent);
        main_activity.dispatchTouchEvent(moveEvent1);
        main_activity.dispatchTouchEvent(moveEvent2);
        main_activity.dispatchTouchEvent(upEvent);

        downEvent.recycle();
        moveEvent1.recycle();
        moveEvent2.recycle();
        upEvent.recycle();
    }


    /**
     * Sends either a down or an up at the given point. Callers must send the start, then dragMove
     * calls, then the end, for the activity to see one gesture.
     */
    public void dragOnPosition(final int x_px, final int y_px, boolean is_start) {
        long current_time = System.currentTimeMillis();
        if (is_start) {
            Log.d(TAG, "dragOnPosition down");
            MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
            Activity main_activity = (Activity) mContext;
            main_activity.dispatchTouchEvent(downEvent);
            downEvent.recycle();
        } else {
            Log.d(TAG, "dragOnPosition up");
            MotionEvent upEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_UP, x_px, y_px, 0);
            Activity main_activity = (Activity) mContext;
            main_activity.dispatchTouchEvent(upEvent);
            upEvent.recycle();
        }
    }

    /**
     * Each move uses the current time for both its down time and its event time.
     */
    public void dragMove(int x_px, int y_px) {
        long current_time = System.currentTimeMillis();
        Log.d(TAG, "dragMove x=" + x_px + "y = " + y_px);
        MotionEvent moveEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_MOVE, x_px, y_px, 0);
        Activity main_activity = (Activity) mContext;
        main_activity.dispatchTouchEvent(moveEvent);
        moveEvent.recycle();
    }
}
