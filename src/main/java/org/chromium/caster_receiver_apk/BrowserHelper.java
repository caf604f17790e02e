/*
 * Registers the browser-side modules in the activity's module registry as the browser goes through
 * its lifecycle callbacks. onBrowserStarting adds the local JS manager, the homepage updater built
 * on it, and the runtime proxy, content view proxy and shell manager. onBrowserReady looks those
 * up by class, so it relies on onBrowserStarting having run first. When the local homepage config
 * is on, a homepage software update is scheduled 15 s after browser ready, and onHomepageReady
 * cancels it if the homepage arrives first. A per-tab observer refreshes the menu's back/forward
 * icons on main-frame loads, and onAllTabCrashed returns the user to the home page.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.base.R;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.WebContentObserverWrap;
import com.seldanix.h5runtime.tools.LocalJsManager;

import org.chromium.caster_receiver_apk.SubModule.BrowserPhoneIme;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.LocalReleaseTvConfig;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;

public class BrowserHelper extends TvMainActivity.ModulesHelper {
  private static final String TAG = "BrowserHelper";

  /**
   * Holds the pending delayed homepage update. onHomepageReady clears it, and while it is set the
   * null check in onBrowserReady stops a second one from being scheduled.
   */
  private Runnable mUpdateHomepage = null;
  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  private WebContentObserverWrap mWebContentObserverWrap = new WebContentObserverWrap() {

    @Override
    public void didStartProvisionalLoadForFrame(
        long frameId, long parentFrameId, boolean isMainFrame,
        String validatedUrl, boolean isErrorPage, boolean isIframeSrcdoc) {
      // Only main-frame provisional loads refresh the menu icons and the download notify flag;
      // iframe loads are ignored.
      if (isMainFrame) {
        BrowserNavigationDelegate navigation = tv_main_activity_.getRuntimeProxy().getNavigation();
        // The menu view is looked up in UiHelper and may be absent, hence the null check.
        MenuLayoutView menu_layout_view = tv_main_activity_.getModule("UiHelper", MenuLayoutView.class);
        if (menu_layout_view != null) {
          menu_layout_view.updateBackForwardImageResource(navigation.navCanGoBack(), navigation.navCanGoForward());
        }
        // hasModule is checked before quickGet because UtilsHelper may not hold a DownloadManager.
        if (tv_main_activity_.hasModule("UtilsHelper", DownloadManager.class)) {
          tv_main_activity_.quickGet(DownloadManager.class).setDownloadNotify(
              false);
        }
      }
    }
  };

  private LocalJsManager.StatusListener mLocalJsManagerListener = new LocalJsManager.StatusListener() {
    @Override
    public void onError(String eventName, String urlPath, String crashMessage) {
      UserLog.packUserLogMessage(UserLog.USER_ACTION_MAINPAGE_ERROR, 0, null, urlPath, crashMessage, true);
    }
  };

  @Override
  public void onBrowserStarting() {
    // Order matters: QHomePageUpdater gets the LocalJsManager through getModule, so the manager
    // must already be registered.
    putModule(new LocalJsManager(tv_main_activity_.getActualActivity(), mLocalJsManagerListener));
    putModule(new QHomePageUpdater(tv_main_activity_.getActualActivity(), tv_main_activity_.getRuntimeProxy(), getModule(LocalJsManager.class)));
    putModule(tv_main_activity_.getRuntimeProxy());
    putModule(tv_main_activity_.getRuntimeProxy().getContentViewProxy());
    putModule(tv_main_activity_.getRuntimeProxy().getShellManager());
  }

  @Override
  public void onBrowserReady() {
    final ContentViewProxy content_view_proxy = getModule(ContentViewProxy.class);

    // LocalJsManager was built in onBrowserStarting without a content view; it receives the
    // content view proxy here.
    getModule(LocalJsManager.class).setContentViewProxy(content_view_proxy);

    BrowserPhoneIme browser_phone_ime = new BrowserPhoneIme(tv_main_activity_);
    putModule(browser_phone_ime);
    content_view_proxy.addCoreChangedListener(browser_phone_ime);
    FullScreenVideo.resetFullVideoViewCreator();

    // If onBrowserReady runs at time t, the update runs at t + 15000 ms unless onHomepageReady
    // removes it before then.
    if (mUpdateHomepage == null &&
        LocalReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mUseLocalHomePage) {
      mUpdateHomepage = new Runnable() {
        @Override
        public void run() {
          getModule(QHomePageUpdater.class).softwareUpdate(null, null);
        }
      };
      mMainThreadHandler.postDelayed(mUpdateHomepage, 15 * 1000);
    }
  }

  @Override
  public void onHomepageReady() {
    Log.i(TAG, "zyl: onHomepageReady");
    QHomePageUpdater updater = getModule(QHomePageUpdater.class);
    updater.onHomepageReady();
    // The homepage loaded, so the fallback update is cancelled and the field is reset.
    if (mUpdateHomepage != null) {
      mMainThreadHandler.removeCallbacks(mUpdateHomepage);
      mUpdateHomepage = null;
    }
  }

  public void onAllTabCrashed() {
    Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, will auto back to home page");

    // Memory is cleared only when the lowercased device name contains the marker checked here, so
    // the match ignores case.
    if (ReleaseTvConfig.getRealDeviceName(tv_main_activity_.getActualActivity()).toLowerCase().indexOf("xiaomi") >= 0) {
      Log.i(TAG, "BrowserNavigationDelegate: try release memory for homepage be forced closed");
      tv_main_activity_.quickGet(SystemHelper.class).clearMemory();
    }

    // The toast and the navigation back home are posted to the main looper, so they run on the UI
    // thread whatever thread calls this.
    mMainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          Context ctx = tv_main_activity_.getActualActivity();
          Toast.makeText(ctx, ctx.getResources().getString(R.string.BackToHomepageForCrash), Toast.LENGTH_LONG).show();
          tv_main_activity_.getRuntimeProxy().getNavigation().navBackToHomeMainPage();
        }
      });
  }

  public void registerUrlChangeListener(String tab_name) {
    PageTab tab = tv_main_activity_.getRuntimeProxy().getTab(tab_name);
    // The observer is removed before being added, so registering the same tab twice leaves only
    // one copy attached.
    tab.removeObserver(mWebContentObserverWrap);
    tab.addObserver(mWebContentObserverWrap);
  }

  public BrowserHelper(TvMainActivity main_activity) {
    super(main_activity);
  }

  /**
   * Nothing is needed before the activity exists for this helper.
   */
  public static void loadEarly(Context context) {
  }
}
