package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video the phone casts to the TV, as {"url": address} on the channel "RVCn": the page that shows
 * plays it, through iframe_page_cast_.contentWindow.onCastVideo(video).
 */
public class RemoteVideoCastReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteVideoCastReceiver";
    private static final String SOCKET_PAIR_ID = "RVCn";

    private final ContentViewProxy mContentViewProxy;

    public RemoteVideoCastReceiver(Context context, ContentViewProxy content_view_proxy) {
        super(context, SOCKET_PAIR_ID);
        mContentViewProxy = content_view_proxy;
    }

    @Override
    protected void onMessage(String message) {
        try {
            JSONObject video = new JSONObject(message);
            // The result is unused. The call throws when "url" is missing, so such a message is
            // logged and never reaches the page.
            video.getString("url");
            // The whole object, fields besides "url" included, is passed to onCastVideo.
            mContentViewProxy.evaluateJavaScript(
                    "try{iframe_page_cast_.contentWindow.onCastVideo(" + video + ");}catch(e){}");
        } catch (JSONException e) {
            Log.e(TAG, "onMessage(): not a cast video: " + message);
        }
    }
}
