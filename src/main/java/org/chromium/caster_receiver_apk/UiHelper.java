/*
 * Groups the UI modules of the TV activity and creates them in stages driven by browser lifecycle
 * callbacks. The startup cover is built and shown by the static loadEarly before this helper
 * exists, and the constructor then registers it along with the network and screen status UIs. Once
 * the browser is ready, the helper adds the menu layout, built from an inflated container and a
 * layout chosen by screen width, and an IME view. It then starts the startup image check and the
 * screen status receiver. When the homepage is ready it finishes the startup cover, notifies the
 * network UI and starts an update check. The exit dialog lets the user confirm leaving the app,
 * which calls prepareToExit.
 */
package org.chromium.caster_receiver_apk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.seldanix.base.R;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.process_utils.SystemInfo.ScreenInfo;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.ScreenStatusUi;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;

public class UiHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "UiHelper";
    /**
     * Static so that loadEarly can create it before any UiHelper instance exists; the constructor
     * registers whatever this holds at that moment, so loadEarly must run first.
     */
    private static StartupScreenControl sStartupScreenControl = null;
    private Dialog dialog_exit_ = null;

    public UiHelper(TvMainActivity main_activity){
        super(main_activity);
        putModule(sStartupScreenControl);
        putModule(new NetworkStatusUi(tv_main_activity_));
        putModule(new ScreenStatusUi(tv_main_activity_));
    }

    public static void loadEarly(TvMainActivity main_activity){
        sStartupScreenControl = new StartupScreenControl(main_activity);
        sStartupScreenControl.showEnterCover();
    }

    @Override
    public void onBrowserStarting() {
        putModule(new CircleAnimView(tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        setupMenuLayout();
        putModule(new ImeView(tv_main_activity_, tv_main_activity_.getRuntimeProxy().getMidLayer()));

        // Depends on the StartupScreenControl that the constructor registered from
        // sStartupScreenControl.
        getModule(StartupScreenControl.class).checkStartupImageWithServer();
        getModule(ScreenStatusUi.class).registerStatusReceiver();
    }

    @Override
    public void onHomepageReady() {
        getModule(StartupScreenControl.class).startupMainpageLoadDone();
        getModule(NetworkStatusUi.class).notifyHomepageReady();

        // The updater uses the SeldaNixTvBridgeClient registered under the "CastLinkerHelper"
        // group, so that group's modules must already be set up when the homepage is ready.
        AutoUpdateTv auto_updater = new AutoUpdateTv(tv_main_activity_, tv_main_activity_.getModule(
                "CastLinkerHelper", SeldaNixTvBridgeClient.class));
        putModule(auto_updater);
        // The update check starts with both flags false.
        auto_updater.StartCheckUpdate(false, false);
    }

    public void onSeldaNixClientBridgeInited() {}

    public void showExitDialog() {
        OnClickListener onPositiveBtClickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tv_main_activity_.prepareToExit();
            }
        };

        OnClickListener onNegativeBtClickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // Dismissing an earlier dialog before replacing the field keeps at most one exit dialog on
        // screen.
        if (dialog_exit_ != null) {
            dialog_exit_.dismiss();
        }
        PackageManager package_manager = tv_main_activity_.getActualActivity().getPackageManager();
        // app_name starts empty, so a failed label lookup still yields a message that ends in just
        // "?".
        String app_name = "", message;
        try {
            app_name = package_manager.getApplicationLabel(package_manager.getApplicationInfo(tv_main_activity_.getPackageName(), 0))
                    .toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if (app_name == null)
            app_name = "";
        // The message is the localized prompt followed directly by the app label and a question
        // mark.
        message = tv_main_activity_.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE) + app_name + "?";

        dialog_exit_ = CustomDialog.CreateDialog(tv_main_activity_.getActualActivity(), null, message, tv_main_activity_
                .getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON), tv_main_activity_.getResources()
                .getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), onPositiveBtClickListener,
                onNegativeBtClickListener);
        dialog_exit_.show();
        // The cast assumes CustomDialog.CreateDialog returns a CustomDialog. Focusing the positive
        // button makes a remote OK press confirm exit by default.
        Button positive_btn = ((CustomDialog) dialog_exit_).getButton(Dialog.BUTTON_POSITIVE);
        positive_btn.requestFocus();
    }

    private void setupMenuLayout() {
        // menu layout
        LayoutInflater layoutInflater = (LayoutInflater) tv_main_activity_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The container is added to the runtime's mid layer filling the whole screen, and the menu
        // view is then placed inside it.
        FrameLayout menu_layout_container = (FrameLayout) layoutInflater.inflate(com.starcor.mango.R.layout.menu_container, null);
        tv_main_activity_.getRuntimeProxy().getMidLayer().addView(menu_layout_container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if(screen_info == null) {
            Log.e(TAG, "setupMenuLayout(): screen_info is null");
        }
        int screen_width, screen_height;
        screen_width = screen_info.ScreenWidth;
        screen_height = screen_info.ScreenHeight;
        float dpi_scale = screen_info.DpiScale;
        Log.d(TAG, "setupMenuLayout(): screenwidth=" + screen_width + ", dpi="+dpi_scale);
        MenuLayoutView menu_view;
        // The width is converted by the DPI scale. For example, 3840 px at scale 2.0 gives 1920,
        // which is above 1900 and picks the hdpi layout; 1920 px at scale 1.5 gives 1280 and picks
        // the regular layout.
        if (((float)screen_width)/dpi_scale > 1900) {
            menu_view = (MenuLayoutView) layoutInflater.inflate(R.layout.menu_hdpi_layout, null);
        }
        else {
            menu_view = (MenuLayoutView) layoutInflater.inflate(R.layout.menu_layout, null);
        }

        menu_layout_container.addView(menu_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The view is registered as a module before initial() runs, so it can be looked up from
        // then on.
        putModule(menu_view);
        menu_view.initial(tv_main_activity_);
    }
}
