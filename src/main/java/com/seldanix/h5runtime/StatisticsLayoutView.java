/*
 * Shows an overlay panel with total and free memory, CPU usage for this process and up to two
 * child processes, FPS, network speed and IP address. A background HandlerThread samples memory
 * and CPU about once a second and posts the text updates to the main thread. The network speed
 * arrives through a NetSpeed listener and is also posted to the main thread. initial must run
 * after the layout is inflated and before showStatics, because it creates the refresh runnable.
 * Whether the panel is shown is kept in the "StaticsVisible" preferences.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.tools.NetSpeed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import org.chromium.content.browser.ChildProcessLauncher;

public class StatisticsLayoutView extends LinearLayout {
	private static final String TAG = "StatisticsLayoutView";

	private Context mContext;
	private float mFps = 0;
	private Handler mMainThreadHandler = null;
	private HandlerThread mStaticsThread = null;
	private Runnable mRefreshRunnable = null;
	private Handler mStaticsThreadHandler = null;
	private ModuleHub mModuleHub;
	private LinearLayout mStatisticsView;
	private long mMemoryFree = 0;
	private float[] mCpuRates = null;

	private SharedPreferences mSharedPreferences;
	private NetSpeed mNetSpeed;
	private String mSpeedText = "0K/s";
	private String mIp = "";




	/**
	 * The constructor starts the sampling thread and reads the IP address once, so a later address
	 * change is not shown.
	 */
	public StatisticsLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mIp = SystemInfo.getIPAddress(true);
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mStaticsThread = new HandlerThread("Statics_working");
		mStaticsThread.start();
		mStaticsThreadHandler = new Handler(mStaticsThread.getLooper());
		mSharedPreferences = mContext.getSharedPreferences("StaticsVisible", Context.MODE_PRIVATE);
		mNetSpeed = NetSpeed.getInstance();
		if (mNetSpeed != null) {
			mNetSpeed.setOnNetSpeedRefreshListener(mNetSpeedListener);
		}
	}

    /**
     * 获得所有进程的CPU使用率
     */

	public float[] getAllProcessCpuRate()
	{
		// Index 0 is this process, followed by one entry per child pid. Each sample sleeps 360 ms,
		// so with two child processes one call takes about 1.08 s on the sampling thread.
		int mypid = android.os.Process.myPid();
		Object[] renderpids = ChildProcessLauncher.getConnectionPids();
		float cpuRates[] = new float[renderpids.length + 1];
		cpuRates[0] = getProcessCpuRate(mypid);
		for(int i = 0; i < renderpids.length; i++)
		{
			// Each element is unboxed as an Integer; an element of any other type throws a
			// ClassCastException.
			int renderpid = (int) renderpids[i];
			cpuRates[i + 1] = getProcessCpuRate(renderpid);
		}
		return cpuRates;
	}

   /**
    * 获取系统总CPU使用时间
    * @return 系统CPU总的使用时间
    */
    private static long getTotalCpuTime() {// 获取系统总CPU使用时间
            String[] cpuInfos = null;
			// If reading /proc/stat fails, this default value is returned unchanged.
			long cpuTime = 10; 
        try {
    	//获得当前的第一条目
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            // The first line of /proc/stat starts with "cpu" followed by two spaces, so splitting
            // on one space leaves an empty token at index 1. Indices 2 to 8 are then user, nice,
            // system, idle, iowait, irq and softirq time.
            cpuInfos = load.split(" ");
            cpuTime = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
                            + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])
                            + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[7])
                            + Long.parseLong(cpuInfos[8]);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return cpuTime;
    }

    /**
     * 获取指定进程当前的CPU使用时间
     * @param pid 进程号
     * @return 指定进程当前的CPU使用时间
     */
    private static long getAppCpuTime(int pid) {
    		// 获取当前进程CPU使用时间
            String[] cpuInfos = null;
        	long cpuTime = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
            // Indices 13 to 16 are utime, stime, cutime and cstime, the 14th to 17th fields of
            // /proc/<pid>/stat.
            cpuTime = Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
                            + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return cpuTime;
    }
    /**
     * 获取当前进程的CPU使用率
     * @param pid 进程号
     * @return 当前进程的CPU使用率
     */
    private float getProcessCpuRate(int pid)// 获取当前进程CPU使用率
    {
            // The rate is 100 times the process's jiffy delta divided by the total jiffy delta
            // over the sleep. For example, 9 process jiffies out of 360 total gives 2.5. The
            // arithmetic is in float, so an unchanged total gives NaN or Infinity rather than an
            // exception. An interrupted sleep returns 0.
            float cpuRate = 0;
            try {
            float totalCpuTime1 = getTotalCpuTime();
            float processCpuTime1 = getAppCpuTime(pid);
            Thread.sleep(360);
            float totalCpuTime2 = getTotalCpuTime();

            	cpuRate = 100 * (getAppCpuTime(pid) - processCpuTime1)/
            	(totalCpuTime2 - totalCpuTime1);
            } catch (Exception e) {
            }
            return cpuRate;
    }

    public NetSpeed.OnNetSpeedRefreshListener mNetSpeedListener = new NetSpeed.OnNetSpeedRefreshListener() {
        @Override
        public void OnNetSpeedRefresh(final float speed) {
	        // The listener may be called off the main thread, so the text update is posted to the
	        // main thread.
	        mMainThreadHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                DecimalFormat df_M = new DecimalFormat("###0.0");
	                DecimalFormat df_K = new DecimalFormat("###0");

	                // Speeds below 1024 are shown as whole Kb/s, for example 512.6 becomes
	                // "513Kb/s". Larger speeds are divided by 1024 and shown with one decimal, for
	                // example 1536 becomes "1.5Mb/s".
	                if (speed < 1024.0) {
	                	mSpeedText = df_K.format(speed) + "Kb/s";
	                } else {
	                	mSpeedText = df_M.format(speed / 1024.0f) + "Mb/s";
	                }
	                TextView web_speed_view = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.web_speed_value);
	                web_speed_view.setText(mSpeedText);

	            }
	        });
        }
    };

    /**
     * Initial the StatisticsLayoutView.
     * @param hub
     */
    public void initial(ModuleHub hub) {
    	mModuleHub = hub;
        mStatisticsView = (LinearLayout) findViewById(com.seldanix.h5runtime.resource.R.id.statistics_layout_content);
        // A RuntimeJavascriptBridge must already be registered in the hub, otherwise the next call
        // throws a NullPointerException.
        final RuntimeJavascriptBridge bridge = mModuleHub.getModule(RuntimeJavascriptBridge.class);
        //获取手机内存大小（只读变量）
        float memory_total = bridge.getMemoryTotal();
        TextView memory_total_view = (TextView) findViewById(com.seldanix.h5runtime.resource.R.id.memory_total_value);
        memory_total_view.setText(memory_total + "M");
        // Refreshes the statistics every second
        mRefreshRunnable = new Runnable() {
            @Override
            public void run() {

				//获取手机可用内存（会秒变）
            	mMemoryFree = bridge.getAvailMemory();

				mCpuRates = getAllProcessCpuRate();

                // The next run is scheduled after sampling finishes, so the real period is one
                // second plus the sampling time.
                mStaticsThreadHandler.postDelayed(this, 1000);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
						TextView memory_free_view = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.memory_free_value);
						memory_free_view.setText(mMemoryFree + "M");

						TextView fps_view = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.FPS_value);
						fps_view.setText(mFps + "");

						TextView cpu_view = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.CPU_rate_value);
						// Rounds to two decimals; for example 12.3456 becomes 1234.56, which
						// rounds to 1235 and gives 12.35.
						float num = (float)Math.round(mCpuRates[0] * 100) / 100;
						cpu_view.setText(num + "%");

                        TextView cpu_view1 = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.Render1_rate_value);
                        num = 0;
                        // A missing child process is shown as 0%.
                        if (mCpuRates.length >= 2) {
                           num = (float)Math.round(mCpuRates[1] * 100) / 100;
                        }
                        cpu_view1.setText(num + "%");

                        TextView cpu_view2 = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.Render2_rate_value);
                        num = 0;
                        if (mCpuRates.length >= 3) {
                            num = (float)Math.round(mCpuRates[2] * 100) / 100;
                        }
                        cpu_view2.setText(num + "%");

                        TextView web_speed_view = (TextView)findViewById(com.seldanix.h5runtime.resource.R.id.ip_value);
                        web_speed_view.setText(mIp);
                    }
                });
            }
        };
        // Sampling starts regardless of the saved visibility and continues while the panel is
        // hidden, until showStatics(false) removes it.
        mStaticsThreadHandler.postDelayed(mRefreshRunnable, 1000);

        boolean statics_visible = mSharedPreferences.getBoolean("visible", false);
        if (statics_visible) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
    }

    /**
     * StaticsView visibility setting
     */
    public void showStatics(boolean value) {
    	// commit() writes the setting synchronously on the calling thread.
    	SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value) {
			this.setVisibility(View.VISIBLE);
			mStaticsThreadHandler.postDelayed(mRefreshRunnable, 1000);
			editor.putBoolean("visible", true);
			editor.commit();
		} else {
			this.setVisibility(View.GONE);
			// This removes only the pending scheduled run of the refresh runnable.
			mStaticsThreadHandler.removeCallbacks(mRefreshRunnable);
			editor.putBoolean("visible", false);
			editor.commit();
		}
    }
    public void updateStaticsFPS(float value) {
        // Rounds to four decimals; for example 59.123456 gives 591234.56, which rounds to 591235
        // and yields 59.1235. The new value appears on the next refresh.
        mFps = ((float) Math.round(value * 10000)) / 10000;
    }

    public boolean getStaticsVisibility() {
        // This reports the saved preference, not the view's current visibility.
        return mSharedPreferences.getBoolean("visible", false);
    }
}
