/*
 * Copies a list of APK asset files into an "asset_res" folder under the app's data directory, on a
 * private worker thread. Before copying, it compares a stamp file built from the alias, version
 * code and last update time, and skips the work when the stamp already matches. A run may delete
 * and recreate the registered subfolders, copy each file in turn and count completions. It writes
 * the stamp only after a fully successful run, then tells the listener. Every task, including
 * setting the output folder, is queued on one worker looper, so the tasks run in the order they
 * were posted.
 */
package com.seldanix.h5runtime.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.PrivateConfig;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class AssetsFileExtractor {
	static final private String TAG = "AssetsFileExtractor";
	/**
	 * Each copy pass fills one 64 KiB buffer before it writes.
	 */
	static final private int DATA_BLOCK = 64 * 1024;
	Context mContext;
	ExtractorListener mListener;
	private String[] mTargetFolders;
	File mOutputDir = null;
	String mAlias;
	/**
	 * Holds the stamp name to create after success; null means no stamp is written.
	 */
	String mTimeStampFile = null;
	boolean mIsNewAssets = false;
	/**
	 * Counts the files still to report in the current run; onExtractSingleFileDone decrements it
	 * to zero.
	 */
	int mFilesCnt = 0;
	boolean mExtractFailed = false;
	private HandlerThread mWorkThread;
	private Handler mWorkThreadHandler = null;
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public AssetsFileExtractor(Context ctx, String alias, ExtractorListener listener) {
		mContext = ctx;
		mListener = listener;
		if (alias != null) {
			mAlias = alias;
		} else {
			mAlias = "NONAME";
		}
		mWorkThread = new HandlerThread(TAG + "_worker");
		mWorkThread.start();
		mWorkThreadHandler = new Handler(mWorkThread.getLooper());
		// The folder is set on the worker thread, so an extraction posted later to the same looper
		// finds mOutputDir already assigned.
		createBaseFolder();
	}
	
	/**
	 * An empty call keeps the folders set earlier, and the list must be set before the extraction
	 * task runs for clearing to use it.
	 */
	public void registerSubFolders(String ... newFolders) {
		if (newFolders.length > 0) {
			mTargetFolders = newFolders;
		}
	}
	
	public void extractFiles(final boolean autoClose, final String... fileNameList) {
		// With no files, start and done(true) run at once on the caller's thread, and no stamp is
		// checked or written.
		if (fileNameList.length <= 0) {
			reportExtractStart();
			reportExtractDone(true);
		} else {
			mWorkThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Returns null when the one stamp on disk matches this install; otherwise
					// returns the stamp to write after copying.
					mTimeStampFile = checkResourceTimestamp();
					if (mTimeStampFile == null) {
						// No need to extract assets
						reportExtractStart();
						reportExtractDone(true);
						return;
					}
					if (PrivateConfig.getConfig(mContext).needCleanupBrowserData()) {
						doBrowserDataCleanup();
					}
					// Step 1, Clear old files
					if (mTargetFolders != null) {
						// Each registered subfolder is removed completely, so no stale files from
						// an older asset set remain.
						for (int i = 0; i < mTargetFolders.length; i++) {
							deleteFileOrDir(mOutputDir.getPath() + "/" + mTargetFolders[i]);
						}
					} else {
						Log.e(TAG, "extractFiles(): no target folder set, no clear old files");
					}

					// Step 2, Make new directory
					if (mTargetFolders != null) {
						for (int i = 0; i < mTargetFolders.length; i++) {
							try {
								DiskIOUtils.createDir(mOutputDir.getPath() + "/" + mTargetFolders[i] + "/");
							} catch (IOException e) {
								Log.e(TAG, "createSubFolder(): create failed folder=" + mTargetFolders[i]);
								e.printStackTrace();
							}
						}
					}

					// Set before copying starts, so isNewAssets reports true even if a copy later
					// fails.
					mIsNewAssets = true;
					reportExtractStart();

					if (!mOutputDir.exists()) {
						if (!mOutputDir.mkdirs()) {
							Log.e(TAG, "Unable to create resources directory!");
							reportExtractDone(false);
							return;
						}
					}

					try {
						Runtime.getRuntime().exec("chmod 755 " + mOutputDir.getPath());
					} catch (IOException e) {
						Log.e(TAG, "extractFiles(): Change right to 755 failed");
					}

					// The count must be set before the loop, because each extractSingleFile call
					// decrements it and the last one triggers reportExtractDone.
					mFilesCnt = fileNameList.length;
					mExtractFailed = false;

					Log.w(TAG, "extractFiles(): do extract files cnt=" + mFilesCnt);
					for (int i = 0; i < fileNameList.length; i++) {
						extractSingleFile(fileNameList[i]);
					}

					if (autoClose) {
						// close is posted to the main thread, so the worker is only asked to quit
						// after this task has returned.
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
	}
	
	/**
	 * After this, handler and thread are gone, so extractFiles with a non-empty list cannot be
	 * called again.
	 */
	public void close() {
		if (mWorkThreadHandler != null) {
			mWorkThreadHandler = null;
			mWorkThread.quit();
		}
	}
	
	public boolean isNewAssets() {
		return mIsNewAssets;
	}
	
	private void extractSingleFile(String fileName) {
		String file_full_path = mOutputDir.getPath() + "/" + fileName;
		long extract_start_time = System.currentTimeMillis();
		try {
			File outFile = new File(file_full_path);
			FileOutputStream fos = new FileOutputStream(outFile);
			InputStream is = mContext.getAssets().open(fileName);

			boolean end = false;
			// Reads until the buffer is full or the stream ends; a 150 KiB asset is written as
			// 65536, 65536 and 22528 bytes.
			while (!end) {
				int len = 0;
				int read_len = 0;
				byte [] b = new byte[DATA_BLOCK];

				while (len < DATA_BLOCK) {
					read_len = is.read(b, len, DATA_BLOCK-len);
					if (read_len == -1) {
						end = true;
						break;
					}
					len = len + read_len;
				}
				// If the size is an exact multiple of 64 KiB, the last pass writes zero bytes,
				// which is harmless.
				fos.write(b, 0, len);	
			}			
			fos.close();
			is.close();
		} catch (java.io.IOException e) {
			Log.e(TAG, "==>DevDebug:LoadHomePage IO error ");
			e.printStackTrace();
			// A failed file still falls through to chmod and the done count, so the run finishes
			// and reports failure instead of stalling.
			mExtractFailed = true;
		} catch (Exception e2) {
			Log.e(TAG, "==>DevDebug:LoadHomePage lang error ");
			mExtractFailed = true;
		}
		
		try {
			Runtime.getRuntime().exec("chmod 755 " + file_full_path);
		} catch (IOException e) {
			Log.e(TAG, "extractSingleFile(): Change right to 755 failed");
		}
		Log.d(TAG, "Extract file path=" + file_full_path + " use_time(ms)=" + (System.currentTimeMillis() - extract_start_time));
        onExtractSingleFileDone(fileName);
	}
	
	private void createBaseFolder() {
		mWorkThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOutputDir == null) {
					String appPackagePath = mContext.getApplicationInfo().dataDir;
					mOutputDir = new File(appPackagePath + "/asset_res/");
				}
				if (!mOutputDir.exists()) {
					mOutputDir.mkdirs();
				}
			}
		});
	}
	
	private void onExtractSingleFileDone(String fileName) {
        // Logs a call when no files are pending.
        if (mFilesCnt == 0) {
            Log.e(TAG, "reportEtractSingleFileDone(): mFilesCnt is already zero!");
        } else {
            mFilesCnt--;
            if (mFilesCnt == 0) {
                reportExtractDone(!mExtractFailed);
            }
        }
	}
	
	private void reportExtractDone(boolean isSuccess) {
		Log.i(TAG, "Extract done time=" + System.currentTimeMillis());
		
		// A stamp is written only on success, so a failed run is repeated on the next launch.
		if (mTimeStampFile != null && isSuccess) {
			// Extract assets successfully, create timestamp file
			try {
				File timestamp_file = new File(mOutputDir, mTimeStampFile);
				timestamp_file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "reportExtractDone(): Failed to write timestamp!");
			}
		}
		
		mListener.onExtractDone(isSuccess);
	}
	
	private void reportExtractStart() {
		Log.i(TAG, "Extract start time=" + System.currentTimeMillis());
		mListener.onExtractStart();
	}
	
	private String checkResourceTimestamp() {
		final String TIMESTAMP_PREFIX;
		if (mOutputDir == null) {
			return null;
		}
		
		TIMESTAMP_PREFIX = "assets_timestamp-" + mAlias + "-";
		PackageInfo pkgInfo;
		try {
			pkgInfo = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
			if (pkgInfo == null) {
				// Without package info the bare prefix is the stamp, so it never depends on
				// version data.
				return TIMESTAMP_PREFIX;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return TIMESTAMP_PREFIX;
		}
		// For alias "game", versionCode 12 and lastUpdateTime 1000, this gives
		// "assets_timestamp-game-12-1000".
		String expectedTimestamp = TIMESTAMP_PREFIX + pkgInfo.versionCode + "-" + pkgInfo.lastUpdateTime;
		
		// check timestamp
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(TIMESTAMP_PREFIX);
			}
		};
		String[] files = mOutputDir.list(filter);
		// Stamps of another version or update time are deleted, so the one written after this
		// extraction is left alone.
		for (String file : files) {
			if (!expectedTimestamp.equals(file)) {
				new File(mOutputDir, file).delete();
			}
		}
		// Null is returned only when exactly one stamp is listed and it equals the expected name;
		// zero or several stamps force a re-extract.
		if (files.length != 1) {
			// Failed to find timestamp of old assets, so (re-)extract assets
			return expectedTimestamp;
		} else if (!expectedTimestamp.equals(files[0]) ) {
			return expectedTimestamp;
		}
		return null;
	}

	/**
	 * Children are removed first, because File.delete fails on a directory that is not empty.
	 */
	private void deleteFileOrDir(String dirFullPath) {
		File dirOrFile = new File(dirFullPath);
		try {
			if (dirOrFile.isDirectory()) {
				String[] alist = dirOrFile.list();
				for (int i = 0; i < alist.length; i++) {
					deleteFileOrDir(dirFullPath + "/" + alist[i]);
				}
			}
			dirOrFile.delete();
		} catch (Exception e) {
			Log.e(TAG, "deleteFileOrDir() got error");
		}
	}
	
	/**
	 * Removes a browser cache folder and an "advertising" folder under the data directory, only
	 * when PrivateConfig asks for cleanup.
	 */
	private void doBrowserDataCleanup() {
		String appPackagePath = mContext.getApplicationInfo().dataDir;
		deleteFileOrDir(appPackagePath + "/app_content_shell/content_shell/Cache");
		deleteFileOrDir(appPackagePath + "/advertising/");
	}

	public interface ExtractorListener {
		public void onExtractStart();
		public void onExtractDone(boolean isSuccess);
	};
}
