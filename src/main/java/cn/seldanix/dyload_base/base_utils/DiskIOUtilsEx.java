package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.File;

/**
 * File helpers of the updaters, beside DiskIOUtils.
 */
public class DiskIOUtilsEx {
	private static final String TAG = "DiskIOUtilsEx";

	public static boolean isFileReadable(String path) {
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	/** Moves from over to, replacing what was there. */
	public static boolean renameFile(String from, String to) {
		File target = new File(to);
		// An existing target is deleted first, since File.renameTo does not replace files on every
		// platform.
		if (target.exists() && !target.delete()) {
			Log.e(TAG, "renameFile(): can't replace " + to);
			return false;
		}
		return new File(from).renameTo(target);
	}
}
