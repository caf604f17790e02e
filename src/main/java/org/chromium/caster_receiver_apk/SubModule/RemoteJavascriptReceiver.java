package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;

/**
 * Scripts from the phone on the channel "RJSn", run in the page that shows.
 */
public class RemoteJavascriptReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteJavascriptReceiver";
    private static final String SOCKET_PAIR_ID = "RJSn";

    private final ContentViewProxy mContentViewProxy;

    public RemoteJavascriptReceiver(Context context, ContentViewProxy content_view_proxy) {
        super(context, SOCKET_PAIR_ID);
        mContentViewProxy = content_view_proxy;
    }

    @Override
    protected void onMessage(String script) {
        // The whole message is passed as one script. No reply goes back to the phone.
        mContentViewProxy.evaluateJavaScript(script);
    }
}
