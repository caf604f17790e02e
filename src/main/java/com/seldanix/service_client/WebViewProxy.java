package com.seldanix.service_client;

import android.util.Log;

/**
 * A web view that the bridge SDK shows over the activity, reached by reflection like the bridge.
 */
public class WebViewProxy {
    private static final String TAG = "WebViewProxy";

    private final Object mWebView;

    WebViewProxy(Object web_view) {
        mWebView = web_view;
    }

    public void showView(String url) {
        invoke("showView", String.class, url);
    }

    /** Removes the view; the callback, if any, runs once it is gone. */
    public void destroyView(Runnable callback) {
        invoke("destroyView", Runnable.class, callback);
    }

    private void invoke(String name, Class<?> type, Object arg) {
        try {
            // Found by exact parameter type, so the view must declare showView(String) and
            // destroyView(Runnable). Any failure, including a missing method, is only logged.
            mWebView.getClass().getMethod(name, type).invoke(mWebView, arg);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, name + "(): failed: " + e);
        }
    }
}
