package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;

import org.json.JSONArray;

/**
 * What the updaters need to know of this build: where they cache, which package and core version
 * this is, and the debug settings kept in the loader's props.
 */
public class AutoUpdateBaseInfo {
	private static final String TAG = "AutoUpdateBaseInfo";
	private static final String APK_DEBUG_TYPE = "apk_debug_type";
	private static final String DIFF_DEBUG_TYPE = "diff_debug_type";
	private static final String DIFF_DEBUG_URL = "diff_debug_url";
	/** The package type of a whole-apk update of this app. */
	private static final String PACKAGE_TYPE = "apk";
	/** The release branch that this core is built from. */
	private static final String CORE_BRANCH_NAME = "release";

	public static String getAutoUpdateCacheDir(Context context) {
		// The "autoupdate" folder inside the app's cache. This only builds the path; the folder is
		// not created here.
		return new File(context.getCacheDir(), "autoupdate").getPath();
	}

	public static String getPackageType(Context context) {
		// The same for every context and build.
		return PACKAGE_TYPE;
	}

	/** The core's version: the one a finished diff update brought, or this app's version name. */
	public static String getSeldaNixCoreVersion(Context context) {
		// A pending diff version wins over the installed version name, so this is the version of
		// the core that the next start loads.
		String diff_version = DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(context);
		if (diff_version != null) {
			return diff_version;
		}
		try {
			return SeldaNixPackageInfo.getSelfPackageInfo(context).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string, not null, when this package can't be found.
			return "";
		}
	}

	public static String getSeldaNixCoreBranchName() {
		return CORE_BRANCH_NAME;
	}

	public static String getApkUpdateDebugType(Context context) {
		// Stored among the loader's props under "prop_apk_debug_type"; null when unset.
		return DyLoadConstantsDup.getDyLoadProp(context, APK_DEBUG_TYPE);
	}

	public static void setApkUpdateDebugType(Context context, String debug_type) {
		// A null debug_type removes the prop.
		DyLoadConstantsDup.setDyLoadProp(context, APK_DEBUG_TYPE, debug_type);
	}

	public static String getDiffUpdateDebugType(Context context) {
		return DyLoadConstantsDup.getDyLoadProp(context, DIFF_DEBUG_TYPE);
	}

	public static void setDiffUpdateDebugType(Context context, String debug_type) {
		DyLoadConstantsDup.setDyLoadProp(context, DIFF_DEBUG_TYPE, debug_type);
	}

	public static String getDiffUpdateDebugUrl(Context context) {
		return DyLoadConstantsDup.getDyLoadProp(context, DIFF_DEBUG_URL);
	}

	public static void setDiffUpdateDebugUrl(Context context, String debug_url) {
		// A null debug_url removes the prop.
		DyLoadConstantsDup.setDyLoadProp(context, DIFF_DEBUG_URL, debug_url);
	}

	/** Downloads every {"url"} of list below base_url into cache_dir; 0 when all arrived. */
	public static int bulkDownloadSync(JSONArray list, String base_url, String cache_dir,
			BulkDownload.Listener listener) throws Exception {
		// Returns what syncDownload returns; callers treat anything but 0 as failure.
		return new BulkDownload().syncDownload(base_url, cache_dir, list, listener);
	}
}
