/*
 * Connects the host app to the system JS page. Static helpers unpack the system_js zip and let a
 * thread block until every extraction that was started has reported back. Instance methods receive
 * a DOM-loaded notice from JavaScript and drive the page's iframe by evaluating script in the
 * content view. The static counter mAssetLoaded tracks extractions in flight and also serves as
 * the monitor for waiting and waking.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;

/*
 * Java object in SystemJs.
 */
public class SystemJsDelegate {

    private static final String TAG = "SystemJsDelegate";

    private ModuleHub mModuleHub;
    private ContentViewProxy mContentViewProxy;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final String mSystemJsLocation;

    public SystemJsDelegate(Context ctx, ModuleHub module_hub, ContentViewProxy content_view) {
        mModuleHub = module_hub;
        mContentViewProxy = content_view;

        // Points at my_app.html inside the system_js subfolder that loadFileFromAsset unpacks into
        // asset_res.
        mSystemJsLocation = "file:///data/data/" + ctx.getPackageName() + "/asset_res/system_js/my_app.html";
    }

    // Count of system js extractions still running
    private static AtomicInteger mAssetLoaded = new AtomicInteger(0);

    /**
     * The count is raised before the extractor is created so a waiter already sees it pending. The
     * extractor closes itself when done, and the callback runs on its worker thread after the
     * count has dropped.
     */
    public static void loadFileFromAsset(Activity ctx, final Runnable callback) {
        mAssetLoaded.getAndIncrement();
        SystemJSFileExtractor extractor = new SystemJSFileExtractor(ctx, "systemJs",
                new SystemJSFileExtractor.ExtractorListener() {
                    @Override
                    public void onExtractDone(boolean is_success) {
                        Log.i(TAG, "loadFileFromAsset(): AssetsFileExtractor" );

                        synchronized (mAssetLoaded) {
                            int loaded = mAssetLoaded.decrementAndGet();
                            if (loaded == 0) {
                                // Wakes a waiter only when the last running extraction
                                // finishes, whether or not it succeeded; the lock must be held
                                // to call notify.
                                mAssetLoaded.notify();
                            }
                        }

                        if (callback != null) {
                            callback.run();
                        }
                    }
                });

        extractor.registerSubFolder("system_js");
        extractor.extractZipFile(true, com.seldanix.h5runtime.resource.R.raw.system_js);
    }

    public static void waitSystemJsExtracted() {
        synchronized (mAssetLoaded) {
            int loaded = mAssetLoaded.get();
            // The check and the wait share one lock, so a notify from onExtractDone cannot fall
            // between them. The wait returns on that notify or after the timeout.
            if (loaded > 0) {
                try {
                    mAssetLoaded.wait(10000); // 10 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from page script. The tab update is posted to the main thread instead of being
     * applied on the calling thread.
     */
    @JavascriptInterface
    public void mainFrameDOMContentLoaded(String tab_name, String current_url) {
        Log.i(TAG, "mainFrameDOMContentLoaded(): tab_name=" + tab_name);

        final PageTabsManager page_tabs_manager = mModuleHub.quickGet(PageTabsManager.class);
        final PageTab page_tab = page_tabs_manager.getPageTab(tab_name);
        if (page_tab != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    page_tab.setDocumentLoadedInMainFrame();
                }
            });
        } else {
            Log.e(TAG, "mainFrameDOMContentLoaded(): page tab is not existed, name=" + tab_name);
        }
    }

    public void loadMainFrameUrl(String target_url) {
        // A scheme is at most five letters ("https"); anything else gets "http://".
        if (target_url.indexOf("://") < 0 || target_url.indexOf("://") > 5) {
            target_url = "http://" + target_url; //Add http
        }

        // Escape for use inside a single-quoted JavaScript string
        String js_url = target_url.replace("\\", "\\\\").replace("'", "\\'");
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.href='" + js_url + "'");
        Log.i(TAG, "loadMainFrameUrl(): target_url=" + target_url);
    }

    public String getSystemJsLocation() {
        return mSystemJsLocation;
    }

    /**
     * Runs the function inside the home tab's iframe, not the tab currently shown.
     */
    public void backToHomeNavConfig() {
        PageTabsManager page_tab_manager = mModuleHub.quickGet(PageTabsManager.class);
        page_tab_manager.evalJavascriptOfTab(ShellManager.TAB_HOME
                , "iframe_page_cast_.contentWindow.backToHomeNavConfig()");
    }

    private static final String TAB_BLANK_ROOT_HTML = "tab_blank_root.html";

    public static String getTabBlankRootUrl() {
        // Relative URL, resolved against the location of the page that loads it.
        return "./"
                + TAB_BLANK_ROOT_HTML;
    }

    public static boolean isTabRoot(String target_url) {
        return target_url.indexOf(TAB_BLANK_ROOT_HTML) >= 0;
    }
}
