package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.baidulocation.BaiduLoc;

import com.baidu.location.LocationClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.chromium.content_shell.ShellManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The modules of UtilsHelper, BrowserHelper and BaseHelper in the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UtilsHelperTest {
    private TvStart mStart;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // each test is a first start of the app in this process
        java.lang.reflect.Field location = BaiduLoc.class.getDeclaredField("mInstance");
        location.setAccessible(true);
        location.set(null, null);
        // System properties are JVM-wide. Without this, the fix set by
        // locationFixIsReportedToThePage would reach later tests, and the IP lookup test needs the
        // fix to fail.
        System.clearProperty(LocationClient.FIX_SETTING);
    }

    @After
    public void tearDown() {
        // Stops the servers the started app holds, so the next test's start finds their ports
        // free.
        if (mStart != null) {
            mStart.mActivity.getModule("UtilsHelper", HttpServerHelper.class).stopHttpServer();
            mStart.mActivity.getModule("UtilsHelper", HttpProxy.class).stopHttpServer();
        }
        if (mServer != null) {
            // A delay of 0 stops at once, without waiting for open exchanges.
            mServer.stop(0);
        }
    }

    /**
     * Port 0 lets the system pick a free port, read back through mServer.getAddress(). There is
     * one server per test: a second call would replace mServer, and only the last one is stopped
     * in tearDown.
     */
    private void serve(int port, String path, byte[] body) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(path, exchange -> {
            // The length sent in the headers is the exact body length, so the client knows where
            // the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The TV configuration kept from an earlier start, as updateFromWeb keeps it. */
    private static void keepTvConfig(String json) throws IOException {
        // This must be written before TvStart is built so that the start reads it.
        Files.write(new File(app().getFilesDir(), "tv_config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This is true only when one single script holds every part; parts spread over several scripts
     * don't count.
     */
    private boolean scriptContains(String... parts) {
        return mStart.proxy().getEvaluatedScripts().stream().anyMatch(script -> {
            for (String part : parts) {
                if (!script.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void downloadStartedByThePageIsSavedToDisk() throws Exception {
        byte[] file = "downloaded content".getBytes(StandardCharsets.UTF_8);
        serve(0, "/files/report.pdf", file);
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/report.pdf";
        mStart = new TvStart("http://home.example/index.html");
        mStart.homepageLoaded();

        ShellManager shells = mStart.mActivity.getRuntimeProxy().getShellManager();
        shells.startDownload(url, "http://home.example/index.html", "report.pdf", "application/pdf", file.length);
        final File saved = new File(app().getFilesDir(), "download/report.pdf");
        // The download runs apart from the test thread, so the file is read only after the page
        // was told it is done.
        TvStart.waitFor(() -> scriptContains("onDownloadStatus", "\"status\":\"done\""));
        assertEquals("downloaded content", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadCutOffByTheEndOfTheAppIsRestoredAtTheNextStart() throws Exception {
        byte[] file = "the rest of it".getBytes(StandardCharsets.UTF_8);
        serve(0, "/files/movie.mp4", file);
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/movie.mp4";
        File target = new File(app().getFilesDir(), "download/movie.mp4");
        // A record still marked "downloading" stands for a download cut off when the app ended;
        // the next start is expected to fetch it again and mark it done.
        app().getSharedPreferences("download_manager", Context.MODE_PRIVATE).edit().putString("downloads",
                "[{\"url\":\"" + url + "\",\"path\":\"" + target.getPath() + "\",\"status\":\"downloading\"}]").commit();
        target.getParentFile().mkdirs();

        mStart = new TvStart("http://home.example/index.html");
        mStart.homepageLoaded();
        // The target starts empty, so reaching the full 14 bytes means the whole body was written.
        TvStart.waitFor(() -> target.length() == file.length);
        TvStart.waitFor(() -> app().getSharedPreferences("download_manager", Context.MODE_PRIVATE)
                .getString("downloads", "").contains("\"status\":\"done\""));
    }

    @Test
    public void localHttpServerServesTheSharedStorageAndStopsWithTheActivity() throws Exception {
        // This is an absolute path on the machine that runs the test, so it needs write access
        // there.
        new File("/sdcard").mkdirs(); // the TV's shared storage
        Files.write(new File("/sdcard/tv_browser_test.txt").toPath(), "shared".getBytes(StandardCharsets.UTF_8));
        mStart = new TvStart("http://home.example/index.html");

        // The app's local server listens on the fixed port 9820.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9820/sdcard/tv_browser_test.txt").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("shared", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The ActivityManager is made to report this activity as the top task while it pauses and
        // stops.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = mStart.mActivity.getComponentName();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        mStart.mController.pause().stop();
        // a test JVM that ran before this one may still be going away with its own server
        for (int i = 0; ; i++) {
            try {
                new URL("http://127.0.0.1:9820/sdcard/tv_browser_test.txt").openConnection().getInputStream().close();
            } catch (IOException expected) {
                break; // stopped
            }
            // There are at most 51 tries, 100 ms apart, so the server gets about 5 seconds to go
            // away.
            if (i == 50) {
                fail("the server still answers");
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void locationFixIsReportedToThePage() throws Exception {
        // LocationClient reads its fix from this property.
        System.setProperty(LocationClient.FIX_SETTING, "{\"locType\":161,\"city\":\"Springfield\",\"latitude\":39.5,\"longitude\":116.25}");
        mStart = new TvStart("http://home.example/index.html");
        // Latitude and longitude arrive as JSON numbers here, but as strings in the IP lookup
        // test, because that response gives x and y as strings.
        TvStart.waitFor(() -> scriptContains("onBaiduLocation", "\"city\":\"Springfield\"", "\"latitude\":39.5", "\"Longitude\":116.25"));
    }

    @Test
    public void locationFromTheIpLookupWhenTheFixFails() throws Exception {
        // Port 80 is fixed and needs the right to bind it on the test machine. No fix is set, so
        // the location client reports TypeServerError.
        serve(80, "/location/ip", ("{\"status\":0,\"address\":\"CN|Beijing\",\"content\":{\"address_detail\":"
                + "{\"province\":\"Beijing\",\"city\":\"Beijing\",\"city_code\":131,\"district\":\"\",\"street\":\"\","
                + "\"street_number\":\"\"},\"point\":{\"x\":\"116.40\",\"y\":\"39.91\"}}}").getBytes(StandardCharsets.UTF_8));
        mStart = new TvStart("http://home.example/index.html");
        TvStart.waitFor(() -> scriptContains("onBaiduLocation", "\"city\":\"Beijing\"", "\"latitude\":\"39.91\"", "\"Longitude\":\"116.40\""));
    }

    @Test
    public void seedBuildGetsTheSeedScript() throws Exception {
        keepTvConfig("{\"IsSeed\":true,\"UseLocalHomePage\":true}");
        mStart = new TvStart("http://home.example/index.html");
        // The seed script must not be sent before the homepage has loaded.
        assertTrue(!scriptContains("onSeedGermination"));
        mStart.homepageLoaded();
        assertTrue(scriptContains("onSeedGermination"));
    }

    @Test
    public void memoryIsClearedWhenEveryTabCrashed() throws Exception {
        keepTvConfig("{\"DeviceName\":\"Xiaomi MiTV\",\"UseLocalHomePage\":true}");
        // A cached process of another package gives the app a background process to kill.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "org.example.game", 4242, new String[] {"org.example.game"});
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(other));
        mStart = new TvStart("http://home.example/index.html");
        mStart.homepageLoaded();

        ShellManager shells = mStart.mActivity.getRuntimeProxy().getShellManager();
        shells.closeShell(shells.getActiveShell().getTabName());
        TvStart.idle(0);
        // Robolectric's shadow records the package of the last killBackgroundProcesses call.
        assertEquals("org.example.game", shadowOf(am).getBackgroundPackage());
        // After the memory is cleared, the home tab is expected to come back as the active shell.
        TvStart.waitFor(() -> shells.getActiveShell() != null
                && shells.getActiveShell().getTabName().equals(ShellManager.TAB_HOME));
    }
}
