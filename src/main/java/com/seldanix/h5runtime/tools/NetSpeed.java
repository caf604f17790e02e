/*
 * Measures download speed by sampling the device-wide received byte counter from TrafficStats on a
 * Handler loop. The first sample comes 1000 ms after starting and later ones every 2000 ms; each
 * publishes the change since the previous sample to up to four listeners. Construction starts the
 * loop, and getInstance lazily creates one shared instance, though the constructor is public too.
 */
package com.seldanix.h5runtime.tools;

import android.net.TrafficStats;
import android.os.Handler;

public class NetSpeed {

    public interface OnNetSpeedRefreshListener {
        public void OnNetSpeedRefresh(float speed_value);
    }

    private static String TAG = "NetSpeed";
    private static NetSpeed netSpeedInstance = null;
    private static final int MAX_LISTENER_NUM = 4;
    private OnNetSpeedRefreshListener[] mListener = {null, null, null, null};
    /**
     * new Handler() binds to the looper of the constructing thread, so refresh and the listener
     * calls run on that thread.
     */
    private Handler mHandler = new Handler();
    private long mLatestNetBytes = 0;
    private long mSavedNetBytes = 0;
    private float mNetSpeedValue = 0;
    private final Object mNetSpeedValueLocker = new Object();
    private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                refresh();
                mHandler.postDelayed(mRunnable, 2000);
            }
        };

    public static NetSpeed getInstance() {
        if (netSpeedInstance == null) {
            netSpeedInstance = new NetSpeed();
        }
        return netSpeedInstance;
    }

    public void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        // Takes the first empty slot of four. When all are full the listener is dropped without
        // notice, and adding the same one twice fills two slots.
        for (int i = 0; i < MAX_LISTENER_NUM; i++) {
            if (mListener[i] == null) {
                mListener[i] = listener;
                break;
            }
        }
    }

    public void removeOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        for (int i = 0; i < MAX_LISTENER_NUM; i++) {
            if (mListener[i] == listener) {
                mListener[i] = null;
                break;
            }
        }
    }

    public float getNetSpeedValue() {
        synchronized (mNetSpeedValueLocker) {
            return mNetSpeedValue;
        }
    }

    public NetSpeed() {
        internalInitial();
        startNetSpeedMonitor();
    }

    public void startNetSpeedMonitor() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1000);
    }

    public void stopNetSpeedMonitor() {
        mHandler.removeCallbacks(mRunnable);
    }

    private void internalInitial() {
        // the first refresh measures from now, not from the boot
        mSavedNetBytes = TrafficStats.getTotalRxBytes();
    }

    private void refresh() {
        mLatestNetBytes = TrafficStats.getTotalRxBytes();
        long delta_net_bytes = mLatestNetBytes - mSavedNetBytes;
        mSavedNetBytes = mLatestNetBytes;
        // A jump over 100,000,000 bytes is skipped without publishing, but the saved count has
        // already moved forward, so the next sample measures from here.
        if (delta_net_bytes > 100 * 1000 * 1000) {
            // 如果间隔大于 100M，则认为该情况是异常，直接跳出
            return;
        }
        synchronized (mNetSpeedValueLocker) {
            // Dividing by 2048 turns bytes over the 2-second interval into KB per second: 409600
            // bytes gives 200.
            mNetSpeedValue = delta_net_bytes / 2048f;
        }
        for (int i = 0; i < MAX_LISTENER_NUM; i++) {
            if (mListener[i] != null) {
                mListener[i].OnNetSpeedRefresh(mNetSpeedValue);
            }
        }

    }

}
