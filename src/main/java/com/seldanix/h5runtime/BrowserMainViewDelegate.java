/*
 * Routes key events for the browser's main view through a key dispatcher taken from the module
 * hub, and falls back to normal view dispatch only when that dispatcher declines the event.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;

public class BrowserMainViewDelegate extends LinearLayout {
    private static final String TAG = "BrowserContainer";
    private ModuleHub mModuleHub = null;
    private H5KeyDispatcher mH5KeyDispatcher = null;

    public BrowserMainViewDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until this is called, every key event is reported as handled and never reaches child views.
     */
    public void setContext(ModuleHub hub) {
        mModuleHub = hub;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent(): code=" + event.getKeyCode() + " action=" + event.getAction());
        boolean event_handled = true;

        // Without a key dispatcher the event is consumed here.
        if (mModuleHub != null && (mH5KeyDispatcher != null || mModuleHub.hasModule(H5KeyDispatcher.class))) {
            // The dispatcher is looked up once and cached, so later events reuse the same
            // instance.
            if (mH5KeyDispatcher == null)
                mH5KeyDispatcher = mModuleHub.quickGet(H5KeyDispatcher.class);
            event_handled = mH5KeyDispatcher.processKeyEvent(event);
            if (!event_handled) {
                // Child views see the event only after the dispatcher returns false.
                event_handled = super.dispatchKeyEvent(event);
            }
        }

        return event_handled;
    }
}
