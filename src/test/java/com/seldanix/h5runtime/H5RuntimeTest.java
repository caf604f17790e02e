package com.seldanix.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.customDialog.CustomDialog;

import com.seldanix.h5runtime.resource.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.TvStart;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.userlog.UserLog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The runtime's jobs, driven as a page and the remote drive them, in TvMainActivity as launched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class H5RuntimeTest {
    private static final String SITE_A = "http://site.example/a.html";
    private static final String SITE_B = "http://site.example/b.html";

    private TvStart mStart;
    private TvMainActivity mActivity;
    private HttpServer mServer;

    @Before
    public void setUp() {
        // Each test starts from the state after the home page has loaded.
        mStart = new TvStart("http://home.example/index.html");
        mStart.homepageLoaded();
        mActivity = mStart.mActivity;
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private ShellManager shells() {
        return mActivity.getRuntimeProxy().getShellManager();
    }

    private RuntimeJavascriptBridge bridge() {
        return (RuntimeJavascriptBridge) mStart.js("jRuntimeBridge");
    }

    private String activeTab() {
        return shells().getActiveShell().getTabName();
    }

    private String lastScript() {
        // At least one script must have been evaluated; otherwise get() throws
        // IndexOutOfBoundsException.
        List<String> scripts = mStart.proxy().getEvaluatedScripts();
        return scripts.get(scripts.size() - 1);
    }

    private boolean exitDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CustomDialog && dialog.isShowing();
    }

    /** The page opens url in a new tab; its launching cover shows once the tab is launched. */
    private void launchSite(String url, String tab_name) throws Exception {
        // One server per test, made on the first launch and stopped in tearDown. Port 0 takes any
        // free port.
        if (mServer == null) {
            // The relative path is resolved from the working directory, so tests must run from the
            // module root.
            byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/startup_image.png"));
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/bg.png", exchange -> {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            });
            mServer.start();
        }
        String background = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/bg.png";
        bridge().startUrlInNewTab(url, "{\"tab_name\":\"" + tab_name + "\",\"loading_background_url\":\"" + background + "\"}");
        TvStart.waitFor(() -> shells().getShell(tab_name) != null);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_launching_cover).getVisibility());
    }

    private SystemJsDelegate systemJs() {
        return (SystemJsDelegate) mStart.js("jSystemJsDelegate");
    }

    /** The page opens SITE_A in tab t1; its launching cover shows until the page's DOM is loaded. */
    private Shell openSiteInNewTab() throws Exception {
        launchSite(SITE_A, "t1");
        systemJs().mainFrameDOMContentLoaded("t1", SITE_A);
        // idle(0) runs the posted work. idle(600) advances the clock past the cover's delayed
        // close.
        TvStart.idle(0);
        TvStart.idle(600);
        assertEquals(View.GONE, mActivity.findViewById(R.id.tab_launching_cover).getVisibility());
        return shells().getShell("t1");
    }

    @Test
    public void launchesSwitchesToAndClosesTabs() throws Exception {
        openSiteInNewTab();
        assertEquals("t1", activeTab());
        assertTrue(TvStart.packed(UserLog.USER_ACTION_START_NEW_TAB, "success"));
        JSONObject tabs = new JSONObject(bridge().listTabsName());
        assertEquals("t1", tabs.getString("tabName"));
        // The home tab is listed first, and tabName names the active tab.
        assertEquals("[\"home\",\"t1\"]", tabs.getJSONArray("list").toString());

        bridge().switchToTab(ShellManager.TAB_HOME);
        TvStart.waitFor(() -> activeTab().equals(ShellManager.TAB_HOME));

        bridge().closeTab("t1");
        TvStart.idle(0);
        assertEquals("[\"home\"]", new JSONObject(bridge().listTabsName()).getJSONArray("list").toString());
    }

    @Test
    public void aCoverClosedByThePageLoadLeavesTheNextCoverRunning() throws Exception {
        launchSite(SITE_A, "t1");
        systemJs().mainFrameDOMContentLoaded("t1", SITE_A);
        TvStart.idle(0);
        // The page-load notice closes the cover at once, before the DOM's delayed close has run.
        bridge().notifyPageLoadDone();
        TvStart.idle(0);
        assertEquals(View.GONE, mActivity.findViewById(R.id.tab_launching_cover).getVisibility());

        // the DOM's delayed close of t1's cover leaves t2's cover, whose page is still loading
        launchSite(SITE_B, "t2");
        // This advance runs t1's delayed close, and t2's cover must survive it.
        TvStart.idle(600);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_launching_cover).getVisibility());
    }

    @Test
    public void startingAnAppThatIsNotInstalledKeepsTheBrowserRunning() {
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        bridge().startNativeApp("{\"packageName\":\"org.example.none\",\"activity\":\"org.example.none.Main\",\"param\":\"\"}");
        TvStart.idle(0);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void pageGoesHomeAndForwardReturnsToThePageLeft() throws Exception {
        openSiteInNewTab();
        bridge().backToHomepage();
        TvStart.waitFor(() -> activeTab().equals(ShellManager.TAB_HOME));
        // the background default tab, closed on the way home, is made again
        TvStart.idle(3000);
        assertTrue(shells().getShell(ShellManager.TAB_DEFAULT) != null);
        assertEquals(ShellManager.TAB_HOME, activeTab());

        // Going forward must restore both the tab and its URL.
        mActivity.getRuntimeProxy().getNavigation().navGoForward();
        TvStart.waitFor(() -> activeTab().equals("t1"));
        assertEquals(SITE_A, mActivity.getRuntimeProxy().getActiveTab().getUrl());
    }

    @Test
    public void selectDialogAnswersThePage() {
        // "YesNo" picks the buttons; the positive one answers "yes".
        bridge().showSelectDialog("Delete", "Delete the file?", "YesNo");
        TvStart.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((Button) dialog.findViewById(R.id.btn_selection_positive)).performClick();
        TvStart.idle(0);
        assertFalse(dialog.isShowing());
        // lastScript() as the message shows the actual script when the assertion fails.
        assertTrue(lastScript(), lastScript().contains("onSelectDialogResult(\"yes\")"));
    }

    @Test
    public void pageCatchesAKeyAndPassesItBack() {
        // While the page catches BACK, the key goes to the page instead of opening the exit
        // dialog.
        bridge().addJsCatchedKeyCode(KeyEvent.KEYCODE_BACK);
        TvStart.idle(0);

        mStart.press(KeyEvent.KEYCODE_BACK);
        // 4 is KEYCODE_BACK and 1 is ACTION_UP.
        assertTrue(lastScript(), lastScript().contains("oncatchedkeyevent(4,1)"));
        assertFalse(exitDialogShowing());

        // Handing the key back makes the runtime act on it as usual: at home it shows the exit
        // dialog.
        bridge().passthroughCatchedKeyCode(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        TvStart.idle(0);
        assertTrue(exitDialogShowing());
    }

    @Test
    public void mouseModeMovesThePointerAndTaps() throws Exception {
        final Shell t1 = openSiteInNewTab();

        mStart.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // the pointer starts in the middle of the 1280x720 screen
        Point hover = t1.getContentViewCore().getHoverPoint();
        // One right press moves x past the middle (640); y stays at 720 / 2 = 360.
        assertTrue(hover.toString(), hover.x > 640 && hover.y == 360);

        // the click (on key down) starts its ripple where the pointer is; the tap itself is
        // injected through Instrumentation, which Robolectric does not deliver to views
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        FrameLayout over_layer = mActivity.getRuntimeProxy().getMouseLayerContainer();
        ImageView ripple = (ImageView) over_layer.getChildAt(0);
        assertTrue(ripple.getAnimation() != null);
        // The ripple is centred on the pointer, with integer halves.
        assertEquals(hover.x, (ripple.getLeft() + ripple.getRight()) / 2);
        assertEquals(hover.y, (ripple.getTop() + ripple.getBottom()) / 2);

        // the pointer's overlay window draws the cursor
        ShadowWindowManagerImpl windows = Shadow.extract(mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        // get() throws when no OverlayView is attached, which fails the test.
        View overlay = windows.getViews().stream()
                .filter(view -> view.getClass().getSimpleName().equals("OverlayView")).findFirst().get();
        assertFalse(overlay.willNotDraw());
    }

    @Test
    public void pointerPushedPastTheEdgeScrollsUntilItHides() throws Exception {
        final Shell t1 = openSiteInNewTab();
        // Enough presses to push the pointer past the right edge, where it scrolls the page.
        for (int i = 0; i < 23; i++) {
            mStart.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue(t1.getContentViewCore().isScrolling());
        // the pointer hides after 5 s without a move, and the scroll ends with it
        TvStart.waitFor(() -> !t1.getContentViewCore().isScrolling());
    }

    @Test
    public void extractsTheSystemPageFilesOncePerVersion() throws Exception {
        // Extracted system page files live under asset_res in the app's data directory.
        File asset_res = new File(mActivity.getApplicationInfo().dataDir, "asset_res");
        File page = new File(asset_res, "system_js/my_app.html");
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("iframe_page_cast_"));

        // With the stamp unchanged, a second load must not extract again, so the edit survives.
        Files.write(page.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        SystemJsDelegate.loadFileFromAsset(mActivity, null);
        SystemJsDelegate.waitSystemJsExtracted();
        TvStart.idle(0);
        assertEquals("changed", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));

        // a stamp of an older version makes the next start extract again
        File[] stamps = asset_res.listFiles((dir, name) -> name.startsWith("assets_timestamp-systemJs-"));
        // Exactly one stamp is kept for the current version.
        assertEquals(1, stamps.length);
        // Renaming the stamp to version 0-0 makes the extracted files count as older.
        assertTrue(stamps[0].renameTo(new File(asset_res, "assets_timestamp-systemJs-0-0")));
        SystemJsDelegate.loadFileFromAsset(mActivity, null);
        SystemJsDelegate.waitSystemJsExtracted();
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("iframe_page_cast_"));

        // and the start after that extracts no more
        Files.write(page.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        SystemJsDelegate.loadFileFromAsset(mActivity, null);
        SystemJsDelegate.waitSystemJsExtracted();
        TvStart.idle(0);
        assertEquals("changed", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }
}
