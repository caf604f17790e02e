/*
 * Drives a virtual mouse pointer over a web page. move and click first turn the mouse on, which
 * shows the pointer and starts a watcher thread that hides it after about five seconds without
 * activity. Moves are clamped to the screen, and any overflow past an edge becomes a page scroll
 * through the content view's gesture receiver. The pointer view is moved and a mouse move is
 * forwarded to the page. State shared with the watcher thread is the last-activity time and a
 * token, both volatile.
 */
package com.seldanix.h5runtime.input_module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;

public class RuntimeMouse {
    private static final String TAG = "RuntimeMouse";

    Handler mMainThreadHandler;

    private ContentViewProxy mContentViewProxy;
    private ModuleHub mModuleHub;
    private MousePointerView mMousePointerView;
    private boolean mIsMouseOn = false;
    /**
     * Written by each move and read by the watcher thread to measure idle time.
     */
    private volatile long mMouseActiveTime;
    /**
     * Bumped on each mouseOn and offTheMouse; a watcher whose captured token no longer matches
     * exits without hiding the pointer.
     */
    private volatile int mMouseCheckingThreadToken = 0;

    private boolean mIsScrolling = false;
    /**
     * Anchor point for the current scroll gesture, fixed when the scroll begins.
     */
    private float mScrollX, mScrollY;

    private ContentViewCore.CustomGuestureReceiver mContentViewController;

    public RuntimeMouse(Context ctx, ModuleHub hub) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mModuleHub = hub;
        mMousePointerView = new MousePointerView(ctx, mModuleHub);
    }

    public void offMouse() {
        if (mIsMouseOn) {
            offTheMouse();
        }
    }

    /**
     * Taps at the pointer's current coordinates, after showing the touch animation there.
     */
    public void click() {
        mouseOn();
        int pointer_x = mMousePointerView.getPointerX();
        int pointer_y = mMousePointerView.getPointerY();
        mMousePointerView.startTouchPointAnimation(pointer_x, pointer_y);
        mModuleHub.quickGet(TouchDispatcher.class).tapOnPosition(pointer_x, pointer_y);
    }

    public void move(int movement_x, int movement_y) {
        mouseOn();
        moveMouseInUiThread(movement_x, movement_y, System.currentTimeMillis(), false);
    }

    private void mouseOn() {
        if (!mIsMouseOn) {
            mIsMouseOn = true;
            mMousePointerView.showing();

            // Removes any queued hide task so that it cannot switch off the mouse just turned on.
            mMainThreadHandler.removeCallbacks(mOffTheMouseTask);
            mMouseActiveTime = System.currentTimeMillis();
            mMouseCheckingThreadToken++;
            final int check_thread_token = mMouseCheckingThreadToken;

            // Hide the pointer after 5 seconds without activity
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once a second, so the hide is posted between 5 and about 6 seconds
                    // after the last move.
                    while (System.currentTimeMillis() - mMouseActiveTime < 5000) {
                        if (check_thread_token != mMouseCheckingThreadToken) {
                            return;
                        }
                        SystemClock.sleep(1000);
                    }
                    // Hiding runs on the main looper, not on this thread.
                    mMainThreadHandler.post(mOffTheMouseTask);
                }
            }).start();
        }
    }

    /**
     * The pointer view's Y includes the top offset of the page bounds, so Y is moved into page
     * coordinates first. Targets are clamped to X in [0, ScreenWidth] and Y in [-top, ScreenHeight
     * - top].
     */
    private void moveMouseInUiThread(int dx, int dy, long time_ms, boolean pointer_move_processed) {
        if (mIsMouseOn) {
            int top_bar_height_px = getContentViewProxy().coreGetWebPageBounds().top;
            mMouseActiveTime = time_ms;

            int origin_x = mMousePointerView.getPointerX();
            int origin_y = mMousePointerView.getPointerY() - top_bar_height_px;

            int target_x = origin_x + dx;
            int target_y = origin_y + dy;

            int org_target_x = target_x;
            int org_target_y = target_y;

            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();

            if (target_x < 0) target_x = 0;
            if (target_x > screen_info.ScreenWidth) target_x = screen_info.ScreenWidth;

            if (target_y < -top_bar_height_px) target_y = -top_bar_height_px;
            if (target_y > screen_info.ScreenHeight - top_bar_height_px)
                target_y = screen_info.ScreenHeight - top_bar_height_px;

            // Movement beyond the screen edges scrolls the page instead
            int scroll_dx = org_target_x - target_x;
            int scroll_dy = org_target_y - target_y;

            // For example, with width 1080, origin_x 1070 and dx 30, target_x clamps to 1080 and
            // scroll_dx is 20; with no overflow any running scroll ends.
            if (scroll_dx == 0 && scroll_dy == 0) {
                endScrollIfNecessary();
            } else {
                // Only the first overflowing move begins a scroll, anchored at the current X and
                // half the screen height; later ones reuse that anchor.
                if (!mIsScrolling) {
                    mIsScrolling = true;
                    mScrollX = origin_x;
                    mScrollY = screen_info.ScreenHeight / 2;

                    if (contentViewController() != null) {
                        contentViewController().beginScroll();
                    }
                }

                if (contentViewController() != null) {
                    contentViewController().scrollBy(System.currentTimeMillis(), mScrollX, mScrollY, scroll_dx, scroll_dy);
                }
            }

            // Each move is sent as two calls to the same target: the delta less one, then a single
            // unit step. For example, dx=5, dy=3 sends (4,3) then (1,0), and dx=0, dy=0 sends
            // (0,-1) then (0,1).
            if (dx != 0) {
                mouseMoveTo(time_ms, target_x, target_y, dx - 1, dy, pointer_move_processed);
                mouseMoveTo(time_ms, target_x, target_y, 1, 0, pointer_move_processed);
            } else {
                mouseMoveTo(time_ms, target_x, target_y, dx, dy - 1, pointer_move_processed);
                mouseMoveTo(time_ms, target_x, target_y, 0, 1, pointer_move_processed);
            }
        }
    }

    private void mouseMoveTo(final Long time_ms, final int target_x, final int target_y, final int dx, final int dy, boolean pointer_move_processed) {
        Log.i(TAG, "MouseMoveTo() tx=" + target_x + " ty=" + target_y + " dx=" + dx + " dy=" + dy);
        // The pointer view takes screen coordinates, so the top offset is added back.
        if (!pointer_move_processed) {
            int top_bar_height_px = getContentViewProxy().coreGetWebPageBounds().top;
            mMousePointerView.moveTo(target_x, target_y + top_bar_height_px);
        }

        Log.i(TAG, "MouseMoveTo(): pointer finished");

        if (contentViewController() != null) {
            contentViewController().moveMouse(time_ms, target_x, target_y, dx, dy);
        }

        Log.i(TAG, "MouseMoveTo(): done");
    }

    private void endScrollIfNecessary() {
        if (mIsScrolling) {
            mIsScrolling = false;
            if (contentViewController() != null) {
                contentViewController().endScroll(System.currentTimeMillis());
            }
        }
    }

    /**
     * Ends any scroll, invalidates the running watcher, and clears the cached receiver so it is
     * looked up again next time.
     */
    private void offTheMouse() {
        endScrollIfNecessary();
        mIsMouseOn = false;
        mMouseCheckingThreadToken++;
        mMousePointerView.hiding();
        mContentViewController = null;
    }

    /**
     * Cached once found; stays null while the proxy has no ContentViewCore, so every caller checks
     * for null.
     */
    private ContentViewCore.CustomGuestureReceiver contentViewController() {
        if (mContentViewController == null && getContentViewProxy().getContentViewCore() != null) {
            mContentViewController = getContentViewProxy().getContentViewCore().getCustomGuestureReceiver();
        }

        return mContentViewController;
    }

    private ContentViewProxy getContentViewProxy() {
        if (mContentViewProxy == null) {
            mContentViewProxy = mModuleHub.quickGet(ContentViewProxy.class);
        }

        return mContentViewProxy;
    }

    private Runnable mOffTheMouseTask = new Runnable() {
        public void run() {
            offTheMouse();
        }
    };
}
