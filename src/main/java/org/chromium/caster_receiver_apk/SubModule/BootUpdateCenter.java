/*
 * Runs registered update tasks on one background HandlerThread and lets callers block until a
 * given task reports completion. Each task is registered with an id from the main thread, which
 * creates an unfinished entry in a shared map and posts the Runnable, immediately when a boot-time
 * update is allowed and otherwise after its own delay. The task must call updateDone with the same
 * id, which marks the entry done and wakes any thread blocked in waitUpdateDone. All waits share
 * one 3000 ms budget, counted from the first waitUpdateDone call.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.seldanix.h5runtime.StartTimes;

import java.util.HashMap;

/**
 * 启动更新中心
 */
public class BootUpdateCenter {
    private static final String TAG = "BootUpdateCenter";

    /**
     * Updater ids for callers to pass to registerUpdater, waitUpdateDone and updateDone; ids are
     * only map keys here.
     */
    public static final int ID_TV_CONFIG = 111;
    public static final int ID_HOMEPAGE_HTML = 112;
    public static final int ID_SERVICE_SDK = 113;

    /**
     * Total wait budget shared by every waitUpdateDone call, counted from the first such call, not
     * a per-call limit.
     */
    private static final long MAX_WAITING_TIMES_MS = 3000; // 最大等待时间(ms)

    private static BootUpdateCenter sInstance = null;
    private Handler mWorkerThreadHandler;

    private boolean mCanDoBootUpdate = false; // 是否可以启动更新
    /**
     * Stays -1 until the first waitUpdateDone call stores the elapsedRealtime start of the shared
     * wait budget.
     */
    private Long mStartWaitingTimeStamp = -1L;

    /**
     * Completion record for one id; isDone_ is read and written only while holding this object's
     * monitor, which also serves as the wait/notify lock.
     */
    private static class UpdaterObject {
        public int updaterId_;
        public boolean isDone_;
    }
    private HashMap<Integer, UpdaterObject> mUpdaterList = new HashMap<Integer, UpdaterObject>();

    private HandlerThread mWorkerThread;

    private BootUpdateCenter(Context ctx) {
        mWorkerThread = new HandlerThread("update_center");
        mWorkerThread.start();
        mWorkerThreadHandler = new Handler(mWorkerThread.getLooper());

        // Boot-time updates are enabled only when the gap reported by StartTimes exceeds 180000;
        // the value is fixed for the life of the singleton.
        mCanDoBootUpdate = StartTimes.instance(ctx).getLatestStartTimeGap() > 180000;
        Log.i(TAG, "UpdateCenter(): can do boot update(" + mCanDoBootUpdate + ")");
    }

    /**
     * Lazily creates the single instance; the Context is used only on the first call.
     */
    public static BootUpdateCenter getCenter(Context ctx) {
        if (null == sInstance) {
            sInstance = new BootUpdateCenter(ctx);
        }
        return sInstance;
    }

    /**
     * 注册更新任务
     * 
     * @param updater_id 更新任务id
     * @param is_boot_update 是否在启动阶段更新
     * @param delay_update_max_time_ms 如果非启动阶段更新，延迟多长时间更新
     * @param update_func 更新任务，在异步工作线程中运行
     */
    public void registerUpdater(
            int updater_id,
            boolean is_boot_update,
            int delay_update_max_time_ms,
            Runnable update_func) {
        // Off the main thread the call returns without registering the id or posting the task.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, "registerUpdater(): shall be called from main thread!");
            return;
        }
        UpdaterObject updater = new UpdaterObject();
        updater.updaterId_ = updater_id;
        updater.isDone_ = false;
        // A repeated id replaces the map entry, but a task posted earlier for that id stays
        // scheduled.
        mUpdaterList.put(updater_id, updater);
        if (is_boot_update && mCanDoBootUpdate) {
            scheduleTask(updater_id, update_func, 0);
        } else {
            scheduleTask(updater_id, update_func, delay_update_max_time_ms);
        }
    }

    /**
     * 等待任务结束
     * 
     * @param updater_id 要等待的更新任务id
     * @param max_wait_time_ms 本任务最大等待时间
     * @return 是否更新完毕
     */
    public boolean waitUpdateDone(int updater_id, long max_wait_time_ms) {
        // With boot updates disabled this returns false at once without waiting.
        if (!mCanDoBootUpdate) return false;
        long waiting_time_ms_left;
        synchronized(mStartWaitingTimeStamp) {
            if (mStartWaitingTimeStamp < 0) {
                mStartWaitingTimeStamp = SystemClock.elapsedRealtime();
            }
            // Example: first call at t=0 sets the stamp; a call 1200 ms later gets 3000-1200=1800
            // ms, and a call after 3000 ms gets 0.
            waiting_time_ms_left =
                    MAX_WAITING_TIMES_MS - (SystemClock.elapsedRealtime() - mStartWaitingTimeStamp);
            if (waiting_time_ms_left < 0) waiting_time_ms_left = 0;
        }
        UpdaterObject updater = mUpdaterList.get(updater_id);
        if (null == updater) {
            Log.i(TAG, "waitUpdateDone(): not item of id=" + updater_id);
            return false;
        }
        synchronized(updater) {
            if (!updater.isDone_) {
                // Waits the smaller of the caller's limit and the shared remainder, e.g. min(5000,
                // 1800)=1800 ms; if the result is 0 it only reports the current state.
                long wait_time_ms = waiting_time_ms_left > max_wait_time_ms ? max_wait_time_ms : waiting_time_ms_left;
                if (wait_time_ms > 0) {
                    try {
                        updater.wait(wait_time_ms);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns false when the wait timed out or was interrupted before updateDone ran.
            return updater.isDone_;
        }
    }

    /**
     * 更新任务完成，由更新任务调用
     * @param updater_id 更新任务id
     */
    public void updateDone(int updater_id) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "registerUpdater(): shall be called out of main thread!");
        }
        // The id must have been registered first; otherwise the call only logs and returns.
        UpdaterObject updater = mUpdaterList.get(updater_id);
        if (null == updater) {
            Log.i(TAG, "updateDone(): not item of id=" + updater_id);
            return;
        }
        synchronized(updater) {
            updater.isDone_ = true;
            // Wakes one thread blocked in waitUpdateDone on this id.
            updater.notify();
        }
    }

    /**
     * 是否会执行启动更新
     */
    public boolean willDoBootUpdate() {
        return mCanDoBootUpdate;
    }

    private void scheduleTask(int updater_id, Runnable task, long delayed_ms) {
        mWorkerThreadHandler.postDelayed(task, delayed_ms);
    }
}
