// Stand-in for the content shell's activity (the browser engine is not rebuilt). In onCreate it
// sets up the command line, calls loadEarly(), then onLibraryLoaded(), makes the first shell
// (ShellManager.TAB_UNSPECIFIED) in the ShellManager view that the activity's content holds, and
// returns; the browser process "starts" at once, so finishInitialization() follows on the main
// thread.
package org.chromium.content_shell_apk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.base.CommandLine;
import org.chromium.content_shell.ShellManager;

public class ContentShellActivity extends DLBasePluginActivity {
    private static final String TAG = "ContentShellActivity";

    /** When true, onCreate starts no browser. */
    protected boolean mSkipLaunchBrowser = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSkipLaunchBrowser) {
            return;
        }
        CommandLine.init(null);
        loadEarly();
        onLibraryLoaded();

        ShellManager shell_manager = findShellManager(getWindow().getDecorView());
        if (shell_manager == null) {
            Log.e(TAG, "onCreate(): no ShellManager in the content view");
        } else {
            shell_manager.createFirstShell();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishInitialization(savedInstanceState);
            }
        });
    }

    protected void loadEarly() {
    }

    protected void onLibraryLoaded() {
    }

    protected void finishInitialization(Bundle savedInstanceState) {
    }

    /** The activity that shows: this one in standalone mode, the host's proxy in plug-in mode. */
    public Activity getActualActivity() {
        return that;
    }

    public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private static ShellManager findShellManager(View view) {
        if (view instanceof ShellManager) {
            return (ShellManager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ShellManager found = findShellManager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
