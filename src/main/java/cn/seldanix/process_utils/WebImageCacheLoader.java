package cn.seldanix.process_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpDownloadEx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads an image once into the app's cache and hands its bitmap (null on failure) to the
 * callback on the main thread.
 */
public class WebImageCacheLoader {
    private static final String TAG = "WebImageCacheLoader";

    public interface OnLoadCallback {
        void onLoad(String image_url, Bitmap bitmap);
    }

    /**
     * One loader per process. It holds the application context, so no activity is kept alive by
     * it.
     */
    private static WebImageCacheLoader sInstance = null;
    private final File mCacheDir;
    private final Handler mWorkThreadHandler;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private WebImageCacheLoader(Context context) {
        mCacheDir = new File(context.getCacheDir(), "web_image_cache");
        HandlerThread work_thread = new HandlerThread("web_image_cache");
        work_thread.start();
        mWorkThreadHandler = new Handler(work_thread.getLooper());
    }

    public static synchronized WebImageCacheLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WebImageCacheLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Loads run one at a time on the single work thread. The callback always runs on the main
     * thread, with a null bitmap on any failure.
     */
    public void LoadImage(final String image_url, final OnLoadCallback callback) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadCached(image_url);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoad(image_url, bitmap);
                    }
                });
            }
        });
    }

    private Bitmap loadCached(String image_url) {
        // A null url gives a null bitmap without touching the cache.
        if (image_url == null) {
            return null;
        }
        File cached = new File(mCacheDir, cacheName(image_url));
        if (!cached.exists()) {
            mCacheDir.mkdirs();
            // The download goes to a ".part" file and is renamed only on success, so a
            // half-written file never passes the exists() check above.
            File part = new File(mCacheDir, cached.getName() + ".part");
            int result = new HttpDownloadEx(image_url, part.getPath(), null, null).waitForDone();
            if (result != HttpDownloadEx.REASON_no_error || !part.renameTo(cached)) {
                Log.e(TAG, "LoadImage(): download failed, url=" + image_url);
                part.delete();
                return null;
            }
        }
        // A cached file that does not decode gives null on every load; it is not removed.
        return BitmapFactory.decodeFile(cached.getPath());
    }

    /**
     * The name is 32 lowercase hex digits, two per MD5 byte; "& 0xff" keeps a negative byte from
     * printing as ffffffxx.
     */
    private static String cacheName(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback only. Distinct urls may share this shorter name and so share a cached file.
            return Integer.toHexString(url.hashCode());
        }
    }
}
