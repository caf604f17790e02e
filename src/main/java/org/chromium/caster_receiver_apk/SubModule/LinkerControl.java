package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.content.browser.JavascriptInterface;

/**
 * The phone link as pages see it, as jLinkerControl.
 */
public class LinkerControl {
    private static final String TAG = "LinkerControl";

    private final SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;

    /**
     * The context is not kept.
     */
    public LinkerControl(Context context, SeldaNixTvBridgeClient bridge_client) {
        mSeldaNixTvBridgeClient = bridge_client;
    }

    @JavascriptInterface
    public boolean isPhoneConnected() {
        // Each call goes straight to the bridge client, on the thread the page's call comes in on.
        return mSeldaNixTvBridgeClient.isPhoneConnected();
    }

    @JavascriptInterface
    public String getPhoneDevName() {
        return mSeldaNixTvBridgeClient.getPhoneDevName();
    }

    @JavascriptInterface
    public void showPhoneIntroduce() {
        mSeldaNixTvBridgeClient.showPhoneIntroduce();
    }

    @JavascriptInterface
    public void hidePhoneIntroduce() {
        mSeldaNixTvBridgeClient.hidePhoneIntroduce();
    }
}
