package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The bridge of the phone link, loaded from the SDK dex at LocalDexLibInfo.getLibPath(). Each call
 * is forwarded by name to the dex's SeldaNixTvBridge; listeners are handed over as the dex's own
 * listener interfaces, whose methods carry the same names as the client's.
 */
public class SeldaNixTvBridgeProxy {
    private static final String TAG = "SeldaNixTvBridgeProxy";
    private static final String BRIDGE_CLASS = "org.chromium.content.browser.service_public.SeldaNixTvBridge";

    private final Class<?> mBridgeClass;
    private Object mBridge = null;

    public SeldaNixTvBridgeProxy(Context ctx, LocalDexLibInfo dex_lib_info, String content_pair_id,
            Runnable on_loaded) {
        Class<?> bridge_class = null;
        try {
            // Optimized code goes to the app's private "bridge_dex" folder. The app's loader is
            // the parent, so classes the app already has are taken from it.
            DexClassLoader loader = new DexClassLoader(dex_lib_info.getLibPath(),
                    ctx.getDir("bridge_dex", Context.MODE_PRIVATE).getPath(), null, ctx.getClassLoader());
            bridge_class = loader.loadClass(BRIDGE_CLASS);
        } catch (ClassNotFoundException e) {
            // mBridgeClass stays null, and on_loaded is never posted.
            Log.e(TAG, "SeldaNixTvBridgeProxy(): no bridge in " + dex_lib_info.getLibPath());
        }
        mBridgeClass = bridge_class;
        if (mBridgeClass != null && on_loaded != null) {
            // Posted only when the class loaded. It runs on the main thread, and if this runs on
            // the main thread, only after the constructor has returned.
            new Handler(Looper.getMainLooper()).post(on_loaded);
        }
    }

    public void SeldaNixTvBridge(Application application, Activity activity, String content_pair_id,
            SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        // The application is not used; the activity serves as the bridge's context.
        SeldaNixTvBridge(activity, content_pair_id, control_page_setting);
    }

    /** Creates the dex's bridge for this content. */
    public void SeldaNixTvBridge(Context ctx, String content_pair_id,
            SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        try {
            // The dex's constructor takes (context, pair id, control URL, config as JSON text). If
            // it fails, mBridge stays null and every later call only logs.
            mBridge = mBridgeClass.getConstructor(Context.class, String.class, String.class, String.class)
                    .newInstance(ctx, content_pair_id, control_page_setting.getUrl(),
                            control_page_setting.getConfig().toString());
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "SeldaNixTvBridge(): can't create the bridge: " + e);
        }
    }

    public void disableSdkAutoUpdate() {
        call("disableSdkAutoUpdate");
    }

    public void startBridge(IBinder link_service) {
        call("startBridge", link_service);
    }

    public void setMainServiceBridge(MainServiceBridge main_service_bridge) {
        call("setMainServiceBridge", main_service_bridge);
    }

    public void endBridge() {
        call("endBridge");
    }

    public boolean isPhoneConnected() {
        // Null from any failed call reads as not connected.
        return Boolean.TRUE.equals(call("isPhoneConnected"));
    }

    public WebViewProxy createWebView(Activity host_activity) {
        Object web_view = call("createWebView", host_activity);
        // Null when there is no bridge, the call failed, or the bridge gave no view.
        return web_view == null ? null : new WebViewProxy(web_view);
    }

    public void addStringListener(String listen_string, SeldaNixTvBridgeClient.StringListener listener) {
        call("addStringListener", listen_string, listener);
    }

    public void setSensorListener(SeldaNixTvBridgeClient.SensorListener listener) {
        call("setSensorListener", listener);
    }

    public void setForceCloseActivityEventListener(SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener) {
        call("setForceCloseActivityEventListener", listener);
    }

    public void addPhoneConnectListener(SeldaNixTvBridgeClient.PhoneConnectListener listener) {
        call("addPhoneConnectListener", listener);
    }

    public void sendStringToPhone(String target_name, String message) {
        call("sendStringToPhone", target_name, message);
    }

    public void setKeyboardEventFlag(boolean enable) {
        // The Boolean is unboxed by Method.invoke to match a boolean parameter.
        call("setKeyboardEventFlag", enable);
    }

    public void setTouchEventFlag(boolean enable) {
        call("setTouchEventFlag", enable);
    }

    public void notifyActivityStateChange(int new_state) {
        call("notifyActivityStateChange", new_state);
    }

    public String getPhoneDevName() {
        Object name = call("getPhoneDevName");
        // "UNKNOWN" whenever the call yields nothing.
        return name == null ? "UNKNOWN" : (String) name;
    }

    public void setActivityReadyStatusDelayed() {
        call("setActivityReadyStatusDelayed");
    }

    public void notifyActivityReady() {
        call("notifyActivityReady");
    }

    public void indicateActivitySwitching() {
        call("indicateActivitySwitching");
    }

    public void indicateActivityShutDownWithoutCrash() {
        call("indicateActivityShutDownWithoutCrash");
    }

    public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting page_setting) {
        // The page setting goes over as URL and config text, the same way as at construction.
        call("changeControlPage", page_setting.getUrl(), page_setting.getConfig().toString());
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        call("indicateSwitchingToMainGame", time_ms_to_keep_launcher_control_url);
    }

    public void showPhoneIntroduce() {
        call("showPhoneIntroduce");
    }

    public void hidePhoneIntroduce() {
        call("hidePhoneIntroduce");
    }

    public void downloadFile(String settings_json, SeldaNixTvBridgeClient.DownloadStatusListener listener,
            boolean renew) {
        call("downloadFile", settings_json, listener, renew);
    }

    public void installWebFile(String settings_json, boolean renew) {
        call("installWebFile", settings_json, renew);
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        call("enableMultiPlayers", game_name, client_url, json_params);
    }

    public void disableMultiPlayers() {
        call("disableMultiPlayers");
    }

    /** Calls the bridge's method of that name and argument count; null when it can't. */
    private Object call(String name, Object... args) {
        if (mBridge == null) {
            Log.e(TAG, name + "(): the bridge is not created");
            return null;
        }
        for (Method method : mBridgeClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            try {
                Object[] bridge_args = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Each argument is fitted to its parameter type, so client listeners reach the
                    // dex as its own interfaces.
                    bridge_args[i] = adapt(args[i], types[i]);
                }
                return method.invoke(mBridge, bridge_args);
            } catch (IllegalAccessException e) {
                Log.e(TAG, name + "(): failed: " + e);
                return null;
            } catch (InvocationTargetException e) {
                Log.e(TAG, name + "(): failed: " + e);
                return null;
            }
        }
        Log.e(TAG, name + "(): the bridge has no such method");
        return null;
    }

    /** Hands a client listener over as the bridge's listener interface of the same methods. */
    private static Object adapt(final Object arg, Class<?> type) {
        if (arg == null || !type.isInterface() || type.isInstance(arg)) {
            return arg;
        }
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] method_args) throws Throwable {
                        // equals, hashCode and toString go to the listener itself.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(arg, method_args);
                        }
                        // Matched by name and the interface's parameter types, so listener
                        // parameters must be types that both loaders share. A missing method ends
                        // the bridge's call with an exception.
                        Method target = arg.getClass().getMethod(method.getName(), method.getParameterTypes());
                        // Needed when the listener's class is not public, e.g. an anonymous class
                        // in another package; otherwise invoke refuses access.
                        target.setAccessible(true);
                        try {
                            return target.invoke(arg, method_args);
                        } catch (InvocationTargetException e) {
                            // The bridge sees the listener's own exception rather than the
                            // reflection wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }
}
