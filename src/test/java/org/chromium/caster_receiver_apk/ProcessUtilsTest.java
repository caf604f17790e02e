package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.h5runtime.tools.LocalJsManager;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.chromium.userlog.UserLog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The process utilities as the started app uses them: device id, TV configuration, startup image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ProcessUtilsTest {
    private final Map<String, byte[]> mServed = new HashMap<>();
    private HttpServer mServer;
    private HttpsServer mHttpsServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
        if (mHttpsServer != null) {
            mHttpsServer.stop(0);
        }
    }

    private void serve(int port) throws IOException {
        // Port 0 takes a free port, read back with getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", TestData.served(mServed));
        mServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Two starts in one test; the second must read the id the first stored.
     */
    @Test
    public void deviceIdStaysTheSameAcrossStarts() {
        TvStart first = new TvStart("http://home.example/index.html");
        String id = first.mActivity.getModule("BaseHelper", DeviceUuidFactory.class).getDeviceUuid();
        assertNotNull(id);

        TvStart second = new TvStart("http://home.example/index.html");
        assertEquals(id, second.mActivity.getModule("BaseHelper", DeviceUuidFactory.class).getDeviceUuid());
    }

    @Test
    public void tvConfigIsUpdatedFromItsServerAfterTheStart() throws Exception {
        serve(0);
        String config_url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/tv_config.json";
        // The local configuration names the local server as ConfigUrl and has no HomePageUrl.
        Files.write(new File(app().getFilesDir(), "tv_config.json").toPath(),
                ("{\"ConfigUrl\":\"" + config_url + "\",\"UseLocalHomePage\":true}").getBytes(StandardCharsets.UTF_8));
        mServed.put("/tv_config.json", ("{\"ConfigUrl\":\"" + config_url + "\",\"UseLocalHomePage\":true,"
                + "\"DeviceName\":\"Living room TV\",\"HomePageUrl\":\"http://home.example/new.html\"}")
                .getBytes(StandardCharsets.UTF_8));

        TvStart start = new TvStart("http://home.example/index.html");
        // Until the fetch, the home page URL is empty.
        assertEquals("", ReleaseTvConfig.getConfig(start.mActivity).mHomePageUrl);
        // without a boot update the configuration is fetched 10 s after the start
        TvStart.idle(10500);
        TvStart.waitFor(() -> "http://home.example/new.html".equals(ReleaseTvConfig.getConfig(start.mActivity).mHomePageUrl));
        assertEquals("Living room TV", ReleaseTvConfig.getRealDeviceName(start.mActivity));
    }

    @Test
    public void startupImageIsFetchedAndKeptForTheNextStart() throws Exception {
        // A real PNG, so the fetched image is a valid picture whose md5 is listed.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/tips_game_quit.png"));
        String md5 = TestData.md5(image);
        mServed.put("/index.php/ad/ad/get_ad_by_version", ("[{\"startup\":\"http://api.caster.example/ads/winter.png\","
                + "\"last-modify\":\"2026-12-01\",\"expire\":30,\"showing-time\":3,\"isexpired\":false,\"md5\":\""
                + md5 + "\"}]").getBytes(StandardCharsets.UTF_8));
        mServed.put("/ads/winter.png", image);
        serve(80);

        TvStart start = new TvStart("http://home.example/index.html");
        SharedPreferences prefs = DyLoadConstantsDup.getDyLoadInfoPrefs(start.mActivity);
        TvStart.waitFor(() -> prefs.getString("startup_image_name", null) != null);
        // The name kept is the last segment of the startup URL.
        assertEquals("winter.png", prefs.getString("startup_image_name", null));
        // showing-time is in seconds and kept in milliseconds: 3 gives 3000.
        assertEquals(3000, prefs.getInt("startup_image_showing_time", 0));
        assertArrayEquals(image, Files.readAllBytes(Paths.get(prefs.getString("startup_image_path", null))));
    }

    @Test
    public void homePagePackageThatIsNotAZipIsRefused() throws Exception {
        byte[] not_a_zip = "<html>not a zip</html>".getBytes(StandardCharsets.UTF_8);
        mServed.put("/entrance_v1.php", "{\"ajaxResult\":\"success\",\"url\":\"https://lookup-service.example/pages/\"}"
                .getBytes(StandardCharsets.UTF_8));
        // ver 2 leads to SeldaNixHome_2.zip; its md5 matches, so only the unzip can refuse it.
        mServed.put("/pages/SeldaNixHome.cfg", ("{\"ver\":2,\"md5\":\"" + TestData.md5(not_a_zip)
                + "\",\"pagePath\":\"index.html\"}").getBytes(StandardCharsets.UTF_8));
        mServed.put("/pages/SeldaNixHome_2.zip", not_a_zip);
        mHttpsServer = TestData.https(TestData.served(mServed));

        // Started without a home page URL.
        new TvStart(null);
        // without a boot update the home page package is checked 30 s after the start
        TvStart.idle(30500);
        TvStart.waitFor(() -> TvStart.packed(UserLog.USER_ACTION_MAINPAGE_ERROR, "unzip failed"));
        // The home page stays at version 1 after the refused package.
        assertEquals(1, new LocalJsManager(app(), null).getVersion("SeldaNixHome"));
    }
}
