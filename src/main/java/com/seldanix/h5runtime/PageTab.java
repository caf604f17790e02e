/*
 * Holds the per-tab state that a browser shell carries as its extra data: the tab's name, its
 * start, current and previous URL, its settings JSON, title, cached screenshot and the key codes
 * the page has claimed. Load events reach it through setStartProvisionalLoadForMainFrame and
 * setDocumentLoadedInMainFrame. These update that state, then pass the event on to the tab's own
 * observers and to one static observer shared by all tabs. The shared observer is told only when
 * the owning PageTabsManager reports this tab as the active one, so it follows whichever tab is in
 * front.
 */
package com.seldanix.h5runtime;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content_shell.Shell;

public class  PageTab extends Shell.ShellExData {
    private PageTabsManager mManager;

    final private String mStartUrl;
    private String mCurrentUrl = "about:blank";
    private String mPreviousUrl;
    private String mTabName;
    private String mTabSettings = "{}";

    private String mWebsiteTitle = "NONE";

    private static String TAG = "PageTab";
    private String mPhonePageSetting = null;

    // Cached page screen shot for tab switching
    private Bitmap mScreenShot = null;

    /**
     * Set once the main frame's document has loaded and never cleared. PageTabsManager polls it
     * before loading a URL into a reused tab.
     */
    private boolean mReadyToUse = false;

    private final Object mIsSystemJsLoadedLock = new Object();
    private boolean mIsSystemJsLoaded = false;

    private List<Integer> mJavascriptCatchedKey = new ArrayList<Integer>();

    /**
     * Static, so one observer is shared by every tab, and it is notified only for the tab that is
     * currently active.
     */
    private static WebContentObserverWrap sActiveObserver = null;
    private List<WebContentObserverWrap> mObservers
            = new ArrayList<WebContentObserverWrap>();

    public static void setActiveWebContentObserver(WebContentObserverWrap observer) {
        sActiveObserver = observer;
    }

    public void addObserver(WebContentObserverWrap observer) {
        mObservers.add(observer);
    }

    public void removeObserver(WebContentObserverWrap observer) {
        mObservers.remove(observer);
    }

    public PageTab(PageTabsManager manager,
                   String url, String tab_name, String tab_setting) {
        mManager = manager;
        mTabName = tab_name;
        mStartUrl = url;
        mTabSettings = tab_setting;
        setCurrentUrl(url);
    }

    public String getTabName() {
        return mTabName;
    }

    public String getStartUrl() {
        return mStartUrl;
    }

    public void setCurrentUrl(String url) {
        // Compares contents, so reloading the same address keeps the real previous URL.
        if (!TextUtils.equals(mCurrentUrl, url)) {
            Log.i(TAG, "setCurrentUrl(): tab_name=" + mTabName + " cur_url=" + url);
            mPreviousUrl = mCurrentUrl;
            mCurrentUrl = url;
        }
    }

    public String getUrl() {
        return mCurrentUrl;
    }

    public String getPreviousUrl() {
        return mPreviousUrl;
    }

    public String getPhonePageSetting() {
        return mPhonePageSetting;
    }

    /**
     * The constructor and resetSettings can store null, and callers then get an empty JSON object
     * instead.
     */
    public String getSettings() {
        return mTabSettings == null ? "{}" : mTabSettings;
    }

    public void resetSettings(String tab_setting) {
        mTabSettings = tab_setting;
    }

    public void setWebTitle(String title) {
        mWebsiteTitle = title;
    }

    public String getWebTitle() {
        return mWebsiteTitle;
    }

    /**
     * Returns the list itself, so the caller also sees later additions and the clear done when a
     * new main-frame load starts.
     */
    public List<Integer> getCatchedKeyList() {
        return mJavascriptCatchedKey;
    }

    public void addJsCatchedKeyCode(int key_code) {
        mJavascriptCatchedKey.add(Integer.valueOf(key_code));
    }

    public void clearAllJsCatchedKeyCode() {
        mJavascriptCatchedKey.clear();
    }

    public void setPhonePageSetting(String setting_string) {
        mPhonePageSetting= setting_string;
    }

    public void setScreenShot(Bitmap screen_shot) {
        mScreenShot = screen_shot;
    }

    public Bitmap getScreenShot() {
        return mScreenShot;
    }

    public boolean isTabReadyToUse() {
        return mReadyToUse;
    }

    public void setDocumentLoadedInMainFrame() {
        mReadyToUse = true;
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).documentLoadedInFrame(0);
        }
        // The active tab is compared by identity, so a load in a background tab does not reach the
        // shared observer.
        if (sActiveObserver != null
                && mManager.getActivePageTab() == this) {
            sActiveObserver.documentLoadedInFrame(0);
        }
    }

    public void setStartProvisionalLoadForMainFrame(String url) {
        // Key codes claimed by the previous page are dropped before the new page starts, so they
        // do not carry over to it.
        clearAllJsCatchedKeyCode();
        setCurrentUrl(url);
        final boolean isMainFrame = true;
        final boolean isErrorPage = false;

        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).didStartProvisionalLoadForFrame(0, 0,
                    isMainFrame, url, isErrorPage, false);
        }
        if (sActiveObserver != null
                && mManager.getActivePageTab() == this) {
            sActiveObserver.didStartProvisionalLoadForFrame(0, 0,
                    isMainFrame, url, isErrorPage, false);
        }
    }
}
