package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Build;
import android.widget.TextView;

import cn.seldanix.base.R;
import cn.seldanix.customDialog.CustomDialog;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's own update, as UiHelper starts it when the home page is ready, from a local update server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AutoUpdateTvTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void offersTheUpdateWithItsNotesWhenCheckedByHand() throws Exception {
        byte[] apk = "a newer apk".getBytes(StandardCharsets.UTF_8);
        String md5 = TestData.md5(apk);
        // The ABI up to its first '-', for example arm64-v8a gives arm64 and x86 stays x86; it
        // must equal the patchapp's cpu.
        String cpu = Build.CPU_ABI.indexOf('-') < 0 ? Build.CPU_ABI : Build.CPU_ABI.substring(0, Build.CPU_ABI.indexOf('-'));
        final Map<String, byte[]> served = new HashMap<>();
        served.put("/apk/versioninfo.xml", ("<root><basepath>/apk</basepath><packages>"
                + "<package marketcode=\"1\" type=\"apk\"><dir>v2</dir><name>TvBrowser.apk</name><md5>" + md5
                + "</md5><desc>notes.txt</desc><vername>2.0.0</vername><vercode>2</vercode></package>"
                + "</packages></root>").getBytes(StandardCharsets.UTF_8));
        served.put("/apk/v2/TvBrowser.apk", apk);
        // The path is basepath, dir and the desc notes.txt; its text is what the dialog shows.
        served.put("/apk/v2/notes.txt", "Pages open faster.".getBytes(StandardCharsets.UTF_8));
        // this app's core version is the newest release of its branch
        served.put("/diff/relatedinfo.xml", ("<root><related><basepath>/diff</basepath>"
                + "<branches><branch name=\"release\"/></branches><releases>"
                + "<release version=\"1.0.0\" branch=\"release\" id=\"1\" preid=\"0\">v1/detail.xml</release>"
                + "</releases><patchapps><patchapp cpu=\"" + cpu + "\">tools/bspatch</patchapp></patchapps>"
                + "</related></root>").getBytes(StandardCharsets.UTF_8));
        // entrance_v1.php answers by query: one holding "apk-upgrade" gets the apk version info,
        // any other the diff info. Other paths come from served.
        mServer = TestData.https(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            if (path.equals("/entrance_v1.php")) {
                String category = exchange.getRequestURI().getQuery().contains("apk-upgrade") ? "apk" : "diff";
                String info = category.equals("apk") ? "versioninfo.xml" : "relatedinfo.xml";
                body = ("{\"ajaxResult\":\"success\",\"url\":\"https://updates.example/" + category + "/" + info + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            // Paths not in served get 404; length -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });

        TvStart start = new TvStart("http://home.example/index.html");
        start.homepageLoaded();
        // the check in the background downloads the newer apk through the phone link
        TvStart.waitFor(() -> AutoUpdater.getInstance(ApkUpdater.class).getUpdateStatus() == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate
                && AutoUpdater.getInstance(DiffUpdater.class).getUpdateStatus() == AutoUpdater.UpdateStatus.STATUS_Latest);
        // The check in the background shows no update dialog.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof CustomDialog));

        start.mActivity.getModule("UiHelper", AutoUpdateTv.class).StartCheckUpdate(true, true);
        TvStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's detail is the body of notes.txt.
        assertEquals("Pages open faster.", ((TextView) dialog.findViewById(R.id.new_version_detail)).getText().toString().trim());
    }
}
