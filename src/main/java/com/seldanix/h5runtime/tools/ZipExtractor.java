/*
 * Unpacks a zip read from app assets or a raw resource into a target folder, which is deleted and
 * recreated first. The static map holds one extractor per source tag, and a second request for a
 * tag still registered is logged and dropped. The entry is removed by a task posted to the main
 * thread after completion is reported. The async calls work on a new thread and notify the
 * listener there; the sync call works on the caller's thread with no listener.
 */
package com.seldanix.h5runtime.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    // zip extract
    public interface ExtractorListener {
        public void onExtractDone(boolean is_success);
    }
    private static final String TAG = "AssetsZipExtractor";
    private static final int DATA_BLOCK = 0x10000;
    ExtractorListener mListener;
    /**
     * A plain HashMap read and written without a lock; removals always happen on the main thread.
     */
    static Map<String, ZipExtractor> sExtractorList = new HashMap<String, ZipExtractor>();
    String mZipFileTag = null;
    InputStream mZipFileInput = null;
    String mTargetFolder = null;
    private Handler mMainThreadHandler;
    int mFilesCnt = 0;

    private ZipExtractor(ExtractorListener listener, String zip_file_tag, InputStream zip_file_input, String target_folder) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
        mZipFileTag = zip_file_tag;
        mZipFileInput = zip_file_input;
        // The trailing slash lets entry names be appended directly, as folder "/data/x" plus entry
        // "a/b.js" gives "/data/x/a/b.js".
        mTargetFolder = target_folder+"/";
    }
    public static void extractFileFromAssetsAsync(Context ctx, ExtractorListener listener, String zip_file_name, String target_folder) {
        // The asset name is the tag, so the same asset requested for a different target folder
        // still counts as a duplicate.
        ZipExtractor extractor = sExtractorList.get(zip_file_name);
        if (extractor!=null) {
            Log.e(TAG, "extractFileFromAssets(): already existed same extractor");
            return;
        }
        InputStream is = null;
        try {
            is = ctx.getAssets().open(zip_file_name);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "extractFileFromAssets(): not found from assets: " + zip_file_name);
            return;
        }
        ZipExtractor new_extractor = new ZipExtractor(listener, zip_file_name, is, target_folder);
        sExtractorList.put(zip_file_name, new_extractor);
        new_extractor.extractFileAsync();
    }
    public static void extractFileFromRawAsync(Context ctx, ExtractorListener listener, int zip_file_id, String target_folder) {
        // Raw resources are tagged by their id in hex, so 0x7f060001 becomes "7f060001".
        String zipfile_tag = Integer.toHexString(zip_file_id);
        ZipExtractor extractor = sExtractorList.get(zipfile_tag);
        if (extractor!=null) {
            Log.e(TAG, "extractFileFromRaw(): already existed same extractor");
            return;
        }
        InputStream is = null;
        try {
            is = ctx.getResources().openRawResource(zip_file_id);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "extractFileFromRaw(): not found from raw: " + Integer.toHexString(zip_file_id));
            return;
        }
        ZipExtractor new_extractor = new ZipExtractor(listener, zipfile_tag, is, target_folder);
        sExtractorList.put(zipfile_tag, new_extractor);
        new_extractor.extractFileAsync();
    }
    public static void extractFileFromRawSync(Context ctx, int zip_file_id, String target_folder) {
        String zipfile_tag = Integer.toHexString(zip_file_id);
        ZipExtractor extractor = sExtractorList.get(zipfile_tag);
        if (extractor!=null) {
            Log.e(TAG, "extractFileFromRaw(): already existed same extractor");
            return;
        }
        InputStream is = null;
        try {
            is = ctx.getResources().openRawResource(zip_file_id);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "extractFileFromRaw(): not found from raw: " + Integer.toHexString(zip_file_id));
            return;
        }
        ZipExtractor new_extractor = new ZipExtractor(null, zipfile_tag, is, target_folder);
        sExtractorList.put(zipfile_tag, new_extractor);
        // Runs on the caller's thread, but the tag stays registered until the main thread handles
        // the posted removal; when called from the main thread, that happens after this method
        // returns.
        new_extractor.extractFileSync();
    }
    private void extractFileAsync() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                purgeTargetFolder();
                boolean is_success = unzipFile();
                reportExtractDone(is_success);
            }
        })).start();
    }
    private void extractFileSync() {
        // Purging first removes files of an earlier extraction before writing; on a failed unzip
        // the folder is left holding whatever entries were written.
        purgeTargetFolder();
        boolean is_success = unzipFile();
        reportExtractDone(is_success);
    }
    private boolean unzipFile() {
        try  {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(mZipFileInput));          
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Directory entries only create folders; file entries below also create their
                // parents, since a zip need not list directories before their files.
                if (ze.isDirectory()) {
                    File  fmd = new File(mTargetFolder + filename);
                    fmd.mkdirs();
                    continue;
                }
                new File(mTargetFolder + filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(mTargetFolder + filename);           
                // Copies each entry in 1024-byte chunks; read returns -1 at the end of the current
                // entry, not the whole archive.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);             
                }
                fout.close();               
                zis.closeEntry();
            }
            mZipFileInput.close();
            zis.close();
        } catch(IOException e) {
            e.printStackTrace();
            Log.e(TAG, "unzipFile(): unzip failed");
            return false;
        }
        return true;
    }
    private void reportExtractDone(final boolean is_success) {
        Log.i(TAG, "Extract done time=" + System.currentTimeMillis());
        if (mListener!=null) {
            mListener.onExtractDone(is_success);
        }
        // Removal is posted to the main thread, so a new request for the same tag made before that
        // task runs is still rejected.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sExtractorList.remove(mZipFileTag);
            }
        });
    }
    private void purgeTargetFolder() {
        // A failure to recreate the folder is only printed; unzipFile then creates the directories
        // each entry needs by itself.
        if (DiskIOUtils.isFileExist(mTargetFolder)) {
            DiskIOUtils.deleteFileOrDir(mTargetFolder);
        }
        try {
            DiskIOUtils.createDir(mTargetFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
