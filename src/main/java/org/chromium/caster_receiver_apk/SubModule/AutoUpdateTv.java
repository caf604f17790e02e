/*
 * Runs the app's self-update on the TV by starting a full-package (APK) updater and an incremental
 * (diff) updater in parallel, each reporting through its own UpdateListener. When either listener
 * sees a terminal status, it calls postProcessing while holding the class lock on
 * AutoUpdater.UpdateListener.class. postProcessing acts only after both have ended: it logs any
 * non-latest result and picks what the user sees. A manual check shows toasts, a progress dialog
 * and prompts, while a background check stays silent except for a once-a-day install prompt and a
 * single retry. Toasts, dialogs and progress updates are posted to the main looper, because
 * callbacks and installation may arrive on other threads. Installing tries a silent install on
 * matching devices and otherwise falls back to the normal installer.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.base.R;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater.UpdateStatus;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateTv
{
	private static final String TAG = "AutoUpdateTv";
	private static final int DOWNLOAD_SPEED_NOLIMITED = -1; // 不限速
	private static final int DOWNLOAD_SPEED_100KBPS = 100; // 100kb/s
	/**
	 * Minimum free space in the update cache directory, in bytes (30 × 1024 × 1024); a failed
	 * manual update with less free space than this also shows the low-disk dialog.
	 */
	private static final long MIN_DISK_FREESPACE = 31457280L;

	private TvMainActivity mTvMainActivity = null;
	private Context mContext = null;
	private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;

	private ProgressDialog mProgressBar = null;
	/**
	 * The one prompt dialog currently shown; createPromptDialog dismisses it before showing a new
	 * one, so install, restart and low-disk prompts never stack.
	 */
	private Dialog mUpdateDoneDialog = null;

	/**
	 * Set from bNotice on every StartCheckUpdate; it selects unlimited or throttled download and
	 * decides whether toasts, progress and prompts appear.
	 */
	private boolean mIsManualUpdate = false;
	/**
	 * True after the user pressed the background-download button; refreshProgressBar then keeps
	 * the progress dialog hidden instead of showing it again.
	 */
	private boolean mUpdateInBackground = false;
	private ApkUpdater mApkUpdater = null;
	private DiffUpdater mDiffUpdater = null;
	/**
	 * Both listeners are created once and reused across checks; initial() clears their end flag
	 * before each run.
	 */
	private UpdateListener mApkUpdateListener = null;
	private UpdateListener mDiffUpdateListener = null;
	/**
	 * Counts background rechecks after an APK failure with reason -1; it is never reset, so this
	 * object retries at most once in its lifetime.
	 */
	private int mApkUpdateRetry = 0;

	public AutoUpdateTv(TvMainActivity tvMainActivity, SeldaNixTvBridgeClient seldaNixTvBridgeClient)
	{
		mTvMainActivity = tvMainActivity;
		mContext = mTvMainActivity.getActualActivity();
		mSeldaNixTvBridgeClient = seldaNixTvBridgeClient;
	}

	/**
	 * Only the delete_file flag is acted on here: it removes the file at the path the APK updater
	 * reports for the new package.
	 */
	public void StartCheckUpdateForTest(boolean forceUpdate, boolean bNotice, boolean delete_file)
	{
		if (delete_file) {
			ApkUpdater apk_updater = AutoUpdater.getInstance(ApkUpdater.class);
			String newapk_path = apk_updater.getNewApkLocalPath();
			DiskIOUtils.deleteFileOrDir(newapk_path);
		}
	}

	public void StartCheckUpdate(boolean forceUpdate, boolean bNotice)
	{
		// Must be set before the first showToast below, since toasts are suppressed while it is
		// false.
		mIsManualUpdate = bNotice;

		// 当检查更新需要联网访问服务器时,提示用户网络是否可用
		showToast(R.string.AutoUpdateTv_StartToCheckUpdate, Toast.LENGTH_SHORT);
		// When offline this call starts neither updater.
		if (!isNetworkAvailable(mContext)) {
			showToast(R.string.AutoUpdateTv_NetIssue, Toast.LENGTH_SHORT);
			return;
		}

		// 创建下载提示的进度条
		createProgressBar();

		// 启动检查更新
		synchronized (AutoUpdater.UpdateListener.class) {
			// 初始化自动升级配置
			ContentViewProxy content_view_proxy = mTvMainActivity.quickGet(ContentViewProxy.class);
			// The manufacture string is passed as firmware version only when the release config
			// lands as "launcher"; otherwise null is passed.
			String firmware_version =
					(ReleaseTvConfig.getConfig(mContext).mLandingAs.equals("launcher") ?
							ReleaseTvConfig.getConfig(mContext).mManufacture : null);
			// This setup runs under the same class lock the listeners take on completion, so a
			// finishing updater cannot enter postProcessing while the listeners are being reset
			// and the checks started.
			AutoUpdateConfig.getInstance().initial(mContext, firmware_version, content_view_proxy);

			// 启动检查整包升级
			mApkUpdater = AutoUpdater.getInstance(ApkUpdater.class);
			mApkUpdater.setBaseInfo(mContext, false, mSeldaNixTvBridgeClient);

			// 开始升级,重置下载速度/下载重试次数
			int download_speed = (mIsManualUpdate ? DOWNLOAD_SPEED_NOLIMITED : DOWNLOAD_SPEED_100KBPS);
			// Manual checks download without a limit (-1) and background checks at 100; the
			// progress dialog's background button later drops a manual download to 100 as well.
			mApkUpdater.resetDownloadInfo(download_speed, true);
			if (mApkUpdateListener == null)
				mApkUpdateListener = new UpdateListener(mApkUpdater.getClass().getSimpleName());
			// Resetting the end flag before starting matters: postProcessing waits for both flags,
			// and a stale true from a previous run would let it act when only the other updater
			// has ended.
			mApkUpdateListener.initial();
			mApkUpdater.checkToUpdateAsync(forceUpdate, mApkUpdateListener);

			// 启动检查增量升级
			mDiffUpdater = AutoUpdater.getInstance(DiffUpdater.class);
			// Unlike the APK updater, the diff updater gets no bridge client; it is configured
			// with the release config's mDisableDiffUpgrade flag.
			mDiffUpdater.setBaseInfo(mContext, ReleaseTvConfig.getConfig(mContext).mDisableDiffUpgrade);

			if (mDiffUpdateListener == null)
				mDiffUpdateListener = new UpdateListener(mDiffUpdater.getClass().getSimpleName());
			mDiffUpdateListener.initial();
			mDiffUpdater.checkToUpdateAsync(forceUpdate, mDiffUpdateListener);
		}
	}

	/**
	 * Each listener calls this on a terminal status; the early return makes the first completion
	 * do nothing, so the work happens once both updaters have ended.
	 */
	private void postProcessing()
	{
		// 必需等检查整包与增量都结束后进行UI处理
		if (!mApkUpdateListener.isUpdateEnd() || !mDiffUpdateListener.isUpdateEnd())
			return;

		// 检查SD卡空闲空间
		long disk_freespace = DiskIOUtils.getFreeSpace(AutoUpdateConfig.getInstance().getAutoUpdateCacheDir(mContext));

		// 更新失败时,输出失败原因
		UpdateStatus apk_status = mApkUpdater.getUpdateStatus();
		UpdateStatus diff_status = mDiffUpdater.getUpdateStatus();
		int failed_reason = 0;
		// Merges both reasons into one code: APK reason × 100 plus diff reason. For example, APK
		// reason 3 and diff reason 5 give 305; an updater that did not fail adds 0.
		if (apk_status == UpdateStatus.STATUS_Failed)
			failed_reason += mApkUpdater.getUpdateFailedReason() * 100;
		if (diff_status == UpdateStatus.STATUS_Failed)
			failed_reason += mDiffUpdater.getUpdateFailedReason();
		// Any outcome other than both Latest is sent to the user log as JSON, ready states
		// included, not only failures.
		if (apk_status != UpdateStatus.STATUS_Latest || diff_status != UpdateStatus.STATUS_Latest) {
			JSONObject message = new JSONObject();
			try {
				message.put("IsManualUpdate", mIsManualUpdate);
				message.put("FailedReason", failed_reason);
				message.put("FailedDetails", FailedReason.getUpdateFailedDetails());

				JSONObject apknode = new JSONObject();
				apknode.put("UpdateStatus", apk_status);
				apknode.put("FailedReason", mApkUpdater.getUpdateFailedReason());
				message.put("ApkUpdater", apknode);

				JSONObject diffnode = new JSONObject();
				diffnode.put("UpdateStatus", diff_status);
				diffnode.put("FailedReason", mDiffUpdater.getUpdateFailedReason());
				message.put("DiffUpdater", diffnode);

				JSONObject infonode = new JSONObject();
				infonode.put("DiskFree", disk_freespace);
				infonode.put("Devices", ReleaseTvConfig.getRealDeviceName(mContext));
				message.put("Info", infonode);
			} catch (JSONException e) {
			}
			// If a JSONException occurs, the keys put before it are still sent.
			String failed_reason_str = message.toString();
			UserLog.packUserLogMessage(UserLog.USER_ACTION_AUTOUPDATE_ERROR, 0, "", "", failed_reason_str, true);
			Log.w(TAG, "AutoUpdateTv.postProcessing() FailedReason = " + failed_reason_str);
		}

		if (!mIsManualUpdate) {		// 后台更新完成后的处理
			// 后台静默更新,延迟提示安装升级包(每天提示一个机顶盒一次)
			postProcessNotManualUpdate(apk_status);
		} else {					// 手动更新完成后的处理
			// 手动显示更新过程,以Progress表示更新过程(前面后台更新时有可能启动过进度条显示)
			removeProgressBar();

			// A non-zero combined code takes priority over any ready state the other updater
			// reached.
			if (failed_reason != 0) {
				String message = mContext.getResources().getString(R.string.AutoUpdateTv_DownloadFailed);
				String errcode = mContext.getResources().getString(R.string.AutoUpdateTv_ErrorCode) + failed_reason;
				showToast(message + ", " + errcode, Toast.LENGTH_LONG, false);

				// 存储空间不足时,提示用户
				if (disk_freespace < MIN_DISK_FREESPACE)
					showLowDiskSpaceDialog();
			} else {
				// 已准备好安装包,提示安装
				if (apk_status == UpdateStatus.STATUS_ReadyAtPrevTime || apk_status == UpdateStatus.STATUS_ReadyForUpdate) {
					// A ready APK wins over a ready diff update, so the restart prompt appears
					// only when no full package is pending.
					showInstallDialog(false);
				} else if (diff_status == UpdateStatus.STATUS_ReadyForUpdate) {	// 增量升级完成,提示重启
					showRestartDialog();
				} else if (apk_status == UpdateStatus.STATUS_Latest && diff_status == UpdateStatus.STATUS_Latest) {
					showToast(R.string.AutoUpdateTv_NoNeedUpdate, Toast.LENGTH_SHORT);
				} else {
					// 意外情况记录日志
					Log.e(TAG, "Update result is unprocessed status:" + apk_status.toString() + "/" + diff_status.toString());
				}
			}
		}
	}

	private void postProcessNotManualUpdate(UpdateStatus apk_status)
	{
		// In the background, only a package ready from an earlier time is prompted; one that
		// became ready in this run gets no prompt.
		if (apk_status == UpdateStatus.STATUS_ReadyAtPrevTime) {
			// 后台静默更新,延迟提示安装升级包(每天提示一个机顶盒一次)
			String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
			// The stored prompt date and today are compared as yyyyMMdd integers; if they are
			// equal and above the fixed lower bound, the prompt was already shown today and is
			// skipped.
			String prompttime_str = DyLoadConstantsDup.getSeldaNixCoreNewApkPromptTime(mContext);
			if (prompttime_str != null) {
				int currtime = Integer.parseInt(date);
				int prompttime = Integer.parseInt(prompttime_str);
				if (currtime == prompttime && currtime > 20150101)
					return;
			}
			showInstallDialog(true);
			// Today's date is stored after showing, so later background runs on the same day
			// return early above.
			DyLoadConstantsDup.setSeldaNixCoreNewApkPromptTime(mContext, date);
		} else if (apk_status == UpdateStatus.STATUS_Failed) { // new apk md5 check failed
			// The post-increment tests the old count, so only the first reason -1 failure triggers
			// a recheck; the listener is reset first so postProcessing waits for the recheck to
			// end.
			if (mApkUpdater.getUpdateFailedReason() == -1 && mApkUpdateRetry++ < 1) {
				Log.e(TAG, "New Apk MD5 check failed, retry.");
				mApkUpdateListener.initial();
				mApkUpdater.recheckToUpdateAsync(mApkUpdateListener);
			}
		}
	}

	private void showToast(int res_str_id, int duration)
	{
		showToast(res_str_id, duration, false);
	}

	/**
	 * Resolves the string resource and delegates; the String overload repeats the suppression
	 * check because callers use both.
	 */
	private void showToast(int res_str_id, int duration, boolean forceToast)
	{
		// 非手动升级不显示Toast
		if (!mIsManualUpdate && !forceToast)
			return;

		// 使用指定的文字/时长
		String message = mContext.getResources().getString(res_str_id);
		showToast(message, duration, forceToast);
	}

	/**
	 * Posting to the main looper lets updater callbacks and the install thread show toasts;
	 * forceToast lets a background run announce a silent install.
	 */
	private void showToast(final String message, final int duration, boolean forceToast)
	{
		// 非手动升级不显示Toast
		if (!mIsManualUpdate && !forceToast)
			return;

		// 使用指定的文字/时长
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, duration).show();
			}
		});
	}

	/**
	 * forceDialog lets the daily background prompt through; the body text is the APK updater's new
	 * version details.
	 */
	private void showInstallDialog(boolean forceDialog)
	{
		// 非手动升级不显示安装提示
		if (!mIsManualUpdate && !forceDialog)
			return;

		// 已准备好安装包,提示安装
		String dialog_title = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateTitle);
		String dialog_content = mApkUpdater.getNewVersionDetails();
		DialogInterface.OnClickListener positive_listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 从后台静默启动安装程序
				installNewApkAsync();
				// Installation is started on its own thread before dismissing, so the UI thread is
				// not blocked by it.
				dialog.dismiss();
			}
		};
		String pos_text = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateNow);
		String neg_text = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateLater);
		createPromptDialog(dialog_title, dialog_content, pos_text, neg_text,
				positive_listener, true);
	}

	private void showRestartDialog()
	{
		// 非手动升级不显示重启提示
		if (!mIsManualUpdate)
			return;

		// 增量升级完成,提示重启
		DialogInterface.OnClickListener positive_listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// 3秒后重新启动应用
				Context appctx = mContext.getApplicationContext();
				// The application context is used because this activity exits through
				// prepareToExit below.
				Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
				// An earlier pending relaunch is replaced, and the intent can't be changed.
				PendingIntent intent = PendingIntent.getActivity(appctx, 0, launcher_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);
				// RTC counts wall-clock time 3000 ms ahead; prepareToExit runs right after, within
				// that window.
				manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, intent);
				mTvMainActivity.prepareToExit();
			}
		};
		String dialog_content = mContext.getResources().getString(R.string.AutoUpdateTv_DiffUpdateDoneMessage);
		String pos_text = mContext.getResources().getString(R.string.AutoUpdateTv_Restart);
		String neg_text = mContext.getResources().getString(R.string.AutoUpdateTv_DoItLater);
		createPromptDialog(null, dialog_content, pos_text, neg_text, positive_listener, false);
	}

	private void showLowDiskSpaceDialog()
	{
		// 非手动升级不显示提示
		if (!mIsManualUpdate)
			return;

		// 存储空间不足显示提示
		String dialog_title = mContext.getResources().getString(com.starcor.mango.R.string.AutoUpdateTv_LowDiskSpaceTitle);
		String dialog_content = mContext.getResources().getString(com.starcor.mango.R.string.AutoUpdateTv_LowDiskSpaceMessage);
		String pos_text = mContext.getResources().getString(com.starcor.mango.R.string.AutoUpdateTv_Confirm);
		// No positive button is given, so the confirm text goes in the negative slot, which
		// createPromptDialog then focuses.
		createPromptDialog(dialog_title, dialog_content, null, pos_text, null, false);
	}

	/**
	 * For manual runs, an existing dialog is reused and only built when none exists; showing it
	 * clears mUpdateInBackground so a new check shows foreground progress.
	 */
	private void createProgressBar()
	{
		// 非手动升级不显示进度条
		if (!mIsManualUpdate)
			return;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 构造ProgressBar,不接收用户取消,只接收后台下载的点击
				if (mProgressBar == null) {
					DialogInterface.OnClickListener background_listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Marks the download as background so later refreshes keep the dialog
							// hidden, then throttles the APK download to 100 again.
							mUpdateInBackground = true;
							try {
								mProgressBar.hide();
							} catch (Exception e) {
							}
							mApkUpdater.resetDownloadInfo(DOWNLOAD_SPEED_100KBPS, true);
						}
					};
					mProgressBar = newProgressBar(background_listener);
				}

				// 显示进度条
				mUpdateInBackground = false;	// 当重新检查更新时,新的更新显示前台下载进度
				mProgressBar.show();
			}
		});
	}

	private void refreshProgressBar(final double progress)
	{
		// 非手动升级不显示进度条
		if (!mIsManualUpdate)
			return;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressBar != null) {
					// The progress is truncated to int, e.g. 40.5 becomes 40; each refresh
					// re-applies the show or hide choice.
					mProgressBar.setProgress((int)progress);
					if (!mUpdateInBackground)
						mProgressBar.show();
					else
						mProgressBar.hide();
				}
			}
		});
	}

	private void removeProgressBar()
	{
		// Not gated by mIsManualUpdate; clearing the field after cancel makes the next
		// createProgressBar build a new dialog.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressBar != null) {
					mProgressBar.hide();
					mProgressBar.cancel();
					mProgressBar = null;
				}
			}
		});
	}

	/**
	 * Builds the dialog without showing it; with cancel disabled for the back key and outside
	 * touches, it closes only through the background button or removeProgressBar.
	 */
	private ProgressDialog newProgressBar(OnClickListener click_listener)
	{
		// 准备要显示的文字
		ProgressDialog prog_bar = new ProgressDialog(mContext);
		String message = mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadProgress);
		prog_bar.setMessage(message);

		// 设置进度条风格,风格为长形
		prog_bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		prog_bar.setCancelable(false);

		// 只接收后台下载的按钮,无需确定及取消按钮
		String negative_str = mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadInBackground);
		prog_bar.setButton(Dialog.BUTTON_NEGATIVE, negative_str, click_listener);

		// 不可点击屏幕其他区域取消
		prog_bar.setCanceledOnTouchOutside(false);

		return prog_bar;
	}

	/**
	 * The negative button always dismisses the dialog; the positive button dismisses only if the
	 * supplied listener does, as the install and restart listeners do.
	 */
	private void createPromptDialog(final String title, final String content, final String pos_str, final String neg_str,
			final OnClickListener pos_listener, final boolean is_update_dialog)
	{
		// 确认与取消都包含Dismiss操作
		final OnClickListener neg_listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};

		// 显示提示对话框
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 关闭已打开的对话框
				if (mUpdateDoneDialog != null)
					mUpdateDoneDialog.dismiss();

				// 显示新的对话框
				if (is_update_dialog)
					mUpdateDoneDialog = CustomDialog.CreateUpdateDialog(mContext, title, content,
							pos_str, neg_str, pos_listener, neg_listener);
				else
					mUpdateDoneDialog = CustomDialog.CreateDialog(mContext, title, content,
							pos_str, neg_str, pos_listener, neg_listener);
				// The update style is used for the install prompt; the restart and low-disk
				// prompts use the plain dialog.
				mUpdateDoneDialog.show();

				// 设置对话框按钮
				if (pos_str != null) {
					// Focus goes to the positive button when one exists, otherwise to the negative
					// one; the cast expects both factories to return a CustomDialog.
					Button positive_btn = ((CustomDialog)mUpdateDoneDialog).getButton(Dialog.BUTTON_POSITIVE);
					positive_btn.requestFocus();
				} else {
					Button positive_btn = ((CustomDialog)mUpdateDoneDialog).getButton(Dialog.BUTTON_NEGATIVE);
					positive_btn.requestFocus();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private boolean isNetworkAvailable(Context context)
	{
		// Any exception while querying connectivity is printed and treated as offline.
		boolean isNetOk = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable())
				isNetOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isNetOk;
	}

	private void installNewApkAsync()
	{
		Thread installThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				// 在新线程中安装APK
				installNewApk();
			}
		});
		installThread.start();
	}

	// 安装新版本APP
	private void installNewApk()
	{
		// 准备安装
		String apkFullPath = mApkUpdater.getNewApkLocalPath();
		// The download URL is used only in the log payload below.
		String download_url = mApkUpdater.getNewApkDownloadUrl();
		// 修改下载得到的APK文件权限，使第三方Launcher可读
		(new File(apkFullPath)).setReadable(true, false);
		Log.i(TAG, "installNewApk(): apkFullPath = " + apkFullPath);

		// On devices whose system name contains the checked substring and have adb off, starting
		// the adb service is attempted so the silent-install condition below can pass; the result
		// is only logged.
		if(SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") &&
				!ShellUtils.isAdbEnabled()) {
			// try to opening adb device controlled by tcl.
			boolean ret = ShellUtils.startAdbService();
			if(ret) {
				Log.i(TAG, "installNewApk: start adbd successful!");
			} else {
				Log.i(TAG, "installNewApk: start adbd failed!");
			}
		}

		// The app name is used only for logging, with a fixed file name as fallback when the APK
		// can't be read.
		String app_name = PackageUtils.getAppNameFromApk(mContext, apkFullPath);
		if (app_name == null) {
			app_name = "SeldaNix_TV.apk";
		}

		boolean success = false;
		JSONObject log_info = new JSONObject();
		try {
			log_info.put("SystemApp", PackageUtils.isSystemApplication(mContext.getApplicationContext()));
			log_info.put("AdbEnabled", ShellUtils.isAdbEnabled());
			log_info.put("AdbOnline", ShellUtils.isAdbOnline());
			log_info.put("URL", download_url);
			log_info.put("name", app_name);
		} catch(JSONException e){
			Log.e(TAG, "installNewApk JSON error");
		}

		// silent install
		if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") &&
				(PackageUtils.isSystemApplication(mContext.getApplicationContext()) ||
						(ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline()))) {
			// Silent install is tried only on matching devices that are a system app or have adb
			// enabled and online; the toast is forced because background prompts also lead here.
			showToast(R.string.AutoUpdateTv_Start_Silent_Install, Toast.LENGTH_LONG, true);
			UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL,
					0, "before", log_info.toString(), "", true);
			int retCode = PackageUtils.installSilent(mContext.getApplicationContext(), apkFullPath);
			// Only return code 1 counts as success; any other code is logged as "fail" and falls
			// through to the normal installer.
			if (retCode == 1) {
				Log.i(TAG, "installDownloadApk(): auto close the activity");
				success = true;
			} else {
				UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0, "fail",
						log_info.toString(), "", true);
				Log.e(TAG, "installDownloadApk(): installSilent failed! retCode: " + retCode);
			}
		} else {
			// Devices that don't meet the silent conditions are also logged as "fail", without an
			// attempt.
			UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0, "fail",
					log_info.toString(), "", true);
		}

		// if silent-install failed use normal install by UI.
		if(!success) {
			// The normal installer covers every path where silent install did not report success.
			PackageUtils.installNormal(mContext.getApplicationContext(), apkFullPath);
		}
	}

	/**
	 * One instance per updater; its end flag records that its updater reached a terminal status,
	 * and postProcessing reads both flags.
	 */
	private class UpdateListener implements AutoUpdater.UpdateListener
	{
		private String updater_tag_ = null;
		private boolean update_end_ = false;

		public UpdateListener(String updater_tag)
		{
			// The tag appears only in log lines.
			updater_tag_ = updater_tag;
		}

		public void initial()
		{
			update_end_ = false;
		}

		public boolean isUpdateEnd()
		{
			return update_end_;
		}

		@Override
		public void onStatusChanged(UpdateStatus status)
		{
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onStatusChanged() " + updater_tag_ + " " + status.toString());

			switch (status) {
			case STATUS_Processing:
				// 收到下载提醒,刷新进度条进度
				double total_progress = (mApkUpdater.getUpdateProgress() + mDiffUpdater.getUpdateProgress()) / 2;
				refreshProgressBar(total_progress);
				break;
			case STATUS_ReadyAtPrevTime:
			case STATUS_ReadyForUpdate:
			case STATUS_Latest:
			case STATUS_Failed:
				// 检查更新完成,分析统计,提示用户
				synchronized (AutoUpdater.UpdateListener.class) {
					// 必需是最新的完成状态,检查整包与增量的状态后,才能知道后续结果
					update_end_ = true;
					// Setting the flag and checking both flags happen under one lock, so when two
					// updaters finish together, the second one to enter sees both ended and does
					// the work.
					postProcessing();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onProgressUpdated(double progress)
		{
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onProgressUpdated() " + updater_tag_ + " " + progress);

			// Same combined average as for STATUS_Processing.
			double total_progress = (mApkUpdater.getUpdateProgress() + mDiffUpdater.getUpdateProgress()) / 2;
			refreshProgressBar(total_progress);
		}

		@Override
		public void onFinished(UpdateStatus status)
		{
			// onFinished and onFailed only log; terminal handling happens in onStatusChanged.
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFinished() " + updater_tag_ + " " + status.toString());
		}

		@Override
		public void onFailed(int failed_reason)
		{
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFailed() " + updater_tag_ + " " + failed_reason);
		}
	}
}
