/*
 * Small logging aids for timing, call stacks and memory. A DebugHelper instance remembers the time
 * of its last timestamp call, while the stack trace helper is static and needs no instance.
 */
package com.seldanix.h5runtime.tools;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugHelper {
	private static String TAG = "DebugHelper";
	private Activity mActivity;
	private long mLastDebugTimeStamp = 0;
	
	public DebugHelper(Activity main_activity) {
		mActivity = main_activity;
	}

	public void printDebugTimeStamp(String note) {
		final long now = SystemClock.elapsedRealtime();
		long gap = 0;
		// The first call logs a gap of 0; calls at 5000 ms and then 5250 ms log a gap of 250.
		if (mLastDebugTimeStamp != 0) {
			gap = (now - mLastDebugTimeStamp);
		}
		mLastDebugTimeStamp = now;
		Log.d(TAG, "DEBUG_TIME_STAMP gap=" + gap + " now=" + now + " [" + note + "]");
	}

	// A tweak that prints the current stack trace to the log
	public static void printStackTrace() {
		try
		{
			// Throwing and catching captures the current call stack, which is then written to
			// standard error and to the log.
			throw new Exception();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			String str = sw.toString();
			Log.e(TAG, "===============");
			Log.e(TAG, str);
			Log.e(TAG, "---------------");
		}
	}

	public void printMemoryInfo(String note) {
		Log.d(TAG, "DEBUG_MEM_INFO [" + note + "]-------------------");
		Log.d(TAG, SystemInfo.getMemoryInfo(mActivity));
	}
	
	public void printMemoryUsage(String note) {
		Log.d(TAG, "DEBUG_MEM_USAGE [" + note + "]-------------------");
		Log.d(TAG, SystemInfo.getMemoryUsage(mActivity));
	}
}
