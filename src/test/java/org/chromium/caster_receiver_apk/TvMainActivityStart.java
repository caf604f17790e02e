package org.chromium.caster_receiver_apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.h5runtime.SystemJsDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.service_public.LinkService;
import org.chromium.content_shell.Shell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its users do, on a 1280x720 TV that has the link service app:
 * mvn -q test -Dtest=TvMainActivityStart [-Dstart.url=ADDRESS]
 * It plays the host's part only: the launcher's intent, the home page telling the runtime that it
 * is loaded, and time passing. It prints each stage reached, the helpers, the JavaScript
 * interfaces and the active tab, and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvMainActivityStart {
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        // An empty start.url counts as unset, so the bundled home page is used.
        String homepage = System.getProperty("start.url");
        if (homepage == null || homepage.isEmpty()) {
            homepage = new File("src/test/resources/start/home.html").getAbsoluteFile().toURI().toString();
        }

        Application app = RuntimeEnvironment.getApplication();
        // The service and its action filter are registered so that resolving the link service
        // action finds it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(TvStart.LINK_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(TvStart.LINK_SERVICE,
                new IntentFilter("seldanix.service.Link_service"));
        LinkService link_service = Robolectric.setupService(LinkService.class);
        Intent bind = new Intent("seldanix.service.Link_service");
        // A bind with the bare action and a bind with the package set both get this LinkService's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, TvStart.LINK_SERVICE, link_service.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind)
                .setPackage(TvStart.LINK_SERVICE.getPackageName()), TvStart.LINK_SERVICE, link_service.onBind(bind));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TvMainActivity.class.getName()).putExtra("extra.homepage.url", homepage);
        // The listener is added before setup, so stages reached during creation are printed too.
        ActivityController<TvMainActivity> controller = Robolectric.buildActivity(TvMainActivity.class, launch);
        TvMainActivity activity = controller.get();
        activity.getRuntimeProxy().addListener(new StageLogger());
        controller.setup();
        // One second of looper time for the start to run.
        idle(1000);

        ContentViewProxy proxy = activity.getRuntimeProxy().getContentViewProxy();
        // The tab that is active right after the start is the one whose loaded page is reported
        // below.
        Shell home = activity.getRuntimeProxy().getShellManager().getActiveShell();
        ((SystemJsDelegate) proxy.getJavascriptInterface("jSystemJsDelegate"))
                .mainFrameDOMContentLoaded(home.getTabName(), homepage);
        ((RuntimeJavascriptBridge) proxy.getJavascriptInterface("jRuntimeBridge")).indicateHomePageLoadDone();
        // Three seconds of looper time for what the home page's load sets off.
        idle(3000);

        StringBuilder helpers = new StringBuilder();
        for (TvMainActivity.ModulesHelper helper : activity.mModuleHelperListInOrder) {
            helpers.append(helper.getClass().getSimpleName()).append(' ');
        }
        print("helpers: " + helpers.toString().trim());
        java.util.List<String> names = proxy.getJavascriptInterfaceNames();
        // Sorted so the printed list keeps the same order from run to run.
        Collections.sort(names);
        print("JavaScript interfaces: " + String.join(" ", names));
        Shell active = activity.getRuntimeProxy().getShellManager().getActiveShell();
        print("active tab: " + active.getTabName() + " " + activity.getRuntimeProxy().getActiveTab().getUrl());
        print("ready to use: " + activity.isActivityReadyToUse());

        View screen = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so a full-screen view gives 1280x720. createBitmap throws
        // when the view has zero width or height, as it does when the view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Prints each stage of the start as the runtime reaches it. */
    private static class StageLogger implements RuntimeProxy.RuntimeListener {
        @Override
        public void onAllTabCrashed() {
            print("stage: onAllTabCrashed");
        }

        @Override
        public void preBrowserStart() {
            print("stage: preBrowserStart");
        }

        @Override
        public void onBrowserSoLoaded() {
            print("stage: onBrowserSoLoaded");
        }

        @Override
        public void onBrowserStarting() {
            print("stage: onBrowserStarting");
        }

        @Override
        public void onBrowserReady() {
            print("stage: onBrowserReady");
        }

        @Override
        public void onHomepageReady() {
            print("stage: onHomepageReady");
        }

        @Override
        public void onBackingOnRoot() {
        }

        @Override
        public void onLogNewTabLoading(String url, String title, long open_time_millis, String status) {
        }

        @Override
        public void onTabSwitchTo(String tab_name) {
            print("tab switched to: " + tab_name);
        }

        @Override
        public void onDownload(String download_url, String origin_download_url, String suggest_name,
                String mime_type, long total_size_byte) {
        }
    }
}
