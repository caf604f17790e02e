// Stand-in for the TV side of the phone-link bridge SDK (another app's code, handed over as a dex;
// not available). It talks to the link service in this process (LinkService): strings on named
// channels go both ways, the phone's connects and disconnects come in, downloads and installs are
// handed to the service, and the control page goes to the phone side. What the phone app shows of
// the TV's other notices (activity state, input flags, the introduction) is not played.
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SeldaNixTvBridge {
    private static final String TAG = "SeldaNixTvBridge";

    public interface StringListener {
        void onStringEvent(String listen_string, String message);
    }

    public interface PhoneConnectListener {
        void onConnected();

        void onDisconnect();
    }

    public interface SensorListener {
        void onSensorEvent(int sensor_type, long timestamp, float[] values);
    }

    public interface ForceCloseActivityEventListener {
        boolean onForceCloseActivity();
    }

    public interface DownloadStatusListener {
        void onProgressUpdate(double progress);

        void onFinished();

        void onFailed(int error_code);
    }

    /** A web view over the activity; the stand-in renders nothing and keeps the address. */
    public static class WebView {
        private String mUrl;

        public void showView(String url) {
            mUrl = url;
        }

        public void destroyView(Runnable callback) {
            mUrl = null;
            if (callback != null) {
                callback.run();
            }
        }

        public String getUrl() {
            return mUrl;
        }
    }

    final String mContentPairId;
    final List<String> mStringListenerChannels = new ArrayList<String>();
    final List<StringListener> mStringListeners = new ArrayList<StringListener>();
    final List<PhoneConnectListener> mPhoneConnectListeners = new ArrayList<PhoneConnectListener>();
    SensorListener mSensorListener;
    ForceCloseActivityEventListener mForceCloseListener;
    String mControlPageUrl;
    String mControlPageConfig;
    private LinkService mService;

    public SeldaNixTvBridge(Context context, String content_pair_id, String control_page_url,
            String control_page_config) {
        mContentPairId = content_pair_id;
        mControlPageUrl = control_page_url;
        mControlPageConfig = control_page_config;
    }

    /** The stand-in never updates itself. */
    public void disableSdkAutoUpdate() {
    }

    /** Attaches to the link service whose binder this is. */
    public void startBridge(IBinder link_service) {
        IInterface link = link_service == null ? null : link_service.queryLocalInterface(LinkService.DESCRIPTOR);
        if (!(link instanceof LinkService.Link)) {
            Log.e(TAG, "startBridge(): not the link service of this process");
            return;
        }
        mService = ((LinkService.Link) link).getService();
        mService.attachTv(this);
    }

    public void setMainServiceBridge(IInterface main_service) {
    }

    public void endBridge() {
        if (mService != null) {
            mService.detachTv(this);
            mService = null;
        }
    }

    public boolean isPhoneConnected() {
        return mService != null && mService.mPhoneName != null;
    }

    public String getPhoneDevName() {
        return isPhoneConnected() ? mService.mPhoneName : "UNKNOWN";
    }

    public WebView createWebView(Activity host_activity) {
        return host_activity == null ? null : new WebView();
    }

    public void addStringListener(String listen_string, StringListener listener) {
        mStringListenerChannels.add(listen_string);
        mStringListeners.add(listener);
    }

    public void setSensorListener(SensorListener listener) {
        mSensorListener = listener;
    }

    public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener) {
        mForceCloseListener = listener;
    }

    public void addPhoneConnectListener(PhoneConnectListener listener) {
        mPhoneConnectListeners.add(listener);
    }

    public void sendStringToPhone(String target_name, String message) {
        if (mService != null) {
            mService.toPhone(target_name, message);
        }
    }

    public void changeControlPage(String control_page_url, String control_page_config) {
        mControlPageUrl = control_page_url;
        mControlPageConfig = control_page_config;
    }

    public void downloadFile(String settings_json, DownloadStatusListener listener, boolean renew) {
        if (mService == null) {
            listener.onFailed(-1);
            return;
        }
        mService.download(settings_json, listener, false);
    }

    public void installWebFile(String settings_json, boolean renew) {
        if (mService != null) {
            mService.download(settings_json, null, true);
        }
    }

    public void setKeyboardEventFlag(boolean enable) {
    }

    public void setTouchEventFlag(boolean enable) {
    }

    public void notifyActivityStateChange(int new_state) {
    }

    public void setActivityReadyStatusDelayed() {
    }

    public void notifyActivityReady() {
    }

    public void indicateActivitySwitching() {
    }

    public void indicateActivityShutDownWithoutCrash() {
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
    }

    public void showPhoneIntroduce() {
    }

    public void hidePhoneIntroduce() {
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
    }

    public void disableMultiPlayers() {
    }
}
