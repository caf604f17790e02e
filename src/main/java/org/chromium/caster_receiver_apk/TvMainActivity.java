/*
 * Hosts a TV browser shell on top of the H5 runtime base activity and drives it through startup,
 * lifecycle and exit. Startup runs through runtime listener callbacks. preBrowserStart builds the
 * layout and the BaseHelper, onBrowserSoLoaded registers the remaining helpers, and
 * onBrowserStarting, onBrowserReady and onHomepageReady pass each stage to every helper in
 * registration order. Helpers hold feature modules keyed by class name, which are reached through
 * getModule, hasModule or the cached quickGet. Exit goes through prepareToExit: a background exit
 * waits three seconds and is dropped if mTimeoutShutDownToken changes in the meantime, which every
 * onResume does.
 */
package org.chromium.caster_receiver_apk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.base.R;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.h5runtime.H5Activity;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.service_client.ReadXmlSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.LocalReleaseTvConfig;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.XiaomiStatistics;
import org.chromium.content.browser.ChildProcessConnectionImpl;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * TV MainActivity的实现
 */
public class TvMainActivity extends H5Activity {

    private static final String TAG = "TvMainActivity";

    /**
     * Elapsed-realtime stamp taken at the start of onCreate; later durations such as session
     * length on exit and total startup time are measured from it.
     */
    private long mActivityStartTime;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised both by onResume and by each background prepareToExit call; a delayed exit runnable
     * acts only if the value it captured is still current.
     */
    int mTimeoutShutDownToken = 0;              // the token is incremented every time to cancel the timeout closing runnable.
    /**
     * Read by finishAll: when true, the activity is finished even for a launch with mFrom equal to
     * zero, and for other launches command 4001 is also posted to the launcher processor.
     */
    boolean mRemoveFromActivityStackWhenClose = false;
    FrameLayout mRootLayout = null;
    /**
     * Set to true only through setActivityIsReadyToUse, which onHomepageReady calls, and never
     * reset here.
     */
    private boolean mIsActivityReadyToUse = false;
    /**
     * Starts true, so the activity counts as paused until the first onResume.
     */
    private boolean mActivityIsPaused = true;
    /**
     * Pending reload task on the main handler; onHomepageReady removes it from the handler and
     * clears the field.
     */
    private Runnable mReloadRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before anything else, so startup timing covers the whole onCreate, including the
        // base class setup.
        mActivityStartTime = SystemClock.elapsedRealtime();
        Log.i("StartUpTimeStamp", "TvMainActivity::onCreate() refactored timestamp(msec) " + mActivityStartTime);
        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onCreate()", 0.0);

        // send prompt list info to Launcher.
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        // Skipped when no launcher processor is registered; otherwise the splash prompt list is
        // sent as command 4004 with an estimated time of 10.0 and a spare range of 5000 to 10000
        // msec.
        if (ctrlmgr_processor != null) {
            JSONObject splashscreen_status = new JSONObject();
            String[] prompt_list = that.getResources().getStringArray(R.array.splashscreen_status_launching_logicmodule);
            try {
                splashscreen_status.put("prompt_list",
                                        ControlManagerProcessor.convArrayToJSONArray(prompt_list));
                splashscreen_status.put("estimated_time",  10.0);
                splashscreen_status.put("spare_msec_range",
                                        ControlManagerProcessor.convArrayToJSONArray(new Integer[]{5000,10000}));
                ctrlmgr_processor.postCommand(4004, splashscreen_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Routes package-info lookups through this activity's getPackageInfo, so other code asking
        // for its own package info gets the answer this activity gives.
        SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
            @Override
            public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
                return TvMainActivity.this.getPackageInfo(context);
            }
        });

        // Reset before the base onCreate, so every fresh creation starts in full browser mode,
        // which the later lifecycle branches check.
        mSkipLaunchBrowser = false;

        // Registered before super.onCreate, so the listener is already attached to the runtime
        // proxy when the base class setup runs.
        getRuntimeProxy().addListener(mRuntimeListener);

        super.onCreate(savedInstanceState);

        // Installed after the base onCreate returns, so the core control manager processor exists
        // only once base setup is done.
        SeldaNixCoreCtrlMgr.setProcessor(new SeldaNixCoreCtrlMgrProcessor());

        XiaomiStatistics.initialize(that);
        Log.e(TAG, "onCreate(): seldanix-core token ================================================== 20151117");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        MobclickAgent.onResume(that);
        XiaomiStatistics.recordPageStart();
        mActivityIsPaused = false;
        // Bumping the token on every resume invalidates any background-exit runnable that onStop
        // scheduled, so returning within its three-second delay keeps the process alive. For
        // example, onStop schedules with token 4, the resume raises it to 5, and the runnable
        // finds 4 != 5 and does nothing.
        mTimeoutShutDownToken++;

        // Status receivers are touched only in full browser mode; hasModule guards the third-party
        // helper, and the null check covers a missing network UI module.
        if (!mSkipLaunchBrowser) {
            // resume the status receiver to show the network status.
            if (hasModule("ThirdPartyHelper", AdotHelper.class)) {
                quickGet(AdotHelper.class).registerStatusReceiver();
            }
            NetworkStatusUi network_status_ui = getModule("UiHelper", NetworkStatusUi.class);
            if (network_status_ui != null) {
                network_status_ui.registerStatusReceiver();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        mActivityIsPaused = true;

        // Both branches end with the base onPause and the same statistics calls; only full browser
        // mode first unregisters the receivers that onResume registered, which keeps registration
        // and unregistration paired.
        if (mSkipLaunchBrowser) {
            super.onPause();

            MobclickAgent.onPause(that);
            XiaomiStatistics.recordPageEnd();
        } else {
            if (hasModule("ThirdPartyHelper", AdotHelper.class)) {
                quickGet(AdotHelper.class).unregisterStatusReceiver();
            }
            NetworkStatusUi network_status_ui = getModule("UiHelper", NetworkStatusUi.class);
            if (network_status_ui != null) {
                network_status_ui.unregisterStatusReceiver();
            }

            super.onPause();

            MobclickAgent.onPause(that);
            XiaomiStatistics.recordPageEnd();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      Log.i(TAG, "onSaveInstanceState");
      super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        // In full browser mode the local HTTP server is stopped before the base onStop, the splash
        // is closed, and a delayed background exit is scheduled when exitInBackground allows it;
        // skip mode runs only the base onStop.
        if (mSkipLaunchBrowser) {
            super.onStop();
        } else {
            HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
            if (http_server != null) {
                http_server.stopHttpServer();
            }
            super.onStop();
            closeSplashScreen();
            // exitInBackground returns false when this app's package still owns the top task, so a
            // stop that leaves the app in front schedules nothing.
            if (exitInBackground()) {
                prepareToExit(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Ends the whole process after the base teardown, so no in-memory state outlives the
        // activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void keepAliveWhenPaused() {
        // intentionally empty on TV.
    }

    /**
     * Sets the flag that finishAll reads, so a later close also removes this activity and, for
     * launches with a non-zero mFrom, notifies the launcher.
     */
    public void removeFromActivityStackWhenClose() {
        mRemoveFromActivityStackWhenClose = true;
    }

    //////////////////////////////////////////////////////
    /////////////////// Modules Helper ///////////////////
    //////////////////////////////////////////////////////
    public static class ModulesHelper {
        /**
         * Registry of one helper's feature modules, keyed by fully qualified class name, where a
         * second put under the same name replaces the first. putModule(Object) keys by the
         * module's runtime class, so a lookup by an interface or base class works only when the
         * module was stored with putModule(Class, Object) under that type.
         */
        private HashMap<String, Object> modules_list_ = new HashMap<String, Object>();
        protected TvMainActivity tv_main_activity_ = null;

        public ModulesHelper(TvMainActivity main_activity) {
            tv_main_activity_ = main_activity;
        }

        /**
         * Returns null when nothing is stored under the class name; otherwise the stored object is
         * cast unchecked to T, so a type mismatch surfaces only where the caller uses the result.
         */
        @SuppressWarnings("unchecked")
        public <T> T getModule(Class<T> module_clazz) {
            if (!modules_list_.containsKey(module_clazz.getName())) {
                return null;
            }
            return (T) modules_list_.get(module_clazz.getName());
        }

        /**
         * Empty defaults for the helper classes; the activity calls each hook on every helper in
         * mModuleHelperListInOrder as the runtime reaches that stage.
         */
        public void onBrowserStarting() {

        }

        public void onBrowserReady() {

        }

        public void onHomepageReady() {

        }

        protected void putModule(Object module) {
            String module_name = module.getClass().getName();
            Log.i(TAG, "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }

        protected <T> void putModule(Class<T> module_name_clazz, Object module) {
            String module_name = module_name_clazz.getName();
            Log.i(TAG, "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }
    }

    /**
     * Name-to-helper map for direct lookups. The list below holds the same helpers in registration
     * order: BaseHelper first, then Browser, Input, Utils, CastLinker, Ui and ThirdParty. That
     * order drives the lifecycle callbacks and the quickGet search.
     */
    public HashMap<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
    public ArrayList<ModulesHelper> mModuleHelperListInOrder = new ArrayList<ModulesHelper>();

    public ModulesHelper getHelper(String helper_name) {
        return mModulesHelperMap.get(helper_name);
    }

    public <T> T getModule(String helper_name, Class<T> module_clazz) {
        // getHelper returns null for a name that is not registered yet, so callers need a name
        // already put by preBrowserStart or initialHelpers; a missing module is logged with a
        // stack trace and returned as null.
        T obj = getHelper(helper_name).getModule(module_clazz);
        if (obj == null) {
            Log.e(TAG, "getModule(): no contains helper=" + helper_name + " module name=" + module_clazz.getName(), new Throwable());
        }
        return obj;
    }

    /**
     * Cache of quickGet hits keyed by class name. Only hits are stored, so a miss rescans all
     * helpers on every call. A cached entry keeps pointing at the first module found, even if a
     * helper later stores another.
     */
    private HashMap<String, Object> mModuleQuickGetMap = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public <T> T quickGet(Class<T> clazz) {
        Object module = null;
        if (!mModuleQuickGetMap.containsKey(clazz.getName())) {
            // Helpers are searched in registration order and the first one holding the class wins;
            // for example, if both BaseHelper and UtilsHelper stored a module of the same class,
            // BaseHelper's is returned and cached.
            for (int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                module = mModuleHelperListInOrder.get(i).getModule(clazz);
                if (module != null) {
                    mModuleQuickGetMap.put(clazz.getName(), module);
                    return (T) module;
                }
            }
            Log.e(TAG, "quickGet(): no contains module name=" + clazz.getName(), new Throwable());
            return null;
        } else {
            module = mModuleQuickGetMap.get(clazz.getName());
            return (T) module;
        }
    }

    public boolean hasModule(String helper_name, Class<?> module_clazz) {
        ModulesHelper helper = getHelper(helper_name);
        // Unlike getModule, this tolerates an unregistered helper name and logs nothing, so it
        // suits checks that may run before initialHelpers.
        return helper != null && helper.getModule(module_clazz) != null;
    }

    /////////////////////////////////////////////////////////////
    /////////////////// Activity Cycle Helper ///////////////////
    /////////////////////////////////////////////////////////////
    public void setActivityIsReadyToUse() {
        mIsActivityReadyToUse = true;
        // Marking the activity ready also takes down the launcher splash screen.
        closeSplashScreen();
    }

    public boolean isActivityReadyToUse() {
        return mIsActivityReadyToUse;
    }

    public boolean isActivityPaused() {
        return mActivityIsPaused;
    }

    ///////////////////////////////////////////////////////////
    ///////////////////// Exit SeldaNix Helper ///////////////////
    ///////////////////////////////////////////////////////////
    public void prepareToExit() {
        // The no-argument form is treated as a user-requested exit.
        prepareToExit(true);
    }

    public void prepareToExit(boolean manual_exit) {
        Log.i(TAG, "prepareToExit manual_exit = " + manual_exit);

        // both paths send the exit log before exiting; a background exit is delayed and cancelled by a newer token.
        if (manual_exit) {
            // Session length in minutes for the exit log; for example, 90000 msec since onCreate
            // gives 90000 / 1000 / 60 = 1.5.
            long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
            String content_id = ReadXmlSettings.getContentId(getActualActivity());
            Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
            UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX, duration / 1000.0f / 60.0f, "", content_id, "", true);
            // Set before finishAll, so the activity leaves the stack, and a launch with a non-zero
            // mFrom also reports the close to the launcher.
            mRemoveFromActivityStackWhenClose = true;
            finishAll();

            // The process exit runs on the main handler 1500 msec after finishing.
            mMainThreadHandler.postDelayed(new Runnable() {
                public void run() {
                    exitSeldaNix();
                }
            }, 1500);

        } else {
            // Each background request takes a new token and captures it. Only a runnable whose
            // token still matches after 3000 msec logs the exit and calls exitSeldaNix, so a newer
            // request or a resume in between silently cancels the older one.
            mTimeoutShutDownToken++;
            final int timeout_token = mTimeoutShutDownToken;
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // handle this runnable only if it's the newest, eg it's token is the max, the reason is that we wanna stop
                    // all the older runnable installed ahead.
                    if (timeout_token == mTimeoutShutDownToken) {
                        long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
                        String content_id = ReadXmlSettings.getContentId(getActualActivity());
                        Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX, duration / 1000.0f / 60.0f, "", content_id, "", true);
                        exitSeldaNix();
                    }
                }
            }, 3000L);
        }

        // Runs at once on both paths, without waiting for the delayed exit.
        closeSplashScreen();

        // Prints the calling stack to the log for diagnosis; the exception is never thrown.
        new Exception("TvMainActivity::prepareToExit(" + manual_exit + ")").printStackTrace();
    }

    private void finishAll() {
        Log.i(TAG, "finishAll() mRemoveFromActivityStackWhenClose = " + mRemoveFromActivityStackWhenClose);
        // mFrom is inherited from the base activity. Zero leaves the activity in place unless the
        // remove flag is set. Any other value always finishes the activity and reports to the
        // launcher only when the flag is set.
        if (mFrom == 0) {
            // we only finish Current Activity
            if (mRemoveFromActivityStackWhenClose) {
                this.finish();
            }
        } else {
            // at this case, we finish current activity and notify the launcher.
            this.finish();
            if (mRemoveFromActivityStackWhenClose) {
                ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
                if (ctrlmgr_processor != null) {
                    ctrlmgr_processor.postCommand(4001, null);
                }
            }
        }
    }

    private void exitSeldaNix() {
        Log.i(TAG, "exitSeldaNix");

        // The HTTP server is stopped before finishing and exiting, matching the shutdown that
        // onStop performs.
        HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
        if (http_server != null) {
            http_server.stopHttpServer();
        }
        finishAll();
        // Terminates the VM with status 0 once the activity has been finished.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //////////////////////////////////////////////////////
    /////////////////// Initial Helpers //////////////////
    //////////////////////////////////////////////////////
    private void initialHelpers() {
        // Called from onBrowserSoLoaded, after preBrowserStart has already put BaseHelper first in
        // the list. The add order here fixes the order used for lifecycle calls and quickGet, and
        // each add reads back the helper just put.
        mModulesHelperMap.put("BrowserHelper", new BrowserHelper(this));
        mModuleHelperListInOrder.add(getHelper("BrowserHelper"));

        mModulesHelperMap.put("InputHelper", new InputHelper(this));
        mModuleHelperListInOrder.add(getHelper("InputHelper"));

        mModulesHelperMap.put("UtilsHelper", new UtilsHelper(this));
        mModuleHelperListInOrder.add(getHelper("UtilsHelper"));

        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelper(this));
        mModuleHelperListInOrder.add(getHelper("CastLinkerHelper"));

        mModulesHelperMap.put("UiHelper", new UiHelper(this));
        mModuleHelperListInOrder.add(getHelper("UiHelper"));

        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelper(this));
        mModuleHelperListInOrder.add(getHelper("ThirdPartyHelper"));
    }

    private static String getUrlFromIntent(Intent intent) {
        // Returns the intent's data URI string, or null for a null intent.
        return intent != null ? intent.getDataString() : null;
    }

    public boolean exitInBackground() {
        Intent intent = that.getIntent();
        boolean exit_inbg_flag = true;
        try {
            // Defaults to true when the extra is absent; the catch keeps that default if reading
            // the extra throws an Error.
            exit_inbg_flag = intent.getBooleanExtra("extra.seldanix.sdk.exit_in_background", true);
        } catch (Error e) {
            Log.e(TAG, "Your launcher is too old");
        }
    
        String pkgname = that.getApplicationContext().getPackageName();
        ActivityManager am = (ActivityManager) that.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost running task is requested; when its top activity belongs to this
        // package the app is still in front, so no background exit is wanted.
        List<ActivityManager.RunningTaskInfo> task_infos = am.getRunningTasks(1);
        if (task_infos != null) {
            if (task_infos.get(0).topActivity.getPackageName().equals(pkgname)) {
                exit_inbg_flag = false;
            }
        }
        return exit_inbg_flag; 
    }
    
    @Override
    protected boolean isSeldaNixInternalProject() {
        return true;
    }

    /**
     * Bridges runtime proxy events to the helpers, which it reaches through mModulesHelperMap with
     * casts, so each callback expects its named helper to be registered already.
     */
    private RuntimeProxy.RuntimeListener mRuntimeListener = new RuntimeProxy.RuntimeListener() {
        @Override
        public void onAllTabCrashed() {
            ((BrowserHelper)mModulesHelperMap.get("BrowserHelper")).onAllTabCrashed();
        }

        // On every tab switch, download notifications are turned off when UtilsHelper holds a
        // DownloadManager module.
        @Override
        public void onTabSwitchTo(String tab_name) {
            // register the url change listener for the new tab.
            ((BrowserHelper)mModulesHelperMap.get("BrowserHelper")).registerUrlChangeListener(tab_name);

            // stop the download notification.
            if (hasModule("UtilsHelper", DownloadManager.class)) {
                quickGet(DownloadManager.class).setDownloadNotify(false);
            }
        }

        @Override
        public void preBrowserStart() {
            // For a non-zero mFrom, the dex and native library paths come from intent extras and
            // are handed to the child process connection and the library loader before the browser
            // starts; a missing dex path is only logged.
            if (mFrom != 0) {
                Intent intent = that.getIntent();

                String apkpath = intent.getStringExtra("extra.dex.path");
                if (apkpath == null) {
                    Log.e(TAG, "get extra data [extra.dex.path] from Intent failed.");
                }
                String content_lib_path = null;
                try {
                    content_lib_path = intent.getStringExtra("extra.content.solib.path");
                } catch (Error e) {
                    Log.e(TAG, "get extra data [extra.content.solib.path] from Intent failed.");
                }
                ChildProcessConnectionImpl.usePluginProxyService(apkpath, content_lib_path);
                LibraryLoader.setContentShellLibraryPath(content_lib_path);
            }

            // The inflated main layout sits inside a RootFrameLayout that fills the window and
            // becomes the content view; the browser container view is looked up inside it below.
            mRootLayout = new RootFrameLayout(that);
            LayoutInflater inflater = (LayoutInflater) TvMainActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout mainActivityLayout = (FrameLayout) inflater.inflate(
                    R.layout.main_activity, null);
            mRootLayout.addView(mainActivityLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            setContentView(mRootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

            // initial the base helper first
            mModulesHelperMap.put("BaseHelper", new BaseHelper(TvMainActivity.this));
            // BaseHelper is registered before the browser library loads, so it comes first in the
            // list and its modules win in quickGet. The static loadEarly calls run before
            // initialHelpers creates the other helper instances.
            mModuleHelperListInOrder.add(getHelper("BaseHelper"));
            BaseHelper.loadEarly(that);
            BrowserHelper.loadEarly(that);
            UiHelper.loadEarly(TvMainActivity.this);
            ThirdPartyHelper.loadEarly(TvMainActivity.this);

            // set web-view container, must be called before browser start
            getRuntimeProxy().setBrowserContainer((FrameLayout) findViewById(R.id.content_view_container));
            // The disk cache limit comes from the local release configuration.
            getRuntimeProxy().setMaxDiskCacheSize(LocalReleaseTvConfig.getConfig(getActualActivity()).mMaxDiskCacheSize);
        }

        @Override
        public void onBrowserSoLoaded() {
            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onLibraryLoaded()", 0.0);
            // Helpers other than BaseHelper are created only now, so hasModule on their names
            // returns false before this point.
            initialHelpers();
        }

        @Override
        public void onBrowserStarting() {
            // Every helper gets onBrowserStarting in registration order; the homepage retry reset
            // below runs after all of them.
            for (int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                Log.i(TAG, "onCreate(): onBrowserStarting class=" + mModuleHelperListInOrder.get(i));
                mModuleHelperListInOrder.get(i).onBrowserStarting();
            }

            // we set the homepage retry timeout in default.
            getRuntimeProxy().resetHomepageRetry(3000, 3);
        }

        @Override
        public void onBrowserReady() {
            RuntimeProxy runtime_proxy = getRuntimeProxy();

            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::finishInitialization()", 0.0);
            Log.i("StartUpTimeStamp", "TvMainActivity::finishInitialization() timestamp(msec) " + SystemClock.elapsedRealtime());

            // When the local homepage is configured, the homepage update is awaited through
            // waitUpdateDone with a 500 msec limit before the helpers continue.
            if (LocalReleaseTvConfig.getConfig(getActualActivity()).mUseLocalHomePage) {
                Log.i(TAG, "finishInitialization(): wait for homepage updating for 500ms");
                BootUpdateCenter.getCenter(getActualActivity()).waitUpdateDone(BootUpdateCenter.ID_HOMEPAGE_HTML, 500L);
            }

            for (int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                Log.i(TAG, "finishInitialization(): onBrowserReady class=" + mModuleHelperListInOrder.get(i));
                mModuleHelperListInOrder.get(i).onBrowserReady();
            }

            // The homepage URL from QHomePageUpdater is set first and then replaced by the
            // extra.homepage.url intent extra when present, so a homepage supplied by the launcher
            // wins.
            runtime_proxy.setHomepageUrl(getModule("BrowserHelper", QHomePageUpdater.class).getUrl());

            try {
                Intent intent = that.getIntent();
                String homepage = intent.getStringExtra("extra.homepage.url");
                if (homepage != null) {
                    runtime_proxy.setHomepageUrl(homepage);
                }
            } catch (Error e) {
                Log.e(TAG, "Your launcher is too old");
            }

            // send the start log with system info 5 seconds later.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 5000 msec after the browser is ready; the CPU ABI and SDK level go into
                    // the start log, and a JSON error leaves the object partly filled but it is
                    // still sent.
                    String content_id = ReadXmlSettings.getContentId(getActualActivity());
                    JSONObject sysinfo = new JSONObject();
                    try {
                        sysinfo.put("CPU", Build.CPU_ABI);
                        sysinfo.put("SDK", Build.VERSION.SDK_INT);
                    } catch (JSONException e) {
                    }
                    Log.i(TAG, "finishInitialization(): send start log contentId=" + content_id + " sysinfo=" + sysinfo.toString());
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, 0, sysinfo.toString(), content_id, CurrentAppVersion.getLauncherVerName(getActualActivity()), true);
                }
            }, 5000);
            Log.i(TAG, "finishInitialization(): done");
            // Total time since onCreate in seconds; for example, 4200 msec gives 4.2.
            Log.i(TAG, "********************** TvMainActivity execute time(sec): " + ((float)SystemClock.elapsedRealtime() - mActivityStartTime) / 1000);
        }

        @Override
        public void onHomepageReady() {
            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onHomepageReady()", 0.0);
            // Timestamps are sent once the homepage has loaded, combining the launcher, booter and
            // core records.
            sendStartupTimeStampInfo();

            Log.i(TAG, "zyl: onHomepageReady");

            // Any pending reload is cancelled because the homepage has arrived.
            if (mReloadRunnable != null) {
                mMainThreadHandler.removeCallbacks(mReloadRunnable);
                mReloadRunnable = null;
            }

            // notify the activity had ready to use
            setActivityIsReadyToUse();

            // Helpers receive onHomepageReady only after the activity is marked ready and the
            // splash is closed.
            for (int i = 0; i < mModuleHelperListInOrder.size(); i++) {
                mModuleHelperListInOrder.get(i).onHomepageReady();
            }
        }

        // Back at the root of navigation opens the exit dialog instead of leaving directly.
        @Override
        public void onBackingOnRoot() {
             ((UiHelper) mModulesHelperMap.get("UiHelper")).showExitDialog();
        }

        // elapsed_time goes into the log's numeric field, and url, title and status go into the
        // text fields.
        @Override
        public void onLogNewTabLoading(String url, String title, long elapsed_time, String status) {
            UserLog.packUserLogMessage(UserLog.USER_ACTION_START_NEW_TAB, elapsed_time, url, title, status, true);
        }

        // Downloads are handed to UtilsHelper with all their details.
        @Override
        public void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes) {
            ((UtilsHelper)mModulesHelperMap.get("UtilsHelper")).onDownload(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
        }
    };

    /**
     * Posts command 4003 to the launcher, and does nothing when no launcher processor is
     * registered. It is called when the activity becomes ready, on stop and on every exit request.
     */
    public void closeSplashScreen() {
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        if (ctrlmgr_processor != null) {
            ctrlmgr_processor.postCommand(4003, null);
        }
    }

    private void sendStartupTimeStampInfo() {
        // Collects launcher, booter and core timestamps into one array, in that order. Each source
        // has its own try, so a JSON failure in one keeps what was already appended and moves on
        // to the next.
        JSONArray all_timestamp_info = new JSONArray();
        // first collect the startup time stamp of Launcher
        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                // The launcher's entries are read from retval only when postQuery returns 0.
                int ret = ctrlmgr_processor.postQuery(1001, result);
                if (ret == 0) {
                    JSONArray launcher_timestamp_info = result.getJSONArray("retval");
                    for (int i=0; i < launcher_timestamp_info.length(); i++) {
                        all_timestamp_info.put(launcher_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException e) {
        }

        // collect the startup time stamp of booter
        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                // Same pattern for the booter, using query 1501.
                int ret = ctrlmgr_processor.postQuery(1501, result);
                if (ret == 0) {
                    JSONArray booter_timestamp_info = result.getJSONArray("retval");
                    for (int i=0; i < booter_timestamp_info.length(); i++) {
                        all_timestamp_info.put(booter_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException e) {
        }

        // collect the startup timestamp of our SeldaNixCore
        try {
            // The core's own stamps, which include those appended in onCreate, onBrowserSoLoaded,
            // onBrowserReady and onHomepageReady.
            JSONArray qcastcore_timestamp_info = DyLoadConstantsDup.getLaunchTimeStamp();
            for (int i=0; i < qcastcore_timestamp_info.length(); i++) {
                all_timestamp_info.put(qcastcore_timestamp_info.get(i));
            }
        } catch (JSONException e) {
        }

        String all_timestamp = all_timestamp_info.toString();
        Log.i(TAG, "sendStartupTimeStampInfo: " + all_timestamp);
        // The merged array goes in the last text field, with zero in the numeric field.
        UserLog.packUserLogMessage(UserLog.USER_ACTION_STARTUP_TIMESTAMP, 0, "", "", all_timestamp, true);
    }

}
