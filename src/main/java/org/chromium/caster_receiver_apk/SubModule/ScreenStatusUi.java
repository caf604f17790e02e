/*
 * Forwards screen on and off broadcasts to the web page and, when the screen goes off, schedules a
 * relaunch of the app and then shuts the activity down. registerStatusReceiver attaches a receiver
 * for both screen actions to the actual activity, and unregisterStatusReceiver detaches it. The
 * receiver field is the shared state that pairs those two calls. Each broadcast becomes a call to
 * SystemJs.onDispatchScreenOnOffEvent with "on", "off" or "unknown".
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

public class ScreenStatusUi {
    private static final String TAG = "ScreenStatusUi";

    private TvMainActivity mTvMainActivity = null;
    private ScreenBroadcastReceiver mScreenBroadcastReceiver = null;

    public ScreenStatusUi(TvMainActivity tvmain_activity) {
        mTvMainActivity = tvmain_activity;
    }

    /**
     * Each call builds a new receiver and overwrites the field, so only the receiver from the
     * latest call can later be unregistered.
     */
    public void registerStatusReceiver() {
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mTvMainActivity.getActualActivity().registerReceiver(mScreenBroadcastReceiver, intentFilter);
        Log.i(TAG, "ScreenStatusUi is registered.");
    }

    public void unregisterStatusReceiver() {
        // The null check makes a repeated unregister, or one with no prior register, do nothing.
        // Clearing the field afterwards keeps that true.
        if (mScreenBroadcastReceiver != null) {
            mTvMainActivity.getActualActivity().unregisterReceiver(mScreenBroadcastReceiver);
            mScreenBroadcastReceiver = null;
            Log.i(TAG, "ScreenStatusUi is unregisted.");
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "screen status received: " + intent.getAction());
            final String jscode;
            // Any action other than the two checked below stays "unknown", although the filter
            // built in registerStatusReceiver admits only those two.
            String status = "unknown";
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                status = "off";
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                status = "on";
            }
            jscode = "SystemJs.onDispatchScreenOnOffEvent('" + status + "')";
            ContentViewProxy contentview_proxy = mTvMainActivity.quickGet(ContentViewProxy.class);
            contentview_proxy.evaluateJavaScript(jscode);
            if (status == "off") {
                //APP退出之后定时启动;
                Context appctx = mTvMainActivity.getApplicationContext();
                // The app's own launch intent is reused, so the alarm restarts the app at its
                // entry activity.
                Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
                // An earlier pending relaunch is replaced, and the intent can't be changed. This
                // throws if the package has no launch intent.
                PendingIntent pending_intent = PendingIntent.getActivity(appctx, 0, launcher_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager manager = (AlarmManager) appctx.getSystemService(Context.ALARM_SERVICE);
                // RTC counts in wall-clock time, and the alarm fires 3 * 1000 = 3000 ms from now.
                // The alarm is handed to the system before prepareToExit runs.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 1000, pending_intent);
                mTvMainActivity.prepareToExit();
            }
        }
    }
}
