/*
 * Runs one update pass per updater subclass. A shared map hands out one instance per class; the
 * caller sets the context and then calls checkToUpdateAsync, whose background thread moves the
 * status from Idle through Checking and Processing to a final status. The subclass supplies
 * onCheckUpdate and onProcessUpdate and reports back through the protected notify helpers. After
 * each hook the driver reads the status to decide whether to go on. Every status change goes to
 * the one stored listener, with onFinished or onFailed added for final statuses.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public abstract class AutoUpdater {

	/***** static region *****/
	protected final static String TAG = "AutoUpdater";

	/**
	 * Keyed by the exact class passed in, so each class holds at most one instance, and entries
	 * are never removed.
	 */
	private static HashMap<Class<?>, Object> sInstanceMap = new HashMap<Class<?>, Object>();

	/**
	 * Returns null when the class is not an AutoUpdater subtype or when its no-argument
	 * constructor throws; a failed creation is not stored, so the next call tries again.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> instance_class) {
		Object one = sInstanceMap.get(instance_class);
		if (one == null) {
			synchronized (AutoUpdater.class) {
				// Read again under the lock, so a second thread takes the first one's instance.
				one = sInstanceMap.get(instance_class);
				if (one == null) {
					if (AutoUpdater.class.isAssignableFrom(instance_class)) {
						try {
							one = instance_class.newInstance();
							sInstanceMap.put(instance_class, one);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return (T) one;
	}

	/***** enum & class region *****/
	public interface UpdateListener {
		public void onStatusChanged(UpdateStatus new_status);

		public void onProgressUpdated(double new_progress);

		public void onFailed(int failed_reason);

		public void onFinished(UpdateStatus finished_status);
	}

	public enum UpdateStatus {
		STATUS_Idle, STATUS_Checking, STATUS_Processing, STATUS_ReadyAtPrevTime, STATUS_ReadyForUpdate, STATUS_Latest, STATUS_Failed,
	}

	/***** member variables region *****/
	protected Context mContext = null;

	protected String mCacheDir = null;

	private boolean mDisableUpgrade = false;

	private UpdateStatus mUpdateStatus = UpdateStatus.STATUS_Idle;

	private double mUpdateProgress = 0;

	private int mFailedReason = 0;

	private boolean mForceCheckUpdate = false;

	private UpdateListener mUpdateListener = null;

	/***** constructor *****/
	public AutoUpdater() {
		super();
	}

	/***** public methods region *****/
	public void setBaseInfo(Context context, boolean disable_upgrade) {
		mContext = context;
		mDisableUpgrade = disable_upgrade;
	}

	public void checkToUpdateAsync(final boolean force_update, final UpdateListener listener) {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				checkToUpdate(force_update, listener);
			}
		});
		thread.start();
	}

	// Can't recheck again when checking or processing status.
	public boolean recheckToUpdateAsync(UpdateListener listener) {
		boolean canRecheck = false;

		// Resetting to Idle is what lets checkToUpdate pass its idle test again. The new run
		// reuses the force flag of the previous one, and the old listener is dropped until the
		// worker thread stores the new one.
		if (mUpdateStatus != UpdateStatus.STATUS_Checking && mUpdateStatus != UpdateStatus.STATUS_Processing) {
			mUpdateStatus = UpdateStatus.STATUS_Idle;
			mUpdateProgress = 0;
			mFailedReason = 0;
			mUpdateListener = null;
			checkToUpdateAsync(mForceCheckUpdate, listener);

			canRecheck = true;
		}
		return canRecheck;
	}

	// When not idle, only re-notifies the current status.
	private void checkToUpdate(boolean force_update, UpdateListener listener) {
		// The listener is stored before the idle test, so a caller that arrives while a run is
		// active still receives the current status through forceNotifyStatus.
		this.mUpdateListener = listener;
		this.mForceCheckUpdate = force_update;

		// Locking on the enum class makes the Idle test and the switch to Checking one step, so
		// two concurrent calls cannot both start a run.
		synchronized (UpdateStatus.class) {
			if (mUpdateStatus != UpdateStatus.STATUS_Idle) {
				forceNotifyStatus();
				return;
			}
			changeAndNotifyStatus(UpdateStatus.STATUS_Checking);
		}

		// 999 is the debug market code
		if (CurrentAppVersion.getMarketCode(mContext) == 999) {
			Log.w(TAG, "Current version is for debug, will be not check new version for " + this.getClass().getSimpleName());
			noNeedUpdateNotify();
			return;
		}
		if (mDisableUpgrade) {
			Log.w(TAG, "Current market is disable " + this.getClass().getSimpleName());
			noNeedUpdateNotify();
			return;
		}

		// The cache directory is wiped and recreated before the subclass is asked anything; a
		// failure here ends the run with -10 or -11 from the cache helpers.
		int ret = purgeCacheDir();
		if (ret != 0) {
			updateFailedNotify(ret);
			return;
		}

		// do checkToUpdate.
		onCheckUpdate(mForceCheckUpdate);
		// onCheckUpdate may leave the status at Checking or, via refreshUpdateProgress, at
		// Processing. Any other status means it already finished or failed.
		if (mUpdateStatus != UpdateStatus.STATUS_Checking && mUpdateStatus != UpdateStatus.STATUS_Processing)
			return;

		// When onCheckUpdate has already moved to Processing through refreshUpdateProgress, this
		// call changes nothing and sends no second notification.
		changeAndNotifyStatus(UpdateStatus.STATUS_Processing);

		onProcessUpdate();
		// onProcessUpdate signals failure by calling updateFailedNotify, which sets Failed;
		// returning with the status still Processing counts as success.
		if (mUpdateStatus != UpdateStatus.STATUS_Processing)
			return;

		// success, we can restart and do update.
		refreshUpdateProgress(100.0);
		changeAndNotifyStatus(UpdateStatus.STATUS_ReadyForUpdate);
	}

	protected abstract void onCheckUpdate(boolean force_update);

	protected abstract void onProcessUpdate();

	// Can be invoked at any status.
	public UpdateStatus getUpdateStatus() {
		return mUpdateStatus;
	}

	public double getUpdateProgress() {
		return mUpdateProgress;
	}

	public int getUpdateFailedReason() {
		return mFailedReason;
	}

	/***** protected region *****/
	protected void refreshUpdateProgress(double progress) {
		// Each progress report also forces the status to Processing, so a subclass calling this
		// from onCheckUpdate is what moves the run into the processing phase.
		mUpdateProgress = progress;
		changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
		if (mUpdateListener != null)
			mUpdateListener.onProgressUpdated(mUpdateProgress);
	}

	protected void readyAtPrevTimeNotify() {
		mUpdateProgress = 100.0;
		changeAndNotifyStatus(UpdateStatus.STATUS_ReadyAtPrevTime);
	}

	protected void noNeedUpdateNotify() {
		mUpdateProgress = 100.0;
		changeAndNotifyStatus(UpdateStatus.STATUS_Latest);
	}

	protected void updateFailedNotify(int failed_reason) {
		// The reason is stored before the status change so that forceNotifyStatus can pass it to
		// onFailed.
		mFailedReason = failed_reason;
		mUpdateProgress = 100.0;
		changeAndNotifyStatus(UpdateStatus.STATUS_Failed);
	}

	protected int purgeCacheDir() {
		Log.d(TAG, "purge cache folder: " + mCacheDir);

		int ret = 0;
		// The do-while(false) lets break skip the create step once removal fails; the first
		// nonzero code is returned, or 0 when both steps succeed.
		do {
			ret = removeCacheDir();
			if (ret != 0)
				break;
			ret = createCacheDir();
			if (ret != 0)
				break;
		} while (false);

		return ret;
	}

	@SuppressLint("NewApi")
	private int createCacheDir() {
		int ret = 0;
		try {
			boolean bret = DiskIOUtils.createDir(mCacheDir);
			if (!bret) {
				Log.e(TAG, "can't make dir " + mCacheDir);
				// -10 marks a directory step that returned false and -11 one that threw;
				// FailedReason keeps the detail under TAG.
				ret = -10;
				FailedReason.setFailedReason(TAG, ret, "create dir failed. path:" + mCacheDir + " diskfree:"
						+ DiskIOUtils.getFreeSpace(mCacheDir));
				return ret;
			}
			// Octal 0755 gives the owner full access and everyone else read and execute.
			DiskIOUtils.chmod(mCacheDir, 0755);
		} catch (Exception e) {
			Log.e(TAG, "can't make dir or chmod" + mCacheDir);
			ret = -11;
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			FailedReason.setFailedReason(TAG, ret, sw.toString());
			return ret;
		}
		return ret;
	}

	private int removeCacheDir() {
		int ret = 0;
		// Deletion reports nothing back here, so success is judged only by whether the path still
		// exists afterwards.
		DiskIOUtils.deleteFileOrDir(mCacheDir);
		// if dir is not deleted before
		if (DiskIOUtils.isFileExist(mCacheDir)) {
			Log.e(TAG, "can't remove dir " + mCacheDir);
			ret = -10;
			FailedReason.setFailedReason(TAG, ret, "remove dir failed. path:" + mCacheDir);
		}
		return ret;
	}

	/***** private region *****/
	private void changeAndNotifyStatus(UpdateStatus status) {
		// Setting the same status again is silent; forceNotifyStatus is the way to repeat it.
		if (mUpdateStatus != status) {
			mUpdateStatus = status;
			forceNotifyStatus();
		}
	}

	private void forceNotifyStatus() {
		if (mUpdateListener != null) {
			mUpdateListener.onStatusChanged(mUpdateStatus);
			// onStatusChanged always comes first. The two ready statuses and Latest add
			// onFinished, and Failed adds onFailed with the stored reason. Idle, Checking and
			// Processing add nothing.
			switch (mUpdateStatus) {
			case STATUS_ReadyAtPrevTime:
			case STATUS_ReadyForUpdate:
			case STATUS_Latest:
				mUpdateListener.onFinished(mUpdateStatus);
				break;
			case STATUS_Failed:
				mUpdateListener.onFailed(mFailedReason);
				break;
			default:
				break;
			}
		}
	}
}
