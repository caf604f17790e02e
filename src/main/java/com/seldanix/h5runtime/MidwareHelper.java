/*
 * Registers middleware modules into the module hub at each lifecycle stage: helpers and the home
 * page location before the browser starts, navigation, tab, URL-change and bridge modules when it
 * starts, and user logging once it is ready. The two JavaScript bridges are exposed to pages as
 * jRuntimeBridge and jSystemJsDelegate.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ImageResourceManager;

import com.seldanix.h5runtime.tools.DebugHelper;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;

public class MidwareHelper extends RuntimeMain.Helpers {
    private static final String TAG = "MidwareHelper";
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public MidwareHelper(Context ctx, ModuleHub hub) {
        super(ctx, hub);
    }

    @Override
    public void preBrowserStart() {
        // The context is cast to Activity here and below, so a non-Activity context fails with
        // ClassCastException.
        SystemJsDelegate.loadFileFromAsset((Activity) mContext, null);

        mModuleHub.putModule(new ActivityStatusObserverImpl(mContext));
        mModuleHub.putModule(new BrowserExtension(mContext, mModuleHub));
        mModuleHub.putModule(new RuntimeJavascriptBridge(mContext, mModuleHub));
        StartTimes.instance(mContext);
        mModuleHub.putModule(new DebugHelper((Activity) mContext));
        ImageResourceManager.initial((Activity) mContext, new Handler(Looper.getMainLooper()));
        mModuleHub.putModule(new HomepageLocation());
    }

    @Override
    public void onBrowserStarting() {
        // Read from the hub, where ContentShellHelper.onBrowserSoLoaded registers it; if it is
        // absent, null is passed to the new modules.
        ContentViewProxy content_view_proxy = mModuleHub.quickGet(ContentViewProxy.class);
        mModuleHub.putModule(new TabUrlChangeListener(mModuleHub, content_view_proxy));
        // The navigation constructor needs RuntimeProxy and ShellManager in the hub; it looks up
        // PageTabsManager only when navigating, so registering that afterwards is enough.
        mModuleHub.putModule(new BrowserNavigationDelegate(mContext, mModuleHub));
        mModuleHub.putModule(new SystemJsDelegate(mContext, mModuleHub, content_view_proxy));
        mModuleHub.putModule(new PageTabsManager(mContext, mModuleHub));

        // Both bridge modules must already be in the hub, which preBrowserStart and the lines
        // above ensure.
        mRuntimeProxy.addJavascriptInterface(mModuleHub.quickGet(RuntimeJavascriptBridge.class), "jRuntimeBridge", true);
        mRuntimeProxy.addJavascriptInterface(mModuleHub.quickGet(SystemJsDelegate.class), "jSystemJsDelegate", true);
    }

    @Override
    public void onBrowserReady() {
        // User logging is skipped only for internal projects; H5Activity returns false, so there
        // it runs.
        if (!mModuleHub.quickGet(RuntimeMain.class).isSeldaNixInternalProject()) {
            mModuleHub.putModule(new UserLog(mContext, buildRealDeviceName(), 0
                    , new DeviceUuidFactory(mContext).getDeviceUuid(), "1.0.666.8888", false));
            // The SDK start event is sent on the main thread five seconds after readiness.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String pkgname = mContext.getApplicationContext().getPackageName();
                    Log.i(TAG, "SDK UserLog.packUserLogMessage(): pkgname:" + pkgname);
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SDK, 0f, pkgname, mRuntimeProxy.getContentName(), "", true);
                }
            }, 5000);
        }
    }

    @Override
    public void onHomepageReady() {
    }

    private String buildRealDeviceName() {
        String full_name = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE + "-" + Build.ID;
        String config_name = "h5runtime";
        // The name is prefixed with h5runtime unless it already contains it; for example,
        // M-X-B-P-D-I becomes h5runtime-M-X-B-P-D-I.
        if (full_name == null || full_name.isEmpty() || !full_name.contains(config_name))
            full_name = config_name + "-" + full_name;
        return full_name;
    }
}
