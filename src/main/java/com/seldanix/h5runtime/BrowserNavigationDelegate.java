/*
 * Implements back, forward and home navigation over page tabs, with a dedicated home tab standing
 * in for the start of history. Back follows the content view history and, when that runs out,
 * switches to the home tab, remembering the URL and settings of the page being left; forward from
 * home relaunches that page in a new tab. Collaborators such as the tabs manager, content view
 * proxy and homepage location are fetched from the module hub on each call, so they must already
 * be registered. When the shell manager reports that no shell remains, the runtime is told and the
 * home main page is reopened.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class BrowserNavigationDelegate {
    private static final String TAG = "BrowserNavigationDelegate";
    private ModuleHub mModuleHub;
    private Context mContext;
    private RuntimeProxy mRuntimeProxy;
    private String mTabSettingBeforeBackHome;
    private String mUrlBeforeBackHome;
    /**
     * Used to return to the main looper from the shell manager callback.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public BrowserNavigationDelegate(Context activity_context, ModuleHub hub) {
        mContext = activity_context;
        mModuleHub = hub;
        // RuntimeProxy and ShellManager must already be in the hub when this constructor runs;
        // only RuntimeProxy is cached.
        mRuntimeProxy = mModuleHub.quickGet(RuntimeProxy.class);
        mModuleHub.quickGet(ShellManager.class).addAccidentListener(new ShellManager.AccidentListener() {
            @Override
            public void onNoActiveShell() {
                Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, will auto back to home page");
                mRuntimeProxy.onAllTabCrashed();
                // The return home runs later on the main looper rather than inside the listener
                // call.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        navBackToHomeMainPage();
                    }
                });
            }
        });
    }

    public boolean navCanGoBack()
    {
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoBack(): active PageTab is null");
            return false;
        }
        // Back is allowed from any tab except home, even with empty history, because navGoBack()
        // then falls back to the home tab.
        return !page_tab.getTabName().equals(ShellManager.TAB_HOME);
    }

    public boolean navCanGoForward()
    {
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoForward(): active PageTab is null");
            return false;
        }
        // On the home tab, forward means reopening the page saved by navBackToHomePage();
        // elsewhere it follows the content view history.
        return (page_tab.getTabName().equals(ShellManager.TAB_HOME)) ?
                (mUrlBeforeBackHome != null) : contentViewProxy().canGoForward();
    }

    public void navGoBack() {
        if (!navCanGoBack())
            return;

        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navGoBack(): active PageTab is null");
            return;
        }
        Log.i(TAG, "navGoBack(): mCurrentUrl=" + page_tab.getUrl());

        // Example: a tab opened on one page has no history, so back switches to the home tab
        // instead.
        if (contentViewProxy().canGoBack())
            contentViewProxy().goBack();
        else
            navBackToHomePage();
    }

    public void navGoForward() {
        if (!navCanGoForward())
            return;

        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navGoForward(): active PageTab is null");
            return;
        }
        Log.i(TAG, "navGoForward(): mCurrentUrl=" + page_tab.getUrl() + " mUrlBeforeBackHome=" + mUrlBeforeBackHome);

        // The saved URL and settings are not cleared, so forward from home can be repeated after
        // each later return home.
        if (page_tab.getTabName().equals(ShellManager.TAB_HOME))
            navToUrlInNewTab(mUrlBeforeBackHome, mTabSettingBeforeBackHome);
        else
            contentViewProxy().goForward();
    }

    public void navBackToHomeMainPage() {
        navBackToHomePage();
        // Besides switching tabs, this also restores the home navigation configuration in
        // SystemJsDelegate.
        mModuleHub.quickGet(SystemJsDelegate.class).backToHomeNavConfig();
    }

    public void navBackToHomePage() {
        PageTabsManager tabs_manager = mModuleHub.quickGet(PageTabsManager.class);
        if (tabs_manager.getActiveTabName().equals(ShellManager.TAB_HOME)) {
            Log.i(TAG, "navBackToHomeShell(): already at home shell");
            return;
        }
        Log.i(TAG, "navBackToHomeShell(): ENTER");

        // Remember the page being left so navGoForward() can return to it.
        PageTab page_tab = tabs_manager.getActivePageTab();
        // Pages containing about:blank are never remembered, so a blank tab cannot overwrite the
        // last real page.
        if (page_tab != null && page_tab.getUrl().indexOf("about:blank") < 0) {
            mTabSettingBeforeBackHome = page_tab.getSettings();
            mUrlBeforeBackHome = page_tab.getUrl();
        }

        String back_to_homepage = mContext.getResources().getString(com.seldanix.h5runtime.resource.R.string.BackToHomepage);

        // The settings JSON names the tab TAB_HOME, which is what the TAB_HOME checks in this
        // class compare against.
        String result = tabs_manager.launchTab(getHomePageUrl(), "{\"tab_name\":\"" + ShellManager.TAB_HOME + "\",\"disable_mouse_mode\":true,\"has_phone_control_page\":true,\"loading_display_name\":\"" + back_to_homepage + "\"}");
        // When the home tab already exists the default tab is reset at once; otherwise the launch
        // is made non-cancelable and the reset waits for the launch callback.
        if (result.equals("existedTab")){
            tabs_manager.resetDefaultTab();
        }
        else {
            tabs_manager.setNotCancelable();
            tabs_manager.setTabLaunchedCallback(new Runnable() {
                @Override
                public void run() {
                    mModuleHub.quickGet(PageTabsManager.class).resetDefaultTab();
                }
            });
        }
    }

    public void navToNewTab(String url) {
        navToUrlInNewTab(url, null);
    }

    public void navToUrlInNewTab(String target_url, String setting_json) {
        // Launching is skipped when the target equals the current URL, so repeated requests do not
        // open duplicate tabs; a null target_url throws here.
        if (!target_url.equals(getCurrentUrl())) {
            Log.i(TAG, "navToUrlInNewTab(): target_url=" + target_url + " mCurrentUrl=" + getCurrentUrl());
            mModuleHub.quickGet(PageTabsManager.class).launchTab(target_url, setting_json);
        }
    }

    public void setCurrentUrl(String url) {
        Log.i(TAG, "setCurrentUrl(): tab_name=" + mModuleHub.quickGet(PageTabsManager.class).getActiveTabName() + " url=" + url);
        // Reaching a tab root page while the tab still has history in either direction sends
        // navigation to the home tab.
        if (SystemJsDelegate.isTabRoot(url) && (contentViewProxy().canGoForward() || contentViewProxy().canGoBack())) {
            navBackToHomePage();
        }
    }
    public String getCurrentUrl() {
        PageTab page_tab = getActivePageTab();
        // With no active tab this returns about:blank, so navToUrlInNewTab() treats that URL as
        // already open.
        return (page_tab != null) ? page_tab.getUrl() : "about:blank";
    }

    public boolean isCurrentHomePage() {
        PageTab page_tab = getActivePageTab();
        return (page_tab != null) ? page_tab.getTabName().equals(ShellManager.TAB_HOME) : false;
    }

    public String getHomePageUrl() {
        return mModuleHub.quickGet(HomepageLocation.class).getLocation();
    }

    public void setWebTitle(String title) {
        PageTab page_tab = getActivePageTab();
        if (page_tab != null) {
            page_tab.setWebTitle(title);
            // Records the title and URL through a page-side function; both are escaped so that
            // quotes or backslashes cannot end the string literal.
            contentViewProxy().evaluateJavaScript("window.insertIntoWebHistory('" + escapeJsString(title) + "','" + escapeJsString(getCurrentUrl()) + "')");
        } else
            Log.e(TAG, "setWebTitle(): active PageTab is null");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        // Backslashes are escaped first; escaping them afterwards would double the backslashes
        // added for quotes. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public String getWebTitle() {
        PageTab page_tab = getActivePageTab();
        if (page_tab != null)
            return page_tab.getWebTitle();
        else
            Log.e(TAG, "getWebTitle(): active PageTab is null");
        // NONE is returned only when no tab is active.
        return "NONE";
    }

    private ContentViewProxy contentViewProxy() {
        return mModuleHub.quickGet(ContentViewProxy.class);
    }

    private PageTab getActivePageTab() {
        return mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
    }
}
