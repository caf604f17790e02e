package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.dyload_base.base_utils.HttpDownloadEx;

/**
 * Downloads one URL to a file through HttpDownloadEx, calling back on the given Handler (the main
 * looper when none is given). The download starts in the constructor.
 */
public class HttpDownload {
    private static final String TAG = "HttpDownload";

    public interface StatusCallback {
        /** Percent done, from 0 to 100. */
        void onProgress(double percent);

        void onDone();

        /** error_code is one of HttpDownloadEx's REASON_* codes. */
        void onError(int error_code);
    }

    private final HttpDownloadEx mDownload;

    public HttpDownload(String url, String save_path, StatusCallback callback) {
        this(url, save_path, false, callback, null);
    }

    public HttpDownload(String url, String save_path, StatusCallback callback, Handler handler) {
        this(url, save_path, false, callback, handler);
    }

    /** With wait_for_done, the constructor returns only when the download has ended. */
    public HttpDownload(String url, String save_path, boolean wait_for_done,
            final StatusCallback callback, Handler handler) {
        // All three callbacks are posted to this handler rather than run on the download's own
        // thread; with no handler they run on the main thread.
        final Handler callback_handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        mDownload = new HttpDownloadEx(url, save_path, new HttpDownloadEx.StatusCallback() {
            @Override
            public void onDone(Object priv) {
                callback_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDone();
                    }
                });
            }

            @Override
            public void onProgress(Object priv, final long count, final long size) {
                callback_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A size of 0 or less means the length is unknown, and progress is
                        // reported as 0. For example, 512 of 2048 bytes gives 25.0.
                        callback.onProgress(size > 0 ? count * 100.0 / size : 0);
                    }
                });
            }

            @Override
            public void onError(Object priv, final int error_code, String response) {
                callback_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error_code);
                    }
                });
            }
        }, null);
        // When this runs on the handler's own thread, the posted callbacks can only run after the
        // constructor returns.
        if (wait_for_done) {
            mDownload.waitForDone();
        }
    }

    public void stopDownload() {
        mDownload.stopDownload();
    }
}
