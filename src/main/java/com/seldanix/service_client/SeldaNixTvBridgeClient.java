/*
 * Connects a host activity or service to a bound remote service, keeps a dynamically loaded
 * library file the same on both sides, then builds a SeldaNixTvBridgeProxy and forwards the public
 * API to it. The constructor waits on a background thread for ServiceSdkUpdater, then posts
 * mBindToCastLinkerServer on the main thread, which retries binding every second until
 * onServiceConnected stores mService. That callback starts a thread that, under mBridgeLocker,
 * runs syncDexFile and then startBridge. startBridge hands mStartBridgeCallback to the proxy; on
 * its first run the callback builds the bridge, registers receivers and runs the queued on-inited
 * callbacks. Until the proxy exists, most public methods log an error or return a default.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixTvBridgeClient
{
    private static final String TAG = "SeldaNixTvBridgeClient";
    /**
     * Keyed by content pair id. The constructor adds an entry and the owning activity's destroy
     * callback removes it. Because HashMap.put replaces, a second client with the same id takes
     * over the earlier one's entry.
     */
    private static Map<String, SeldaNixTvBridgeClient> sSeldaNixTvBridgeClientInProcess = new HashMap<String, SeldaNixTvBridgeClient>();//key:content_paire_id value:SeldaNixTvBridgeClient
    private Activity mActivity = null;
    private Application mApplication = null;
    private boolean mIsActivity = false;
    /**
     * Set to true only inside mStartBridgeCallback, and never set back to false. It gates
     * endBridge and getLoadedBridgeProxy, and it decides whether startBridge posts the callback
     * itself.
     */
    private boolean mIsBridgeLoaded = false;
    /**
     * The sync thread holds this lock across syncDexFile and startBridge. When
     * mStartBridgeCallback runs, it enters the lock and so waits for any pass still in progress to
     * finish.
     */
    private final Object mBridgeLocker = new Object();
    private Context mContext;
    private SeldaNixTvBridgeProxy mSeldaNixTvBridgeProxy = null;
    private WebViewProxy mWebViewProxy = null;
    private ICastLinkerServiceProxy mService = null;
    /**
     * These callbacks run only in the pass where the bridge is first loaded, and the list is then
     * cleared. A callback added after that pass stays in the list and is not run by this class.
     */
    private List<Runnable> mClientOnInitedCallbacks = new ArrayList<Runnable>();
    /**
     * Created lazily by the first bind attempt. A null value therefore means no bind has run yet;
     * manualConnectToService, getLibInfo and getServiceVerName all branch on it.
     */
    private LocalDexLibInfo mLocalDexLibInfo = null;
    /**
     * When false, the bind runnable does nothing, and neither the disconnect callback nor the kill
     * task schedules a rebind.
     */
    private boolean mDoReconnectService = true;
    private boolean mDisableSdkAutoUpdate = false;
    private ControlPageSetting mControlPageSetting = null;
    private Intent mCastLinkerServiceIntent = null;
    private ServiceConnectionImpl mServiceConnectionImpl = new ServiceConnectionImpl();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry loop that ends by itself. Each run cancels its own pending copy, then starts and binds
     * the service while reconnecting is enabled and mService is null, and re-posts itself after
     * 1000 ms. Once onServiceConnected sets mService, the next run skips the body and does not
     * re-post.
     */
    private Runnable mBindToCastLinkerServer = new Runnable()
    {
        public void run()
        {
            if(mLocalDexLibInfo == null) {
                mLocalDexLibInfo = new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_CLIENT, 1);
            }

            // Clearing any pending copy first keeps at most one retry queued, even when run() is
            // called directly from manualConnectToService.
            mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
            if(mDoReconnectService && mService == null) {
                Log.d(TAG, "bindToCastLinkerServer()");
                // A started service keeps running after this client unbinds, unlike one that is
                // only bound with BIND_AUTO_CREATE.
                mContext.startService(mCastLinkerServiceIntent);
                if(!mContext.bindService(mCastLinkerServiceIntent, mServiceConnectionImpl, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "Failed to bind to service");
                }

                // Re-resolves the target package before every retry, so a later attempt can reach
                // a package that became the best choice after the first attempt.
                initServiceIntent(true);
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 1000L);
            }

        }
    };
    /**
     * Passed to the proxy constructor, and also posted by startBridge on reconnects. The first run
     * creates the bridge, using the activity form when the client was made in an activity. Every
     * run then hands the current service binder to the bridge. If the handover throws, the service
     * is killed and rebound, and the run returns before the callback list is processed.
     */
    private Runnable mStartBridgeCallback = new Runnable() {
        public void run() {
            boolean is_first_loaded = false;
            synchronized(mBridgeLocker) {
                Log.i(TAG, "mSeldaNixTvBridgeProxy ready...");
            }

            // The bridge is built only once per client; later runs only reconnect it to a new
            // service.
            if(!mIsBridgeLoaded) {
                if(mIsActivity) {
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mApplication, mActivity, mContentPairId, mControlPageSetting);
                } else {
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mContext, mContentPairId, mControlPageSetting);
                }

                // The flag is read only here, so disableSdkAutoUpdate has effect only if it is
                // called before the first load.
                if(mDisableSdkAutoUpdate) {
                    mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
                }

                mIsBridgeLoaded = true;
                CastLinkerReceiverPin.registerAllReceiverPins(SeldaNixTvBridgeClient.this);
                ImeReceiverPin.getInstance(mContext);
                is_first_loaded = true;
            }

            // With no service connected, for example after a disconnect, the loaded bridge is left
            // without a service binder.
            if(mService != null) {
                try {
                    mSeldaNixTvBridgeProxy.startBridge(mService.getICastLinkerService());
                    mSeldaNixTvBridgeProxy.setMainServiceBridge(new MainServiceBridge(mService));
                } catch (Exception e) {
                    Log.e(TAG, "StartBridgeCallback(): Exception, do reconnect service");
                    killAndReconnectService();
                    return;
                }
            }

            if(is_first_loaded) {
                for(int i = 0; i < mClientOnInitedCallbacks.size(); ++i) {
                    mClientOnInitedCallbacks.get(i).run();
                }

                mClientOnInitedCallbacks.clear();
            }

        }
    };
    /**
     * Runs on the main thread, posted through killAndReconnectService. It asks the service to kill
     * itself and then unbinds; if either call throws, the failure is logged and mService is still
     * cleared. A rebind follows after 500 ms if reconnecting is enabled.
     */
    private Runnable mKillAndReconnectServiceTask = new Runnable()
    {
        public void run()
        {
            if(mService != null) {
                try {
                    mService.killService();
                    mContext.unbindService(mServiceConnectionImpl);
                } catch (Exception e) {
                    Log.e(TAG, "syncDexFile(): killService Exception");
                }

                mService = null;
            }

            if(mDoReconnectService) {
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500L);
            }

        }
    };
    private String mContentPairId;
    /**
     * Size in bytes of each chunk sent to or read from the service during a library file copy.
     */
    static final int DATA_BLOCK = 16384;
    /**
     * Default URL of a ControlPageSetting made with the no-argument constructor.
     */
    public static final String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";

    /**
     * Registers this client in the static map and, in activity mode, hooks the activity's destroy
     * event. The first bind is posted only after ServiceSdkUpdater.waitDone returns on a
     * background thread, plus a 500 ms delay. When is_activity is true, ctx must be an Activity;
     * the two factory methods guarantee this.
     */
    private SeldaNixTvBridgeClient(Context ctx, boolean is_activity, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        Log.i(TAG, "content_pair_id=" + content_pair_id);
        mContentPairId = content_pair_id;
        sSeldaNixTvBridgeClientInProcess.put(content_pair_id, this);
        mIsActivity = is_activity;
        if(is_activity) {
            mActivity = (Activity)ctx;
            mApplication = mActivity.getApplication();
            registerActivityLifecycleListener(mApplication);
        }

        mContext = ctx;
        mControlPageSetting = control_page_setting;
        // Queued to run once the bridge is first loaded, after the rest of the first start has
        // completed.
        mClientOnInitedCallbacks.add(oninited_callback);
        initServiceIntent(true);
        (new Thread(new Runnable() {
            public void run() {
                ServiceSdkUpdater.waitDone();
                Log.i(TAG, "SeldaNixTvBridgeClient(): SDK update done");
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500L);
            }
        })).start();
    }

    /**
     * Activity mode: the client disconnects and removes itself from the static map when this
     * activity is destroyed.
     */
    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInActivity(Activity activity, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(activity, true, content_pair_id, control_page_setting, oninited_callback);
    }

    /**
     * Service mode: there is no lifecycle hook and mActivity stays null, so the caller must call
     * disconnectFromService.
     */
    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInService(Context ctx, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(ctx, false, content_pair_id, control_page_setting, oninited_callback);
    }

    /**
     * Does not unbind a service that is already connected; disconnectFromService does that.
     */
    public void disableAutoConnectToService() {
        // also stops the bind that the constructor's thread posts once the SDK update is done
        mDoReconnectService = false;
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
    }

    /**
     * If a bind has already run, meaning the SDK update is done, the bind runs at once on the
     * calling thread. Otherwise a thread waits for the update and then posts the bind to the main
     * thread.
     */
    public void manualConnectToService() {
        mDoReconnectService = true;
        if(mLocalDexLibInfo != null) {
            mBindToCastLinkerServer.run();
        } else {
            Log.i(TAG, "manualConnectToService(): service under updating...");
            (new Thread(new Runnable() {
                public void run() {
                    ServiceSdkUpdater.waitDone();
                    Log.i(TAG, "manualConnectToService(): SDK update done");
                    mMainThreadHandler.post(mBindToCastLinkerServer);
                }
            })).start();
        }

    }

    /**
     * Clears mService before unbinding. Android does not call onServiceDisconnected for an
     * explicit unbind, so no rebind is scheduled and the bridge is ended here instead.
     */
    public void disconnectFromService() {
        mDoReconnectService = false;
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
        if(mService != null) {
            endBridge();
            mService = null;
            mContext.unbindService(mServiceConnectionImpl);
        }

    }

    public boolean isPhoneConnected() {
        return mSeldaNixTvBridgeProxy == null?false:mSeldaNixTvBridgeProxy.isPhoneConnected();
    }

    public WebViewProxy createWebView(Activity host_activity) {
        return mSeldaNixTvBridgeProxy == null?null:mSeldaNixTvBridgeProxy.createWebView(host_activity);
    }

    /**
     * Destroys the previous view without a callback before creating a new one on mActivity. In a
     * client made in a service, mActivity is null, and a null result from createWebView is logged.
     */
    public void showWebView(String url) {
        if(mSeldaNixTvBridgeProxy != null) {
            if(mWebViewProxy != null) {
                Log.i(TAG, "WebView switched");
                mWebViewProxy.destroyView(null);
            }

            mWebViewProxy = createWebView(mActivity);
            if(mWebViewProxy != null) {
                mWebViewProxy.showView(url);
            } else {
                Log.e(TAG, "showWebView(): failed, maybe not available host activity");
            }
        }

    }

    /**
     * The stored view is cleared even when there was none, but only while the proxy exists.
     */
    public void destroyWebView(Runnable callback) {
        if(mSeldaNixTvBridgeProxy != null) {
            if(mWebViewProxy != null) {
                mWebViewProxy.destroyView(callback);
            }

            mWebViewProxy = null;
        }

    }

    /**
     * Duplicates are not removed; each added callback runs once per entry.
     */
    public void addOnInitedCallback(Runnable callback) {
        mClientOnInitedCallbacks.add(callback);
    }

    /**
     * Listens on the default channel name "phoneBroadcast".
     */
    public void addStringListener(StringListener listener) {
        addStringListener("phoneBroadcast", listener);
    }

    /**
     * Listeners registered before the proxy exists are dropped with an error and not queued.
     * Registering from an on-inited callback avoids this.
     */
    public void addStringListener(String listen_string, StringListener listener) {
        if(mSeldaNixTvBridgeProxy != null && listen_string != null) {
            mSeldaNixTvBridgeProxy.addStringListener(listen_string, listener);
        } else {
            Log.e(TAG, "addStringListener(): SeldaNixTvBridgeProxy is not ready yet");
        }

    }

    public void setSensorListener(SensorListener listener) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setSensorListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.setSensorListener(listener);
        }

    }

    public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.setForceCloseActivityEventListener(listener);
        }

    }

    public void addPhoneConnectListener(PhoneConnectListener listener) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "addPhoneConnectListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.addPhoneConnectListener(listener);
        }

    }

    /**
     * Sends on the default target name "tvBroadcast".
     */
    public void sendStringToPhone(String message) {
        sendStringToPhone("tvBroadcast", message);
    }

    public void sendStringToPhone(String target_name, String message) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "sendStringToPhone(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.sendStringToPhone(target_name, message);
        }

    }

    public void setKeyboardEventFlag(boolean enable) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setKeyboardEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.setKeyboardEventFlag(enable);
        }

    }

    public void setTouchEventFlag(boolean enable) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setTouchEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            mSeldaNixTvBridgeProxy.setTouchEventFlag(enable);
        }

    }

    /**
     * Like the other notify and indicate calls below, this is silently ignored until the proxy
     * exists.
     */
    public void notifyActivityStateChange(int new_state) {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
        }

    }

    /**
     * Returns "UNKNOWN" until the proxy exists.
     */
    public String getPhoneDevName() {
        return mSeldaNixTvBridgeProxy == null?"UNKNOWN":mSeldaNixTvBridgeProxy.getPhoneDevName();
    }

    public void setActivityReadyStatusDelayed() {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.setActivityReadyStatusDelayed();
        }

    }

    public void notifyActivityReady() {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.notifyActivityReady();
        }

    }

    public void indicateActivitySwitching() {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateActivitySwitching();
        }

    }

    public void indicateActivityShutDownWithoutCrash() {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateActivityShutDownWithoutCrash();
        }

    }

    /**
     * The stored setting changes only when the proxy exists. A change made earlier is dropped, and
     * the first load uses the setting given to the constructor.
     */
    public void changeControlPage(ControlPageSetting page_setting) {
        if(mSeldaNixTvBridgeProxy != null) {
            mControlPageSetting = page_setting;
            mSeldaNixTvBridgeProxy.changeControlPage(page_setting);
        }

    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
        }

    }

    public void showPhoneIntroduce() {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "showPhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        } else {
            mSeldaNixTvBridgeProxy.showPhoneIntroduce();
        }

    }

    public void hidePhoneIntroduce() {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "hidePhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        } else {
            mSeldaNixTvBridgeProxy.hidePhoneIntroduce();
        }

    }

    /**
     * Packs the arguments into a JSON string for the proxy; renew and the listener are passed
     * separately. A null move_to_folder is sent as "NO_MOVE". For example, url u, name a.apk,
     * limit 200 and 3 threads give keys download_url=u, suggest_file_name=a.apk,
     * speed_limit_kbs=200, thread_max=3 and move_to_folder=NO_MOVE.
     */
    public void downloadFile(String download_url, String suggest_file_name, String move_to_folder, DownloadStatusListener listener, int speed_limit_kbs, int thread_max, boolean renew) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "downloadFile(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            String setting_str;
            try {
                JSONObject setting_json = new JSONObject();
                setting_json.put("download_url", download_url);
                setting_json.put("suggest_file_name", suggest_file_name);
                setting_json.put("speed_limit_kbs", speed_limit_kbs);
                setting_json.put("thread_max", thread_max);
                if(move_to_folder != null) {
                    setting_json.put("move_to_folder", move_to_folder);
                } else {
                    setting_json.put("move_to_folder", "NO_MOVE");
                }

                setting_str = setting_json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "downloadFile(): JSON error");
                return;
            }

            mSeldaNixTvBridgeProxy.downloadFile(setting_str, listener, renew);
        }

    }

    /**
     * Uses the same JSON keys as downloadFile, minus move_to_folder, with apk_file_name sent as
     * suggest_file_name.
     */
    public void installWebFile(String download_url, String apk_file_name, int speed_limit_kbs, int thread_max, boolean renew) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "installWebFile(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            String settings_str;
            try {
                JSONObject setting_json = new JSONObject();
                setting_json.put("download_url", download_url);
                setting_json.put("suggest_file_name", apk_file_name);
                setting_json.put("speed_limit_kbs", speed_limit_kbs);
                setting_json.put("thread_max", thread_max);
                settings_str = setting_json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "installWebFile(): JSON error");
                return;
            }

            mSeldaNixTvBridgeProxy.installWebFile(settings_str, renew);
        }

    }

    /**
     * Returns "{}" until the first bind attempt has created the local library info.
     */
    public String getLibInfo() {
        return mLocalDexLibInfo == null?"{}":mLocalDexLibInfo.getLibInfoJson();
    }

    public String getServiceVerName() {
        String ver_name = "0.0.0.0";
        if(mLocalDexLibInfo != null) {
            String lib_info_string = mLocalDexLibInfo.getLibInfoJson();

            try {
                ver_name = (new JSONObject(lib_info_string)).getString("VersionName");
            } catch (JSONException e) {
                Log.e(TAG, "getServiceVerName(): JSON error");
            }
        }

        return ver_name;
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        if(mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "enableMultiPlayers(): SeldaNixTvBridgeProxy is not ready yet");
        } else if(client_url != null && game_name != null) {
            if(json_params == null) {
                json_params = "{}";
            }

            mSeldaNixTvBridgeProxy.enableMultiPlayers(game_name, client_url, json_params);
        } else {
            Log.e(TAG, "enableMultiPlayers(): client_url is NULL, game_name is NULL");
        }

    }

    public void disableMultiPlayers() {
        if(mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.disableMultiPlayers();
        } else {
            Log.w(TAG, "disableMultiPlayers(): mSeldaNixTvBridgeProxy is not ready");
        }

    }

    /**
     * Returns the registered client whose context is this exact object, or null if there is none.
     */
    public static SeldaNixTvBridgeClient getInstance(Context ctx) {
        return getSeldaNixTvBridgeClientHasSameContext(ctx);
    }

    /**
     * Returns null until the first load has finished, even if the proxy object has already been
     * constructed.
     */
    public SeldaNixTvBridgeProxy getLoadedBridgeProxy() {
        return mSeldaNixTvBridgeProxy == null || !mIsBridgeLoaded?null:mSeldaNixTvBridgeProxy;
    }

    public void disableSdkAutoUpdate() {
        mDisableSdkAutoUpdate = true;
    }

    /**
     * Falls back to an intent with only the action set when no valid package is found.
     */
    private void initServiceIntent(boolean use_best_service) {
        mCastLinkerServiceIntent = new Intent("seldanix.service.Link_service");
        if(use_best_service) {
            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
            if(best_service_container != null) {
                Log.d(TAG, "initServiceIntent(): change intent to" + best_service_container.packageName);
                mCastLinkerServiceIntent.setPackage(best_service_container.packageName);
            }
        }

    }

    /**
     * Captures mService now, so a later change to the field does not affect this pass. The IPC and
     * file copy run on a new thread rather than the main thread.
     */
    private void syncDexFileAndStartBridge() {
        final ICastLinkerServiceProxy service_handler = mService;
        (new Thread(new Runnable() {
            public void run() {
                synchronized(mBridgeLocker) {
                    if(syncDexFile(service_handler)) {
                        startBridge(service_handler);
                    }

                }
            }
        })).start();
    }

    /**
     * Returns true only when the bridge may start on this connection. Version codes and MD5 values
     * come from the local and remote info JSON. On a version mismatch the library file is copied
     * in the direction chosen below. On a match, or when the market code is 999, the code instead
     * checks that this is the best service package. Any path can end in killAndReconnectService,
     * which returns false.
     */
    private boolean syncDexFile(ICastLinkerServiceProxy service_handler) {
        String service_package_name = null;
        boolean synced;
        if(service_handler == null) {
            synced = false;
        } else {
            try {
                String client_json_str = mLocalDexLibInfo.getLibInfoJson();
                String service_json_str = service_handler.getDynamicLibraryFileInfo();
                Log.i(TAG, "syncDexFile(): local lib dex info=" + client_json_str);
                Log.i(TAG, "syncDexFile(): remote lib dex info=" + service_json_str);
                JSONObject client_info_json = null;
                JSONObject service_info_json = null;
                // If either JSON fails to parse, both codes stay 0 and compare as equal, so no
                // copy is made and the equal-version checks run.
                int client_vercode = 0;
                int service_vercode = 0;
                String client_md5 = "0";
                String service_md5 = "0";

                try {
                    client_info_json = new JSONObject(client_json_str);
                    service_info_json = new JSONObject(service_json_str);
                    client_vercode = Integer.parseInt(client_info_json.getString("VersionCode"));
                    service_vercode = Integer.parseInt(service_info_json.getString("VersionCode"));
                    client_md5 = client_info_json.getString("LibFileMD5");
                    service_md5 = service_info_json.getString("LibFileMD5");
                    if(service_info_json.has("PacakgeName")) {
                        service_package_name = service_info_json.getString("PacakgeName");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "syncDexFile(): JSON error");
                }

                if(client_vercode != service_vercode && CurrentAppVersion.getMarketCode(mContext) != 999) {
                    boolean client_to_service;
                    // Codes of 5000 and up count as debug builds. A release build wins over a
                    // debug build; otherwise the higher code wins. For example, client 6000 and
                    // service 120 copy from the service; client 130 and service 120 copy to the
                    // service; client 6100 and service 6000 copy to the service.
                    if(!isNotDebugVersion(client_vercode) && !isNotDebugVersion(service_vercode)) {
                        if(client_vercode > service_vercode) {
                            client_to_service = true;
                        } else {
                            client_to_service = false;
                        }
                    } else if(!isNotDebugVersion(client_vercode)) {
                        client_to_service = false;
                    } else if(!isNotDebugVersion(service_vercode)) {
                        client_to_service = true;
                    } else if(client_vercode > service_vercode) {
                        client_to_service = true;
                    } else {
                        client_to_service = false;
                    }

                    if(client_to_service) {
                        Log.i(TAG, "syncDexFile(): copyDexFileToService");
                        copyDexFileToService(service_handler, client_md5);
                        // If the service has already loaded its old library, it is killed and
                        // rebound so the next connection loads the pushed file.
                        if(service_handler.isDynamicLibraryLoaded()) {
                            killAndReconnectService();
                            return false;
                        }
                    } else {
                        Log.i(TAG, "syncDexFile(): copyDexFileFromService");
                        if(copyDexFileFromService(service_handler, service_md5)) {
                            // The local info is replaced only when the downloaded file passes its
                            // MD5 check and has been renamed into place.
                            mLocalDexLibInfo.overrideLibInfo(service_json_str);
                        }
                        // The proxy already built in this process keeps the code it loaded; only
                        // the file on disk has changed.
                        if(mSeldaNixTvBridgeProxy != null) {
                            Log.e(TAG, "syncDexFile(): Oh my god, loaded dex is changed, need to restart activity, but how?...");
                        }
                    }
                } else {
                    ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
                    // A null package name from the service counts as a mismatch whenever a valid
                    // best package exists.
                    if(best_service_container != null && (service_package_name == null || !service_package_name.equals(best_service_container.packageName))) {
                        Log.i(TAG, "syncDexFile(): Not the best service when vercode match");
                        killAndReconnectService();
                        return false;
                    }

                    // A mismatch here is only logged; the library is still loaded and the pass
                    // continues.
                    if(!client_md5.equals(service_md5)) {
                        Log.e(TAG, "syncDexFile(): version code is same but MD5 is different, may connect with debug service");
                    }
                }

                // Runs after either copy direction as well as on the equal path, but is skipped
                // when a RemoteException is thrown earlier.
                service_handler.loadLibrary();
            } catch (RemoteException e) {
                Log.e(TAG, "syncDexFile(): RemoteException");
            }

            // This check runs on every path that reaches here, including after a RemoteException.
            // A connection to a package other than the best one is dropped, and a rebind follows.
            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
            if(best_service_container != null && (service_package_name == null || !service_package_name.equals(best_service_container.packageName))) {
                killAndReconnectService();
                synced = false;
            } else {
                synced = true;
            }
        }

        return synced;
    }

    /**
     * Asks the service to load its library again, then creates the proxy once and passes it
     * mStartBridgeCallback. On a reconnect the bridge is already loaded, so the callback is posted
     * directly to hand the new service to the bridge. On the first connection it is only given to
     * the proxy.
     */
    private void startBridge(ICastLinkerServiceProxy service_handler) {
        if(service_handler == null) {
            Log.e(TAG, "startBridge(): service handler is null");
        } else {
            try {
                service_handler.loadLibrary();
            } catch (RemoteException e) {
                Log.e(TAG, "startBridge(): loadLibrary failed", e);
            }

            if(mSeldaNixTvBridgeProxy == null) {
                mSeldaNixTvBridgeProxy = new SeldaNixTvBridgeProxy(mContext, mLocalDexLibInfo, mContentPairId, mStartBridgeCallback);
            }

            if(mIsBridgeLoaded) {
                mMainThreadHandler.post(mStartBridgeCallback);
            }
        }

    }

    /**
     * Skipped before the first load, since there is then no bridge to end.
     */
    private void endBridge() {
        if(mIsBridgeLoaded) {
            mSeldaNixTvBridgeProxy.endBridge();
        }

    }

    /**
     * Copies the keys first and then does a linear scan. Contexts are compared by identity, so a
     * different object for the same activity does not match.
     */
    private static SeldaNixTvBridgeClient getSeldaNixTvBridgeClientHasSameContext(Context ctx) {
        Object[] keys_list = sSeldaNixTvBridgeClientInProcess.keySet().toArray();

        for(int i = 0; i < keys_list.length; ++i) {
            SeldaNixTvBridgeClient client = sSeldaNixTvBridgeClientInProcess.get(keys_list[i]);
            if(client != null && client.mContext == ctx) {
                return client;
            }
        }

        return null;
    }

    /**
     * Streams the local library into a remote file ending in _new. Each block is filled completely
     * before it is sent. A 40000-byte file goes as 16384, 16384 and 7232 bytes; a 32768-byte file
     * goes as two full blocks followed by a final 0-byte block. swapDexFile is called with the
     * local MD5 even if the transfer failed.
     */
    private void copyDexFileToService(ICastLinkerServiceProxy service_handler, String local_dex_md5) {
        FileInputStream input_stream = null;
        String remote_file_token = null;
        File local_dex_file = new File(mLocalDexLibInfo.getLibPath());

        try {
            remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex_new");
            input_stream = new FileInputStream(local_dex_file);
            boolean data_read_end = false;
            byte[] tmp_buffer = new byte[DATA_BLOCK];

            while(!data_read_end) {
                int block_write_count;
                int read_count;
                for(block_write_count = 0; block_write_count < DATA_BLOCK; block_write_count += read_count) {
                    read_count = input_stream.read(tmp_buffer, block_write_count, DATA_BLOCK - block_write_count);
                    if(read_count == -1) {
                        data_read_end = true;
                        break;
                    }
                }

                service_handler.transFileData(remote_file_token, tmp_buffer, 0, block_write_count);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyDexFileToService: IO error ");
        } catch (Exception e) {
            Log.e(TAG, "copyDexFileToService: lang error ");
        } finally {
            if(remote_file_token != null) {
                try {
                    service_handler.closeRemoteFile(remote_file_token);
                } catch (RemoteException e) {
                    Log.e(TAG, "copyDexFileToService: closeRemoteFile RemoteException");
                }
            }

            if(input_stream != null) {
                try {
                    input_stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyDexFileToService: IO error when close input stream");
                }
            }

        }

        try {
            service_handler.swapDexFile(local_dex_md5);
        } catch (RemoteException e) {
            Log.e(TAG, "copyDexFileToService: swapDexFile RemoteException");
        }

    }

    /**
     * Downloads the service's library into a local file ending in _new, filling blocks the same
     * way as copyDexFileToService. The old file is replaced only if the MD5 of the new file
     * matches remote_dex_md5, and the result of the rename is returned. A partial or failed
     * transfer fails the check, so the old file is kept and false is returned.
     */
    private boolean copyDexFileFromService(ICastLinkerServiceProxy service_handler, String remote_dex_md5) {
        FileOutputStream output_stream = null;
        String remote_file_token = null;
        boolean reach_remote_file_end = false;
        File new_dex_file = new File(mLocalDexLibInfo.getLibPath() + "_new");

        try {
            remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex");
            output_stream = new FileOutputStream(new_dex_file);
            byte[] tmp_buffer = new byte[DATA_BLOCK];

            while(!reach_remote_file_end) {
                int block_read_count;
                int read_count;
                for(block_read_count = 0; block_read_count < DATA_BLOCK; block_read_count += read_count) {
                    read_count = service_handler.readFileData(remote_file_token, tmp_buffer, block_read_count, DATA_BLOCK - block_read_count);
                    if(read_count == -1) {
                        reach_remote_file_end = true;
                        break;
                    }
                }

                output_stream.write(tmp_buffer, 0, block_read_count);
            }

            output_stream.flush();
        } catch (IOException e) {
            Log.e(TAG, "copyDexFileFromService: IO error ");
        } catch (Exception e) {
            Log.e(TAG, "copyDexFileFromService: lang error ");
        } finally {
            if(remote_file_token != null) {
                try {
                    service_handler.closeRemoteFile(remote_file_token);
                } catch (RemoteException e) {
                    Log.e(TAG, "copyDexFileFromService: RemoteException");
                }
            }

            if(output_stream != null) {
                try {
                    output_stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyDexFileFromService: IO error when close output stream");
                }
            }

        }

        String new_dex_md5 = MathProxy.getFileMd5(mLocalDexLibInfo.getLibPath() + "_new");
        if(remote_dex_md5.equals(new_dex_md5)) {
            File old_dex_file = new File(mLocalDexLibInfo.getLibPath());
            old_dex_file.delete();
            return new_dex_file.renameTo(old_dex_file);
        } else {
            Log.e(TAG, "copyDexFileFromService(): not swapped");
            return false;
        }

    }

    /**
     * Reacts only to the destruction of this client's own activity: it disconnects, removes the
     * map entry and unregisters itself. Events from other activities are ignored.
     */
    private void registerActivityLifecycleListener(Application application) {
        Log.d(TAG, "initialize");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle saved_state) {
            }

            public void onActivityDestroyed(Activity activity) {
                if(mActivity != activity) {
                    Log.i(TAG, "onActivityDestroyed(): other activity");
                } else {
                    Log.d(TAG, "onActivityDestroyed activity=" + activity + " do disconnect from service");
                    disconnectFromService();
                    sSeldaNixTvBridgeClientInProcess.remove(mContentPairId);
                    mApplication.unregisterActivityLifecycleCallbacks(this);
                }

            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }
        });
    }

    /**
     * Removing before posting collapses repeated requests, for example from the sync thread and
     * the start callback, into a single pending task on the main thread.
     */
    private void killAndReconnectService() {
        mMainThreadHandler.removeCallbacks(mKillAndReconnectServiceTask);
        mMainThreadHandler.post(mKillAndReconnectServiceTask);
    }

    /**
     * Codes below 5000 count as release builds; syncDexFile treats 5000 and up as debug builds.
     */
    private boolean isNotDebugVersion(int ver_code) {
        return ver_code < 5000;
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        private ServiceConnectionImpl() {
        }

        /**
         * Setting mService ends the bind retry loop at its next run; the sync runs on its own
         * thread.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()'ed to " + name);
            mService = ICastLinkerServiceProxy.Stub.asInterface(service);
            syncDexFileAndStartBridge();
        }

        /**
         * Android calls this when the service is lost without an explicit unbind. If mService was
         * already cleared, for example by the kill task, nothing happens here; the kill task
         * schedules its own rebind.
         */
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()'ed to " + name);
            if(mService != null) {
                endBridge();
                mService = null;
                if(mDoReconnectService) {
                    mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500L);
                }
            }

        }
    }

    /**
     * These callback interfaces are passed unchanged to SeldaNixTvBridgeProxy; this class never
     * calls them itself.
     */
    public interface SensorListener {
        void onSensorEvent(int sensor_type, long timestamp, float[] values);
    }

    public interface ForceCloseActivityEventListener {
        boolean onForceCloseActivity();
    }

    public interface StringListener {
        void onStringEvent(String listen_string, String message);
    }

    public interface PhoneConnectListener {
        void onConnected();

        void onDisconnect();
    }

    public interface DownloadStatusListener {
        void onProgressUpdate(double progress);

        void onFinished();

        void onFailed(int error_code);
    }

    /**
     * Holds a control page URL plus string settings in a JSON object; the default URL is
     * NO_CONTROL_PAGE. setUrl also stores version_name under VersionName. addSettingValue skips a
     * null key or value without any message. getConfig returns the stored object itself, so edits
     * made through it change this setting.
     */
    public static class ControlPageSetting {
        String control_page_url_;
        JSONObject setting_storage_;

        public ControlPageSetting() {
            setting_storage_ = new JSONObject();
            control_page_url_ = NO_CONTROL_PAGE;
        }

        public ControlPageSetting(String control_page_url, String version_name) {
            setting_storage_ = new JSONObject();
            setUrl(control_page_url, version_name);
        }

        public void setUrl(String control_page_url, String version_name) {
            control_page_url_ = control_page_url;
            addSettingValue("VersionName", version_name);
        }

        public String getUrl() {
            return control_page_url_;
        }

        public void addSettingValue(String key_name, String value) {
            if(key_name != null && value != null) {
                try {
                    setting_storage_.put(key_name, value);
                } catch (JSONException e) {
                    Log.e(TAG, "SetValue(): JSON error, key_name=" + key_name + " value=" + value);
                }
            }

        }

        public JSONObject getConfig() {
            return setting_storage_;
        }
    }

}
