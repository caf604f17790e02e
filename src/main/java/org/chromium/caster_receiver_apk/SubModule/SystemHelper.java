package org.chromium.caster_receiver_apk.SubModule;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;

import java.util.List;

/**
 * The TV's memory: other apps' background processes are ended when the browser needs the room.
 */
public class SystemHelper {
    private static final String TAG = "SystemHelper";

    private final TvMainActivity mTvMainActivity;

    public SystemHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /** Ends the background processes of other apps and collects this one's garbage. */
    public void clearMemory() {
        Context context = mTvMainActivity.getActualActivity();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses() may return null.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A larger importance value means less important, so foreground, visible and
                // service processes are left alone.
                if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                        && process.pkgList != null) {
                    // One process may list several packages. Each one other than this app's is
                    // ended.
                    for (String pkg : process.pkgList) {
                        if (!pkg.equals(context.getPackageName())) {
                            Log.i(TAG, "clearMemory(): ends " + pkg);
                            am.killBackgroundProcesses(pkg);
                        }
                    }
                }
            }
        }
        // This only requests a collection.
        System.gc();
    }
}
