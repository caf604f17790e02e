package com.seldanix.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seldanix.h5runtime.resource.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The runtime's jobs, driven as a page and the remote drive them, on a minimal H5Activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class H5RuntimeTest {
    private static final String SITE_A = "http://site.example/a.html";
    private static final String SITE_B = "http://site.example/b.html";

    private TestH5Activity mActivity;
    private HttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void start() {
        mActivity = Robolectric.buildActivity(TestH5Activity.class).setup().get();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while worker threads finish their part. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ContentViewProxy proxy() {
        return mActivity.getRuntimeProxy().getContentViewProxy();
    }

    private ShellManager shells() {
        return mActivity.getRuntimeProxy().getShellManager();
    }

    private RuntimeJavascriptBridge bridge() {
        return (RuntimeJavascriptBridge) proxy().getJavascriptInterface("jRuntimeBridge");
    }

    private String activeTab() {
        return shells().getActiveShell().getTabName();
    }

    private String lastScript() {
        List<String> scripts = proxy().getEvaluatedScripts();
        return scripts.get(scripts.size() - 1);
    }

    private void press(int key_code) {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
        idle(0);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
        idle(300);
    }

    /** The page opens SITE_A in tab t1; its launching cover shows until the page's DOM is loaded. */
    private Shell openSiteInNewTab() throws Exception {
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/startup_image.png"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/bg.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        mServer.start();
        String background = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/bg.png";
        bridge().startUrlInNewTab(SITE_A, "{\"tab_name\":\"t1\",\"loading_background_url\":\"" + background + "\"}");
        waitFor(() -> shells().getShell("t1") != null);
        View cover = mActivity.findViewById(R.id.tab_launching_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());

        SystemJsDelegate system_js = (SystemJsDelegate) proxy().getJavascriptInterface("jSystemJsDelegate");
        system_js.mainFrameDOMContentLoaded("t1", SITE_A);
        idle(0);
        idle(600);
        assertEquals(View.GONE, cover.getVisibility());
        return shells().getShell("t1");
    }

    @Test
    public void startsAndReachesHomepageReadyWhenThePageSaysSo() {
        start();
        assertEquals(Arrays.asList("preBrowserStart", "onBrowserSoLoaded", "onBrowserStarting",
                "onBrowserReady"), mActivity.mStages.subList(0, 4));
        assertEquals(ShellManager.TAB_HOME, activeTab());
        assertEquals(TestH5Activity.sHomepageUrl, mActivity.getRuntimeProxy().getActiveTab().getUrl());
        assertFalse(mActivity.mStages.contains("onHomepageReady"));

        bridge().indicateHomePageLoadDone();
        idle(0);
        assertTrue(mActivity.mStages.contains("onHomepageReady"));
    }

    @Test
    public void launchesSwitchesToAndClosesTabs() throws Exception {
        start();
        openSiteInNewTab();
        assertEquals("t1", activeTab());
        assertTrue(mActivity.mStages.contains("onLogNewTabLoading success"));
        JSONObject tabs = new JSONObject(bridge().listTabsName());
        assertEquals("t1", tabs.getString("tabName"));
        assertEquals("[\"home\",\"t1\"]", tabs.getJSONArray("list").toString());

        bridge().switchToTab(ShellManager.TAB_HOME);
        waitFor(() -> activeTab().equals(ShellManager.TAB_HOME));
        assertTrue(mActivity.mStages.contains("onTabSwitchTo home"));

        bridge().closeTab("t1");
        idle(0);
        assertEquals("[\"home\"]", new JSONObject(bridge().listTabsName()).getJSONArray("list").toString());
    }

    @Test
    public void goesBackForwardAndHome() throws Exception {
        start();
        Shell t1 = openSiteInNewTab();
        t1.navigateMainFrame(SITE_B);
        idle(0);
        assertEquals(SITE_B, mActivity.getRuntimeProxy().getActiveTab().getUrl());

        press(KeyEvent.KEYCODE_BACK);
        assertEquals(SITE_A, mActivity.getRuntimeProxy().getActiveTab().getUrl());
        mActivity.getRuntimeProxy().getNavigation().navGoForward();
        idle(0);
        assertEquals(SITE_B, mActivity.getRuntimeProxy().getActiveTab().getUrl());

        bridge().backToHomepage();
        waitFor(() -> activeTab().equals(ShellManager.TAB_HOME));
        // forward from home goes back to the page that was left
        mActivity.getRuntimeProxy().getNavigation().navGoForward();
        waitFor(() -> activeTab().equals("t1"));
        idle(300);

        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(ShellManager.TAB_HOME, activeTab());
        assertFalse(mActivity.mStages.contains("onBackingOnRoot"));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(mActivity.mStages.contains("onBackingOnRoot"));
    }

    @Test
    public void selectDialogAnswersThePage() {
        start();
        bridge().showSelectDialog("Delete", "Delete the file?", "YesNo");
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((Button) dialog.findViewById(R.id.btn_selection_positive)).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(lastScript(), lastScript().contains("onSelectDialogResult(\"yes\")"));
    }

    @Test
    public void pageCatchesAKeyAndPassesItBack() {
        start();
        bridge().addJsCatchedKeyCode(KeyEvent.KEYCODE_BACK);
        idle(0);

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(lastScript(), lastScript().contains("oncatchedkeyevent(4,1)"));
        assertFalse(mActivity.mStages.contains("onBackingOnRoot"));

        bridge().passthroughCatchedKeyCode(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        idle(0);
        assertTrue(mActivity.mStages.contains("onBackingOnRoot"));
    }

    @Test
    public void mouseModeMovesThePointerAndTaps() throws Exception {
        start();
        final Shell t1 = openSiteInNewTab();

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // the pointer starts in the middle of the 1280x720 screen
        Point hover = t1.getContentViewCore().getHoverPoint();
        assertTrue(hover.toString(), hover.x > 640 && hover.y == 360);

        // the click (on key down) starts its ripple where the pointer is; the tap itself is
        // injected through Instrumentation, which Robolectric does not deliver to views
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        FrameLayout over_layer = mActivity.getRuntimeProxy().getMouseLayerContainer();
        ImageView ripple = (ImageView) over_layer.getChildAt(0);
        assertTrue(ripple.getAnimation() != null);
        assertEquals(hover.x, (ripple.getLeft() + ripple.getRight()) / 2);
        assertEquals(hover.y, (ripple.getTop() + ripple.getBottom()) / 2);
    }

    @Test
    public void extractsTheSystemPageFilesOncePerVersion() throws Exception {
        start();
        File asset_res = new File(mActivity.getApplicationInfo().dataDir, "asset_res");
        File page = new File(asset_res, "system_js/my_app.html");
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("iframe_page_cast_"));

        Files.write(page.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        SystemJsDelegate.loadFileFromAsset(mActivity, null);
        SystemJsDelegate.waitSystemJsExtracted();
        idle(0);
        assertEquals("changed", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));

        // a stamp of an older version makes the next start extract again
        File[] stamps = asset_res.listFiles((dir, name) -> name.startsWith("assets_timestamp-systemJs-"));
        assertEquals(1, stamps.length);
        assertTrue(stamps[0].renameTo(new File(asset_res, "assets_timestamp-systemJs-0-0")));
        SystemJsDelegate.loadFileFromAsset(mActivity, null);
        SystemJsDelegate.waitSystemJsExtracted();
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("iframe_page_cast_"));
    }
}
