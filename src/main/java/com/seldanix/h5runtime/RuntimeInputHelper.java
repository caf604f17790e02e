/*
 * Registers the runtime's input modules in the shared ModuleHub at two lifecycle points. The key
 * and touch dispatchers are added before the browser starts; mouse handling and JS caught-key
 * handling are added once it is ready.
 */
package com.seldanix.h5runtime;

import android.content.Context;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.JsCatchedKey;
import com.seldanix.h5runtime.input_module.RuntimeMouse;
import com.seldanix.h5runtime.input_module.TouchDispatcher;

public class RuntimeInputHelper extends RuntimeMain.Helpers {
    private static final String TAG = "RuntimeInputHelper";

    public RuntimeInputHelper(Context ctx, ModuleHub hub) {
        super(ctx, hub);
    }

    @Override
    public void preBrowserStart() {
        mModuleHub.putModule(new H5KeyDispatcher(mContext, mModuleHub));
        mModuleHub.putModule(new TouchDispatcher(mContext,  mModuleHub));
    }

    @Override
    public void onBrowserStarting() {
    }

    @Override
    public void onBrowserReady() {
        mModuleHub.putModule(new RuntimeMouse(mContext, mModuleHub));

        // Uses the H5KeyDispatcher registered in preBrowserStart, so that hook must run before
        // onBrowserReady.
        JsCatchedKey js_catched_key
                = new JsCatchedKey(mModuleHub, mModuleHub.quickGet(H5KeyDispatcher.class));
        mModuleHub.putModule(js_catched_key);
     }

    @Override
    public void onHomepageReady() { }
}
