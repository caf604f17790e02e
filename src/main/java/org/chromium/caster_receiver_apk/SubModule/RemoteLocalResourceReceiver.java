package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import java.io.File;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.CommonFunc;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone asks on the channel "RLRn" for a file that the TV keeps on its shared storage and gets
 * {"url": its address on the TV's HTTP server} back, or {"error": ...}.
 */
public class RemoteLocalResourceReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteLocalResourceReceiver";
    private static final String SOCKET_PAIR_ID = "RLRn";
    /**
     * Only paths that start with this prefix are answered with a URL.
     */
    private static final String SHARED_FOLDER = "/sdcard/";

    public RemoteLocalResourceReceiver(Context context, ContentViewProxy content_view_proxy) {
        super(context, SOCKET_PAIR_ID);
    }

    @Override
    protected void onMessage(String path) {
        JSONObject answer = new JSONObject();
        try {
            File file = new File(path);
            if (path.startsWith(SHARED_FOLDER) && file.isFile()) {
                answer.put("url", "http://" + CommonFunc.getInstance().GetLocalIpAddress() + ":9820" + path);
            } else {
                answer.put("error", "no such file: " + path);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onMessage(): JSON error");
        }
        // Exactly one reply goes out per request, also after a JSON error.
        sendMessageToSender(answer.toString());
    }
}
