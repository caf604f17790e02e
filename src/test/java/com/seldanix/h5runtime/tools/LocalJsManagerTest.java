package com.seldanix.h5runtime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.chromium.caster_receiver_apk.TestData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local page package installed from the assets and updated from a server, as PageUpdater uses it. */
@RunWith(RobolectricTestRunner.class)
public class LocalJsManagerTest {
    private static final String ALIAS = "SeldaNixHome";

    private HttpServer mServer;
    private LocalJsManager mManager;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mManager = new LocalJsManager(context, null);
        // Port 0 takes any free port. Each test serves only what it sets up.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // lets the extractor's main-thread bookkeeping run, as the app's main thread would
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String path, byte[] body) {
        // A path can be served only once per server; a second createContext on it throws
        // IllegalArgumentException.
        mServer.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String folderUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pages/";
    }

    /**
     * Blocks up to 20 s for a callback. Returns "success <is_new_version>" or "error <describe>".
     */
    private String update(String folder_url) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        mManager.softwareUpdate(ALIAS, folder_url, new LocalJsManager.UpdateCallbacks() {
            @Override
            public void onSuccess(boolean is_new_version) {
                result.set("success " + is_new_version);
                done.countDown();
            }

            @Override
            public void onError(int reason, String describe) {
                result.set("error " + describe);
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // the kept state is written on the manager's thread after the callback
        final CountDownLatch saved = new CountDownLatch(1);
        // The manager's thread runs its work in order, so this marker runs only after the state
        // written after the callback.
        mManager.getThreadHandler().post(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        return result.get();
    }

    private static byte[] pageZip(String html) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The package's one file sits under offline_html/.
            zip.putNextEntry(new ZipEntry("offline_html/index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }


    @Test
    public void installsFromAssetsThenUpdatesFromServer() throws Exception {
        // %VERSION% is replaced by the version number: version 2 fetches ALIAS_2.zip from the
        // folder.
        assertTrue(mManager.loadFromAsset(ALIAS, ALIAS + ".cfg", ALIAS + "_%VERSION%.zip", true));
        assertTrue(mManager.isValid(ALIAS));
        // The page package shipped in the assets is version 1.
        assertEquals(1, mManager.getVersion(ALIAS));
        String shipped_page = mManager.getHtmlPath(ALIAS).substring("file://".length());
        assertTrue(new String(Files.readAllBytes(new File(shipped_page).toPath()), StandardCharsets.UTF_8)
                .contains("indicateHomePageLoadDone"));

        byte[] zip = pageZip("<html>version 2</html>");
        // The cfg's md5 is computed from the zip that is served, so the check passes.
        serve("/pages/" + ALIAS + ".cfg", ("{\"ver\":2,\"md5\":\"" + TestData.md5(zip) + "\",\"pagePath\":\"index.html\"}")
                .getBytes(StandardCharsets.UTF_8));
        serve("/pages/" + ALIAS + "_2.zip", zip);

        // The slot in use stays the page of this start; the new version shows on the next start.
        assertEquals("success true", update(folderUrl()));
        // A fresh manager reads the kept state, as the next start would.
        LocalJsManager next_start = new LocalJsManager(RuntimeEnvironment.getApplication(), null);
        assertEquals(2, next_start.getVersion(ALIAS));
        String updated_page = next_start.getHtmlPath(ALIAS).substring("file://".length());
        assertEquals("<html>version 2</html>",
                new String(Files.readAllBytes(new File(updated_page).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void rejectsAnUpdateWhoseMd5DoesNotMatch() throws Exception {
        assertTrue(mManager.loadFromAsset(ALIAS, ALIAS + ".cfg", ALIAS + "_%VERSION%.zip", true));
        assertTrue(mManager.isValid(ALIAS));
        serve("/pages/" + ALIAS + ".cfg", "{\"ver\":3,\"md5\":\"00000000000000000000000000000000\",\"pagePath\":\"index.html\"}"
                .getBytes(StandardCharsets.UTF_8));
        serve("/pages/" + ALIAS + "_3.zip", pageZip("<html>version 3</html>"));

        // The failed check leaves the installed version at 1.
        assertEquals("error md5 check failed", update(folderUrl()));
        assertEquals(1, mManager.getVersion(ALIAS));
        // no folder to update from
        assertEquals("error update folder url is null", update(null));
        assertFalse(mManager.getHtmlPath(ALIAS).isEmpty());
    }
}
