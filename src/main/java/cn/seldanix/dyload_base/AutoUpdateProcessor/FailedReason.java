package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last failure of the apk updater, of the diff updater and of the common update steps, for
 * the failure report.
 */
public class FailedReason {
	private static final String TAG = "FailedReason";

	/**
	 * Each slot holds only the latest failure of its kind; a new one replaces the old.
	 */
	private static JSONObject sGeneral = null;
	private static JSONObject sApk = null;
	private static JSONObject sDiff = null;

	public static synchronized void setFailedReason(String tag, int code, String details) {
		sGeneral = reason(tag, code, details);
	}

	public static synchronized void setApkFailedReason(int code, String details) {
		sApk = reason("ApkUpdater", code, details);
	}

	public static synchronized void setDiffFailedReason(int code, String details) {
		sDiff = reason("DiffUpdater", code, details);
	}

	/** {"general": ..., "apk": ..., "diff": ...}, each {"tag", "code", "details"} when recorded. */
	public static synchronized JSONObject getUpdateFailedDetails() {
		JSONObject details = new JSONObject();
		try {
			// putOpt skips nulls, so a kind with no recorded failure has no key at all, and the
			// result may be {}.
			details.putOpt("general", sGeneral);
			details.putOpt("apk", sApk);
			details.putOpt("diff", sDiff);
		} catch (JSONException e) {
			Log.e(TAG, "getUpdateFailedDetails(): JSON error");
		}
		return details;
	}

	private static JSONObject reason(String tag, int code, String details) {
		// Every recorded failure is also logged at error level.
		Log.e(TAG, tag + " failed, code=" + code + " details=" + details);
		JSONObject reason = new JSONObject();
		try {
			reason.put("tag", tag);
			reason.put("code", code);
			reason.put("details", details);
		} catch (JSONException e) {
			Log.e(TAG, "reason(): JSON error");
		}
		return reason;
	}
}
