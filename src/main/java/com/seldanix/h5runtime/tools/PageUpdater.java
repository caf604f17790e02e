/*
 * Base for a page backed by a LocalJsManager item named by its alias. Subclasses supply the
 * homepage URL and a hook run before each update, and may set the default update folder. getUrl
 * and getVersion compute both values once, on the first call to either. They then keep returning
 * that cached pair, including after later updates.
 */
package com.seldanix.h5runtime.tools;

import android.content.Context;

public abstract class PageUpdater {

    private static final String TAG = "PageUpdater";
    public interface UpdateCallbacks {
        public void onSuccess(boolean is_new_version);
        public void onError(int reason, String describe);
    }

    private String mValidHomepageUrl = null;
    private int mValidHomepageVersion = -1;
    private boolean mPropertyPrepared = false;
    protected Context mContext;
    protected LocalJsManager mLocalJsManager = null;
    private String mUpdateFolderUrl = null;
    private String mAlias = null;

    public PageUpdater(Context ctx, LocalJsManager js_manager, String alias) {
        mContext = ctx;
        mLocalJsManager = js_manager;
        mAlias = alias;
    }
    protected void extractFromAsset(boolean force_override) {
        // For alias "home" this asks for "home.cfg" and "home_%VERSION%.zip", passing the
        // placeholder through literally.
        mLocalJsManager.loadFromAsset(mAlias, mAlias+".cfg", mAlias+"_%VERSION%.zip", force_override);
    }
    public String getUrl() {
        if (mPropertyPrepared==false) {
            preparePageProperty();
        }
        return mValidHomepageUrl;
    }
    public int getVersion() {
        if (mPropertyPrepared==false) {
            preparePageProperty();
        }
        return mValidHomepageVersion;
    }
    /**
     * Each call starts a new thread, which runs the subclass hook first and then the update. It
     * uses other_update_folder if non-null, otherwise the folder from setSoftwareUpdateInfo, which
     * may still be null.
     */
    protected void softwareUpdate(final String other_update_folder, final UpdateCallbacks updater_callbacks) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // do extra work
                onSoftwareUpdate();
                // do update work
                String update_folder = mUpdateFolderUrl;
                if (other_update_folder!=null) {
                    update_folder = other_update_folder;
                }
                // Adapts the caller's callbacks to the manager's interface and ignores outcomes
                // when none were given, so a null updater_callbacks is allowed.
                LocalJsManager.UpdateCallbacks callbacks = new LocalJsManager.UpdateCallbacks() {
                    public void onSuccess(boolean is_new_version) {
                        if (updater_callbacks!=null) {
                            updater_callbacks.onSuccess(is_new_version);
                        }
                    }
                    public void onError(int reason, String describe) {
                        if (updater_callbacks!=null) {
                            updater_callbacks.onError(reason, describe);
                        }
                    }
                };
                mLocalJsManager.softwareUpdate(mAlias, update_folder, callbacks);
            }
        })).start();
    }
    public boolean isBootupUpdatingDone() {
        return mLocalJsManager.isBootupUpdatingDone(mAlias);
    }
    protected abstract String buildHomepageUrl();
    protected abstract void onSoftwareUpdate();
    /**
     * Changing the alias does not reset the cached URL and version, and only later calls use the
     * new name.
     */
    protected void setAlias(String alias) {
        mAlias = alias;
    }
    protected void setSoftwareUpdateInfo(String update_folder_url) {
        mUpdateFolderUrl = update_folder_url;
    }

    private void preparePageProperty() {
        mValidHomepageUrl = buildHomepageUrl();
        mValidHomepageVersion = mLocalJsManager.getVersion(mAlias);
        mPropertyPrepared = true;
    }

}
