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
    private static Map<String, SeldaNixTvBridgeClient> mSeldaNixTvBridgeClientInProcess = new HashMap<String, SeldaNixTvBridgeClient>();//key:content_paire_id value:SeldaNixTvBridgeClient
    private Activity mActivity = null;
    private Application mApplication = null;
    private boolean mIsActivty = false;
    private boolean mIsBridgeLoaded = false;
    private final Object mBridgeLocker = new Object();
    private Context mContext;
    private SeldaNixTvBridgeProxy mSeldaNixTvBridgeProxy = null;
    private WebViewProxy mWebViewProxy = null;
    private ICastLinkerServiceProxy mService = null;
    private List<Runnable> mClientOnInitedCallbacks = new ArrayList<Runnable>();
    private LocalDexLibInfo mLocalDexLibInfo = null;
    private boolean mDoReconnectService = true;
    private boolean mDisableSdkAutoUpdate = false;
    private SeldaNixTvBridgeClient.ControlPageSetting mControlPageSetting = null;
    private Intent mCastLinkerServiceIntent = null;
    private SeldaNixTvBridgeClient.ServiceConnectionImpl mServiceConnectionImpl = new SeldaNixTvBridgeClient.ServiceConnectionImpl();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Runnable mBindToCastLinkerServer = new Runnable()
    {
        public void run()
        {
            if(SeldaNixTvBridgeClient.this.mLocalDexLibInfo == null) {
                SeldaNixTvBridgeClient.this.mLocalDexLibInfo = new LocalDexLibInfo(SeldaNixTvBridgeClient.this.mContext, 2, 1);
            }

            SeldaNixTvBridgeClient.this.mMainThreadHandler.removeCallbacks(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer);
            if(SeldaNixTvBridgeClient.this.mDoReconnectService && SeldaNixTvBridgeClient.this.mService == null) {
                Log.d("SeldaNixTvBridgeClient", "bindToCastLinkerServer()");
                SeldaNixTvBridgeClient.this.mContext.startService(SeldaNixTvBridgeClient.this.mCastLinkerServiceIntent);
                if(!SeldaNixTvBridgeClient.this.mContext.bindService(SeldaNixTvBridgeClient.this.mCastLinkerServiceIntent, SeldaNixTvBridgeClient.this.mServiceConnectionImpl, 1)) {
                    Log.e("SeldaNixTvBridgeClient", "Failed to bind to service");
                }

                SeldaNixTvBridgeClient.this.initServiceIntent(true);
                SeldaNixTvBridgeClient.this.mMainThreadHandler.postDelayed(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer, 1000L);
            }

        }
    };
    private Runnable mStartBridgeCallback = new Runnable() {
        public void run() {
            boolean is_first_loaded = false;
            synchronized(SeldaNixTvBridgeClient.this.mBridgeLocker) {
                Log.i("SeldaNixTvBridgeClient", "mSeldaNixTvBridgeProxy ready...");
            }

            if(!SeldaNixTvBridgeClient.this.mIsBridgeLoaded) {
                if(SeldaNixTvBridgeClient.this.mIsActivty) {
                    SeldaNixTvBridgeClient.this.mSeldaNixTvBridgeProxy.SeldaNixTvBridge(SeldaNixTvBridgeClient.this.mApplication, SeldaNixTvBridgeClient.this.mActivity, SeldaNixTvBridgeClient.this.mContentPairId, SeldaNixTvBridgeClient.this.mControlPageSetting);
                } else {
                    SeldaNixTvBridgeClient.this.mSeldaNixTvBridgeProxy.SeldaNixTvBridge(SeldaNixTvBridgeClient.this.mContext, SeldaNixTvBridgeClient.this.mContentPairId, SeldaNixTvBridgeClient.this.mControlPageSetting);
                }

                if(SeldaNixTvBridgeClient.this.mDisableSdkAutoUpdate) {
                    SeldaNixTvBridgeClient.this.mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
                }

                SeldaNixTvBridgeClient.this.mIsBridgeLoaded = true;
                CastLinkerReceiverPin.registerAllReceiverPins(SeldaNixTvBridgeClient.this);
                ImeReceiverPin.getInstance(SeldaNixTvBridgeClient.this.mContext);
                is_first_loaded = true;
            }

            if(SeldaNixTvBridgeClient.this.mService != null) {
                try {
                    SeldaNixTvBridgeClient.this.mSeldaNixTvBridgeProxy.startBridge(SeldaNixTvBridgeClient.this.mService.getICastLinkerService());
                    SeldaNixTvBridgeClient.this.mSeldaNixTvBridgeProxy.setMainServiceBridge(new MainServiceBridge(SeldaNixTvBridgeClient.this.mService));
                } catch (Exception e) {
                    Log.e("SeldaNixTvBridgeClient", "StartBridgeCallback(): Exception, do reconnect service");
                    SeldaNixTvBridgeClient.this.killAndReconnectService();
                    return;
                }
            }

            if(is_first_loaded) {
                for(int i = 0; i < SeldaNixTvBridgeClient.this.mClientOnInitedCallbacks.size(); ++i) {
                    ((Runnable)SeldaNixTvBridgeClient.this.mClientOnInitedCallbacks.get(i)).run();
                }

                SeldaNixTvBridgeClient.this.mClientOnInitedCallbacks.clear();
            }

        }
    };
    private Runnable killAndReconnectServiceTask = new Runnable()
    {
        public void run()
        {
            if(SeldaNixTvBridgeClient.this.mService != null) {
                try {
                    SeldaNixTvBridgeClient.this.mService.killService();
                    SeldaNixTvBridgeClient.this.mContext.unbindService(SeldaNixTvBridgeClient.this.mServiceConnectionImpl);
                } catch (Exception e) {
                    Log.e("SeldaNixTvBridgeClient", "syncDexFile(): killService Exception");
                }

                SeldaNixTvBridgeClient.this.mService = null;
            }

            if(SeldaNixTvBridgeClient.this.mDoReconnectService) {
                SeldaNixTvBridgeClient.this.mMainThreadHandler.postDelayed(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer, 500L);
            }

        }
    };
    private String mContentPairId;
    static final int DATA_BLOCK = 16384;
    public static final String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";

    private SeldaNixTvBridgeClient(Context ctx, boolean is_activty, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting, Runnable oninited_callback) {
        Log.i("SeldaNixTvBridgeClient", "content_pair_id=" + content_pair_id);
        this.mContentPairId = content_pair_id;
        mSeldaNixTvBridgeClientInProcess.put(content_pair_id, this);
        this.mIsActivty = is_activty;
        if(is_activty) {
            this.mActivity = (Activity)ctx;
            this.mApplication = this.mActivity.getApplication();
            this.registerActivityLifecycleListener(this.mApplication);
        }

        this.mContext = ctx;
        this.mControlPageSetting = control_page_setting;
        this.mClientOnInitedCallbacks.add(oninited_callback);
        this.initServiceIntent(true);
        (new Thread(new Runnable() {
            public void run() {
                ServiceSdkUpdater.waitDone();
                Log.i("SeldaNixTvBridgeClient", "SeldaNixTvBridgeClient(): SDK update done");
                SeldaNixTvBridgeClient.this.mMainThreadHandler.postDelayed(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer, 500L);
            }
        })).start();
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInActivity(Activity activity, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(activity, true, content_pair_id, control_page_setting, oninited_callback);
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInService(Context ctx, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(ctx, false, content_pair_id, control_page_setting, oninited_callback);
    }

    public void disableAutoConnectToService() {
        // also stops the bind that the constructor's thread posts once the SDK update is done
        this.mDoReconnectService = false;
        this.mMainThreadHandler.removeCallbacks(this.mBindToCastLinkerServer);
    }

    public void manualConnectToService() {
        this.mDoReconnectService = true;
        if(this.mLocalDexLibInfo != null) {
            this.mBindToCastLinkerServer.run();
        } else {
            Log.i("SeldaNixTvBridgeClient", "manualConnectToService(): service under updating...");
            (new Thread(new Runnable() {
                public void run() {
                    ServiceSdkUpdater.waitDone();
                    Log.i("SeldaNixTvBridgeClient", "manualConnectToService(): SDK update done");
                    SeldaNixTvBridgeClient.this.mMainThreadHandler.post(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer);
                }
            })).start();
        }

    }

    public void disconnectFromService() {
        this.mDoReconnectService = false;
        this.mMainThreadHandler.removeCallbacks(this.mBindToCastLinkerServer);
        if(this.mService != null) {
            this.endBridge();
            this.mService = null;
            this.mContext.unbindService(this.mServiceConnectionImpl);
        }

    }

    public boolean isPhoneConnected() {
        return this.mSeldaNixTvBridgeProxy == null?false:this.mSeldaNixTvBridgeProxy.isPhoneConnected();
    }

    public WebViewProxy createWebView(Activity host_activity) {
        return this.mSeldaNixTvBridgeProxy == null?null:this.mSeldaNixTvBridgeProxy.createWebView(host_activity);
    }

    public void showWebView(String url) {
        if(this.mSeldaNixTvBridgeProxy != null) {
            if(this.mWebViewProxy != null) {
                Log.i("SeldaNixTvBridgeClient", "WebView switched");
                this.mWebViewProxy.destroyView((Runnable)null);
            }

            this.mWebViewProxy = this.createWebView(this.mActivity);
            if(this.mWebViewProxy != null) {
                this.mWebViewProxy.showView(url);
            } else {
                Log.e("SeldaNixTvBridgeClient", "showWebView(): failed, maybe not available host activity");
            }
        }

    }

    public void destroyWebView(Runnable callback) {
        if(this.mSeldaNixTvBridgeProxy != null) {
            if(this.mWebViewProxy != null) {
                this.mWebViewProxy.destroyView(callback);
            }

            this.mWebViewProxy = null;
        }

    }

    public void addOnInitedCallback(Runnable callback) {
        this.mClientOnInitedCallbacks.add(callback);
    }

    public void addStringListener(SeldaNixTvBridgeClient.StringListener listener) {
        this.addStringListener("phoneBroadcast", listener);
    }

    public void addStringListener(String listen_string, SeldaNixTvBridgeClient.StringListener listener) {
        if(this.mSeldaNixTvBridgeProxy != null && listen_string != null) {
            this.mSeldaNixTvBridgeProxy.addStringListener(listen_string, listener);
        } else {
            Log.e("SeldaNixTvBridgeClient", "addStringListener(): SeldaNixTvBridgeProxy is not ready yet");
        }

    }

    public void setSensorListener(SeldaNixTvBridgeClient.SensorListener listener) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "setSensorListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.setSensorListener(listener);
        }

    }

    public void setForceCloseActivityEventListener(SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.setForceCloseActivityEventListener(listener);
        }

    }

    public void addPhoneConnectListener(SeldaNixTvBridgeClient.PhoneConnectListener listener) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "addPhoneConnectListener(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.addPhoneConnectListener(listener);
        }

    }

    public void sendStringToPhone(String message) {
        this.sendStringToPhone("tvBroadcast", message);
    }

    public void sendStringToPhone(String target_name, String message) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "sendStringToPhone(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.sendStringToPhone(target_name, message);
        }

    }

    public void setKeyboardEventFlag(boolean enable) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "setKeyboardEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.setKeyboardEventFlag(enable);
        }

    }

    public void setTouchEventFlag(boolean enable) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "setTouchEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        } else {
            this.mSeldaNixTvBridgeProxy.setTouchEventFlag(enable);
        }

    }

    public void notifyActivityStateChange(int new_state) {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
        }

    }

    public String getPhoneDevName() {
        return this.mSeldaNixTvBridgeProxy == null?"UNKNOWN":this.mSeldaNixTvBridgeProxy.getPhoneDevName();
    }

    public void setActivityReadyStatusDelayed() {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.setActivityReadyStatusDelayed();
        }

    }

    public void notifyActivityReady() {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.notifyActivityReady();
        }

    }

    public void indicateActivitySwitching() {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.indicateActivitySwitching();
        }

    }

    public void indicateActivityShutDownWithoutCrash() {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.indicateActivityShutDownWithoutCrash();
        }

    }

    public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting page_setting) {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mControlPageSetting = page_setting;
            this.mSeldaNixTvBridgeProxy.changeControlPage(page_setting);
        }

    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
        }

    }

    public void showPhoneIntroduce() {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "showPhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        } else {
            this.mSeldaNixTvBridgeProxy.showPhoneIntroduce();
        }

    }

    public void hidePhoneIntroduce() {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "hidePhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        } else {
            this.mSeldaNixTvBridgeProxy.hidePhoneIntroduce();
        }

    }

    public void downloadFile(String download_url, String suggest_file_name, String move_to_folder, SeldaNixTvBridgeClient.DownloadStatusListener listener, int speed_limit_kbs, int thread_max, boolean renew) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "downloadFile(): SeldaNixTvBridgeProxy is not ready yet");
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
                Log.e("SeldaNixTvBridgeClient", "downloadFile(): JSON error");
                return;
            }

            this.mSeldaNixTvBridgeProxy.downloadFile(setting_str, listener, renew);
        }

    }

    public void installWebFile(String download_url, String apk_file_name, int speed_limit_kbs, int thread_max, boolean renew) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "installWebFile(): SeldaNixTvBridgeProxy is not ready yet");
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
                Log.e("SeldaNixTvBridgeClient", "installWebFile(): JSON error");
                return;
            }

            this.mSeldaNixTvBridgeProxy.installWebFile(settings_str, renew);
        }

    }

    public String getLibInfo() {
        return this.mLocalDexLibInfo == null?"{}":this.mLocalDexLibInfo.getLibInfoJson();
    }

    public String getServiceVerName() {
        String ver_name = "0.0.0.0";
        if(this.mLocalDexLibInfo != null) {
            String lib_info_string = this.mLocalDexLibInfo.getLibInfoJson();

            try {
                ver_name = (new JSONObject(lib_info_string)).getString("VersionName");
            } catch (JSONException e) {
                Log.e("SeldaNixTvBridgeClient", "getServiceVerName(): JSON error");
            }
        }

        return ver_name;
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        if(this.mSeldaNixTvBridgeProxy == null) {
            Log.e("SeldaNixTvBridgeClient", "enableMultiPlayers(): SeldaNixTvBridgeProxy is not ready yet");
        } else if(client_url != null && game_name != null) {
            if(json_params == null) {
                json_params = "{}";
            }

            this.mSeldaNixTvBridgeProxy.enableMultiPlayers(game_name, client_url, json_params);
        } else {
            Log.e("SeldaNixTvBridgeClient", "enableMultiPlayers(): client_url is NULL, game_name is NULL");
        }

    }

    public void disableMultiPlayers() {
        if(this.mSeldaNixTvBridgeProxy != null) {
            this.mSeldaNixTvBridgeProxy.disableMultiPlayers();
        } else {
            Log.w("SeldaNixTvBridgeClient", "disableMultiPlayers(): mSeldaNixTvBridgeProxy is not ready");
        }

    }

    public static SeldaNixTvBridgeClient getInstance(Context ctx) {
        return getSeldaNixTvBridgeClientHasSameContext(ctx);
    }

    public SeldaNixTvBridgeProxy getLoadedBridgeProxy() {
        return this.mSeldaNixTvBridgeProxy == null || !this.mIsBridgeLoaded?null:this.mSeldaNixTvBridgeProxy;
    }

    public void disableSdkAutoUpdate() {
        this.mDisableSdkAutoUpdate = true;
    }

    private void initServiceIntent(boolean use_best_service) {
        this.mCastLinkerServiceIntent = new Intent("seldanix.service.Link_service");
        if(use_best_service) {
            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(this.mContext);
            if(best_service_container != null) {
                Log.d("SeldaNixTvBridgeClient", "initServiceIntent(): change intent to" + best_service_container.packageName);
                this.mCastLinkerServiceIntent.setPackage(best_service_container.packageName);
            }
        }

    }

    private void syncDexFileAndStartBridge() {
        final ICastLinkerServiceProxy service_handler = this.mService;
        (new Thread(new Runnable() {
            public void run() {
                synchronized(SeldaNixTvBridgeClient.this.mBridgeLocker) {
                    if(SeldaNixTvBridgeClient.this.syncDexFile(service_handler)) {
                        SeldaNixTvBridgeClient.this.startBridge(service_handler);
                    }

                }
            }
        })).start();
    }

    private boolean syncDexFile(ICastLinkerServiceProxy service_handler) {
        String service_package_name = null;
        boolean synced;
        if(service_handler == null) {
            synced = false;
        } else {
            try {
                String client_json_str = this.mLocalDexLibInfo.getLibInfoJson();
                String service_json_str = service_handler.getDynamicLibraryFileInfo();
                Log.i("SeldaNixTvBridgeClient", "syncDexFile(): local lib dex info=" + client_json_str);
                Log.i("SeldaNixTvBridgeClient", "syncDexFile(): remote lib dex info=" + service_json_str);
                JSONObject client_info_json = null;
                JSONObject service_info_json = null;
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
                    Log.e("SeldaNixTvBridgeClient", "syncDexFile(): JSON error");
                }

                if(client_vercode != service_vercode && CurrentAppVersion.getMarketCode(this.mContext) != 999) {
                    boolean client_to_service;
                    if(!this.isNotDebugVersion(client_vercode) && !this.isNotDebugVersion(service_vercode)) {
                        if(client_vercode > service_vercode) {
                            client_to_service = true;
                        } else {
                            client_to_service = false;
                        }
                    } else if(!this.isNotDebugVersion(client_vercode)) {
                        client_to_service = false;
                    } else if(!this.isNotDebugVersion(service_vercode)) {
                        client_to_service = true;
                    } else if(client_vercode > service_vercode) {
                        client_to_service = true;
                    } else {
                        client_to_service = false;
                    }

                    if(client_to_service) {
                        Log.i("SeldaNixTvBridgeClient", "syncDexFile(): copyDexFileToService");
                        this.copyDexFileToService(service_handler, client_md5);
                        if(service_handler.isDynamicLibraryLoaded()) {
                            this.killAndReconnectService();
                            return false;
                        }
                    } else {
                        Log.i("SeldaNixTvBridgeClient", "syncDexFile(): copyDexFileFromService");
                        if(this.copyDexFileFromService(service_handler, service_md5)) {
                            this.mLocalDexLibInfo.overrideLibInfo(service_json_str);
                        }
                        if(this.mSeldaNixTvBridgeProxy != null) {
                            Log.e("SeldaNixTvBridgeClient", "syncDexFile(): Oh my god, loaded dex is changed, need to restart activity, but how?...");
                        }
                    }
                } else {
                    ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(this.mContext);
                    if(best_service_container != null && (service_package_name == null || !service_package_name.equals(best_service_container.packageName))) {
                        Log.i("SeldaNixTvBridgeClient", "syncDexFile(): Not the best service when vercode match");
                        this.killAndReconnectService();
                        return false;
                    }

                    if(!client_md5.equals(service_md5)) {
                        Log.e("SeldaNixTvBridgeClient", "syncDexFile(): version code is same but MD5 is different, may connect with debug service");
                    }
                }

                service_handler.loadLibrary();
            } catch (RemoteException e) {
                Log.e("SeldaNixTvBridgeClient", "syncDexFile(): RemoteException");
            }

            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(this.mContext);
            if(best_service_container != null && (service_package_name == null || !service_package_name.equals(best_service_container.packageName))) {
                this.killAndReconnectService();
                synced = false;
            } else {
                synced = true;
            }
        }

        return synced;
    }

    private void startBridge(ICastLinkerServiceProxy service_handler) {
        if(service_handler == null) {
            Log.e("SeldaNixTvBridgeClient", "startBridge(): service handler is null");
        } else {
            try {
                service_handler.loadLibrary();
            } catch (RemoteException e) {
                Log.e("SeldaNixTvBridgeClient", "startBridge(): loadLibrary failed", e);
            }

            if(this.mSeldaNixTvBridgeProxy == null) {
                this.mSeldaNixTvBridgeProxy = new SeldaNixTvBridgeProxy(this.mContext, this.mLocalDexLibInfo, this.mContentPairId, this.mStartBridgeCallback);
            }

            if(this.mIsBridgeLoaded) {
                this.mMainThreadHandler.post(this.mStartBridgeCallback);
            }
        }

    }

    private void endBridge() {
        if(this.mIsBridgeLoaded) {
            this.mSeldaNixTvBridgeProxy.endBridge();
        }

    }

    private static SeldaNixTvBridgeClient getSeldaNixTvBridgeClientHasSameContext(Context ctx) {
        Object[] keys_list = mSeldaNixTvBridgeClientInProcess.keySet().toArray();

        for(int i = 0; i < keys_list.length; ++i) {
            SeldaNixTvBridgeClient client = (SeldaNixTvBridgeClient)mSeldaNixTvBridgeClientInProcess.get(keys_list[i]);
            if(client != null && client.mContext == ctx) {
                return client;
            }
        }

        return null;
    }

    private void copyDexFileToService(ICastLinkerServiceProxy service_handler, String local_dex_md5) {
        FileInputStream input_stream = null;
        String remote_file_token = null;
        File local_dex_file = new File(this.mLocalDexLibInfo.getLibPath());

        try {
            remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex_new");
            input_stream = new FileInputStream(local_dex_file);
            boolean data_read_end = false;
            byte[] tmp_buffer = new byte[16384];

            while(!data_read_end) {
                int block_write_count;
                int drop_tag;
                for(block_write_count = 0; block_write_count < 16384; block_write_count += drop_tag) {
                    drop_tag = input_stream.read(tmp_buffer, block_write_count, 16384 - block_write_count);
                    if(drop_tag == -1) {
                        data_read_end = true;
                        break;
                    }
                }

                service_handler.transFileData(remote_file_token, tmp_buffer, 0, block_write_count);
            }
        } catch (IOException e) {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileToService: IO error ");
        } catch (Exception e) {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileToService: lang error ");
        } finally {
            if(remote_file_token != null) {
                try {
                    service_handler.closeRemoteFile(remote_file_token);
                } catch (RemoteException e) {
                    Log.e("SeldaNixTvBridgeClient", "copyDexFileToService: closeRemoteFile RemoteException");
                }
            }

            if(input_stream != null) {
                try {
                    input_stream.close();
                } catch (IOException e) {
                    Log.e("SeldaNixTvBridgeClient", "copyDexFileToService: IO error when close input stream");
                }
            }

        }

        try {
            service_handler.swapDexFile(local_dex_md5);
        } catch (RemoteException e) {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileToService: swapDexFile RemoteException");
        }

    }

    private boolean copyDexFileFromService(ICastLinkerServiceProxy service_handler, String remote_dex_md5) {
        FileOutputStream output_stream = null;
        String remote_file_token = null;
        boolean reach_remote_file_end = false;
        File new_dex_file = new File(this.mLocalDexLibInfo.getLibPath() + "_new");

        try {
            remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex");
            output_stream = new FileOutputStream(new_dex_file);
            byte[] tmp_buffer = new byte[16384];

            while(!reach_remote_file_end) {
                int block_read_count;
                int block_write_count;
                for(block_read_count = 0; block_read_count < 16384; block_read_count += block_write_count) {
                    block_write_count = service_handler.readFileData(remote_file_token, tmp_buffer, block_read_count, 16384 - block_read_count);
                    if(block_write_count == -1) {
                        reach_remote_file_end = true;
                        break;
                    }
                }

                output_stream.write(tmp_buffer, 0, block_read_count);
            }

            output_stream.flush();
        } catch (IOException e) {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileFromService: IO error ");
        } catch (Exception e) {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileFromService: lang error ");
        } finally {
            if(remote_file_token != null) {
                try {
                    service_handler.closeRemoteFile(remote_file_token);
                } catch (RemoteException e) {
                    Log.e("SeldaNixTvBridgeClient", "copyDexFileFromService: RemoteException");
                }
            }

            if(output_stream != null) {
                try {
                    output_stream.close();
                } catch (IOException e) {
                    Log.e("SeldaNixTvBridgeClient", "copyDexFileFromService: IO error when close output stream");
                }
            }

        }

        String new_dex_md5 = MathProxy.getFileMd5(this.mLocalDexLibInfo.getLibPath() + "_new");
        if(remote_dex_md5.equals(new_dex_md5)) {
            File old_dex_file = new File(this.mLocalDexLibInfo.getLibPath());
            old_dex_file.delete();
            return new_dex_file.renameTo(old_dex_file);
        } else {
            Log.e("SeldaNixTvBridgeClient", "copyDexFileFromService(): not swapped");
            return false;
        }

    }

    private void registerActivityLifecycleListener(Application application) {
        Log.d("SeldaNixTvBridgeClient", "initialize");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle saved_state) {
            }

            public void onActivityDestroyed(Activity activity) {
                if(SeldaNixTvBridgeClient.this.mActivity != activity) {
                    Log.i("SeldaNixTvBridgeClient", "onActivityDestroyed(): other activity");
                } else {
                    Log.d("SeldaNixTvBridgeClient", "onActivityDestroyed activity=" + activity + " do disconnect from service");
                    SeldaNixTvBridgeClient.this.disconnectFromService();
                    mSeldaNixTvBridgeClientInProcess.remove(SeldaNixTvBridgeClient.this.mContentPairId);
                    SeldaNixTvBridgeClient.this.mApplication.unregisterActivityLifecycleCallbacks(this);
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

    private void killAndReconnectService() {
        this.mMainThreadHandler.removeCallbacks(this.killAndReconnectServiceTask);
        this.mMainThreadHandler.post(this.killAndReconnectServiceTask);
    }

    private boolean isNotDebugVersion(int ver_code) {
        return ver_code < 5000;
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        private ServiceConnectionImpl() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("SeldaNixTvBridgeClient", "onServiceConnected()\'ed to " + name);
            SeldaNixTvBridgeClient.this.mService = ICastLinkerServiceProxy.Stub.asInterface(service);
            SeldaNixTvBridgeClient.this.syncDexFileAndStartBridge();
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d("SeldaNixTvBridgeClient", "onServiceDisconnected()\'ed to " + name);
            if(SeldaNixTvBridgeClient.this.mService != null) {
                SeldaNixTvBridgeClient.this.endBridge();
                SeldaNixTvBridgeClient.this.mService = null;
                if(SeldaNixTvBridgeClient.this.mDoReconnectService) {
                    SeldaNixTvBridgeClient.this.mMainThreadHandler.postDelayed(SeldaNixTvBridgeClient.this.mBindToCastLinkerServer, 500L);
                }
            }

        }
    }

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

    public static class ControlPageSetting {
        String control_page_url_;
        JSONObject setting_storage_;

        public ControlPageSetting() {
            this.setting_storage_ = new JSONObject();
            this.control_page_url_ = "NO_CONTROL_PAGE";
        }

        public ControlPageSetting(String control_page_url, String version_name) {
            this.setting_storage_ = new JSONObject();
            this.setUrl(control_page_url, version_name);
        }

        public void setUrl(String control_page_url, String version_name) {
            this.control_page_url_ = control_page_url;
            this.addSettingValue("VersionName", version_name);
        }

        public String getUrl() {
            return this.control_page_url_;
        }

        public void addSettingValue(String key_name, String value) {
            if(key_name != null && value != null) {
                try {
                    this.setting_storage_.put(key_name, value);
                } catch (JSONException e) {
                    Log.e("SeldaNixTvBridgeClient", "SetValue(): JSON error, key_name=" + key_name + " value=" + value);
                }
            }

        }

        public JSONObject getConfig() {
            return this.setting_storage_;
        }
    }

}
