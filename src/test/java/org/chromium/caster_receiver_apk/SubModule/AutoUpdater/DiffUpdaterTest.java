package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.caster_receiver_apk.TestData;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The diff update of the core's library through a chain of two bsdiff patches, from the update host over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class DiffUpdaterTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private HttpServer mServer;
    private Context mContext;
    private byte[][] mVersions;
    private File mLibraryDir;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Any path without its own context gets 404 with no body; serve() adds more specific
        // paths.
        mServer = TestData.https(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // A fixed seed gives the same versions and patches on every run.
        Random random = new Random(7);
        mVersions = new byte[3][];
        // Version 0 is 20000 random bytes; each next one copies the last with 300 random bytes
        // overwritten, so bsdiff gives small patches.
        mVersions[0] = new byte[20000];
        random.nextBytes(mVersions[0]);
        for (int v = 1; v < 3; v++) {
            mVersions[v] = mVersions[v - 1].clone();
            for (int i = 0; i < 300; i++) {
                mVersions[v][random.nextInt(mVersions[v].length)] = (byte) random.nextInt();
            }
        }
        // The core's libraries live where the host tells the engine, as in plug-in mode.
        mLibraryDir = mTemp.newFolder("libs");
        Files.write(new File(mLibraryDir, "libcore.so").toPath(), mVersions[0]);
        // Reset to null in tearDown so other tests see the default library path.
        LibraryLoader.setContentShellLibraryPath(mLibraryDir.getPath());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        LibraryLoader.setContentShellLibraryPath(null);
    }

    /**
     * createContext refuses a path already taken, so each path is served once per test.
     */
    private void serve(String path, byte[] body) {
        mServer.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private byte[] bsdiff(byte[] from, byte[] to) throws Exception {
        File old_file = mTemp.newFile();
        File new_file = mTemp.newFile();
        File patch = mTemp.newFile();
        Files.write(old_file.toPath(), from);
        Files.write(new_file.toPath(), to);
        // Needs bsdiff on the PATH; exit code 0 is asserted.
        assertEquals(0, new ProcessBuilder("bsdiff", old_file.getPath(), new_file.getPath(), patch.getPath())
                .inheritIO().start().waitFor());
        return Files.readAllBytes(patch.toPath());
    }


    /** Serves release 1.0.0 (this app's version), then 2 and 3, each patching libcore.so. */
    private void serveReleases(boolean corrupt_second_patch) throws Exception {
        String cpu = Build.CPU_ABI.indexOf('-') < 0 ? Build.CPU_ABI : Build.CPU_ABI.substring(0, Build.CPU_ABI.indexOf('-'));
        String related = "<root><related><basepath>/diff</basepath>"
                + "<branches><branch name=\"release\"/></branches><releases>"
                + "<release version=\"1.0.0\" branch=\"release\" id=\"1\" preid=\"0\">v1/detail.xml</release>"
                + "<release version=\"2\" branch=\"release\" id=\"2\" preid=\"1\">v2/detail.xml</release>"
                + "<release version=\"3\" branch=\"release\" id=\"3\" preid=\"2\">v3/detail.xml</release>"
                + "</releases><patchapps><patchapp cpu=\"" + cpu + "\">tools/bspatch</patchapp></patchapps>"
                + "</related></root>";
        serve("/diff/relatedinfo.xml", related.getBytes(StandardCharsets.UTF_8));
        // Needs the host's /usr/bin/bspatch, served as the patch tool.
        serve("/diff/tools/bspatch", Files.readAllBytes(new File("/usr/bin/bspatch").toPath()));
        for (int v = 2; v <= 3; v++) {
            // Release v turns mVersions[v - 2] into mVersions[v - 1], since release 1.0.0 is
            // mVersions[0]: release 2 gives 0 to 1, release 3 gives 1 to 2.
            byte[] patch = bsdiff(mVersions[v - 2], mVersions[v - 1]);
            // With corrupt_second_patch, release 3 lists the md5 of a one-byte array, which the
            // patch does not have.
            String listed_md5 = corrupt_second_patch && v == 3 ? TestData.md5(new byte[1]) : TestData.md5(patch);
            // premd5 and sufmd5 are the library's md5 before and after the patch.
            String detail = "<release version=\"" + v + "\" branch=\"release\"><libraries><library>"
                    + "<name>libcore.so</name><size>" + mVersions[v - 1].length + "</size>"
                    + "<tarball>libcore.so</tarball><patchname>libcore.so.patch</patchname>"
                    + "<patchsize>" + patch.length + "</patchsize><patchmd5>" + listed_md5 + "</patchmd5>"
                    + "<premd5>" + TestData.md5(mVersions[v - 2]) + "</premd5><sufmd5>" + TestData.md5(mVersions[v - 1]) + "</sufmd5>"
                    + "</library></libraries></release>";
            serve("/diff/v" + v + "/detail.xml", detail.getBytes(StandardCharsets.UTF_8));
            serve("/diff/v" + v + "/libcore.so.patch", patch);
        }
    }

    /** Runs the diff updater as AutoUpdateTv does; returns its final status or failure. */
    private String runDiffUpdate() throws Exception {
        AutoUpdateConfig.getInstance().initial(mContext, null, null);
        // Points the updater at the local release list.
        AutoUpdateConfig.getInstance().setDiffUpdateDebugUrl("https://updates.example/diff/relatedinfo.xml");
        DiffUpdater updater = AutoUpdater.getInstance(DiffUpdater.class);
        updater.setBaseInfo(mContext, false);
        return TestData.runUpdater(updater);
    }

    @Test
    public void patchesTheLibraryThroughTheChain() throws Exception {
        serveReleases(false);

        assertEquals("STATUS_ReadyForUpdate", runDiffUpdate());
        File result = new File(AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext), "diff_update_result/libcore.so");
        // After both patches the result is mVersions[2], and release 3 is recorded.
        assertArrayEquals(mVersions[2], Files.readAllBytes(result.toPath()));
        assertEquals("3", DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(mContext));
        // the running core's library is left alone
        assertArrayEquals(mVersions[0], Files.readAllBytes(new File(mLibraryDir, "libcore.so").toPath()));
    }

    @Test
    public void reportsAPatchWhoseMd5DoesNotMatch() throws Exception {
        serveReleases(true);

        // A failed run reports its reason code, -1 here, kept under "diff" in the failure details.
        assertEquals("failed -1", runDiffUpdate());
        assertEquals(-1, FailedReason.getUpdateFailedDetails().getJSONObject("diff").getInt("code"));
    }
}
