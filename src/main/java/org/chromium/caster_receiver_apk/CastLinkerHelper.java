/*
 * Connects the TV to the phone-side bridge service and sets up the receivers that let the phone
 * drive the browser. onBrowserStarting creates the bridge client and a socket receiver.
 * onBrowserReady creates the gesture, JavaScript, JSON, linker-control, control-page, screenshot,
 * local-resource and video-cast receivers, and exposes several of them to page JavaScript under
 * fixed names. Two flags, one set by onBrowserReady and one by the bridge's init callback, gate
 * onSeldaNixTvBridgeClientInited so its work runs only after both events, in either order.
 * Auto-connect is disabled, so the service connection is made manually one second after the
 * homepage loads.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_client.ServiceSdkUpdater;

import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.CastLinkerSocketDReceiver;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.LinkerControl;
import org.chromium.caster_receiver_apk.SubModule.OpenPhoneControlPage;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureDReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteJavascriptReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteJsonReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteLocalResourceReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteVideoCastReceiver;
import org.chromium.caster_receiver_apk.SubModule.ScreenshotReceiverPin;
import org.chromium.content.browser.ContentViewProxy;

public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
  private static final String TAG = "CastLinkerHelper";
  /**
   * Set at the end of onBrowserReady, once every receiver is registered.
   */
  private boolean mIsBrowserReady = false;
  /**
   * Set by the bridge client's init callback.
   */
  private boolean mIsSeldaNixTvBridgeReady = false;

  @Override
  public void onHomepageReady() {
    Log.i(TAG, "zyl: onHomepageReady");

    // connect to phone assistant service after loading homepage
    Handler main_thread_handler = new Handler(Looper.getMainLooper());
    // The connection is delayed 1000 ms after the homepage loads. Because
    // initSeldaNixTvBridgeClient disables auto-connect, this is the only place the connection
    // starts.
    main_thread_handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          tv_main_activity_.quickGet(SeldaNixTvBridgeClient.class).manualConnectToService();
        }
      }, 1000);
  }

  @Override
  public void onBrowserStarting() {
    // The bridge client is registered here, before onBrowserReady, which hands it to LinkerControl
    // and OpenPhoneControlPage.
    initSeldaNixTvBridgeClient();
    putModule(new CastLinkerSocketDReceiver(tv_main_activity_.getActualActivity()));
  }

  @Override
  public void onBrowserReady() {
    ContentViewProxy content_view_proxy = tv_main_activity_.quickGet(ContentViewProxy.class);

    RemoteGuestureReceiver remote_guesture_receiver = new RemoteGuestureReceiver(tv_main_activity_, content_view_proxy);
    putModule(remote_guesture_receiver);
    // The same receiver object is exposed to JavaScript and also listens for core changes of the
    // content view.
    content_view_proxy.addJavascriptInterface(remote_guesture_receiver, "jRemoteGuestureReceiver");
    content_view_proxy.addCoreChangedListener(remote_guesture_receiver);

    // This needs the socket receiver from onBrowserStarting and the direct control client of the
    // gesture receiver registered just above.
    putModule(new RemoteGuestureDReceiver(tv_main_activity_.getActualActivity(), getModule(CastLinkerSocketDReceiver.class), getModule(RemoteGuestureReceiver.class).getDirectControlClient()));

    putModule(new RemoteJavascriptReceiver(tv_main_activity_.getActualActivity(), content_view_proxy));
    content_view_proxy.addJavascriptInterface(getModule(RemoteJavascriptReceiver.class), "jRemoteJavascriptReceiver");

    putModule(new RemoteJsonReceiver(tv_main_activity_.getActualActivity(), content_view_proxy));
    content_view_proxy.addJavascriptInterface(getModule(RemoteJsonReceiver.class), "jTVMessageSender");

    // LinkerControl and the phone control page both drive the bridge client registered in
    // onBrowserStarting.
    putModule(new LinkerControl(tv_main_activity_.getActualActivity(), getModule(SeldaNixTvBridgeClient.class)));
    content_view_proxy.addJavascriptInterface(getModule(LinkerControl.class), "jLinkerControl");

    // getModule(SeldaNixTvBridgeClient) here is null if initSeldaNixTvBridgeClient returned early on a
    // missing package name.
    putModule(new OpenPhoneControlPage(tv_main_activity_, getModule(SeldaNixTvBridgeClient.class)));
    content_view_proxy.addJavascriptInterface(getModule(OpenPhoneControlPage.class), "jOpenPhoneControl");

    // answers the phone's screenshot requests on its own channel
    putModule(new ScreenshotReceiverPin(tv_main_activity_));
    putModule(new RemoteLocalResourceReceiver(tv_main_activity_.getActualActivity(), content_view_proxy));
    putModule(new RemoteVideoCastReceiver(tv_main_activity_.getActualActivity(), content_view_proxy));

    // The flag is set before the call. If the bridge init callback has already fired, the shared
    // setup runs now; otherwise the callback runs it later.
    mIsBrowserReady = true;
    onSeldaNixTvBridgeClientInited();
  }

  public void indicateSwitchToGameActivity() {
    Log.i(TAG, "indicateSwitchToGameActivity");
    // Leaves a marker in the loader's prefs, where StartupScreenControl reads it at the next
    // start; commit writes synchronously so it exists before the activity switch is signalled.
    SharedPreferences prefs = DyLoadConstantsDup.getDyLoadInfoPrefs(tv_main_activity_);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("game_start", 1);
    editor.commit();
    // After the marker is stored, the bridge client is told that the activity is switching.
    getModule(SeldaNixTvBridgeClient.class).indicateActivitySwitching();

  }

  /**
   * Reads the content id and the phone control page's URL and version name from the application
   * metadata. It then links the service SDK updater to BootUpdateCenter, creates the bridge client
   * with an init callback, and registers it as a module.
   */
  private void initSeldaNixTvBridgeClient() {
    // Runs when the bridge client finishes initialising, and sets the second flag
    // onSeldaNixTvBridgeClientInited needs.
    Runnable inited_callback = new Runnable() {
        @Override
        public void run() {
          mIsSeldaNixTvBridgeReady = true;
          onSeldaNixTvBridgeClientInited();
        }
      };

    String seldanix_tv_content_id;
    String control_page_url;
    String control_page_vername;
    try {
      seldanix_tv_content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(tv_main_activity_.getActualActivity(), "SeldaNixContentId", "");
      control_page_url = SeldaNixPackageInfo.getSelfApplicationMetaData(tv_main_activity_.getActualActivity(), "ControlPageUrlInPhone", "");
      control_page_vername = SeldaNixPackageInfo.getSelfApplicationMetaData(tv_main_activity_.getActualActivity(), "ControlPageVerName", "");
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "onCreate(): NameNotFoundException");
      e.printStackTrace();
      // On failure no bridge client is registered and inited_callback never fires, so
      // onSeldaNixTvBridgeClientInited never completes.
      return;
    }
    // waitDone blocks callers on ID_SERVICE_SDK for up to 30 s, and onFinished releases them by
    // marking that id done.
    ServiceSdkUpdater.Controller controller = new ServiceSdkUpdater.Controller() {
        // Waits up to 30 s for the service SDK updater, which onFinished marks done.
        public void waitDone() {
          Log.i(TAG, "start waiting service update done");
          Context ctx = tv_main_activity_.getActualActivity();
          BootUpdateCenter.getCenter(ctx).waitUpdateDone(BootUpdateCenter.ID_SERVICE_SDK, 30000);
        }

        public void onFinished() {
          Context ctx = tv_main_activity_.getActualActivity();
          BootUpdateCenter.getCenter(ctx).updateDone(BootUpdateCenter.ID_SERVICE_SDK);
        }
      };
    // The controller is installed before the updater is registered, so it is in place before
    // startChecking can run.
    ServiceSdkUpdater.init(tv_main_activity_.getActualActivity(), controller);

    // Registers the service SDK updater with a 20000 value; its completion comes through
    // controller.onFinished.
    BootUpdateCenter.getCenter(tv_main_activity_.getActualActivity()).registerUpdater(BootUpdateCenter.ID_SERVICE_SDK,
        true,
        20000,
        new Runnable() {
                                      @Override
                                      public void run() {
                                                          // The updater's runnable only starts the check;
                                                          // completion is reported later through
                                                          // controller.onFinished.
                                                          ServiceSdkUpdater.startChecking();
                                                        }
                                    });

    SeldaNixTvBridgeClient.ControlPageSetting control_page_setting = new SeldaNixTvBridgeClient.ControlPageSetting(control_page_url, control_page_vername);
    SeldaNixTvBridgeClient seldanix_tv_bridge_client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(
      tv_main_activity_.getActualActivity(),
      seldanix_tv_content_id,
      control_page_setting,
      inited_callback);
    putModule(seldanix_tv_bridge_client);
    // With auto-connect off, the only connection attempt comes from the delayed
    // manualConnectToService in onHomepageReady.
    seldanix_tv_bridge_client.disableAutoConnectToService();
  }

  private void onSeldaNixTvBridgeClientInited() {
    // The first of the two events to arrive returns here; only the second one continues.
    if (!mIsBrowserReady || !mIsSeldaNixTvBridgeReady) {
      return;
    }
    Log.i(TAG, "initSeldaNixTvBridgeClient(): inited done");
    SeldaNixTvBridgeClient bridge_client = getModule(SeldaNixTvBridgeClient.class);
    // If the activity is not yet ready, the bridge client is told to report the ready status later
    // instead.
    if (!tv_main_activity_.isActivityReadyToUse()) {
      bridge_client.setActivityReadyStatusDelayed();
    }
    // The IME view from UiHelper is handed to the ImeReceiverPin singleton.
    ImeView ime_view = tv_main_activity_.getModule("UiHelper", ImeView.class);
    ImeReceiverPin.getInstance(tv_main_activity_.getActualActivity()).setImeControlView(ime_view);
    bridge_client.setForceCloseActivityEventListener(mForceCloseActivityEventListener);
    ((UtilsHelper)(tv_main_activity_.getHelper("UtilsHelper"))).onSeldaNixClientBridgeInited();
    ((UiHelper)(tv_main_activity_.getHelper("UiHelper"))).onSeldaNixClientBridgeInited();
  }

  public CastLinkerHelper(TvMainActivity main_activity) {
    super(main_activity);
  }

  /**
   * On a force-close event from the bridge, the activity is removed from the activity stack when
   * it closes, and false is returned to the bridge client.
   */
  private SeldaNixTvBridgeClient.ForceCloseActivityEventListener mForceCloseActivityEventListener = new SeldaNixTvBridgeClient.ForceCloseActivityEventListener() {
    @Override
    public boolean onForceCloseActivity() {
      Log.i(TAG, "onForceCloseActivity(): enter");
      tv_main_activity_.removeFromActivityStackWhenClose();
      return false;
    }
  };
}
