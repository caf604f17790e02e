/*
 * Watches for user inactivity and, after a set idle time, shows a dialog that counts down to
 * relaunching the app. keystroke records the time of the last input. A watcher runnable on the
 * main looper compares the elapsed idle time with the timeout and re-posts itself for the
 * remaining time until the timeout is reached. The dialog counts down from 15 s in 5 s steps, then
 * in 1 s steps once the count reaches 5 or below. Cancelling it restarts the idle watch. When the
 * count expires, an alarm relaunches the launcher activity 3 s later and the activity prepares to
 * exit.
 */
package org.chromium.caster_receiver_apk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import cn.seldanix.base.R;

public class IdleReboot {

  private static final String TAG = "IdleReboot";

  /**
   * Created lazily by getInstance under a class lock, so the activity of the first caller is the
   * one kept.
   */
  private static IdleReboot sIdleReboot = null;
  private Runnable mDaemonContent = new Runnable() {
      @Override
      public void run() {
        // With a 600000 ms timeout and a last key 100000 ms ago, no_action_time is 100000, so the
        // check re-posts itself after 500000 + 1000 ms.
        long no_action_time = SystemClock.elapsedRealtime() - mKeyStamp;
        if(no_action_time < mTimeoutMSec) {
          start(mTimeoutMSec-no_action_time);
        } else {
          showAlert();
        }
      }
    };
  private Handler mMainThreadHandler = null;
  private TvMainActivity mTvMainActivity = null;
  /**
   * Stays 0 until setTimeoutMSec is called.
   */
  private long mTimeoutMSec = 0;
  /**
   * Stays 0 until keystroke is first called, so idle time is then measured from device boot.
   */
  private long mKeyStamp = 0;

  private int mAlertCountdownSec = 0;
  private int mAlertStepSec = 0;
  private Runnable mAlertRestartCountdownRunnable = null;

  public static IdleReboot getInstance(TvMainActivity activity) {
    if (sIdleReboot == null) {
      synchronized (IdleReboot.class) {
        if (sIdleReboot == null) {
          sIdleReboot = new IdleReboot(activity);
        }
      }
    }
    return sIdleReboot;
  }

  public IdleReboot(TvMainActivity activity) {
    mTvMainActivity = activity;
    mMainThreadHandler = new Handler(Looper.getMainLooper());
  }

  public void setTimeoutMSec(long timeout_msec) {
    mTimeoutMSec = timeout_msec;
  }

  public void start() {
    start(mTimeoutMSec);
  }

  public void stop() {
    mMainThreadHandler.removeCallbacks(mDaemonContent);
    Log.i(TAG, "Stop to daemon user action");
  }

  public void keystroke() {
    mKeyStamp = SystemClock.elapsedRealtime();
  }

  private void start(final long timeout) {
    // Adds 1000 ms so the check runs after the remaining idle time has fully passed.
    mMainThreadHandler.postDelayed(mDaemonContent, 1000+timeout);
    Log.i(TAG, "Start to daemon user action, timeout after " + timeout);
  }

  private void showAlert() {
    final DialogInterface.OnClickListener cancel_btn_listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancelling stops the countdown and re-arms the idle watch with the full timeout.
        mMainThreadHandler.removeCallbacks(mAlertRestartCountdownRunnable);
        start(mTimeoutMSec);
        dialog.dismiss();
      }
    };

    final AlertDialog dialog = new AlertDialog.Builder(mTvMainActivity.getActualActivity())
        .setMessage("") // set initial message after setup Runnable
        .setNegativeButton(R.string.IdleReboot_Cancel, cancel_btn_listener)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Dismissing the dialog by cancel goes through the same path as pressing the cancel
            // button.
            cancel_btn_listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
          }
        })
        .create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    Button cancel_btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    // The cancel button gets focus, so the default action is to keep the app running.
    cancel_btn.requestFocus();

    mAlertRestartCountdownRunnable = new Runnable() {
        @Override
        public void run() {
          // Trace: 15 becomes 10 after 5 s, then 5, where the step drops to 1. The count then goes
          // 4, 3, 2, 1, 0, and at -1 the dialog closes and the restart begins, 16 s after the
          // dialog appeared.
          mAlertCountdownSec -= mAlertStepSec;
          if (mAlertCountdownSec < 0) {
            dialog.dismiss();
            restartSeldaNix();
          } else {
            if (mAlertCountdownSec <= 5) {
              mAlertStepSec = 1;
            }

            dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
            mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable,  mAlertStepSec * 1000);
            Log.i(TAG, "SeldaNix will be restart after " + mAlertCountdownSec + "s.");
          }
        }
      };
    // The count state is set after the runnable is built; the first tick comes 5 s after the
    // dialog shows.
    mAlertCountdownSec = 15; // in sec
    mAlertStepSec = 5;
    dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
    mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable,  mAlertStepSec * 1000);
  }

  public void restartSeldaNix() {
    final int NUMBER_TO_RESTART_DEBUG = 0;

    Context appctx = mTvMainActivity.getApplicationContext();
    Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());

    // Request code 0; an earlier pending relaunch is replaced, and the intent can't be changed.
    PendingIntent intent = PendingIntent.getActivity(
      appctx,
      NUMBER_TO_RESTART_DEBUG,
      launcher_intent,
      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);
    // RTC schedules against the wall clock, 3000 ms from now, and does not wake the device.
    manager.set(AlarmManager.RTC, System.currentTimeMillis()+3*1000, intent);

    // The alarm is set before exiting, so the relaunch is already scheduled when the activity goes
    // down.
    mTvMainActivity.prepareToExit();
  }
}
