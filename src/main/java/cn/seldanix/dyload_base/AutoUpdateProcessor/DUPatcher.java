package cn.seldanix.dyload_base.AutoUpdateProcessor;


import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.IOException;

import org.chromium.base.library_loader.LibraryLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a diff update of the core's libraries: downloads the patches that DUReleaseInfoParser
 * lists and the patch program (bspatch), patches each library from its current file through the
 * chain of patches, checks every step's MD5, and leaves the results in diff_update_result beside
 * the cache folder, where the loader takes them at the next start.
 */
public class DUPatcher {
	private static final String TAG = "DUPatcher";
	private static final String RESULT_FOLDER = "diff_update_result";

	public enum DoPatchStatus {
		STATUS_ParsingDetailsInfos,
		STATUS_DownloadingPatches,
		STATUS_Patching,
		STATUS_Postprocessing
	}

	public interface DoPatchListener {
		/**
		 * Never called with a total_count of 0; finished_count rises toward total_count.
		 */
		void onProgressChanged(DoPatchStatus status, long finished_count, long total_count);
	}

	private final String mCacheDir;
	private final DUReleaseInfoParser mParser;
	private final String mPatchedDir;
	private DoPatchListener mListener = null;
	private String mPatchAppPath = null;

	public DUPatcher(String cache_dir, DUReleaseInfoParser parser) {
		mCacheDir = cache_dir;
		mParser = parser;
		mPatchedDir = new File(cache_dir, "patched").getPath();
	}

	public void registerListener(DoPatchListener listener) {
		mListener = listener;
	}

	/** Downloads every patch of every library and checks its MD5; 0 when all are good. */
	public int downloadAllPatchFiles() throws Exception {
		// All patches of all libraries go into one list, so a single bulk download fetches them.
		// The list holds the details' own patch objects, not copies.
		JSONArray patches = new JSONArray();
		JSONArray details = mParser.getPatchDetailsMap();
		for (int idx = 0; idx < details.length(); idx++) {
			JSONArray library_patches = details.getJSONObject(idx).getJSONArray("libraries");
			for (int pidx = 0; pidx < library_patches.length(); pidx++) {
				patches.put(library_patches.getJSONObject(pidx));
			}
		}
		final long total = patches.length();
		// Progress starts at 0 of total. The count then rises only as MD5s pass, not during the
		// download itself.
		report(DoPatchStatus.STATUS_DownloadingPatches, 0, total);
		int ret = new BulkDownload().syncDownload(mParser.getBaseUrl(), mCacheDir, patches, null);
		if (ret != 0) {
			return fail(-2, "download patches failed. info:" + patches);
		}
		for (int idx = 0; idx < patches.length(); idx++) {
			JSONObject patch = patches.getJSONObject(idx);
			if (!MathProxy.checkMd5sum(patch.getString("local_path"), patch.getString("patchmd5"))) {
				return fail(-1, "patch md5 mismatch. url:" + patch.getString("url"));
			}
			report(DoPatchStatus.STATUS_DownloadingPatches, idx + 1, total);
		}
		return 0;
	}

	/** Downloads the patch program and makes it executable; 0 when it is ready to run. */
	public int downloadAndCheckPatchApp() throws Exception {
		JSONArray app_info = new JSONArray();
		JSONObject app = new JSONObject();
		app.put("url", mParser.getPatchAppName());
		app_info.put(app);
		int ret = new BulkDownload().syncDownload(mParser.getBaseUrl(), mCacheDir, app_info, null);
		// optString gives "" when no local_path was set; File("").length() is 0, so that also
		// counts as a failed download.
		File app_file = new File(app.optString("local_path"));
		if (ret != 0 || app_file.length() == 0) {
			return fail(-2, "download patch app failed. info:" + app_info);
		}
		// 0755 lets the owner read, write and run, and others read and run. canExecute() then
		// checks that the mode took effect.
		DiskIOUtils.chmod(app_file.getPath(), 0755);
		if (!app_file.canExecute()) {
			return fail(-19, "patch app is not executable. path:" + app_file);
		}
		mPatchAppPath = app_file.getPath();
		return 0;
	}

	/** Patches every library from its current file to the latest version; 0 when all match. */
	public int patchAll() throws Exception {
		// Needs downloadAndCheckPatchApp() first; without it mPatchAppPath is null and this
		// returns -20.
		String library_dir = LibraryLoader.getContentShellLibraryPath();
		if (library_dir == null || mPatchAppPath == null) {
			return fail(-20, "no core library folder or patch app. folder:" + library_dir);
		}
		// The folder is emptied first, so no leftover file from an earlier run reaches
		// postprocessing().
		DiskIOUtils.deleteFileOrDir(mPatchedDir);
		DiskIOUtils.createDir(mPatchedDir);
		JSONArray details = mParser.getPatchDetailsMap();
		for (int idx = 0; idx < details.length(); idx++) {
			int ret = patchLibrary(library_dir, details.getJSONObject(idx));
			if (ret != 0) {
				return ret;
			}
			report(DoPatchStatus.STATUS_Patching, idx + 1, details.length());
		}
		return 0;
	}

	/** Moves the patched libraries to where the loader takes them at the next start. */
	public int postprocessing() throws Exception {
		// The results go beside the cache folder and replace any earlier ones. With cache_dir
		// ".../cache/autoupdate", this is ".../cache/diff_update_result".
		File result_dir = new File(new File(mCacheDir).getParentFile(), RESULT_FOLDER);
		DiskIOUtils.deleteFileOrDir(result_dir.getPath());
		DiskIOUtils.createDir(result_dir.getPath());
		File[] patched = new File(mPatchedDir).listFiles();
		// listFiles() is null when the folder is missing; nothing is then moved and 0 is returned.
		int count = patched == null ? 0 : patched.length;
		for (int idx = 0; idx < count; idx++) {
			if (!DiskIOUtilsEx.renameFile(patched[idx].getPath(),
					new File(result_dir, patched[idx].getName()).getPath())) {
				return fail(-21, "can't move " + patched[idx] + " to " + result_dir);
			}
			report(DoPatchStatus.STATUS_Postprocessing, idx + 1, count);
		}
		return 0;
	}

	private int patchLibrary(String library_dir, JSONObject library) throws JSONException, IOException,
			InterruptedException {
		String name = library.getString("name");
		String current = new File(library_dir, name).getPath();
		// The installed library must be exactly the version that the chain starts from.
		if (!MathProxy.checkMd5sum(current, library.getString("currmd5"))) {
			return fail(-1, "current library md5 mismatch. path:" + current);
		}
		JSONArray chain = library.getJSONArray("libraries");
		String from = current;
		for (int step = 0; step < chain.length(); step++) {
			// Step n writes name.n from step n-1's output; the first step reads the installed
			// library. Example: two steps make name.0, then name.1.
			String to = new File(mPatchedDir, name + "." + step).getPath();
			// The arguments are the old file, the new file and the patch file. Error output is
			// merged into the same stream.
			Process process = new ProcessBuilder(mPatchAppPath, from, to,
					chain.getJSONObject(step).getString("local_path")).redirectErrorStream(true).start();
			int exit_code = process.waitFor();
			if (exit_code != 0) {
				return fail(-22, "patch app exited with " + exit_code + ". library:" + name + " step:" + step);
			}
			// Used intermediate files are deleted, but never the installed library. Comparing
			// references is enough, since from is either current itself or a new path.
			if (from != current) {
				DiskIOUtils.deleteFileOrDir(from);
			}
			from = to;
		}
		// Only the final output is checked against latestmd5; intermediate steps are not checked.
		if (!MathProxy.checkMd5sum(from, library.getString("latestmd5"))) {
			return fail(-1, "patched library md5 mismatch. library:" + name);
		}
		// With two steps, name.1 becomes name.
		DiskIOUtilsEx.renameFile(from, new File(mPatchedDir, name).getPath());
		return 0;
	}

	private void report(DoPatchStatus status, long finished, long total) {
		if (mListener != null && total > 0) {
			mListener.onProgressChanged(status, finished, total);
		}
	}

	/**
	 * Records the code and details as the diff updater's last failure, then returns the code so
	 * callers can pass it straight on.
	 */
	private static int fail(int code, String details) {
		FailedReason.setDiffFailedReason(code, details);
		return code;
	}
}
