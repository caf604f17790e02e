package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.process_utils.HttpDownload;

import java.io.File;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloads that pages start. Each goes to the app's download folder and is kept in the
 * preferences, so that one cut off by the end of the app starts again at the next start. While the
 * notices are on, the page hears of each download's progress through
 * iframe_page_cast_.contentWindow.onDownloadStatus(status).
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String PREFS_FILE = "download_manager";
    private static final String PREFS_DOWNLOADS = "downloads";

    private final TvMainActivity mTvMainActivity;
    private final ContentViewProxy mContentViewProxy;
    private final JSONArray mDownloads = new JSONArray();
    private boolean mNotify = true;

    public DownloadManager(TvMainActivity activity, ContentViewProxy content_view_proxy) {
        mTvMainActivity = activity;
        mContentViewProxy = content_view_proxy;
    }

    public void downloadFile(String download_url, String origin_download_url, String suggest_name,
            String mime_type, long total_size_bytes) {
        String name = suggest_name != null && !suggest_name.isEmpty() ? suggest_name
                : Uri.parse(download_url).getLastPathSegment();
        File folder = new File(mTvMainActivity.getActualActivity().getFilesDir(), "download");
        folder.mkdirs();
        JSONObject download = new JSONObject();
        try {
            download.put("url", download_url);
            download.put("origin_url", origin_download_url);
            download.put("mime_type", mime_type);
            download.put("size", total_size_bytes);
            // Two downloads of the same name share one path.
            download.put("path", new File(folder, name == null ? "download" : name).getPath());
            download.put("status", "downloading");
        } catch (JSONException e) {
            Log.e(TAG, "downloadFile(): JSON error");
            return;
        }
        // Kept with status "downloading" before it starts, so one cut off at the end of the
        // process starts again on restore.
        mDownloads.put(download);
        save();
        // A new download turns notices back on.
        mNotify = true;
        start(download);
    }

    /** Takes the downloads of earlier starts; those that were cut off start again. */
    public void restoreDownloadList() {
        try {
            // No kept list reads as "[]". Entries are appended to the current list.
            JSONArray saved = new JSONArray(prefs().getString(PREFS_DOWNLOADS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject download = saved.getJSONObject(i);
                mDownloads.put(download);
                // An entry without a status stops the rest of the restore; the entries before it
                // stay.
                if ("downloading".equals(download.getString("status"))) {
                    start(download);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "restoreDownloadList(): the kept list is not JSON");
        }
    }

    /** The downloads kept, each with its url, path and status, as a JSON string. */
    @JavascriptInterface
    public String getDownloadList() {
        return mDownloads.toString();
    }

    public void setDownloadNotify(boolean notify) {
        mNotify = notify;
    }

    private void start(final JSONObject download) {
        new HttpDownload(download.optString("url"), download.optString("path"), new HttpDownload.StatusCallback() {
            @Override
            public void onProgress(double percent) {
                notifyPage(download, percent);
            }

            @Override
            public void onDone() {
                finish(download, "done");
            }

            @Override
            public void onError(int error_code) {
                finish(download, "failed");
            }
        });
    }

    private void finish(JSONObject download, String status) {
        try {
            // This is the same object held in mDownloads, so the list and the kept copy show the
            // new status.
            download.put("status", status);
        } catch (JSONException e) {
            Log.e(TAG, "finish(): JSON error");
        }
        save();
        // Percent 100 means done, and -1 means failed.
        notifyPage(download, "done".equals(status) ? 100 : -1);
    }

    private void notifyPage(JSONObject download, double percent) {
        if (!mNotify) {
            return;
        }
        JSONObject status = new JSONObject();
        try {
            status.put("url", download.getString("url"));
            // The status is the stored one, so progress reports say "downloading".
            status.put("status", download.getString("status"));
            status.put("percent", percent);
        } catch (JSONException e) {
            return;
        }
        mContentViewProxy.evaluateJavaScript(
                "try{iframe_page_cast_.contentWindow.onDownloadStatus(" + status + ");}catch(e){}");
    }

    private void save() {
        // apply writes in the background.
        prefs().edit().putString(PREFS_DOWNLOADS, mDownloads.toString()).apply();
    }

    private SharedPreferences prefs() {
        return mTvMainActivity.getActualActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
