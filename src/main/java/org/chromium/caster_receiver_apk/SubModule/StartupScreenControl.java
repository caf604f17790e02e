/*
 * Runs the startup cover that is shown while the main page loads, and keeps the cover image in
 * step with a server. showEnterCover picks an image and shows the cover. The game-quit tip is used
 * when the "game_start" preference is 1, otherwise a downloaded image, then a configured default
 * path, then the bundled drawable. It also starts a timer for the stored showing time. The cover
 * closes only after both the timer has run and startupMainpageLoadDone has been called; whichever
 * comes last closes it through tryCloseEnterCover. checkStartupImageWithServer fetches the current
 * image description on a background thread and downloads a changed image. It records the result in
 * the shared preferences that a later constructor and showEnterCover read.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.base.R;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.ReleaseTvConfig;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartupScreenControl {
    private static final String TAG = "StartupScreenControl";

    //control definition
    FrameLayout image_qrcode;

    //status
    private boolean mIsShowing = false;
    /**
     * Set by startupMainpageLoadDone and cleared by each showEnterCover. It is one of the two
     * conditions for closing.
     */
    private boolean mStartupHtmlReady = false;

    //utils
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    //data
    private SharedPreferences mPrefs = null;
    /**
     * Download target, written by the background check and read by the download callbacks. It is
     * set to null after a failed download.
     */
    private String mStartupImagePath = "";
    /**
     * Wall-clock start of the current cover. A value of 0 means the cover was never shown, which
     * blocks closing.
     */
    private long mStartTime = 0;
    /**
     * Minimum cover time in milliseconds, read once in the constructor. A value saved by a later
     * download therefore applies only on the next construction.
     */
    private int mStartupScreenShowingTime = 0;
    private final int STARTUP_COVER_SHOWING_TIME = 0;

    private TvMainActivity mTvMainActivity;
    private ImageResourceManager mImageResourceManager;

    FrameLayout mPosterScreen;

    public StartupScreenControl(TvMainActivity activity) {
        mTvMainActivity = activity;
        mImageResourceManager = ImageResourceManager.getInstance();
        mPosterScreen = (FrameLayout)mTvMainActivity.findViewById(R.id.introduce_screen);
        // The prefs may be null. Every later use checks for that, and in that case the showing
        // time stays 0.
        mPrefs = DyLoadConstantsDup.getDyLoadInfoPrefs(activity.getActualActivity());
        if (mPrefs != null) {
            mStartupScreenShowingTime = mPrefs.getInt(startup_image_showing_time, 0);
        }
    }

    /**
     * Preference keys. The path, default path and showing time are read back in this class; name,
     * expiry and update date are only written.
     */
    protected static final String PREFS_FILE = "dyload_info";
    protected static final String startup_image_path = "startup_image_path";
    protected static final String startup_image_name = "startup_image_name";
    protected static final String startup_image_defpath = "startup_image_defpath";
    protected static final String startup_image_last_modified = "startup_image_last_modified";
    protected static final String startup_image_date_updated = "startup_image_date_updated";
    protected static final String startup_image_expire = "startup_image_expire";
    protected static final String startup_image_showing_time = "startup_image_showing_time";

    public void checkStartupImageWithServer() {
        ReleaseTvConfig releaseTvConfig = ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity());
        // Seed builds skip the check entirely and keep whatever image is already stored.
        if(releaseTvConfig.mIsSeed){
            //seed no update
            Log.i(TAG,"checkStartupImageWithServer(): seed not update");
            return;
        }
          String url = "http://api.caster.example/index.php/ad/ad/get_ad_by_version?version=" + CurrentAppVersion.getVerName(mTvMainActivity.getActualActivity());
        new Thread(new Runnable() {
            public void run() {
                // Sleeps 6000 ms on this background thread before the request; the caller is not
                // delayed.
                SystemClock.sleep(6000);
                final String image_url;
                final String image_file_name;
                final String image_path;
                final int expire;
                final int showing_time;
                final boolean isExpired;
                final String s_md5;
                try {
                    String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
                    Log.i(TAG, "checkStartupImageWithServer(): url=" + url);
                    // Only the first object of the returned array is used. An empty array, invalid
                    // JSON, or a missing "startup", "last-modify" or "expire" key throws, which
                    // ends the check with no preference changed.
                    JSONObject startup_image_json = new JSONArray(json_str).getJSONObject(0);
                    //------------------------------------------------
                    image_path = "/data/data/" + mTvMainActivity.getPackageName() + "/startup_image/";
                    image_url = startup_image_json.getString("startup");
                    // The file name is the text after the last '/'; a URL ending in /img/a.jpg
                    // gives a.jpg. With no '/', -1 + 1 = 0 and the whole string is used.
                    int file_name_idx = image_url.lastIndexOf('/') + 1;
                    image_file_name = image_url.substring(file_name_idx);
                    mStartupImagePath = image_path + image_file_name;
                    // The value is discarded; the call only makes a missing "last-modify" key
                    // abort the check.
                    startup_image_json.getString("last-modify");
                    expire = startup_image_json.getInt("expire");
                    if (startup_image_json.has("showing-time")) {
                        // The server gives seconds, and the cover timer uses milliseconds, so 5
                        // becomes 5000.
                        showing_time = startup_image_json.getInt("showing-time") * 1000;
                    } else {
                        showing_time = 0;
                    }

                    if (startup_image_json.has("isexpired")) {
                        isExpired = startup_image_json.getBoolean("isexpired");
                    } else {
                        // Without "isexpired" the image counts as expired, which deletes any
                        // stored image below.
                        isExpired = true;
                    }

                    if (startup_image_json.has("md5")) {
                        s_md5 = startup_image_json.getString("md5");
                    } else {
                        s_md5 = "";
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bob: checkStartupImageWithServer json error");
                    return;
                }

                if(mPrefs == null) {
                    return;
                }
                String old_image = mPrefs.getString(startup_image_path,null);
                // A missing md5 gives "", which matches no file, so it counts as changed.
                boolean isMd5Changed = (!MathProxy.checkMd5sum(old_image,s_md5));

                // Downloads only a live image whose checksum differs from the stored file. A live,
                // unchanged image is left as it is.
                if (!isExpired && isMd5Changed) {
                    if (old_image != null) {
                        DiskIOUtils.deleteFileOrDir(old_image);
                    }
                    try {
                        // If directory creation fails, the check stops with the old image already
                        // deleted.
                        DiskIOUtils.createDir(image_path);
                    } catch (Exception e) {
                        Log.e(TAG, "Create dir failed");
                        return;
                    }
                    // The download is started from the main thread. Preferences change only in
                    // onDone, so a failed download leaves the previous path recorded. Its file was
                    // deleted above, so showEnterCover falls back to the default image.
                    mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            new HttpDownload(image_url, mStartupImagePath, new HttpDownload.StatusCallback() {
                                public void onProgress(double percent) {
                                    Log.i(TAG, "startup image downloading");
                                }

                                public void onDone() {
                                    Log.i(TAG, "startup image download done");
                                    // Each value is committed in its own edit. The showing time
                                    // saved here is picked up by the constructor on a later start.
                                    mPrefs.edit().putString(startup_image_path, mStartupImagePath).commit();
                                    mPrefs.edit().putString(startup_image_name, image_file_name).commit();
                                    mPrefs.edit().putInt(startup_image_expire, expire).commit();
                                    mPrefs.edit().putInt(startup_image_showing_time, showing_time).commit();
                                    mPrefs.edit().putLong(startup_image_date_updated, System.currentTimeMillis()).commit();
                                }

                                public void onError(int error_code) {
                                    Log.i(TAG, "startup image download error, error_code=" + error_code);
                                    DiskIOUtils.deleteFileOrDir(mStartupImagePath);
                                    mStartupImagePath = null;
                                }
                            });
                        }
                    });
                } else {
                    // An expired image is deleted and its showing time removed, so the next start
                    // uses 0 ms. The stored path stays, but it points at no file, so
                    // showEnterCover falls back.
                    if (isExpired) {
                        if (old_image != null) {
                            DiskIOUtils.deleteFileOrDir(old_image);
                        }
                        mPrefs.edit().remove(startup_image_showing_time).commit();
                        return;
                    }
                    //old image is same as server
                }
            }
        }).start();
    }

    public void showEnterCover() {
        // add a zero-sized SurfaceView to the startup screen
        FrameLayout startup_screen = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen);
        SurfaceView sv = new SurfaceView(mTvMainActivity.getActualActivity());
        startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));
        boolean isStartupImageReady = false;
        boolean isFirstStartApp = false;
        CurrentAppVersion.getVerName(mTvMainActivity.getActualActivity());
        //set startup image
        FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
        // The game flag takes priority over any downloaded image. It is reset to 0 when the cover
        // closes, so the tip appears only on the start after the flag is set.
        if ((mPrefs != null) && (mPrefs.getInt("game_start", 0) == 1)) {
            mImageResourceManager.loadImage(image_container,R.drawable.tips_game_quit);
            isStartupImageReady = true;
            isFirstStartApp = true;
            Log.d(TAG, "carl:exit_game_start_seldanix:" + isStartupImageReady + "game_start=" + mPrefs.getInt("game_start", 0));
        }
        if (!isFirstStartApp) {
            if(mPrefs != null){
                String image_path = mPrefs.getString(startup_image_path,null);
                if (image_path != null) {
                    if (DiskIOUtils.isFileExist(image_path)) {
                        mImageResourceManager.loadImageFromFile(image_container, image_path);
                        isStartupImageReady = true;
                    }
                }
            }
        }

        if (!isStartupImageReady) {
            // Fallback order: the stored default path if that file exists, otherwise the bundled
            // startup drawable.
            String image_path = mPrefs == null ? null : mPrefs.getString(startup_image_defpath, null);
            if (DiskIOUtils.isFileExist(image_path)) {
                mImageResourceManager.loadImageFromFile(image_container, image_path);
            } else {
                //still using default startup image,in case that external image load failed.
                mImageResourceManager.loadImage(image_container,R.drawable.startup_image);
            }
        }
        //show it
        startup_screen.setVisibility(View.VISIBLE);
        // Each show resets readiness, so a load signal from before this call cannot close the new
        // cover.
        mStartupHtmlReady = false;
        mStartTime = System.currentTimeMillis();
        //set a timer, when timer expires, try to close startup screen
        mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                tryCloseEnterCover();
            }
        }, mStartupScreenShowingTime);
        mIsShowing = true;
    }

    /**
     * Called when the main page has loaded. It closes the cover now if the showing time has
     * passed; otherwise the timer's later call closes it.
     */
    public void startupMainpageLoadDone() {
        mStartupHtmlReady = true;
        tryCloseEnterCover();
    }

    private void tryCloseEnterCover() {
        // Once the cover has closed, mIsShowing is false, so later triggers do nothing.
        if (canCloseEnterCover() && mIsShowing) {
            // Marks the activity ready before hiding the cover, unloading its image and clearing
            // the game flag.
            mTvMainActivity.setActivityIsReadyToUse();
            ((FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen)).setVisibility(View.GONE);
            FrameLayout image_container = (FrameLayout) mTvMainActivity.findViewById(R.id.startup_screen_image_container);
            mImageResourceManager.unloadImage(image_container);
            if(mPrefs!=null){
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("game_start", 0);
                editor.commit();
            }
            Log.i("StartUpTimeStamp","StartupScreenControl::closeEnterCover() timestamp(msec): " + SystemClock.elapsedRealtime());
            mIsShowing = false;
        }
    }

    private boolean canCloseEnterCover() {
        // With a showing time of 3000 ms, closing is allowed once more than 2900 ms have passed
        // since showEnterCover. With 0, any elapsed time passes, because it only has to exceed
        // -100.
        return mStartupHtmlReady && mStartTime != 0 && System.currentTimeMillis() - mStartTime > mStartupScreenShowingTime - 100;
    }
}
