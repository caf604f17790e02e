/*
 * Owns the ModuleHub and drives an ordered set of helpers through the browser start-up lifecycle.
 * The constructor registers this object and a RuntimeProxy in the hub. initRuntime then builds the
 * helpers in a fixed order. Each lifecycle method calls that phase on every helper in list order,
 * then on the proxy. initRuntime must run before any lifecycle method or loadHomePage, because
 * mContentShellHelper is only set there.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * H5Activity的主干类，为HTMLShell提供一切抽象接口
 */
public class RuntimeMain {
    private static String TAG = "RuntimeMain";

    /**
     * Base for lifecycle participants. Each hook is an empty default, so a subclass overrides only
     * the phases it needs.
     */
    public static class Helpers{
        protected Context mContext = null;
        protected RuntimeProxy mRuntimeProxy;
        protected ModuleHub mModuleHub;

        public Helpers(Context ctx, ModuleHub hub) {
            mContext = ctx;
            mModuleHub = hub;
            // Reads RuntimeMain from the hub, so a helper can only be built after RuntimeMain's
            // constructor has registered itself.
            mRuntimeProxy = mModuleHub.quickGet(RuntimeMain.class).getRuntimeProxy();
        }
        public void preBrowserStart()   {}
        public void onBrowserSoLoaded() {}
        public void onBrowserStarting() {}
        public void onBrowserReady()    {}
        public void onHomepageReady()   {}
    }

    public RuntimeMain(H5Activity activity) {
        mIsSeldaNixInternalProject = activity.isSeldaNixInternalProject();
        mModuleHub = new ModuleHub();
        // Registering this first lets helpers and the JS bridge reach RuntimeMain through
        // quickGet.
        mModuleHub.putModule(this);
        mModuleHub.putModule(new RuntimeProxy(mModuleHub));
    }

    public RuntimeProxy getRuntimeProxy() {
        return mModuleHub.quickGet(RuntimeProxy.class);
    }

    public void initRuntime(H5Activity activity) {
        mContext = activity.getActualActivity();
        // The proxy gets the real activity context before any helper is created.
        getRuntimeProxy().initContext(mContext);

        mContentShellHelper = new ContentShellHelper(mContext, mModuleHub);
        // Insertion order is the call order for every lifecycle phase, so the content shell helper
        // always runs first.
        mHelpersInOrder.add(mContentShellHelper);
        mHelpersInOrder.add(new MidwareHelper(mContext, mModuleHub));
        mHelpersInOrder.add(new RuntimeInputHelper(mContext, mModuleHub));
        mHelpersInOrder.add(new RuntimeUiHelper(mContext, mModuleHub));
    }

    private void initRuntime() {
    }

    public void preBrowserStart() {
        for(int i=0; i < mHelpersInOrder.size(); ++i) {
            mHelpersInOrder.get(i).preBrowserStart();
        }
        getRuntimeProxy().preBrowserStart();
        // Start-up parameters are loaded only after every helper and the proxy have finished
        // preBrowserStart.
        mContentShellHelper.loadStartupParameter();
    }

    public void onBrowserSoLoaded() {
        for(int i=0; i < mHelpersInOrder.size(); ++i) {
            mHelpersInOrder.get(i).onBrowserSoLoaded();
        }
        getRuntimeProxy().onBrowserSoLoaded();
    }

    public void onBrowserStarting() {
        for(int i=0; i < mHelpersInOrder.size(); ++i) {
            mHelpersInOrder.get(i).onBrowserStarting();
        }
        getRuntimeProxy().onBrowserStarting();
    }

    public void onBrowserReady() {
        for(int i=0; i < mHelpersInOrder.size(); ++i) {
            mHelpersInOrder.get(i).onBrowserReady();
        }
        getRuntimeProxy().onBrowserReady();
    }

    public void onHomepageReady() {
        for(int i=0; i < mHelpersInOrder.size(); ++i) {
            mHelpersInOrder.get(i).onHomepageReady();
        }
        getRuntimeProxy().onHomepageReady();
    }

    public void loadHomePage() {
        mContentShellHelper.loadHomePage();
    }

    public void resetHomepageRetry(int delay_ms, int times) {
        // A false return is only logged. The log text says the retry must be set before
        // onBrowserReady.
        if(!mContentShellHelper.resetHomepageRetry(delay_ms, times)) {
            Log.e(TAG, "resetHomepageRetry(): ERROR, shall call before onBrowserReady()");
        }
    }

    public boolean isSeldaNixInternalProject() {
        return mIsSeldaNixInternalProject;
    }

    private boolean mIsSeldaNixInternalProject = false;
    private Context mContext = null;
    private ModuleHub mModuleHub=null;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private ContentShellHelper mContentShellHelper = null;
    private ArrayList<Helpers> mHelpersInOrder = new ArrayList<>();
}
