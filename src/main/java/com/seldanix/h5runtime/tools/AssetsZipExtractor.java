/*
 * Unpacks a zip from the APK assets into a target folder on a new background thread each time. A
 * static map keyed by zip name keeps one extraction of a given zip active at a time. The target
 * folder is deleted and recreated first, then every entry is written below it. The listener gets
 * the result, and the map entry is then cleared on the main thread.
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

public class AssetsZipExtractor {
	static final private String TAG = "AssetsZipExtractor";
	static final private int DATA_BLOCK = 64 * 1024;
	Context mContext;
	ExtractorListener mListener;
	String mZipFileName = null;
	String mTargetFolder = null;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	int mFilesCnt = 0;
	
	/**
	 * A repeated request for a zip already in this map is logged and dropped, and its listener is
	 * never called.
	 */
	static Map<String, AssetsZipExtractor> sExtractorList = new HashMap<String, AssetsZipExtractor>();

	private AssetsZipExtractor(Context ctx, ExtractorListener listener, String zipFileName, String target_folder) {
		mContext = ctx;
		mListener = listener;
		mZipFileName = zipFileName;
		// The slash is appended because entry names are joined to this path by plain
		// concatenation.
		mTargetFolder = target_folder + "/";
	}
	
	public static void extractFile(Context ctx, ExtractorListener listener, String zipFileName, String target_folder) {
		AssetsZipExtractor extractor = sExtractorList.get(zipFileName);
		if (extractor != null) {
			Log.e(TAG, "extractFile(): already existed same extractor");
		} else {
			extractor = new AssetsZipExtractor(ctx, listener, zipFileName, target_folder);
			sExtractorList.put(zipFileName, extractor);
			extractor.extractFile();
		}
	}
	
	/*
	 * 
	 * private method
	 * 
	 */
	private void extractFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				purgeTargetFolder();
				boolean success = unzipFile();
				reportExtractDone(success);
			}
		}).start();
	}
	
	private boolean unzipFile() {
		boolean result = false;
		try {
			InputStream is = mContext.getAssets().open(mZipFileName);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				if (ze.isDirectory()) {
					File fmd = new File(mTargetFolder + filename);
					fmd.mkdirs();
					continue;
				}
				// Parent folders are made for each file, since an archive need not list its
				// directory entries before their files.
				new File(mTargetFolder + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(mTargetFolder + filename);
				int count;
				// Copies the current entry in 1024-byte chunks; read returns -1 at the end of that
				// entry, not of the archive.
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			is.close();
			zis.close();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "unzipFile(): unzip failed");
		}
		return result;
	}

	private void reportExtractDone(boolean isSuccess) {
		Log.i(TAG, "Extract done time=" + System.currentTimeMillis());
		
		mListener.onExtractDone(isSuccess);
		
		// The entry is removed only after the listener returns, so a request for the same zip made
		// from inside the listener is still dropped.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				sExtractorList.remove(mZipFileName);
			}
		});
	}
	
	private void purgeTargetFolder() {
		if (DiskIOUtils.isFileExist(mTargetFolder)) {
			DiskIOUtils.deleteFileOrDir(mTargetFolder);
		}
		try {
			DiskIOUtils.createDir(mTargetFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public interface ExtractorListener {
		public void onExtractDone(boolean isSuccess);
	};
}
