/*
 * Answers a remote sender's screenshot requests over the socket pair identified as "SSPn".
 * onConnected and onDisconnect keep a connection flag, and IsConnected reports it. A message
 * starting with "startScreenshot" asks the runtime proxy for a bitmap. The asynchronous callback
 * writes the bitmap to a file on external storage, then sends the sender a JSON object whose "url"
 * points at that file through this device's local IP on port 9820. A failed capture or a failed
 * write is logged and nothing is sent.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.CommonFunc;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotReceiverPin extends CastLinkerReceiverPin {
    private static final String TAG = "ScreenshotReceiverPin";
    private static final String SOCKET_PAIR_ID = "SSPn";
    private TvMainActivity mActivity;
    private boolean mIsConnected = false;
    private ContentViewProxy mContentViewProxy = null;
    public ScreenshotReceiverPin(Context context) {
        super(context,SOCKET_PAIR_ID);
        // The context must be a TvMainActivity, since the cast throws otherwise. That activity
        // supplies the runtime proxy used for capture.
        mActivity = (TvMainActivity)context;
    }
    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
        mIsConnected = true;
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        mIsConnected = false;
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
        // indexOf(...) == 0 accepts any message that begins with the command, so text after it is
        // ignored. Other messages are only logged.
        if(hot_msg.indexOf("startScreenshot") == 0){
            getScreenshot();
        }
    }
    public boolean IsConnected() {
        return mIsConnected;
    }
    private void CompleteScreenshot(String lr_json_string) {
        sendMessageToSender(lr_json_string);
    }
    public void SetContentViewProxy(ContentViewProxy content_view_proxy) {
        mContentViewProxy = content_view_proxy;
    }
    private void getScreenshot(){
        // The bitmap arrives later through the callback, so getScreenshot returns before anything
        // is saved or sent.
        mActivity.getRuntimeProxy().takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(Bitmap bitmap) {
                onScreenShotDone(bitmap);
            }
        });
    }
    private void onScreenShotDone(Bitmap shot){
        if(shot != null){
            try {
                FileOutputStream fos = new FileOutputStream("/sdcard/screenshot.png");
                if (fos != null) {
                    try {
                        // 90 is the JPEG quality. The finally block closes the stream even when
                        // compress or flush throws.
                        shot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "savepc start file not found");
                e.printStackTrace();
                return;
            } catch (IOException e) {
                Log.e(TAG, "savepc start io exception");
                e.printStackTrace();
                return;
            }
            // The URL is sent only once the file is written.
            try {
                JSONObject lr_json = new JSONObject();
                CommonFunc.getInstance().GetLocalIpAddress();
                String ipAddr = CommonFunc.getInstance().getLocalIpAddress();
                // The URL joins the device's local IP, port 9820 and the same path the file was
                // written to, so the sender can fetch the file from this device.
                String url = "http://" + ipAddr + ":9820/sdcard/screenshot.png";
                lr_json.put("url",url);
                CompleteScreenshot(lr_json.toString());
            }
            catch (JSONException ex) {
                /* should never reach here */
		        throw new RuntimeException(ex);
            }
        } else {
			Log.e(TAG, "onScreenShotDone(): take screen shot failed");
		}
    }
}
