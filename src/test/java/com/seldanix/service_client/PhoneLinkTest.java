package com.seldanix.service_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.DiskIOUtils;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.chromium.caster_receiver_apk.TestData;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.service_public.LinkService;
import org.chromium.content_shell.ShellManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The TV side of the phone link, with the link service stand-in bound as the TV's other app. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    /**
     * The activity whose package names the app's data folder, where the client keeps its dex under
     * dex/.
     */
    private Activity mActivity;
    private LinkService mService;
    private HttpsServer mHttpsServer;
    private final Map<String, byte[]> mServed = new HashMap<>();
    private boolean mInited = false;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts every test without a dex left by an earlier test, since two tests below read
        // dex/seldanix_sdk_core_client.dex and one blocks its copy.
        DiskIOUtils.deleteFileOrDir("/data/data/" + mActivity.getPackageName() + "/dex");
        // the link service app installed on the TV
        ComponentName link_service = new ComponentName("org.example.linkservice", "org.example.linkservice.LinkService");
        // Registers the link service app with the package manager so an intent for it resolves.
        shadowOf(mActivity.getPackageManager()).addServiceIfNotPresent(link_service);
        // The intent filter carries the action the client binds with.
        shadowOf(mActivity.getPackageManager()).addIntentFilterForService(link_service,
                new IntentFilter("seldanix.service.Link_service"));
        mService = Robolectric.setupService(LinkService.class);
        // A bind with this action and package gets the binder of mService, so the client talks to
        // the in-process service.
        shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("seldanix.service.Link_service").setPackage(link_service.getPackageName()),
                link_service, mService.onBind(new Intent("seldanix.service.Link_service")));
    }

    @After
    public void tearDown() {
        if (mHttpsServer != null) {
            mHttpsServer.stop(0);
        }
    }

    /**
     * Up to 500 rounds, each moving the main looper 20 ms and sleeping 20 ms, so both posted work
     * and background threads get about 10 s. The final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Creates and connects the client as CastLinkerHelper does, once the home page is ready. */
    private SeldaNixTvBridgeClient connect() throws InterruptedException {
        SeldaNixTvBridgeClient client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(mActivity,
                "tv_browser", new SeldaNixTvBridgeClient.ControlPageSetting("http://phone.example/control.html", "1.0.0"),
                () -> mInited = true);
        // With auto connect off, two seconds of looper time must bind nothing; only
        // manualConnectToService may start the connection.
        client.disableAutoConnectToService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(mActivity.getApplication()).getBoundServiceConnections().isEmpty());

        client.manualConnectToService();
        // mInited is set by the callback given to createSeldaNixTvBridgeInActivity.
        waitFor(() -> mInited);
        return client;
    }

    @Test
    public void bridgeConnectsAndRelaysStringsBothWays() throws Exception {
        final SeldaNixTvBridgeClient client = connect();
        LinkService.Phone phone = mService.getPhone();
        // Binding alone does not count as a phone; only phone.connect does.
        assertFalse(client.isPhoneConnected());
        assertEquals("http://phone.example/control.html", phone.getControlPageUrl());

        phone.connect("Phone A");
        waitFor(client::isPhoneConnected);
        assertEquals("Phone A", client.getPhoneDevName());

        // The listener answers on the channel it was called for, so the phone sees "got " plus
        // what it sent.
        client.addStringListener("echo", (channel, message) -> client.sendStringToPhone("echo", "got " + message));
        phone.sendToTv("echo", "hi");
        waitFor(() -> !phone.getMessagesFromTv("echo").isEmpty());
        assertEquals(Arrays.asList("got hi"), phone.getMessagesFromTv("echo"));

        client.changeControlPage(new SeldaNixTvBridgeClient.ControlPageSetting("http://phone.example/game.html", "2.0.0"));
        // Checked without waiting: the new control page reaches the phone before changeControlPage
        // returns.
        assertEquals("http://phone.example/game.html", phone.getControlPageUrl());
    }

    @Test
    public void takesTheNewerSdkDexFromTheService() throws Exception {
        byte[] newer = "seldanix_sdk_core 200 2.0.0\n".getBytes(StandardCharsets.UTF_8);
        // The service offers a dex with version code 200 and name 2.0.0.
        mService.setDex(newer, "200", "2.0.0");

        SeldaNixTvBridgeClient client = connect();
        assertEquals("2.0.0", client.getServiceVerName());
        File local_dex = new File("/data/data/" + mActivity.getPackageName() + "/dex/seldanix_sdk_core_client.dex");
        // The service's dex is copied byte for byte into the app's dex folder.
        assertTrue(Arrays.equals(newer, Files.readAllBytes(local_dex.toPath())));
    }

    @Test
    public void keepsItsOwnSdkVersionWhenTheServiceDexCannotBeCopied() throws Exception {
        mService.setDex("seldanix_sdk_core 200 2.0.0\n".getBytes(StandardCharsets.UTF_8), "200", "2.0.0");
        // a folder where the copy would be written
        assertTrue(new File("/data/data/" + mActivity.getPackageName() + "/dex/seldanix_sdk_core_client.dex_new").mkdirs());

        SeldaNixTvBridgeClient client = connect();
        // With the copy blocked, the client does not report the service's 2.0.0.
        assertFalse(client.getServiceVerName().equals("2.0.0"));
    }

    /** Runs the SDK update as CastLinkerHelper starts it; whether it finished in time. */
    private boolean updateSdk() throws Exception {
        // Counted down once by onFinished.
        final CountDownLatch finished = new CountDownLatch(1);
        ServiceSdkUpdater.init(mActivity, new ServiceSdkUpdater.Controller() {
            @Override
            public void onFinished() {
                finished.countDown();
            }

            @Override
            public void waitDone() {
            }
        });
        ServiceSdkUpdater.startChecking();
        // Up to 20 s of real time.
        boolean done = finished.await(20, TimeUnit.SECONDS);
        // the updater lets its thread go on the main thread, just after it says it finished
        Thread.sleep(200);
        // Runs what the updater posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    @Test
    public void updatesTheSdkDexFromTheServer() throws Exception {
        // The handler reads mServed on each request, so entries put after the start are still
        // served.
        mHttpsServer = TestData.https(TestData.served(mServed));
        // a reply without a version ends the check
        mServed.put("/v1/dex/get_dex_info.php", "{}".getBytes(StandardCharsets.UTF_8));
        // The second run below shows the updater can be started again after a finished check.
        assertTrue(updateSdk());

        byte[] newer = "seldanix_sdk_core 300 3.0.0\n".getBytes(StandardCharsets.UTF_8);
        // The md5 must be that of the bytes served at /v1/dex/core.dex, the path of the url in
        // this reply.
        mServed.put("/v1/dex/get_dex_info.php", ("{\"md5\":\"" + TestData.md5(newer)
                + "\",\"url\":\"https://service.dexhost.example/v1/dex/core.dex\",\"vercode\":\"300\"}")
                .getBytes(StandardCharsets.UTF_8));
        mServed.put("/v1/dex/core.dex", newer);
        assertTrue(updateSdk());
        File local_dex = new File("/data/data/" + mActivity.getPackageName() + "/dex/seldanix_sdk_core_client.dex");
        assertTrue(Arrays.equals(newer, Files.readAllBytes(local_dex.toPath())));
    }

    @Test
    public void apkUpdateFindsANewerVersionAndDownloadsItThroughTheBridge() throws Exception {
        byte[] apk = "a newer apk".getBytes(StandardCharsets.UTF_8);
        mServed.put("/entrance_v1.php", "{\"ajaxResult\":\"success\",\"url\":\"https://updates.example/apk/versioninfo.xml\"}"
                .getBytes(StandardCharsets.UTF_8));
        // basepath /apk, dir v2 and name TvBrowser.apk give /apk/v2/TvBrowser.apk, served below;
        // the listed md5 must match it.
        mServed.put("/apk/versioninfo.xml", ("<root><basepath>/apk</basepath><packages>"
                + "<package marketcode=\"1\" type=\"apk\"><dir>v2</dir><name>TvBrowser.apk</name>"
                + "<md5>" + TestData.md5(apk) + "</md5><desc>notes.txt</desc><vername>2.0.0</vername><vercode>2</vercode>"
                + "</package></packages></root>").getBytes(StandardCharsets.UTF_8));
        mServed.put("/apk/v2/TvBrowser.apk", apk);
        mHttpsServer = TestData.https(TestData.served(mServed));
        SeldaNixTvBridgeClient client = connect();

        AutoUpdateConfig.getInstance().initial(mActivity, null, new ContentViewProxy(new ShellManager(mActivity, null)));
        ApkUpdater updater = AutoUpdater.getInstance(ApkUpdater.class);
        // The bridge client is passed so the download goes through the phone link.
        updater.setBaseInfo(mActivity, false, client);
        assertEquals("STATUS_ReadyForUpdate", TestData.runUpdater(updater));
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(updater.getNewApkLocalPath()).toPath())));
        // The vercode 2 from versioninfo.xml is recorded as the new apk's version.
        assertEquals("2", DyLoadConstantsDup.getSeldaNixCoreNewApkVerCode(mActivity));
        assertTrue(updater.getNewApkLocalPath().startsWith(AutoUpdateBaseInfo.getAutoUpdateCacheDir(mActivity)));
    }
}
