package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.OpenPhoneControlPage;
import org.chromium.caster_receiver_apk.SubModule.RemoteJsonReceiver;
import org.chromium.content.browser.service_public.LinkService;
import org.chromium.content_shell.Shell;
import org.chromium.userlog.CommonFunc;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone link as CastLinkerHelper wires it, driven from the link service's phone side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CastLinkerHelperTest {
    private TvStart mStart;
    private LinkService.Phone mPhone;

    /** Starts the TV; the helper connects to the link service once the home page is ready. */
    private void startAndConnectAPhone() throws InterruptedException {
        mStart = new TvStart("http://home.example/index.html");
        mStart.homepageLoaded();
        // The bridge proxy must be loaded before a phone connects.
        final SeldaNixTvBridgeClient client = mStart.mActivity.quickGet(SeldaNixTvBridgeClient.class);
        TvStart.waitFor(() -> client.getLoadedBridgeProxy() != null);
        mPhone = mStart.mLinkService.getPhone();
        mPhone.connect("Phone A");
        TvStart.waitFor(client::isPhoneConnected);
    }

    private String lastScript() {
        List<String> scripts = mStart.proxy().getEvaluatedScripts();
        return scripts.get(scripts.size() - 1);
    }

    private Shell activeShell() {
        return mStart.mActivity.getRuntimeProxy().getShellManager().getActiveShell();
    }

    @Test
    public void phoneGesturesTapThePageAndMoveItsPointer() throws Exception {
        startAndConnectAPhone();
        // x and y are fractions of the 1280x720 view: 0.5 × 1280 = 640, 0.25 × 720 = 180.
        mPhone.sendToTv("RGRn", "{\"type\":\"tap\",\"x\":0.5,\"y\":0.25}");
        TvStart.waitFor(() -> !activeShell().getTaps().isEmpty());
        assertEquals(new Point(640, 180), activeShell().getTaps().get(0));

        // The move is relative to the pointer, not the tap: dy -20 giving 340 puts the pointer at
        // y 360 before it, the view's middle.
        mPhone.sendToTv("RGRn", "{\"type\":\"move\",\"dx\":10,\"dy\":-20}");
        // Waits on x alone; y is checked once x has moved.
        TvStart.waitFor(() -> activeShell().getContentViewCore().getHoverPoint().x == 650);
        assertEquals(new Point(650, 340), activeShell().getContentViewCore().getHoverPoint());
    }

    @Test
    public void phoneScriptsRunInThePage() throws Exception {
        startAndConnectAPhone();
        mPhone.sendToTv("RJSn", "document.title='from the phone'");
        TvStart.waitFor(() -> lastScript().equals("document.title='from the phone'"));
    }

    @Test
    public void jsonMessagesGoBothWaysBetweenPageAndPhone() throws Exception {
        startAndConnectAPhone();
        mPhone.sendToTv("RJNn", "{\"score\":3}");
        // A JSON message from the phone reaches the page as an onPhoneMessage call.
        TvStart.waitFor(() -> lastScript().contains("onPhoneMessage({\"score\":3})"));

        ((RemoteJsonReceiver) mStart.js("jTVMessageSender")).sendMessageToPhone("{\"level\":2}");
        // Read without waiting: the message reaches the phone before sendMessageToPhone returns.
        assertEquals("{\"level\":2}", mPhone.getMessagesFromTv("RJNn").get(0));
    }

    @Test
    public void castVideoAddressReachesThePage() throws Exception {
        startAndConnectAPhone();
        mPhone.sendToTv("RVCn", "{\"url\":\"http://video.example/movie.mp4\"}");
        // The JSON is written out again for the script, each / as \/.
        TvStart.waitFor(() -> lastScript().contains("onCastVideo({\"url\":\"http:\\/\\/video.example\\/movie.mp4\"})"));
    }

    @Test
    public void screenshotRequestIsAnsweredWithItsAddress() throws Exception {
        new File("/sdcard").mkdirs(); // the TV's shared storage
        startAndConnectAPhone();
        mPhone.sendToTv("SSPn", "startScreenshot");
        TvStart.waitFor(() -> !mPhone.getMessagesFromTv("SSPn").isEmpty());
        String url = new JSONObject(mPhone.getMessagesFromTv("SSPn").get(0)).getString("url");
        // The answer is the TV's local address on port 9820 with the file's path.
        assertEquals("http://" + CommonFunc.getInstance().getLocalIpAddress() + ":9820/sdcard/screenshot.png", url);
        assertTrue(new File("/sdcard/screenshot.png").length() > 0);
    }

    @Test
    public void phoneShowsAndHidesTheTypingHint() throws Exception {
        startAndConnectAPhone();
        ImeView ime_view = mStart.mActivity.getModule("UiHelper", ImeView.class);
        assertFalse(ime_view.isShowing());
        mPhone.sendToTv("IMEn", "show");
        TvStart.waitFor(ime_view::isShowing);
        mPhone.sendToTv("IMEn", "hide");
        TvStart.waitFor(() -> !ime_view.isShowing());
    }

    @Test
    public void pageSendsItsControlPageToThePhone() throws Exception {
        startAndConnectAPhone();
        ((OpenPhoneControlPage) mStart.js("jOpenPhoneControl")).SetControlPage("{\"url\":\"http://phone.example/remote.html\"}");
        // The page's control page replaces the one the phone holds.
        TvStart.waitFor(() -> "http://phone.example/remote.html".equals(mPhone.getControlPageUrl()));
    }
}
