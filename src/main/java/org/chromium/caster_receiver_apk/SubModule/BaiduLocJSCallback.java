package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.seldanix.baidulocation.BaiduLoc;

import org.chromium.content.browser.ContentViewProxy;

/**
 * The page's way to the TV's location: it is looked up once and handed to the page through
 * iframe_page_cast_.contentWindow.onBaiduLocation(location).
 */
public class BaiduLocJSCallback implements BaiduLoc.BaiduLocCallBack {
    private static final String TAG = "BaiduLocJSCallback";

    private final ContentViewProxy mContentViewProxy;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public BaiduLocJSCallback(Context context, ContentViewProxy content_view_proxy) {
        mContentViewProxy = content_view_proxy;
        // Locating starts as soon as this callback is made.
        BaiduLoc.getInstance(context).startLocating_Java(this);
    }

    @Override
    public void BaiduLocMessage(final String json) {
        // The script is evaluated on the main thread, whatever thread the location arrives on.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // json goes in as script text, so it must be a JSON literal. The try/catch keeps a
                // page without that frame or function from raising an error.
                mContentViewProxy.ensuredEvalScript(
                        "try{iframe_page_cast_.contentWindow.onBaiduLocation(" + json + ");}catch(e){}");
            }
        });
    }
}
