package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON messages between the page and the phone, on the channel "RJNn": the phone's reach the page
 * through iframe_page_cast_.contentWindow.onPhoneMessage(message), and the page sends its own with
 * jTVMessageSender.sendMessageToPhone(json).
 */
public class RemoteJsonReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteJsonReceiver";
    private static final String SOCKET_PAIR_ID = "RJNn";

    private final ContentViewProxy mContentViewProxy;

    public RemoteJsonReceiver(Context context, ContentViewProxy content_view_proxy) {
        super(context, SOCKET_PAIR_ID);
        mContentViewProxy = content_view_proxy;
    }

    /**
     * Page script reaches this as jTVMessageSender. The string goes to the phone as it is,
     * unparsed.
     */
    @JavascriptInterface
    public void sendMessageToPhone(String json) {
        sendMessageToSender(json);
    }

    @Override
    protected void onMessage(String message) {
        try {
            // Parsing lets only a JSON object through, and its re-serialized text goes into the
            // script: {"a":1} gives onPhoneMessage({"a":1}). The script's try/catch keeps a page
            // without the iframe or the handler from raising an error.
            JSONObject json = new JSONObject(message);
            mContentViewProxy.evaluateJavaScript(
                    "try{iframe_page_cast_.contentWindow.onPhoneMessage(" + json + ");}catch(e){}");
        } catch (JSONException e) {
            Log.e(TAG, "onMessage(): not a JSON object: " + message);
        }
    }
}
