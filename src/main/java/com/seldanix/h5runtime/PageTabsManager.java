/*
 * Creates, switches and closes browser tabs, each of them a named shell from ShellManager that
 * carries a PageTab as its extra data. launchTab picks one of four paths from the tab name and the
 * URL. The paths that use a cover share mUnderLaunchingTab: only one launching or switching cover
 * runs at a time, later requests are dropped, and closing the active tab during a cover waits for
 * the cover's callback. A default tab is prepared in the background after a delay so that a later
 * launch can reuse it, loading the target URL once its document is ready. The tab's settings JSON
 * drives mouse mode and the render-process command-line switches.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;

import java.util.HashMap;
import java.util.List;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page Tab Manager
 *
 * New or delete tab
 * Switch to tab
 *
 */
public class PageTabsManager {
    private static String TAG = "PageTabsManager";

    private Context mContext = null;
    private ModuleHub mModuleHub = null;
    /**
     * Schedules the default-tab creation and the URL-change retries on the main thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private String mNativeOriginCommandLine;

    HashMap<String, PageTab> mPageTabList = new HashMap<String, PageTab>();

    private ShellManager mShellManager;

    /**
     * True while a launching or switching cover is shown. launchNewTab, launchToDefaultTab and
     * switchToTab drop their request while it is set, and closeTab defers closing the active tab.
     */
    private boolean mUnderLaunchingTab = false;
    /**
     * Set by closeTab when the active tab is closed during a cover. The cover's completion
     * callback then closes whatever shell is active at that moment.
     */
    private boolean mCloseActiveTabAfterLauchingCoverReady = false;
    /**
     * One-shot callback that runs after the next tab launched through launchNewTabInternal and is
     * then cleared. Switching tabs or reusing the default tab does not run it.
     */
    private Runnable mNewTabLanchedCallback = null;

    /**
     * Makes only the first prepareDefaultTab call use the longer delay.
     */
    private boolean mFirstResetDefaultTab = true;

    public PageTabsManager(Context ctx, ModuleHub module_hub) {
        mContext = ctx;
        mModuleHub = module_hub;
        mShellManager = mModuleHub.quickGet(ShellManager.class);
    }

    /**
     * Loads a URL into a tab only once its main document has loaded, retrying every 100 ms until
     * then. It gives up if the named shell has closed or now carries a different PageTab object,
     * so a stale task stops instead of loading into a replacement tab.
     */
    class EnsureChangingUrlTask implements Runnable {
        PageTab shell_page_tab_;
        String target_url_;

        EnsureChangingUrlTask(PageTab shell_page_tab,
                              String target_url) {
            shell_page_tab_ = shell_page_tab;
            target_url_ = target_url;
        }
        @Override
        public void run() {
            Shell tab_shell = mShellManager.getShell(shell_page_tab_.getTabName());
            if (tab_shell == null) {
                Log.d(TAG, "EnsureChangingUrlTask(): exit try, for tab is gone");
                return;
            }
            PageTab shell_page_tab = (PageTab)tab_shell.getExData();
            if (shell_page_tab != shell_page_tab_) {
                Log.d(TAG, "EnsureChangingUrlTask(): exit try, for tab has been renew");
                return;
            }
            if (shell_page_tab_.isTabReadyToUse()) {
                mModuleHub.quickGet(SystemJsDelegate.class).loadMainFrameUrl(target_url_);
            } else {
                Log.d(TAG, "EnsureChangingUrlTask(): do change url later, " +
                        "tab_name=" + shell_page_tab_.getTabName() + " url=" + target_url_);
                mMainThreadHandler.postDelayed(this, 100);
            }
        }
    };

    public String launchTab(String target_url, String setting_json) {
        System.gc();
        String tab_name = getTabName(setting_json);
        PageTab origin_page_tab = null;
        if (mShellManager.getShell(tab_name) != null) {
            origin_page_tab = (PageTab)mShellManager.getShell(tab_name).getExData();
        }

        // A set launching flag with no active shell means the launch never finished. Clearing it
        // stops every later launch or switch from being dropped.
        if (mShellManager.getActiveShell() == null && mUnderLaunchingTab) {
            Log.w(TAG, "launchTab(): shell under launching may be crashed");
            mUnderLaunchingTab = false;
        }

        String result = null;

        if (origin_page_tab == null || !isSameWebSite(origin_page_tab.getUrl(), target_url)) {
            // The default tab prepared in the background is reused only while it still shows its
            // root page. The PageTab built here only carries the target URL and settings, which
            // launchToDefaultTab copies into the shell's own PageTab.
            if (origin_page_tab != null
                    && SystemJsDelegate.isTabRoot(origin_page_tab.getUrl())
                    && tab_name.equals(ShellManager.TAB_DEFAULT)) {
                // fast-launching to tab-default
                PageTab page_tab =
                        new PageTab(this, target_url, tab_name, setting_json);
                launchToDefaultTab(page_tab);
                result = "newTab";
            } else if (tab_name.equals(ShellManager.TAB_HOME)
                    && mShellManager.getShell(ShellManager.TAB_UNSPECIFIED) != null) {
                // A first shell still named TAB_UNSPECIFIED is taken over and renamed instead of a
                // new shell being created, which is why this path reports "existedTab".
                PageTab page_tab =
                        new PageTab(this, target_url, tab_name, setting_json);
                result = "existedTab";
                launchFirstTab(page_tab);
            } else {
                PageTab page_tab =
                        new PageTab(this, target_url, tab_name, setting_json);
                launchNewTab(page_tab);
                result = "newTab";
            }
        } else {
            switchToTab(tab_name);
            result = "existedTab";
        }
        return result;
    }

    /**
     * Creates a shell through launchBackgroundShell, with no cover and no change to the launching
     * flag. The shell first loads the system JS page with tab_name and target_url as query
     * parameters.
     */
    public void launchBackgroundNewTab(String target_url, String setting_json) {
        String tab_name = getTabName(setting_json);

        String system_js_location =
                mModuleHub.quickGet(SystemJsDelegate.class).getSystemJsLocation();

        // Done before launchBackgroundShell so that the launch sees the switches derived from this
        // tab's settings.
        alterRenderProcessCommandLine(setting_json);

        PageTab page_tab =
                new PageTab(this, target_url, tab_name, setting_json);
        mShellManager.launchBackgroundShell(tab_name, page_tab,
                system_js_location +
                        "?tab_name=" + tab_name +
                        "&target_url=" + target_url);
    }

    // Switch to existing tab
    public void switchToTab(final String name) {
        Log.d(TAG, "switchToTab(): name=" + name);

        final Shell shell = mShellManager.getShell(name);
        final PageTab page_tab = shell == null ? null : ((PageTab)shell.getExData());
        if (shell == null) {
            Log.e(TAG, "switchToTab(): shell not found, name=" + name);
        } else if (mUnderLaunchingTab == false) {
            mUnderLaunchingTab = true;
            mCloseActiveTabAfterLauchingCoverReady = false;
            // The cover shows the tab's cached screenshot. Its callback first carries out any
            // close requested meanwhile, then reads the shell's PageTab again in case it changed,
            // and only then switches.
            mModuleHub.quickGet(TabSwitchingCover.class).startCover(
                    page_tab.getScreenShot(),
                    new Runnable() {
                        @Override
                        public void run() {
                            mUnderLaunchingTab = false;
                            if (mCloseActiveTabAfterLauchingCoverReady) {
                                String tab_name = mShellManager.getActiveShell().getTabName();
                                mShellManager.closeShell(tab_name);
                            }
                            PageTab page_tab = ((PageTab)shell.getExData());
                            switchToTabInternal(page_tab);
                        }});
            // The cached screenshot has been handed to the cover and is released here. The next
            // switch cover gets null unless a new screenshot is stored first.
            page_tab.setScreenShot(null);
        }
    }

    /**
     * Closing the active tab while a cover is up waits for the cover's callback. Any other tab
     * closes at once.
     */
    public void closeTab(String name) {
        Shell active_shell = mShellManager.getActiveShell();
        if (active_shell != null && active_shell.getTabName().equals(name)
                && mUnderLaunchingTab == true) {
            mCloseActiveTabAfterLauchingCoverReady =  true;
        } else {
            mShellManager.closeShell(name);
        }
     }

    /**
     * The replacement is created only after the prepareDefaultTab delay, so for that time no
     * default tab may exist.
     */
    public void resetDefaultTab() {
        closeTab(ShellManager.TAB_DEFAULT);
        prepareDefaultTab();
    }

    /**
     * Does nothing if a default tab already exists, so repeated scheduling never makes this task
     * add a second one. The settings JSON carries the name, so getTabName resolves it to
     * TAB_DEFAULT.
     */
    Runnable mDefaultTabDelayedTask = new Runnable() {
        @Override
        public void run() {
            if (mShellManager.getShell(ShellManager.TAB_DEFAULT) == null) {
                launchBackgroundNewTab(SystemJsDelegate.getTabBlankRootUrl(),
                        "{\"tab_name\":\"" + ShellManager.TAB_DEFAULT + "\"}");
            }
        }
    };

    public void prepareDefaultTab() {
        // Cancels any pending default-tab creation, then schedules it again; the first one waits
        // longer, so it does not compete with the home page's start.
        mMainThreadHandler.removeCallbacks(mDefaultTabDelayedTask);

        if (mFirstResetDefaultTab) {
            mFirstResetDefaultTab = false;
            mMainThreadHandler.postDelayed(mDefaultTabDelayedTask, 10000);
        } else {
            mMainThreadHandler.postDelayed(mDefaultTabDelayedTask, 3000);
        }

    }

    // Check if tab existed or not any more
    public void isTabAlive(String name)
    {
        mShellManager.isShellAlive(name);
    }

    public String listTabsName() {
        return mShellManager.listShells();
    }

    /**
     * Only the active tab is updated; with no active shell the URL is dropped.
     */
    public void updateActiveCurrentUrl(String current_url) {
        Shell active_shell = mShellManager.getActiveShell();
        if (active_shell != null) {
            PageTab page_tab = (PageTab)active_shell.getExData();
            page_tab.setCurrentUrl(current_url);
        }
    }

    /**
     * Returns null when no shell is active or when the active shell's extra data is not a PageTab,
     * null included. PageTab compares this result by identity to decide whether to notify the
     * shared observer.
     */
    public PageTab getActivePageTab() {
        if (mShellManager.getActiveShell() == null) {
            Log.i(TAG, "getActivePageTab(): not active shell");
            return null;
        }

        Shell.ShellExData shell_ex_data = mShellManager.getActiveShell().getExData();
        if (!(shell_ex_data instanceof PageTab)) {
            Log.i(TAG, "getActivePageTab(): shell ex data is NOT PageTab, that is " + shell_ex_data);
            return null;
        }
        return (PageTab) shell_ex_data;
    }

    /**
     * Applies the same checks as getActivePageTab, but to a named shell.
     */
    public PageTab getPageTab(String tab_name) {
        Shell shell = mShellManager.getShell(tab_name);
        if (shell == null) {
            return null;
        }
        Shell.ShellExData shell_ex_data = shell.getExData();
        if (!(shell_ex_data instanceof PageTab)) {
            Log.i(TAG, "getPageTab(): shell ex data is NOT PageTab, that is " + shell_ex_data);
            return null;
        }
        return (PageTab) shell_ex_data;
    }

    /**
     * Returns an empty string, not null, when no shell is active.
     */
    public String getActiveTabName() {
        return mShellManager.getActiveShell() == null ?
                "" : mShellManager.getActiveShell().getTabName();
    }

    /**
     * Returns the tab's own list, not a copy, or null when no tab is active.
     */
    public List<Integer> getActiveTabCatchedKeyList() {
        PageTab tab = getActivePageTab();
        if (tab != null) {
            return tab.getCatchedKeyList();
        } else {
            return null;
        }
    }

    /**
     * The script's result is discarded because no callback is passed. A missing shell or
     * ContentViewCore only logs.
     */
    public void evalJavascriptOfTab(String tab_name, String javascript_string) {
        Shell shell = mShellManager.getShell(tab_name);
        if (shell == null) {
            Log.w(TAG , "evalJavascriptOfTab(): not found named shell, name = " + tab_name + " cmd=" + javascript_string);
            return;
        }

        ContentViewCore content_view_core = shell.getContentViewCore();
        if (content_view_core == null) {
            Log.e(TAG , "evalJavascriptOfTab(): Shell not contains ContentViewCore, name = " + tab_name + " cmd=" + javascript_string);
            return;
        }
        content_view_core.evaluateJavaScript(javascript_string, null);
    }

    public void setTabLaunchedCallback(Runnable callback) {
        mNewTabLanchedCallback = callback;
    }

    /**
     * Only the launching cover is affected; the switching cover is left unchanged.
     */
    public void setNotCancelable() {
        mModuleHub.quickGet(TabLaunchingCover.class).setNotCancelable();
    }

    /**
     * Maps the tab's settings to mouse mode. Null settings or an absent disable_mouse_mode key
     * turn it on, and {"disable_mouse_mode":true} turns it off. Unparsable JSON, or a value that
     * getBoolean rejects, leaves the mode as it was.
     */
    private void onTabSwitchingSetting(String setting_json) {
        if (setting_json == null) {
            mModuleHub.quickGet(H5KeyDispatcher.class).setMouseMode(true);
            return;
        }

        JSONObject setting_obj;
        try {
            setting_obj = new JSONObject(setting_json);
        } catch (JSONException e) {
            Log.e(TAG, "onTabSetting(): JSON error");
            return;
        }

        try {
            if (setting_obj.has("disable_mouse_mode")) {
                mModuleHub.quickGet(H5KeyDispatcher.class).setMouseMode(
                        !setting_obj.getBoolean("disable_mouse_mode"));
            } else {
                mModuleHub.quickGet(H5KeyDispatcher.class).setMouseMode(true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onTabSetting(): JSON error disable_mouse_mode");
        }
    }

    /**
     * Rebuilds the native command line from the one captured on the first call, so each tab's
     * changes replace the previous tab's instead of piling up. Settings without
     * force_single_thread_compositing set to true restore the original. Null settings or
     * unparsable JSON return without a reset, leaving whatever the last call set.
     */
    private void alterRenderProcessCommandLine(String setting_json) {
            if (setting_json != null) {
            if (mNativeOriginCommandLine == null) {
                mNativeOriginCommandLine = CommandLine.getInstance().getNativeCommandLineString();
            }

            String native_command_line = mNativeOriginCommandLine;


            if (native_command_line != null) {
                JSONObject setting_obj;
                try {
                    setting_obj = new JSONObject(setting_json);
                } catch (JSONException e) {
                    Log.e(TAG, "alterRenderProcessCommandLine JSON error");
                    return;
                }
                try {
                    if (setting_obj.has("force_single_thread_compositing")) {
                        if (setting_obj.getBoolean("force_single_thread_compositing")) {
                            // For example, "a --enable-threaded-compositing b" becomes "a   b
                            // --disable-impl-side-painting".
                            native_command_line =
                                    native_command_line.replaceAll("--enable-threaded-compositing", " ");
                            native_command_line += " --disable-impl-side-painting";
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "alterRenderProcessCommandLine(): JSON error single thread");
                }
                String[] new_command_lines = native_command_line.split(" ");
                CommandLine.getInstance().resetNativeCommandLineFromJavaArray(new_command_lines);
                Log.d(TAG, "launchNewTab new command lines=" +
                        CommandLine.getInstance().getNativeCommandLineString());
            }
        }
    }

    /**
     * Falls back to TAB_DEFAULT for null settings, invalid JSON or a missing tab_name key.
     */
    private String getTabName(String setting_json) {
        String tab_name = ShellManager.TAB_DEFAULT;
        if (setting_json != null) {
            try {
                JSONObject setting_obj = new JSONObject(setting_json);
                if (setting_obj.has("tab_name")) {
                    tab_name = setting_obj.getString("tab_name");
                }
            } catch (JSONException e) {
                Log.w(TAG, "launchNewTab(): JSON error");
            }
        }
        return tab_name;
    }

    /**
     * Reuses the prepared default shell behind a launching cover. The callback switches to that
     * shell, copying page_tab's settings into the shell's own PageTab, then starts an
     * EnsureChangingUrlTask that loads page_tab's URL once the shell's document is ready. The
     * request is dropped if a cover is already running.
     */
    private void launchToDefaultTab(final PageTab page_tab) {
        Log.d(TAG, "launchToDefaultTab(): name=" + page_tab.getTabName());

        if (mUnderLaunchingTab == false) {
            mUnderLaunchingTab = true;
            mCloseActiveTabAfterLauchingCoverReady = false;
            mModuleHub.quickGet(TabLaunchingCover.class).startCover(
                    page_tab, new Runnable() {
                @Override
                public void run() {
                    mUnderLaunchingTab = false;
                    if (mCloseActiveTabAfterLauchingCoverReady) {
                        mShellManager.closeShell(mShellManager.getActiveShell().getTabName());
                    }
                    switchToTabInternal(page_tab);
                    Shell tab_shell = mShellManager.getShell(page_tab.getTabName());
                    if (tab_shell != null) {
                        // Built with the shell's PageTab, not page_tab, because the task aborts
                        // unless the shell still holds the very object it was given.
                        EnsureChangingUrlTask changing_url_task = new EnsureChangingUrlTask(
                                (PageTab) tab_shell.getExData(), page_tab.getUrl());
                        changing_url_task.run();
                    }
                }});
        }
    }

    /**
     * Takes over the first shell without a cover: it attaches page_tab, applies its mouse setting,
     * renames the shell and sets its startup URL to the system JS page, with the tab name and
     * start URL as query parameters. It requires a TAB_UNSPECIFIED shell, which launchTab checks
     * before calling.
     */
    private void launchFirstTab(PageTab page_tab) {
        Shell tab_shell = mShellManager.getShell(ShellManager.TAB_UNSPECIFIED);
        tab_shell.setExData(page_tab);

        onTabSwitchingSetting(page_tab.getSettings());

        mShellManager.renameFirstShell(page_tab.getTabName());

        mShellManager.setStartupUrl(
                mModuleHub.quickGet(SystemJsDelegate.class).getSystemJsLocation() +
                        "?tab_name=" + page_tab.getTabName() +
                        "&target_url=" + page_tab.getStartUrl());
    }

    /**
     * Shows the launching cover and creates the shell only from the cover's completion callback,
     * after any deferred close of the active tab. The request is dropped if a cover is already
     * running.
     */
    private void launchNewTab(final PageTab page_tab) {
        Log.d(TAG, "launchNewTab(): name=" + page_tab.getTabName());
        if (mUnderLaunchingTab == false) {
            mUnderLaunchingTab = true;
            mCloseActiveTabAfterLauchingCoverReady = false;
            mModuleHub.quickGet(TabLaunchingCover.class).startCover(
                    page_tab,
                    new Runnable() {
                        @Override
                        public void run() {
                            mUnderLaunchingTab = false;
                            if (mCloseActiveTabAfterLauchingCoverReady) {
                                String tab_name =
                                        mShellManager.getActiveShell().getTabName();
                                mShellManager.closeShell(tab_name);
                            }
                            launchNewTabInternal(page_tab);
                        }
                    });
        }
    }

    /**
     * The command line is altered before launchShell so the launch sees it. RuntimeProxy and the
     * one-shot callback are told only after the shell exists.
     */
    private void launchNewTabInternal(final PageTab page_tab) {
        String target_url = page_tab.getStartUrl();
        String tab_name = page_tab.getTabName();
        String setting_json = page_tab.getSettings();

        alterRenderProcessCommandLine(setting_json);
        onTabSwitchingSetting(setting_json);

        String system_js_location =
                mModuleHub.quickGet(SystemJsDelegate.class).getSystemJsLocation();

        mShellManager.launchShell(tab_name, page_tab,
                system_js_location +
                "?tab_name=" + tab_name +
                "&target_url=" + target_url);

        // Notify that the new tab is activated
        mModuleHub.quickGet(RuntimeProxy.class).onTabSwitchTo(tab_name);

        if (mNewTabLanchedCallback != null) {
            mNewTabLanchedCallback.run();
            mNewTabLanchedCallback = null;
        }
    }

    /**
     * Looks the shell up again because it may have closed while the cover ran. In the switchToTab
     * path page_tab is the shell's own object. In the default-tab path it is only a carrier whose
     * settings are copied over.
     */
    private void switchToTabInternal(final PageTab page_tab) {
        Shell tab_shell = mShellManager.getShell(page_tab.getTabName());
        if (tab_shell == null) {
            Log.e(TAG, "switchToTabInternal(): tab is not existed any more, name=" + page_tab.getTabName());
        } else {
            PageTab shell_page_tab = (PageTab)tab_shell.getExData();
            shell_page_tab.resetSettings(page_tab.getSettings());

            onTabSwitchingSetting(shell_page_tab.getSettings());

            mShellManager.switchToShell(shell_page_tab.getTabName());

            // Notify that the tab is activated
            mModuleHub.quickGet(RuntimeProxy.class).onTabSwitchTo(shell_page_tab.getTabName());
        }
    }

    private boolean isSameWebSite(final String url0, final String url1) {
        int url_params_index;

        String url_compact_0;
        url_params_index = url0.indexOf("?");
        if (url_params_index >= 0) {
            url_compact_0 = url0.substring(0, url_params_index);
        } else {
            url_compact_0 = url0;
        }

        String url_compact_1;
        url_params_index = url1.indexOf("?");
        if (url_params_index >= 0) {
            url_compact_1 = url1.substring(0, url_params_index);
        } else {
            url_compact_1 = url1;
        }

        return url_compact_0.equals(url_compact_1);
    }
}
