/*
 * Fills the two update hooks with a diff-based update. The check hook parses release info from the
 * configured URL and ends in Latest or Failed or moves on to processing. The process hook drives a
 * DUPatcher through downloading patches, fetching the patch tool, patching and postprocessing. The
 * parser built in the check step is kept in a field and reused by the process step, so the base
 * class's call order is required. Patcher progress is mapped onto a 0 to 100 scale and reported
 * through refreshUpdateProgress.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUPatcher;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUReleaseInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DiffUpdater extends AutoUpdater {

	/***** member variables region *****/
	private DUReleaseInfoParser mRelInfoParser = null;

	/***** constructor *****/
	public DiffUpdater() {
		super();
	}

	/***** public methods region *****/
	@Override
	public void setBaseInfo(Context context, boolean disable_upgrade) {
		super.setBaseInfo(context, disable_upgrade);
		// Each updater gets its own subdirectory under the shared update cache, which the base
		// class wipes and recreates before every check.
		mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/diff_update/";
	}

	/***** protected methods region *****/
	@Override
	protected void onCheckUpdate(boolean force_update) {
		Log.e(TAG, "DiffUpdater.onCheckUpdate()");

		mRelInfoParser = new DUReleaseInfoParser(mContext, mCacheDir);
		int ret = 0;
		String info_url = AutoUpdateConfig.getInstance().getDiffUpdateRelatedInfoUrl();
		// The URL that last parsed successfully is passed along with the current one; it is
		// cleared on any failure and replaced with the current URL on success.
		String cached_url = DyLoadConstantsDup.getDyLoadProp(mContext, "diffupdate_cached_relatedinfo_url");
		try {
			ret = mRelInfoParser.parseRelatedInfo(info_url, cached_url);
		} catch (Exception e1) {
			e1.printStackTrace();
			// -12 marks an exception in the diff path; the stack trace and the URL are kept as the
			// failure detail.
			ret = -12;
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw, true));
			FailedReason.setDiffFailedReason(ret, sw.toString() + " ReleaseInfoUrl:" + info_url);
		}
		if (ret != 0) {
			DyLoadConstantsDup.setDyLoadProp(mContext, "diffupdate_cached_relatedinfo_url", null);
			updateFailedNotify(ret);
			return;
		}

		DyLoadConstantsDup.setDyLoadProp(mContext, "diffupdate_cached_relatedinfo_url", info_url);

		boolean latest_ver = mRelInfoParser.isLatestVersion();
		if (latest_ver) {
			noNeedUpdateNotify();
			return;
		}
		// The update is marked non-silent, and the progress report of 0 that follows switches the
		// status to Processing, which is what makes the base class go on to onProcessUpdate.
		mRelInfoParser.setSilentUpdate(false);
		// do checkToUpdate now.
		refreshUpdateProgress(0);
	}

	@Override
	protected void onProcessUpdate() {
		Log.e(TAG, "DiffUpdater.onProcessUpdate()");
		int ret = 0;
		try {
			// Any nonzero result from a step is passed unchanged to updateFailedNotify, which sets
			// Failed and stops the base class before ReadyForUpdate.
			ret = mRelInfoParser.parsePatchDetailInfos(true);
			if (ret != 0) {
				updateFailedNotify(ret);
				return;
			}

			DUPatcher patcher = new DUPatcher(mCacheDir, mRelInfoParser);
			Log.d(TAG, "do patches.");
			DUPatcher.DoPatchListener listener = new DUPatcher.DoPatchListener() {
				@Override
				public void onProgressChanged(DUPatcher.DoPatchStatus status, long finishedcount, long totalcount) {
					// Phases map to bands: parsing is fixed at 10, downloads span 10 to 60,
					// patching 60 to 80 and postprocessing 80 to 100. Each band is scaled by
					// finishedcount over totalcount, multiplying before the integer division; for
					// example 3 of 6 patches downloaded gives 10 + 150 / 6 = 35.
					long percent = 0;
					switch (status) {
					case STATUS_ParsingDetailsInfos:
						percent = 10;
						break;
					case STATUS_DownloadingPatches:
						percent = 10 + 10 * finishedcount * 5 / totalcount;
						break;
					case STATUS_Patching:
						percent = 60 + 10 * finishedcount * 2 / totalcount;
						break;
					case STATUS_Postprocessing:
						percent = 80 + 10 * finishedcount * 2 / totalcount;
						break;
					default:
						// An unknown phase is logged and reports no progress.
						Log.e(TAG, "DiffUpdater.onProcessUpdate() Unexpected status:" + status.toString());
						return;
					}

					refreshUpdateProgress(percent);
				}
			};
			patcher.registerListener(listener);

			ret = patcher.downloadAllPatchFiles();
			if (ret != 0) {
				Log.e(TAG, "failed to download patch files.");
				updateFailedNotify(ret);
				return;
			}

			Log.d(TAG, "downloading patch application(bspatch).");
			ret = patcher.downloadAndCheckPatchApp();
			if (ret != 0) {
				Log.e(TAG, "failed to download patch app.");
				updateFailedNotify(ret);
				return;
			}

			ret = patcher.patchAll();
			if (ret != 0) {
				Log.e(TAG, "failed to do patch.");
				updateFailedNotify(ret);
				return;
			}

			// Its result is not checked, so postprocessing can only fail the run by throwing.
			patcher.postprocessing();

			Log.d(TAG, "saving latest info.");
			String latest_ver = mRelInfoParser.getLatestVersion();
			// Recording the new version is the last step; returning with the status still
			// Processing lets the base class report ReadyForUpdate.
			DyLoadConstantsDup.setSeldaNixCoreNewDiffVersion(mContext, latest_ver);
		} catch (Exception e1) {
			Log.e(TAG, "failed to do diffupdate, exception exists.");
			// An exception from any step ends the run with -12, with the stack trace kept as the
			// failure detail.
			ret = -12;
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw, true));
			FailedReason.setDiffFailedReason(ret, sw.toString());
			updateFailedNotify(ret);
			return;
		}
	}
}
