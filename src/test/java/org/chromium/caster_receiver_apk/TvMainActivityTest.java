package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import cn.seldanix.base.R;
import cn.seldanix.customDialog.CustomDialog;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.LinkerControl;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** TvMainActivity as the launcher starts it, and what the user does with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TvMainActivityTest {
    private static final String HOME = "http://home.example/index.html";

    /** Turns the app's System.exit into an exception that the test can see. */
    private static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    private TvStart mStart;

    @After
    public void tearDown() {
        // Removes the trap that exitsWithin leaves installed, so no later test is caught by it.
        System.setSecurityManager(null);
    }

    private Shell activeShell() {
        return mStart.mActivity.getRuntimeProxy().getShellManager().getActiveShell();
    }

    private String activeUrl() {
        return mStart.mActivity.getRuntimeProxy().getActiveTab().getUrl();
    }

    /** Runs the main looper past the delay; true when the app asked to exit meanwhile. */
    private static boolean exitsWithin(long ms) {
        // The trap stays in place after the return until tearDown. Only exit status 0 counts; any
        // other status or SecurityException gives false.
        System.setSecurityManager(new ExitTrap());
        try {
            // System.exit is called from a task run here, so its exception comes out of idle.
            TvStart.idle(ms);
            return false;
        } catch (SecurityException e) {
            return "exit 0".equals(e.getMessage());
        }
    }

    private void openSiteInNewTab() throws InterruptedException {
        ((RuntimeJavascriptBridge) mStart.js("jRuntimeBridge")).startUrlInNewTab("http://site.example/a.html",
                "{\"tab_name\":\"t1\"}");
        // Fails when t1 is still not the active tab after waitFor's 500 rounds.
        TvStart.waitFor(() -> activeShell().getTabName().equals("t1"));
    }

    @Test
    public void startsToTheHomepageOfTheIntent() {
        mStart = new TvStart(HOME);
        TvMainActivity activity = mStart.mActivity;
        assertEquals(ShellManager.TAB_HOME, activeShell().getTabName());
        assertEquals(HOME, activeUrl());
        // The map is keyed by helper name.
        assertTrue(activity.mModulesHelperMap.keySet().containsAll(Arrays.asList("BaseHelper", "BrowserHelper",
                "InputHelper", "UtilsHelper", "CastLinkerHelper", "UiHelper", "ThirdPartyHelper")));
        assertTrue(mStart.proxy().getJavascriptInterfaceNames().containsAll(Arrays.asList("jRuntimeBridge",
                "jSystemJsDelegate", "jDeviceUuid", "jContentShellJBridge", "jDownloadManager", "jHttpProxy",
                "jTVMessageSender", "jOpenPhoneControl")));
        View startup_screen = activity.findViewById(R.id.startup_screen);
        assertEquals(View.VISIBLE, startup_screen.getVisibility());
        // Until the home page reports that it has loaded, the startup screen stays up and the
        // activity is not ready.
        assertFalse(activity.isActivityReadyToUse());

        mStart.homepageLoaded();
        assertTrue(activity.isActivityReadyToUse());
        assertEquals(View.GONE, startup_screen.getVisibility());
        assertTrue(TvStart.packed(UserLog.USER_ACTION_STARTUP_TIMESTAMP, null));
    }

    @Test
    public void startsToTheHomepageOfTheUpdaterWithoutOneInTheIntent() {
        // With no homepage in the intent, the URL comes from the homepage updater's offline page
        // in the app's data directory.
        mStart = new TvStart(null);
        assertEquals("file:///data/data/" + mStart.mActivity.getPackageName()
                + "/LocalPage/SeldaNixHome/1/offline_html/index.html", activeUrl());
    }

    @Test
    public void backAtHomeOpensTheExitDialogWhosePositiveButtonExits() {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        mStart.press(KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());

        ((CustomDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TvStart.idle(0);
        assertTrue(mStart.mActivity.isFinishing());
        assertTrue(TvStart.packed(UserLog.USER_ACTION_EXIT_SELDANIX, null));
        // The exit must follow the finish within 1600 ms.
        assertTrue(exitsWithin(1600));
    }

    @Test
    public void pageOpensANewTabAndBackReturnsHome() throws Exception {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        openSiteInNewTab();
        assertEquals("http://site.example/a.html", activeUrl());

        mStart.press(KeyEvent.KEYCODE_BACK);
        TvStart.waitFor(() -> activeShell().getTabName().equals(ShellManager.TAB_HOME));
        assertEquals(HOME, activeUrl());
    }

    private void anotherAppInFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        ActivityManager am = (ActivityManager) mStart.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void exitsInTheBackgroundAfterStopWhenAnotherAppIsInFront() {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        anotherAppInFront();
        // Another package is on top at the stop, which is the case in which the app exits in the
        // background.
        mStart.mController.pause().stop();
        // The exit comes after 2000 ms but within 2000 + 1100 = 3100 ms of the stop.
        assertFalse(exitsWithin(2000));
        assertTrue(exitsWithin(1100));
    }

    @Test
    public void backgroundExitIsCancelledWhenTheActivityResumes() {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        anotherAppInFront();
        mStart.mController.pause().stop();
        TvStart.idle(1000);
        mStart.mController.restart().start().resume();
        // The activity was back after 1000 ms; 5000 ms more is well past the 3100 ms at which a
        // background exit would have come.
        assertFalse(exitsWithin(5000));
    }

    @Test
    public void promptsToRestartAfterFourHoursWithoutAKey() throws Exception {
        // IdleReboot keeps the activity of the process's first start; this start is a new process
        Field idle_reboot = IdleReboot.class.getDeclaredField("sIdleReboot");
        idle_reboot.setAccessible(true);
        // The field is static, so null stands in place of an instance.
        idle_reboot.set(null, null);
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        // 4 h less one minute, 14,340,000 ms, passes without a key: no prompt yet.
        TvStart.idle(4 * 60 * 60 * 1000L - 60 * 1000L);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        // the prompt counts down from 15 s before it restarts the app
        TvStart.idle(62 * 1000L);
        // 4 h and 2 s have now passed, which is 2 s into the 15 s countdown, so the prompt still
        // shows.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(mStart.mActivity.getString(R.string.IdleReboot_RestartMessage),
                shadowOf(prompt).getMessage().toString());

        // The negative button closes the prompt without a restart, and the next prompt waits
        // another four hours.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TvStart.idle(0);
        assertFalse(prompt.isShowing());

        // the next prompt, left with the back key, also waits another four hours
        TvStart.idle(4 * 60 * 60 * 1000L + 1000L);
        AlertDialog back_prompt = ShadowAlertDialog.getLatestAlertDialog();
        // This is a new dialog, not the first one shown again.
        assertTrue(back_prompt != prompt && back_prompt.isShowing());
        back_prompt.onBackPressed();
        // 60 s is well past the 15 s countdown, so leaving with back cancels the restart.
        assertFalse(exitsWithin(60 * 1000L));

        // a prompt left to run out restarts the app, which an alarm launches again
        assertTrue(exitsWithin(4 * 60 * 60 * 1000L));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // get(0) throws when no alarm was scheduled. The alarm's PendingIntent must be immutable.
        assertTrue(shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).isImmutable());
    }

    @Test
    public void menuKeyOpensTheMenuThatGoesBackAndForward() throws Exception {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        openSiteInNewTab();
        // Navigating t1 to b.html gives it the history a.html, b.html for the menu's back and
        // forward.
        activeShell().navigateMainFrame("http://site.example/b.html");
        TvStart.idle(0);
        MenuLayoutView menu = mStart.mActivity.getModule("UiHelper", MenuLayoutView.class);
        assertFalse(menu.isShowing());

        mStart.press(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.back_id).performClick();
        // Runs the navigation and the menu hiding that the click posted.
        TvStart.idle(0);
        assertFalse(menu.isShowing());
        assertEquals("http://site.example/a.html", activeUrl());

        mStart.press(KeyEvent.KEYCODE_MENU);
        menu.findViewById(R.id.forward_id).performClick();
        TvStart.idle(0);
        assertEquals("http://site.example/b.html", activeUrl());
    }

    @Test
    public void offersToSetUpTheNetworkWhenTheConnectionIsLost() {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        ConnectivityManager cm = (ConnectivityManager) mStart.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection; the broadcast makes it check
        // again.
        shadowOf(cm).setActiveNetworkInfo(null);
        mStart.mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TvStart.idle(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        // The page must be told net_status "0" while there is no connection.
        assertTrue(mStart.proxy().getEvaluatedScripts().stream()
                .anyMatch(script -> script.contains("dispatchNetworkTypeStatus") && script.contains("\"net_status\":\"0\"")));
    }

    @Test
    public void pageObjectsAnswerThePage() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "org.example.game";
        game.versionCode = 3;
        game.versionName = "3.1";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // Committed before the start, so the list is stored whenever the download manager reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("download_manager", Context.MODE_PRIVATE).edit()
                .putString("downloads", "[{\"url\":\"http://files.example/a.mp4\",\"path\":\"/sdcard/a.mp4\",\"status\":\"done\"}]")
                .commit();
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();

        VolumeControl volume = (VolumeControl) mStart.js("jVolumeController");
        volume.setVolume(7);
        assertEquals(7, volume.getVolume());
        // The maximum must be at least 7, or the 7 set above could have been capped.
        assertTrue(volume.getMaxVolume() >= 7);

        SeldanixPackageManager packages = (SeldanixPackageManager) mStart.js("jPackageManager");
        JSONObject info = new JSONObject(packages.getPackageInfo("org.example.game"));
        assertEquals(3, info.getInt("VersionCode"));
        assertEquals("3.1", info.getString("VersionName"));
        // An unknown package gives an empty string, not JSON.
        assertEquals("", packages.getPackageInfo("org.example.missing"));

        LinkerControl linker = (LinkerControl) mStart.js("jLinkerControl");
        SeldaNixTvBridgeClient client = mStart.mActivity.quickGet(SeldaNixTvBridgeClient.class);
        // Waits for the bridge to load first, so the false below is read with the bridge in place.
        TvStart.waitFor(() -> client.getLoadedBridgeProxy() != null);
        assertFalse(linker.isPhoneConnected());
        // The test's link service reports a phone named "Phone A" as connected.
        mStart.mLinkService.getPhone().connect("Phone A");
        TvStart.waitFor(linker::isPhoneConnected);
        assertEquals("Phone A", linker.getPhoneDevName());

        JSONArray downloads = new JSONArray(((DownloadManager) mStart.js("jDownloadManager")).getDownloadList());
        assertEquals("/sdcard/a.mp4", downloads.getJSONObject(0).getString("path"));
        assertEquals("done", downloads.getJSONObject(0).getString("status"));

        ((ContentShellJavascriptBridge) mStart.js("jContentShellJBridge")).exitApp();
        TvStart.idle(0);
        assertTrue(mStart.mActivity.isFinishing());
        // Exiting from the page ends as the exit dialog does: the activity finishes, then exit 0
        // comes within 1600 ms.
        assertTrue(exitsWithin(1600));
    }

    @Test
    public void videoParserCallsThePageBackWithAnErrorForAPageAddress() {
        mStart = new TvStart(HOME);
        mStart.homepageLoaded();
        ((SeldanixParserHelper) mStart.js("jVideoParser")).parseVideo("http://video.example/watch?v=1", false,
                "onParsed", "onParseFailed");
        TvStart.idle(0);
        List<String> scripts = mStart.proxy().getEvaluatedScripts();
        // get throws when no script was evaluated. The last script must call the error callback
        // named above with a string.
        assertTrue(scripts.get(scripts.size() - 1).startsWith("onParseFailed('"));
    }
}
