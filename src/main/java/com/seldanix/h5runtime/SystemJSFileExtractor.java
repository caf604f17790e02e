/*
 * Unpacks a zipped raw resource into a subfolder of the app's data directory on a dedicated worker
 * thread. The work is skipped when a marker file shows that the current package version and update
 * time were already extracted. The constructor starts the worker and queues creation of the base
 * folder, so any extraction posted later runs after it. registerSubFolder should be called before
 * extractZipFile, because the subfolder is read on the worker when the task runs. The listener is
 * invoked on the worker thread, and close quits that thread.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.h5runtime.tools.ZipExtractor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/*
 * Extract a zipped raw resource to APP data dir, so APP can load the system js files
 */
public class SystemJSFileExtractor {

    private static final String TAG = "SystemJSFileExtractor";

    private Context mContext;
    private String mAlias;

    /**
     * Set on the worker thread by createBaseFolder to the asset_res folder under the app data
     * directory.
     */
    File mOutputDir = null;
    /**
     * Name of the marker file to create after a successful extraction; null when the existing
     * marker already matches.
     */
    String mTimeStampFile = null;

    private String mTargetFolder;

    private Handler mWorkThreadHandler = null;
    /**
     * Every task, including base folder creation and extraction, runs in order on this thread's
     * queue.
     */
    private HandlerThread mWorkThread;

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    ExtractorListener mListener;

    /**
     * Called from the worker thread, not the main thread.
     */
    public interface ExtractorListener {
        void onExtractDone(boolean is_success);
    }

    public SystemJSFileExtractor(Context ctx,
                                 String alias,
                                 ExtractorListener listener) {
        mContext = ctx;
        mListener = listener;
        if (alias != null) {
            mAlias = alias;
        } else {
            mAlias = "NONAME";
        }

        // The thread must be started before getLooper, which waits until the looper exists.
        mWorkThread = new HandlerThread("AssetsFileExtractor_worker");
        mWorkThread.start();
        mWorkThreadHandler = new Handler(mWorkThread.getLooper());

        // Posted first, so mOutputDir is set before any extraction task queued after construction
        // reads it.
        createBaseFolder();
    }

    public void registerSubFolder(String new_folders) {
        mTargetFolder = new_folders;
    }

    public void extractZipFile(final boolean close_when_finish , final int zip_file_id) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // A null result means the marker matches the installed package, so success is
                // reported without touching the files, and no marker is written.
                mTimeStampFile = checkResourceTimestamp();
                if (mTimeStampFile == null) {
                    reportExtractDone(true);
                    return;
                }

                //Extracting target folder
                if (mTargetFolder != null) {
                    String del_folder = mOutputDir.getPath() + "/" + mTargetFolder;
                    // Wipes the old subfolder so files that are absent from the new zip do not
                    // linger.
                    deleteFileOrDir(del_folder);// Clean old files
                } else {
                    Log.e(TAG,"extractFiles(): no target folder set, no clear old files");
                }

                try {
                    String write_path = mOutputDir.getPath() + "/" + mTargetFolder + "/";
                    DiskIOUtils.createDir(write_path);
                } catch (IOException e) {
                    Log.e(TAG,"createSubFolder(): create failed folder="+mTargetFolder);
                    e.printStackTrace();
                }

                if (!mOutputDir.exists()) {
                    if (!mOutputDir.mkdirs()) {
                        Log.e(TAG, "Unable to create resources directory!");
                        reportExtractDone(false);
                        return;
                    }
                }

                // chmod 755
                try {
                    // Only the base folder's permissions are changed; the subfolder and the
                    // extracted files are not touched here.
                    Runtime.getRuntime().exec("chmod 755 " + mOutputDir.getPath());
                } catch (IOException e) {
                    Log.e(TAG,"extractFiles(): Change right to 755 failed");
                }

                // Blocks the worker until the zip has been unpacked into the subfolder.
                ZipExtractor.extractFileFromRawSync(mContext, zip_file_id, mOutputDir.getPath() + "/" + mTargetFolder + "/");

                reportExtractDone(true);
                // close is posted to the main thread and runs after the listener has already
                // returned on the worker.
                if (close_when_finish) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                }
            }
        });
    }

    /**
     * Clearing the handler makes repeated calls do nothing; quit drops any tasks still queued on
     * the worker.
     */
    public void close() {
        if (mWorkThreadHandler != null) {
            mWorkThreadHandler = null;
            mWorkThread.quit();
        }
    }

    private void createBaseFolder() {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The path is only computed once; a later task reuses the same folder.
                if (mOutputDir == null) {
                    String data_dir = mContext.getApplicationInfo().dataDir;
                    mOutputDir = new File(data_dir + "/asset_res/");
                }

                if (!mOutputDir.exists()) {
                    mOutputDir.mkdirs();
                }
            }
        });
    }

    // Report when all files done in target folder
    private void reportExtractDone(boolean is_success) {

        Log.i(TAG,"Extract done time=" + System.currentTimeMillis());

        // With mAlias "systemJs", versionCode 12 and lastUpdateTime 5000, the empty marker
        // "assets_timestamp-systemJs-12-5000" is created, and the next run then sees it and skips
        // extraction.
        if (mTimeStampFile != null && is_success) {
            // Timestamp file name includes APP version
            try {
                new File(mOutputDir, mTimeStampFile).createNewFile();
            } catch (IOException e) {
                Log.e(TAG,"reportExtractDone(): Failed to write timestamp!");
            }
        }

        mListener.onExtractDone(is_success);
    }

    /**
     * Deletes every marker for this alias that does not match the current version and update time.
     * It returns the marker name to write, or null if extraction can be skipped. If the package
     * info cannot be read, it returns only the prefix, so extraction still runs.
     */
    private String checkResourceTimestamp() {
        if (mOutputDir == null) {
            return null; //Error
        }

        final String TIMESTAMP_PREFIX = "assets_timestamp-" + mAlias + "-";

        // Checking assets extracted or not
        PackageInfo pi;
        try {
            pi = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
            if (pi == null) {
                return TIMESTAMP_PREFIX; //Error
            }

        } catch (PackageManager.NameNotFoundException e1) {
            return TIMESTAMP_PREFIX; //Error
        }

        String expected_timestamp = TIMESTAMP_PREFIX + pi.versionCode + "-" + pi.lastUpdateTime;
        String[] children = mOutputDir.list(
                new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith(TIMESTAMP_PREFIX);
                    }
                });

        // Stamps of another version or update time are deleted, so the one written after this
        // extraction is left alone.
        for (String child : children) {
            if (!expected_timestamp.equals(child)) {
                new File(mOutputDir, child).delete();
            }
        }

        // Example: with no markers, or with only a stale one that was just deleted, the expected
        // name is returned. With exactly the matching marker present, null is returned.
        if (children.length != 1 || !expected_timestamp.equals(children[0]) ) {
            return expected_timestamp;
        }

        return null;// Already done
    }

    /**
     * Deletes depth-first, emptying each directory before deleting it, since a non-empty directory
     * cannot be deleted. Errors are logged and stop the rest of that call.
     */
    private void deleteFileOrDir(String dir_full_path) {
        File dir_or_file = new File(dir_full_path);

        try {
            if ( dir_or_file.isDirectory() ) {

                String files[] = dir_or_file.list();
                for (int i=0; i<files.length; i++) {
                    deleteFileOrDir(dir_full_path + "/" + files[i]);
                }
            }

            dir_or_file.delete();

        } catch (Exception e) {
            Log.e(TAG,"deleteFileOrDir() got error");
        }
    }
}
