/*
 * Downloads a newer APK through the TV bridge client and verifies it, as the APK flavor of
 * AutoUpdater. onCheckUpdate fetches and parses the version info and compares version codes. It
 * then reports no update, reports a file already downloaded and verified earlier, or signals
 * progress 0. onProcessUpdate starts the download on a background thread and blocks on
 * mDownloadWaitFlag until the listener's onFinished or onFailed calls notifyDownloadEnd, then
 * checks the MD5 and saves the new version code. setBaseInfo must run first, and onCheckUpdate
 * must create mVerInfoParser before the download and getter methods are used.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AUVersionInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.CurrentAppVersion;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkUpdater extends AutoUpdater {
    /**
     * Caps attempts made while the bridge proxy is not loaded yet; with a 5 second sleep after
     * each failed attempt, the 11th call fails with -14 after about 50 seconds.
     */
    private static final int DOWNLOAD_RETRY_MAX = 10;
    public static final String LOCAL_APKNAME = "SeldaNix_TV.apk";

    /**
     * Bridges download events into the updater: progress feeds refreshUpdateProgress, and both
     * finish and failure wake the thread parked in waitDownloadEnd.
     */
    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener = new SeldaNixTvBridgeClient.DownloadStatusListener() {

        @Override
            public void onProgressUpdate(double progress){
                // progress = 0~1
                progress = (2 + progress * 100);
                // The 0 to 1 fraction is mapped onto 2 to 102 and clamped, e.g. 0.5 gives 52 and
                // 0.99 gives 101, reported as 100.
                if (progress > 100) progress = 100;
                Log.d(TAG, "SeldaNixTvBridgeClient.DownloadStatusListener progress=" + progress);

                refreshUpdateProgress(progress);
            }

        @Override
            public void onFinished(){
                // Reason 0 tells onProcessUpdate that the download succeeded.
                notifyDownloadEnd(0);
            }

        @Override
            public void onFailed(int n_reason){
                notifyDownloadEnd(n_reason);
            }
    };

    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;
    private String mNewApkLocalPath;
    AUVersionInfoParser mVerInfoParser = null;

    private int mDownloadSpeed = -1;
    private boolean mResumeFromBreakpoint = true;
    /**
     * Wait handshake counter and monitor: 0 means idle or freshly reset, a positive value means
     * onProcessUpdate is waiting, and a negative value means the download has ended.
     */
    private AtomicInteger mDownloadWaitFlag = null;
    /**
     * Non-zero while an attempt is queued or retrying on a background thread, which makes
     * startDownloadIfNeeded skip starting another; it returns to 0 once downloadFile is called or
     * the retry limit is hit.
     */
    private int mDownloadRetry = 0;
    /**
     * Result reported through the listener, 0 for success; cleared before each new start.
     */
    private int mDownloadFailedReason = 0;

    public ApkUpdater() {
        mDownloadWaitFlag = new AtomicInteger(0);
        mNewApkLocalPath = null;
    }

    /**
     * Derives the download directory <cache dir>/apk_update/ and the target file inside it, so it
     * must precede any check, download or MD5 test.
     */
    public void setBaseInfo(Context c, boolean is_updating, SeldaNixTvBridgeClient tv_bridge_client) {
        super.setBaseInfo(c, is_updating);
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/" + "apk_update" + "/";
        mSeldaNixTvBridgeClient = tv_bridge_client;
        mNewApkLocalPath = mCacheDir + LOCAL_APKNAME;
    }

    /**
     * Applies new speed and resume settings, then, with only_reenter set, starts a download only
     * while onProcessUpdate is waiting on one (flag above 0); when idle or finished nothing starts
     * here.
     */
    public void resetDownloadInfo(int speed, boolean resume) {
        // reset download info, then start download if needed
        mDownloadSpeed = speed;
        mResumeFromBreakpoint = resume;
        startDownloadIfNeeded(true, false);
    }

    public String getNewApkLocalPath() {
        return mNewApkLocalPath;
    }

    public String getNewApkDownloadUrl() {
        // Valid only after onCheckUpdate has created mVerInfoParser.
        return mVerInfoParser.getPackageUrl();
    }

    public String getNewVersionDetails() {
        String newapk_details = null;
        // Returns null when fetching the description fails, so callers must handle a missing text.
        try {
            newapk_details = GetUpdateInfo.getVersionDetail(mVerInfoParser.getPackageDescUrl());
        } catch (Exception e) {
            Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
        }
        return newapk_details;
    }

    @Override
    protected void onCheckUpdate(boolean need_checkupdate_cached) {
        Log.d(TAG, "ApkUpdater.onCheckUpdate() " + need_checkupdate_cached);
        //0. get the new package information page url.
        mVerInfoParser = new AUVersionInfoParser(mContext);
        String packageinfo_page = AutoUpdateConfig.getInstance().getApkUpdateVersionInfoUrl();
        // Along with the freshly discovered page, the parser also gets the URL saved after the
        // last successful parse.
        String cached_packageinfo_page = DyLoadConstantsDup.getDyLoadProp(mContext, "apkupdate_cached_versioninfo_url");

        //1. try to download new package information.
        int ret = 0;
        try {
            ret = mVerInfoParser.parseVersionInfo(packageinfo_page, cached_packageinfo_page);
        } catch (Exception e) {
                e.printStackTrace();
                // -12 marks a parse exception; the stack trace and URL are saved as the failure
                // detail.
                ret = -12;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw, true));
                FailedReason.setApkFailedReason(ret, sw.toString() + " VersionInfoUrl:" + packageinfo_page);
        }

        if (0 != ret) {
            // failed to get new package information.
            DyLoadConstantsDup.setDyLoadProp(mContext, "apkupdate_cached_versioninfo_url", null);
            // After clearing the saved URL, the error code is reported and the check ends without
            // comparing versions.
            updateFailedNotify(ret);
            return;
        }
        // Saved only on success, so the next check receives the last page that parsed.
        DyLoadConstantsDup.setDyLoadProp(mContext, "apkupdate_cached_versioninfo_url", packageinfo_page);

        //2. compare to check whether need update or not.
        int curr_verCode = CurrentAppVersion.getLauncherVerCode(mContext);
        int new_verCode = Integer.parseInt(mVerInfoParser.getPackageVerCode());
        // A forced check (need_checkupdate_cached) continues even when the server version is not
        // newer.
        if (new_verCode > curr_verCode || need_checkupdate_cached) {
            // version code high than can tell update directly

            // double check
            int prev_verCode = -1;
            String cached_verCode_str = DyLoadConstantsDup.getSeldaNixCoreNewApkVerCode(mContext);
            if (cached_verCode_str != null) prev_verCode = Integer.parseInt(cached_verCode_str);
            // Reports ready only when the version saved after an earlier verified download equals
            // the server's, is above the running one and the local file still matches the MD5;
            // e.g. current 100, server 105, saved "105" and a good checksum give
            // readyAtPrevTimeNotify, while saved "104" gives progress 0.
            if (prev_verCode != new_verCode || prev_verCode <= curr_verCode || !checkNewApkMd5()) {
                refreshUpdateProgress(0);
            } else {
                readyAtPrevTimeNotify();
            }
        } else {
            noNeedUpdateNotify();
        }
    }

    @Override
    protected void onProcessUpdate() {
        int ret = 0;

        refreshUpdateProgress(0);

        // Resets the wait flag to 0 and starts the first attempt.
        ret = startDownloadIfNeeded(false, true);
        if (0 != ret) {
            updateFailedNotify(mDownloadFailedReason);
        } else {
            // Blocks this thread until notifyDownloadEnd, unless the download already ended and
            // left the flag negative.
            waitDownloadEnd();
            Log.i(TAG, "new apk download end");

            if (0 != mDownloadFailedReason) {
                updateFailedNotify(mDownloadFailedReason);
            } else {
                boolean bret = checkNewApkMd5();
                if (!bret) {
                    ret = -1;
                    File newapk = new File(mNewApkLocalPath);
                    // -1 marks a checksum mismatch; the path and actual size are kept as the
                    // failure detail, and the bad file is deleted after the failure is reported.
                    FailedReason.setApkFailedReason(ret, "path:" + mNewApkLocalPath + ", size:" + newapk.length());
                    updateFailedNotify(ret);
                    DiskIOUtils.deleteFileOrDir(mNewApkLocalPath);
                } else {
                    // Saving the version code lets a later onCheckUpdate report this file as ready
                    // without downloading again.
                    DyLoadConstantsDup.setSeldaNixCoreNewApkVerCode(mContext, mVerInfoParser.getPackageVerCode());
                }
            }
        }
    }

    private void waitDownloadEnd() {
        try {
            synchronized (mDownloadWaitFlag) {
                // Incrementing from 0 gives 1 and waits; from -2 it gives -1 and returns at once,
                // so an end signalled before this call is not missed. There is a single wait with
                // no loop, so any notify on this monitor ends it.
                if (mDownloadWaitFlag.incrementAndGet() > 0) {
                    Log.w(TAG, "mDownloadWaitFlag.wait()");
                    mDownloadWaitFlag.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDownloadEnd(int n_reason) {
        synchronized (mDownloadWaitFlag) {
            mDownloadFailedReason = n_reason;
            // Setting -2 under the lock both wakes a current waiter and marks the end for a waiter
            // that arrives later.
            mDownloadWaitFlag.set(-2);
            mDownloadWaitFlag.notify();
            Log.w(TAG, "mDownloadWaitFlag.notify()");
        }
    }

    private int startDownloadIfNeeded(boolean only_reenter, boolean reset_wait_flag) {
        synchronized (mDownloadWaitFlag) {
            int n = 0;
            if (reset_wait_flag) {
                mDownloadWaitFlag.set(0);
            }
            n = mDownloadWaitFlag.get();
            // Starts when n is positive, or when n is 0 and the call is not only_reenter; a
            // negative n (ended) never starts. From onProcessUpdate n is 0 after the reset, so it
            // starts; from resetDownloadInfo it starts only while a waiter holds n above 0.
            if (n >= 0 && (n != 0 || !only_reenter)) {

                Log.i(TAG, "start to try to download=" + mVerInfoParser.getPackageUrl());

                if (0 != mDownloadRetry) {
                    Log.w(TAG, "startOrDelayDownload() is processing or failed, ignore this time. retry: " + mDownloadRetry);
                } else {
                    mDownloadFailedReason = 0;
                    startOrDelayDownload();
                }

            }
            return 0;
        }
    }

    private void startOrDelayDownload() {
        // The first attempt runs while holding mDownloadWaitFlag, since startDownloadIfNeeded
        // calls it inside its synchronized block; later attempts run from the retry thread.
        mDownloadRetry++;

        if (mDownloadRetry > DOWNLOAD_RETRY_MAX) {
            Log.e(TAG, "failed to waiting connect to service, be retry max times.");
            int ret = -14;
            FailedReason.setApkFailedReason(ret, "failed to waiting connect to service, be retry max times. max=" + DOWNLOAD_RETRY_MAX);
            mDownloadRetry = 0;
            // Goes through the listener so the waiting thread wakes with reason -14 just as for a
            // download failure; the counter is reset first so a later start is allowed.
            mUpdateDownloadListener.onFailed(ret);
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // A null bridge proxy means the service is not connected yet, so the attempt is
                // put off.
                if (mSeldaNixTvBridgeClient.getLoadedBridgeProxy() != null) {

                    Log.i(TAG, "download start. download=" + mVerInfoParser.getPackageUrl() + " local_path=" + mCacheDir + " apkname=" + LOCAL_APKNAME);
                    Log.i(TAG, "download start. speed=" + mDownloadSpeed + " resume_from_breakpoint="  + mResumeFromBreakpoint);

                    // The last argument is the inverse of mResumeFromBreakpoint.
                    mSeldaNixTvBridgeClient.downloadFile(mVerInfoParser.getPackageUrl(), LOCAL_APKNAME, mCacheDir, mUpdateDownloadListener, mDownloadSpeed, 1, !mResumeFromBreakpoint);
                    mDownloadRetry = 0;
                } else {
                    // wait 5 second
                    Log.w(TAG, "delay to download " + mVerInfoParser.getPackageUrl() + ", wait service connected, retry:" + mDownloadRetry);
                    try {
                        // An interrupt only cuts the wait short; the retry follows either way.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                    // Each retry starts a new thread from this one and counts toward
                    // DOWNLOAD_RETRY_MAX.
                    startOrDelayDownload();
                }
            }
        }).start();
    }

    private boolean checkNewApkMd5() {
        boolean ret = false;

        try {
            // Any exception, such as a missing file, yields false, which callers treat as a bad or
            // absent download.
            ret = MathProxy.checkMd5sum(mNewApkLocalPath, mVerInfoParser.getPackageMD5());
        } catch (Exception e) {
                e.printStackTrace();
        }
        return ret;
    }
}
