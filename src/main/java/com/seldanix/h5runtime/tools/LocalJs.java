/*
 * Keeps two on-disk slots for an offline HTML page under /data/data/<package>/LocalPage/<name>/1
 * and /2. Each slot's folder, version and relative page path live in one JSON object, which is
 * persisted to SharedPreferences under the page name. Callers read the path and version of the
 * "available" slot. The first such read freezes slot swapping, so the folder a caller was given
 * stays current. doSoftwareUpdate runs on the manager's handler thread: it fetches <name>.cfg,
 * downloads <name>_<ver>.zip into the update slot, checks the md5, unzips, persists, and then
 * swaps slots if swapping is still allowed. reloadFromAssetIfNeeded extracts a bundled zip into
 * the available slot in the background, and the getters wait up to 10 s for it.
 */
package com.seldanix.h5runtime.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalJs {

    /**
     * onSuccess receives whether a newer page version exists; onError receives a numeric code and
     * a description.
     */
    public interface UpdateCallbacks {
        void onSuccess(boolean hasNewVersion);
        void onError(int error, String describ);
    }

    private Context mContext = null;
    private LocalJsManager mManager = null;
    /**
     * Used as the SharedPreferences key, as the folder name under LocalPage, and as the base of
     * the remote .cfg and .zip file names.
     */
    String mName = null;

    private static final String TAG = "LocalJs";
    private static final String DATA_FOLDER_NAME = "LocalPage";
    private static final String TAG_NAME = "name";
    /**
     * Each JSON key gets the slot number 1 or 2 appended, e.g. "lhp1" or "ver2".
     */
    private static final String TAG_LOCAL_HTML_PATH = "lhp";
    private static final String TAG_HTML_VERSION = "ver";
    private static final String TAG_PAGE_RELATIVE_PATH = "prp";
    /**
     * Guards mJson, both slot indexes and mForbiddenIndexChange.
     */
    private final Object mSlotStatusLock = new Object();

    /**
     * Set as a pair with mUpdateSlotIdx, one holding 1 and the other 2; a successful swap
     * exchanges them.
     */
    private int mAvailLatestIdx;
    private int mUpdateSlotIdx;
    private JSONObject mJson = null;
    /**
     * One-way flag: once any outside reader has seen slot status, a finished download no longer
     * switches the available slot.
     */
    private boolean mForbiddenIndexChange = false;

    /**
     * Number of asset extractions in flight; also serves as the monitor for waitAssetsExtract's
     * wait and the listener's notify.
     */
    private AtomicInteger mAssetLoaded = new AtomicInteger(0);
    private boolean mInExtracting = false;

    /**
     * Non-null exactly while an update runs; softwareUpdate rejects a second request while it is
     * set.
     */
    private softwareUpdateInfo mSoftwareUpdateInfo = null;
    /**
     * Bumped once per finished update, whether it succeeded or failed.
     */
    private AtomicInteger mUpdateFinishTimes = new AtomicInteger(0);

    // 从缓存的json_string 恢复；json_string 为空则不做初始化
    public LocalJs(Context context, LocalJsManager manager, String json_string, boolean from_cache) {
        mContext = context;
        mManager = manager;
        if (json_string != null) {
            try {
                mJson = new JSONObject(json_string);
                mName = mJson.getString(TAG_NAME);
                int version_slot1 = mJson.getInt(TAG_HTML_VERSION + 1);
                int version_slot2 = mJson.getInt(TAG_HTML_VERSION + 2);
                // The slot with the higher version is served, and a tie (including both -1) picks
                // slot 2. E.g. ver1=3 and ver2=5 make slot 2 available and slot 1 the update
                // target.
                if (version_slot1 > version_slot2) {
                    mAvailLatestIdx = 1;
                    mUpdateSlotIdx = 2;
                } else {
                    mAvailLatestIdx = 2;
                    mUpdateSlotIdx = 1;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Get item info failed, format error json_string=" + json_string);
                e.printStackTrace();
            }
        }
    }

    // 没有json_string，表明什么都没有，需要初始化，本实例为最新实例
    public LocalJs(Context context, LocalJsManager manager, String name) {
        mContext = context;
        mManager = manager;
        mName = name;
        // A fresh instance serves slot 1 and downloads into slot 2.
        mAvailLatestIdx = 1;
        mUpdateSlotIdx = 2;
        mJson = new JSONObject();
        try {
            mJson.put(TAG_NAME, name);
            for (int i = 1; i < 3; ++i) {
                // Same layout that downloadZip builds, so a downloaded slot lands in the folder
                // recorded here.
                String holder_path = "/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME + "/" + mName + "/" + i;
                mJson.put(TAG_LOCAL_HTML_PATH + i, holder_path);
                // -1 marks the slot as empty; isValid needs a version above 0.
                mJson.put(TAG_HTML_VERSION + i, -1);//表明无效
                mJson.put(TAG_PAGE_RELATIVE_PATH + i, "");//表明无效
            }
        } catch (JSONException e) {
            Log.e(TAG, "Init item info failed, format error");
            e.printStackTrace();
        }
    }

    /**
     * Get the local file url of the current html page.
     */
    public String getHtmlPath() {
        // Blocks until a pending asset extraction finishes (or times out) so the path reflects the
        // extracted version.
        if (mInExtracting) {
            waitAssetsExtract();
        }
        Log.i(TAG, "getHtmlPath(): enter");
        String path_string;
        // pay attention to deadlock
        synchronized (mSlotStatusLock) {
            // Exposing the slot freezes later swaps in verifyDownloadFile.
            onSlotStatusAccessFromOutside();
            try {
                // get concrete page in current folder
                String html_folder = mJson.getString(TAG_LOCAL_HTML_PATH + mAvailLatestIdx);
                // Builds <slot folder>/offline_html/<relative path>, e.g.
                // ".../LocalPage/home/1/offline_html/./index.html".
                String folder_path = html_folder + "/" + "offline_html" + "/" + mJson.getString(TAG_PAGE_RELATIVE_PATH + mAvailLatestIdx);
                if (folder_path.contains("/./")) {
                    // Every "/./" is collapsed, so the example above becomes
                    // ".../offline_html/index.html".
                    folder_path = folder_path.replace("/./", "/");
                }
                if (folder_path.contains("//")) {
                    // Collapses doubled slashes, e.g. a relative path starting with "/" would
                    // otherwise give "offline_html//index.html".
                    folder_path = folder_path.replace("//", "/");
                }
                Log.i(TAG, "getHtmlPath(): path=" + folder_path);
                // append urls prefix
                path_string = "file://" + folder_path;
            } catch (JSONException e) {
                path_string = null;
                Log.e(TAG, "getHtmlPath(): json error");
                e.printStackTrace();
            }
            return path_string;
        }
    }

    /**
     * Get the folder where the html resides.
     */
    public String getHtmlFolder() {
        if (mInExtracting) {
            waitAssetsExtract();
        }
        String folder_path;
        synchronized (mSlotStatusLock) {
            // Returns the slot's root folder, not its offline_html subfolder.
            onSlotStatusAccessFromOutside();
            folder_path = getHtmlFolderInternal(mAvailLatestIdx);
        }
        return folder_path;
    }

    /**
     * Get version of current available html.
     * Support multiple threads.
     * If this is not valid, -1 is returned.
     */
    public int getVersion() {
        if (mInExtracting) {
            waitAssetsExtract();
        }
        int version;
        synchronized (mSlotStatusLock) {
            onSlotStatusAccessFromOutside();
            // get version of the current index
            version = getVersionInternal(mAvailLatestIdx);
        }
        return version;
    }

    /**
     * Hands back the field itself, so later setVersion/setPagePath writes show through it; the
     * lock only covers reading the reference.
     */
    public JSONObject getJson() {
        JSONObject json = null;
        synchronized (mSlotStatusLock) {
            json = mJson;
        }
        return json;
    }

    public void doSoftwareUpdate(final String update_folder_url, final LocalJsManager.UpdateCallbacks callbacks) {
        if (update_folder_url == null) {
            Log.e(TAG, "doSoftwareUpdate(): update folder url is null");
            // reportUpdateError acts only if an update is already running; the caller's callbacks
            // get -666 directly in every case.
            reportUpdateError(-666, "update folder url is null", false);
            if (callbacks != null) {
                callbacks.onError(-666, "update folder url is null");
            }
            return;
        }
        final String final_folder_url;
        if (!update_folder_url.endsWith("/")) {
            final_folder_url = update_folder_url + "/";
        } else {
            final_folder_url = update_folder_url;
        }
        // The update, including the synchronous HTTP fetch in checkVersion, runs on the manager's
        // handler thread rather than the caller's.
        mManager.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                softwareUpdate(final_folder_url, callbacks);
            }
        });
    }

    /**
     * Returns true only when an extraction was started.
     */
    public boolean reloadFromAssetIfNeeded(final String cfg_asset_path, final String zip_asset_path) {
        boolean started = true;
        final Context context = mContext.getApplicationContext();
        // A missing or unparsable cfg gives -1, which never exceeds the current version (at least
        // -1), so nothing is extracted.
        final int version_in_asset = getVersionInAsset(context, cfg_asset_path);
        final String page_path = getPagePathInAsset(context, cfg_asset_path);
        int version_in_current;
        synchronized (mSlotStatusLock) {
            version_in_current = getVersionInternal(mAvailLatestIdx);
        }
        // 如果asset 中的大于当前的，则从asset 中解压到当前可用的页面目录
        if (version_in_asset > version_in_current) {
            final int extract_slot_idx;
            final String html_folder;
            synchronized (mSlotStatusLock) {
                // use current available idx
                extract_slot_idx = mAvailLatestIdx;
                html_folder = getHtmlFolderInternal(extract_slot_idx);
            }
            // Set before the async start so getters called meanwhile wait in waitAssetsExtract.
            mInExtracting = true;
            // Counted before extraction starts, so a waiter sees a positive count even if the
            // worker has not begun.
            mAssetLoaded.getAndIncrement();
            ZipExtractor.ExtractorListener listener = new ZipExtractor.ExtractorListener() {
                @Override
                public void onExtractDone(boolean success) {
                    // Metadata is written and persisted only on success; on failure the slot keeps
                    // its previous version and path.
                    if (success) {
                        setVersion(version_in_asset, extract_slot_idx);
                        setPagePath(page_path, extract_slot_idx);
                        updatePreference();
                        Log.i(TAG, "extract slot index is " + extract_slot_idx);
                    } else {
                        Log.e(TAG, "extractFromAssetIfNeed(): Load from asset failed");
                    }
                    // Decrement and notify under the same monitor the waiter holds; notify wakes
                    // one waiting thread once the count reaches 0.
                    synchronized(mAssetLoaded) {
                        int times = mAssetLoaded.decrementAndGet();
                        if (times == 0) {
                            mAssetLoaded.notify();
                        }
                    }
                }
            };
            String zip_name;
            // E.g. "page_%VERSION%.zip" with asset version 5 becomes "page_5.zip"; names without
            // the token are used as given.
            int version_location = zip_asset_path.indexOf("%VERSION%");
            if (version_location >= 0) {
                zip_name = zip_asset_path.replace("%VERSION%", "" + version_in_asset);
            } else {
                zip_name = zip_asset_path;
            }
            ZipExtractor.extractFileFromAssetsAsync(context, listener, zip_name, html_folder);
        } else {
            started = false;
        }
        return started;
    }

    public boolean isValid() {
        if (mInExtracting) {
            waitAssetsExtract();
        }
        // A version of 0 or -1 counts as invalid. Going through getVersion also marks the slot as
        // exposed, which freezes swapping.
        return getVersion() > 0;
    }

    public boolean isBootupUpdatingDone() {
        // True after any update finished, success or error.
        int finish_times = mUpdateFinishTimes.get();
        return finish_times > 0;
    }

    // use outer lock
    private String getHtmlFolderInternal(int idx_smallest) {
        String folder_path;
        try {
            // Caller must hold mSlotStatusLock; a missing key yields null.
            folder_path = mJson.getString(TAG_LOCAL_HTML_PATH + idx_smallest);
        } catch (JSONException e) {
            folder_path = null;
            e.printStackTrace();
        }
        return folder_path;
    }

    // use outer lock
    private int getVersionInternal(int idx_smallest) {
        int version;
        try {
            // Caller must hold mSlotStatusLock; a missing key yields -1.
            version = mJson.getInt(TAG_HTML_VERSION + idx_smallest);
        } catch (JSONException e) {
            version = -1;
            e.printStackTrace();
        }
        return version;
    }

    private void updatePreference() {
        // Runs on the handler thread: serializes under the lock, then writes outside it. apply()
        // stores the value asynchronously.
        mManager.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String json_string = null;
                synchronized (mSlotStatusLock) {
                    json_string = mJson.toString();
                }
                SharedPreferences prefs = mManager.getPrefs();
                Log.i(TAG, "updatePreference name=" + mName + " json=" + json_string);
                // Stored under mName, the same string the cache constructor later parses.
                prefs.edit().putString(mName, json_string).apply();
            }
        });
    }

    private void softwareUpdate(String update_folder_url, LocalJsManager.UpdateCallbacks callbacks) {
        if (mSoftwareUpdateInfo == null) {
            mSoftwareUpdateInfo = new softwareUpdateInfo();
            mSoftwareUpdateInfo.update_folder_url_ = update_folder_url;
            mSoftwareUpdateInfo.version_json_url_ = update_folder_url + mName + ".cfg";
            mSoftwareUpdateInfo.callbacks_ = callbacks;
            synchronized (mSlotStatusLock) {
                // The target slot is captured at start; verifyDownloadFile writes into and swaps
                // to this index.
                mSoftwareUpdateInfo.update_slot_idx_ = mUpdateSlotIdx;
            }
            boolean has_new_version = checkVersion(mSoftwareUpdateInfo.version_json_url_, mSoftwareUpdateInfo);
            if (has_new_version) {
                mSoftwareUpdateInfo.zip_url_ = update_folder_url + mName + "_" + mSoftwareUpdateInfo.new_version_ + ".zip";
                downloadZip(mSoftwareUpdateInfo.zip_url_, mSoftwareUpdateInfo);
            } else if (mSoftwareUpdateInfo != null) {
                reportUpdateSuccess(false);
            }
        } else if (callbacks != null) {
            // Code 111 rejects the new request and leaves the running update untouched.
            callbacks.onError(111, "update already be on the way...");
        }
    }

    final void reportUpdateError(int reason, final String describ) {
        // This overload also sends the description to the manager's remote error log.
        reportUpdateError(reason, describ, true);
    }

    private void reportUpdateError(int reason, final String describ, final boolean log_error) {
        // Does nothing when no update is running.
        if (mSoftwareUpdateInfo != null) {
            Log.i(TAG, "reportUpdateError(): reason=" + reason + " describ=" + describ);
            LocalJsManager.UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
            // Cleared before the callback runs, so a new doSoftwareUpdate posted from the callback
            // is accepted.
            mSoftwareUpdateInfo = null;
            // Counts toward isBootupUpdatingDone.
            mUpdateFinishTimes.incrementAndGet();
            if (callbacks != null) {
                callbacks.onError(reason, describ);
            }
            // The remote error log call runs on the main thread.
            mManager.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (log_error) {
                        logError(describ);
                    }
                }
            });
        }
    }

    private void reportUpdateSuccess(boolean has_new_version) {
        if (mSoftwareUpdateInfo != null) {
            Log.i(TAG, "reportUpdateSuccess(): has_new_version=" + has_new_version);
            LocalJsManager.UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
            // Cleared before the callback runs, as in reportUpdateError.
            mSoftwareUpdateInfo = null;
            mUpdateFinishTimes.incrementAndGet();
            if (callbacks != null) {
                callbacks.onSuccess(has_new_version);
            }
        }
    }

    private boolean checkVersion(final String version_json_url, final softwareUpdateInfo info) {
        boolean has_new_version = false;
        String version_string = null;
        try {
            version_string = HttpCommunication.getFileStringFromServer(version_json_url);
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e(TAG, "checkVersion(): http request ERROR");
        }
        Log.i(TAG, "JSON string=" + version_string);
        if (version_string != null) {
            JSONObject version_json;
            try {
                version_json = new JSONObject(version_string);
                int current_version_slot1;
                int current_version_slot2;
                synchronized (mSlotStatusLock) {
                    current_version_slot1 = mJson.getInt(TAG_HTML_VERSION + 1);
                    current_version_slot2 = mJson.getInt(TAG_HTML_VERSION + 2);
                }
                int service_version = version_json.getInt("ver");
                String md5 = version_json.getString("md5");
                // The server version must exceed both slots: with slots 3 and 5, server 5 means no
                // update and server 6 means an update. A missing "pagePath" throws before
                // has_new_version is set, so it is reported as an error.
                if ((service_version > current_version_slot1)
                        && (service_version > current_version_slot2)) {
                    // has a version
                    info.md5_ = md5;
                    info.new_version_ = service_version;
                    info.page_relative_path_ = version_json.getString("pagePath");
                    has_new_version = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "checkVersion(): JSON error");
                reportUpdateError(111, "get JSON data from version json failed, from url=" + version_json_url);
            }
        } else {
            // 网络错误，失败退出
            reportUpdateError(111, "get version json failed, from url=" + version_json_url);
        }
        return has_new_version;
    }

    private void downloadZip(final String zip_url, final softwareUpdateInfo info) {
        // Same path the fresh constructor records for this slot.
        String folder_path = "/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME + "/" + mName + "/" + info.update_slot_idx_;
        info.folder_path_ = folder_path;
        try {
            DiskIOUtils.createDir(folder_path);
        } catch (IOException e) {
            e.printStackTrace();
            // A folder that cannot be created ends the update with code 111.
            reportUpdateError(111, "create folder failed, path=" + folder_path);
            return;
        }
        HttpDownload.StatusCallback callbacks = new HttpDownload.StatusCallback() {
            @Override
            public void onProgress(double percent) {
                Log.i(TAG, "LocalJs name=" + mName + " download percent=" + percent);
            }

            @Override
            public void onDone() {
                verifyDownloadFile(info);
            }

            @Override
            public void onError(int error_code) {
                reportUpdateError(error_code, "httpDownload failed");
            }
        };
        // The downloader is kept in info so cancelUpdate can stop it; completion leads to
        // verifyDownloadFile and failure to reportUpdateError.
        info.downloader_ = new HttpDownload(zip_url, folder_path + "/cargo.zip", false, callbacks, mManager.getThreadHandler());
    }

    private void cancelUpdate() {
        // Drops the update state without invoking callbacks or counting a finish.
        if (mSoftwareUpdateInfo.downloader_ != null) {
            mSoftwareUpdateInfo.downloader_.stopDownload();
        }
        mSoftwareUpdateInfo = null;
    }

    final void verifyDownloadFile(softwareUpdateInfo info) {
        String zip_file_full_path = info.folder_path_ + "/" + "cargo.zip";
        final int update_slot;
        // The md5 must match the value from the remote cfg.
        if (!MathProxy.checkMd5sum(zip_file_full_path, info.md5_)) {
            reportUpdateError(111, "md5 check failed");
        } else if (!DiskIOUtils.unZipFile(zip_file_full_path, info.folder_path_ + "/")) {
            reportUpdateError(111, "unzip failed");
        } else {
            // The zip is deleted only after a successful unzip.
            DiskIOUtils.deleteFileOrDir(zip_file_full_path);
            update_slot = info.update_slot_idx_;
            setVersion(info.new_version_, update_slot);
            setPagePath(info.page_relative_path_, update_slot);
            // Persisted before the swap. The cache constructor serves the higher version, so after
            // a restart the new slot is served even if the swap below was blocked.
            updatePreference();
            // switch to the updated slot unless the current one is already in use
            synchronized (mSlotStatusLock) {
                // Swaps only if no outside reader has seen slot status yet.
                if (!mForbiddenIndexChange) {
                    Log.i(TAG, "verifyDownloadFile(): swap avail index");
                    mUpdateSlotIdx = mAvailLatestIdx;
                    mAvailLatestIdx = update_slot;
                } else {
                    Log.i(TAG, "verifyDownloadFile(): swap failed for locked");
                }
            }
            // Reports true even when the swap was blocked.
            reportUpdateSuccess(true);
        }
    }

    private int getVersionInAsset(Context ctx, final String cfg_asset_path) {
        // -1 when the asset is missing or lacks "ver".
        int version = -1;
        String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
        if (homepage_config == null) {
            Log.e(TAG, "No asset file while getting H5 page version from asset.");
        } else {
            JSONObject json;
            try {
                json = new JSONObject(homepage_config);
                version = json.getInt("ver");
            } catch (JSONException e) {
                Log.e(TAG, "getVersionInAsset(): JSON error");
            }
        }
        return version;
    }

    private String getPagePathInAsset(Context ctx, final String cfg_asset_path) {
        String page_path;
        String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
        if (homepage_config == null) {
            Log.e(TAG, "No asset file while getting H5 page version from asset.");
            // An empty path is returned on any failure.
            page_path = "";
        } else {
            JSONObject json;
            try {
                json = new JSONObject(homepage_config);
                page_path = json.getString("pagePath");
            } catch (JSONException e) {
                Log.e(TAG, "getPagePathInAsset(): JSON error");
                page_path = "";
            }
        }
        return page_path;
    }

    private void waitAssetsExtract() {
        synchronized(mAssetLoaded) {
            // Waits at most 10 s; a notify or the timeout ends the wait.
            if (mAssetLoaded.get() > 0) {
                try {
                    mAssetLoaded.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared regardless of outcome, so later getters skip the wait even if extraction is
            // still running.
            if (mInExtracting) {
                mInExtracting = false;
            }
        }
    }

    private void setVersion(int version, int slot_index) {
        synchronized (mSlotStatusLock) {
            try {
                // The slot number is appended to the key, e.g. slot 2 writes "ver2".
                mJson.put(TAG_HTML_VERSION + slot_index, version);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setVersion format error");
            }
        }
    }

    private void setPagePath(String page_path, int slot_index) {
        synchronized (mSlotStatusLock) {
            try {
                mJson.put(TAG_PAGE_RELATIVE_PATH + slot_index, page_path);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setPagePath format error");
            }
        }
    }

    private void logError(final String describ) {
        // Builds {"type":"updater","subType":"LocalJs"} as the log title.
        JSONObject title_json = new JSONObject();
        try {
            title_json.put("type", "updater");
            title_json.put("subType", "LocalJs");
        } catch (JSONException e) {
            Log.e(TAG, "logError(): JSON error");
        }
        mManager.logError(mName, title_json.toString(), describ);
    }

    private void onSlotStatusAccessFromOutside() {
        // Caller holds mSlotStatusLock; nothing in this class resets the flag.
        if (!mForbiddenIndexChange) {
            mForbiddenIndexChange = true;
        }
    }


    /**
     * Stand for a software update
     */
    class softwareUpdateInfo {
        public String update_folder_url_;
        public String version_json_url_;
        /**
         * Copied from mUpdateSlotIdx when the update starts.
         */
        public int update_slot_idx_;
        /**
         * Filled in by downloadZip; verifyDownloadFile reads cargo.zip from here.
         */
        public String folder_path_;
        public int new_version_;
        public String page_relative_path_;
        public String md5_;
        public String zip_url_;
        public HttpDownload downloader_;
        public LocalJsManager.UpdateCallbacks callbacks_;

        /**
         * Private constructor, so instances are created only inside LocalJs.
         */
        private softwareUpdateInfo() {}
    }
}
