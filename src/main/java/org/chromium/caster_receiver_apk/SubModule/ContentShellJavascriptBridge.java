package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;

/**
 * The general browser API that pages reach as jContentShellJBridge.
 */
public class ContentShellJavascriptBridge {
    private static final String TAG = "ContentShellJavascriptBridge";

    private final TvMainActivity mTvMainActivity;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public ContentShellJavascriptBridge(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    @JavascriptInterface
    public void exitApp() {
        // exitApp is moved to the main thread, while keepAliveWhenPaused runs on whatever thread
        // the page's call comes in on.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvMainActivity.prepareToExit();
            }
        });
    }

    @JavascriptInterface
    public void keepAliveWhenPaused() {
        mTvMainActivity.keepAliveWhenPaused();
    }
}
