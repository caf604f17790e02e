/*
 * Keeps a name-keyed map of LocalJs items, built lazily from the "local_js_manager" shared
 * preferences, and exposes it to page JavaScript and to native callers. Every lookup first calls
 * ensureItemsLoaded and runs under one static lock. All instances in the process therefore
 * serialize on that lock, and getItemListLocker hands it to other code. Items also receive this
 * manager, which supplies the worker and main-thread handlers, the preferences, parser tokens from
 * the content view and error reporting to the status listener.
 */
package com.seldanix.h5runtime.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;

public class LocalJsManager {

    private static final String TAG = "LocalJsManager";
    public interface StatusListener {
        public void onError(String func_name, String error_describe, String describe_detail);
    }
    public interface UpdateCallbacks {
        public void onSuccess(boolean is_new_version);
        public void onError(int reason, String describe);
    }
    private Context mContext = null;
    private ContentViewProxy mContentView = null;
    private StatusListener mStatusListener;
    private SharedPreferences mPrefs = null;
    private Map<String, LocalJs> mLoadedItems = null;
    private static final Object sItemslistLock = new Object();
    private Handler mWorkerThreadHandler = null;
    private Handler mMainThreadHandler;
    private HandlerThread mWorkerThread;

    /**
     * The worker thread is started here and is not quit anywhere in this class, so its handler is
     * usable as soon as the constructor returns.
     */
    public LocalJsManager(Context c, StatusListener status_listener) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mContext = c;
        mStatusListener = status_listener;
        mWorkerThread = new HandlerThread("local_js_manager");
        mWorkerThread.start();
        mWorkerThreadHandler = new Handler(mWorkerThread.getLooper());
    }
    /**
     * May be null or set later; getContentViewProxy callers, getParserToken and
     * EvaluateJsCallbacks all check for null at call time.
     */
    public void setContentViewProxy(ContentViewProxy content_view_proxy) {
        mContentView = content_view_proxy;
    }
    ContentViewProxy getContentViewProxy() {
        return mContentView;
    }
    @JavascriptInterface
    public String getList() {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            String[] key_list = mLoadedItems.keySet().toArray(new String[0]);
            JSONArray json_array = new JSONArray();
            for (int i=0; i<key_list.length; i++) {
                json_array.put(mLoadedItems.get(key_list[i]).getJson());
            }
            return json_array.toString();
        }
    }
    @JavascriptInterface
    public String getItemJson(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            // A missing name yields the empty object string, whereas getHtmlPath and getHtmlFolder
            // return null for one.
            return (local_js!=null? local_js.getJson().toString() : "{}");
        }
    }
    @JavascriptInterface
    public String getHtmlPath(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            return (local_js!=null? local_js.getHtmlPath() : null);
        }
    }
    @JavascriptInterface
    public String getHtmlFolder(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            return (local_js!=null? local_js.getHtmlFolder() : null);
        }
    }
    @JavascriptInterface
    public int getVersion(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            // -1 marks a name with no item; PageUpdater caches this value on its first getVersion
            // call.
            return (local_js!=null? local_js.getVersion() : -1);
        }
    }
    @JavascriptInterface
    public void softwareUpdate(String name, String update_folder_url, UpdateCallbacks update_callbacks) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            // An unknown name gets a fresh item registered before the update starts, so it stays
            // in the map and in getList whether or not the update succeeds.
            if (local_js==null) {
                // handle not-exist item
                local_js = new LocalJs(mContext, this, name);
                mLoadedItems.put(name, local_js);
            }
            // The update call runs while the static lock is held, so lookups on any manager wait
            // until it returns.
            local_js.doSoftwareUpdate(update_folder_url, update_callbacks);
        }
    }
    public boolean loadFromAsset(String name, String cfg_asset_path, String zip_asset_path, boolean force_override) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            // Dropping the entry forces a brand-new item below and discards the loaded state for
            // this name; without the flag an existing item is reused. The result is whatever
            // reloadFromAssetIfNeeded reports.
            if (force_override) {
                mLoadedItems.remove(name);
            }
            LocalJs local_js = mLoadedItems.get(name);
            if (local_js==null) { // item not exist or need to override
                local_js = new LocalJs(mContext, this, name);
                mLoadedItems.put(name, local_js);
            }
            return local_js.reloadFromAssetIfNeeded(cfg_asset_path, zip_asset_path);
        }
    }
    public boolean isValid(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            return local_js==null? false : local_js.isValid();
        }
    }
    public boolean isBootupUpdatingDone(String name) {
        synchronized(sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            return local_js==null? false : local_js.isBootupUpdatingDone();
        }
    }
    public Handler getThreadHandler() {
        return mWorkerThreadHandler;
    }
    public Handler getMainThreadHandler() {
        return mMainThreadHandler;
    }
    public Object getItemListLocker() {
        return sItemslistLock;
    }
    public SharedPreferences getPrefs() {
        // Opened on first use and kept; ensureItemsLoaded reads every entry of this file.
        if (mPrefs==null) {
            mPrefs = mContext.getSharedPreferences("local_js_manager", Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    /**
     * Returns null until a content view proxy is set.
     */
    public String getParserToken(String src) {
        return mContentView!=null? mContentView.getParserToken(src) : null;
    }
    public void logError(String name, String describ1, String describ2) {
        if (mStatusListener!=null) {
            mStatusListener.onError(name, describ1, describ2);
        }
    }

    private void ensureItemsLoaded() {
        // Runs once per manager. Each preference key becomes an item name, and its value is passed
        // to the four-argument LocalJs constructor with true; a non-String value makes the cast
        // throw. Later changes to the preferences are not reread here.
        if (mLoadedItems==null) {
            Map<String,LocalJs> items_map = new HashMap<String,LocalJs>();
            Map<String,?> pref_map = getPrefs().getAll();
            Object[] key_list = pref_map.keySet().toArray();
            for (int i=0; i<key_list.length; i++) {
                String name = (String)key_list[i];
                LocalJs item = new LocalJs(mContext, this, (String)pref_map.get(name), true);
                items_map.put(name, item);
            }
            mLoadedItems = items_map;
        }
    }
}
