package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.R;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;

import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;

/**
 * Registers the base modules (device UUID, image resources, user log) that other helpers look up
 * through getModule.
 */
public class BaseHelper extends TvMainActivity.ModulesHelper {

  private static final String TAG = "BaseHelper";

  @Override
  public void onBrowserStarting() {
    putModule(new NativeImeVisibleSensor(tv_main_activity_.findViewById(R.id.content_view_container)));
  }

  @Override
  public void onBrowserReady() {

    // Blocks until the tv config updater (the fetch registered in loadEarly) reports done, for at
    // most 1000 ms, so UserLog reads the updated device name when it can.
    BootUpdateCenter.getCenter(tv_main_activity_.getActualActivity()).waitUpdateDone(BootUpdateCenter.ID_TV_CONFIG, 1000);

    // Relies on the DeviceUuidFactory put in the constructor; the constructor must run before this
    // callback.
    putModule(new UserLog(tv_main_activity_.getActualActivity(), ReleaseTvConfig.getRealDeviceName(tv_main_activity_.getActualActivity()), 0, getModule(DeviceUuidFactory.class).getDeviceUuid(), CurrentAppVersion.getVerName(tv_main_activity_.getActualActivity())));
    tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterfaceNoAnnotation(getModule(DeviceUuidFactory.class), "jDeviceUuid");

  }

  public BaseHelper(TvMainActivity main_activity) {
    super(main_activity);
    putModule(ImageResourceManager.getInstance());
    putModule(new DeviceUuidFactory(main_activity.getActualActivity()));
  }

  /**
   * Runs before the activity exists; registers the tv config updater, whose runnable must call
   * updateDone(ID_TV_CONFIG) or its waiters only return at their timeout.
   */
  public static void loadEarly(final Context ctx) {
    BootUpdateCenter.getCenter(ctx).registerUpdater(BootUpdateCenter.ID_TV_CONFIG, true, 10000, new Runnable() {
        @Override
        public void run() {
          ReleaseTvConfig.updateFromWeb(ctx, new ReleaseTvConfig.UpdateCallback() {
              @Override
              public void onDone(boolean is_success) {
                Log.i(TAG,"+++++++++++Done tv config update");
                BootUpdateCenter.getCenter(ctx).updateDone(BootUpdateCenter.ID_TV_CONFIG);
              }
            });
        }
      });
    // Without a boot update the web fetch never supplies a config, so the local one is loaded
    // instead.
    if (! BootUpdateCenter.getCenter(ctx).willDoBootUpdate())
      ReleaseTvConfig.setupLocalConfig(ctx);
  }

}
