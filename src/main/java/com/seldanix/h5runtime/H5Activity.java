/*
 * Drives RuntimeMain through the content shell startup sequence: preBrowserStart on early load,
 * onBrowserSoLoaded when the native library is loaded, onBrowserStarting after the base onCreate,
 * and then onBrowserReady followed by loadHomePage when initialization finishes.
 */
package com.seldanix.h5runtime;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import org.chromium.content_shell_apk.ContentShellActivity;

public class H5Activity extends ContentShellActivity {
    private static final String TAG = "H5Activity";

    private RuntimeMain mRuntimeMain = null;

    protected H5Activity() {
        mRuntimeMain = new RuntimeMain(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The runtime is initialised before the base onCreate runs.
        mRuntimeMain.initRuntime(this);
        that.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        mRuntimeMain.onBrowserStarting();
    }

    @Override
    protected void loadEarly() {
        mRuntimeMain.preBrowserStart();
    }

    @Override
    protected void onLibraryLoaded() {
        mRuntimeMain.onBrowserSoLoaded();
    }

    @Override
    protected void finishInitialization(Bundle savedInstanceState) {
        Log.i("StartUpTimeStamp", "H5Activity::finishInitialization() timestamp(msec) " + SystemClock.elapsedRealtime());
        mRuntimeMain.onBrowserReady();

        // The home page loads only after onBrowserReady has set up its modules.
        mRuntimeMain.loadHomePage();
    }

    public RuntimeProxy getRuntimeProxy() {
        return mRuntimeMain.getRuntimeProxy();
    }

    /**
     * Returning false makes MidwareHelper set up user logging when the browser is ready.
     */
    protected boolean isSeldaNixInternalProject() {
        return false;
    }
}
