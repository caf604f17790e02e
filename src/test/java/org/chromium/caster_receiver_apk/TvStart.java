package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.service_public.LinkService;
import org.chromium.userlog.UserLog;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts TvMainActivity as the launcher does, on a TV that has the link service app. */
public class TvStart {
    /**
     * The link service's component; the app finds it through the action
     * "seldanix.service.Link_service".
     */
    static final ComponentName LINK_SERVICE =
            new ComponentName("org.example.linkservice", "org.example.linkservice.LinkService");

    public final ActivityController<TvMainActivity> mController;
    public final TvMainActivity mActivity;
    public final LinkService mLinkService;

    /** homepage_url may be null: the activity then takes the one its homepage updater gives. */
    public TvStart(String homepage_url) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(LINK_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(LINK_SERVICE,
                new IntentFilter("seldanix.service.Link_service"));
        mLinkService = Robolectric.setupService(LinkService.class);
        Intent bind = new Intent("seldanix.service.Link_service");
        // A bind with the bare action and a bind with the package set both reach mLinkService's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, LINK_SERVICE, mLinkService.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage(LINK_SERVICE.getPackageName()), LINK_SERVICE, mLinkService.onBind(bind));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the extra, the activity takes the homepage that its updater gives.
        if (homepage_url != null) {
            intent.putExtra("extra.homepage.url", homepage_url);
        }
        // setup takes the activity through create, start and resume and makes it visible. The
        // idle(0) below then runs what is due now.
        mController = Robolectric.buildActivity(TvMainActivity.class, intent).setup();
        mActivity = mController.get();
        idle(0);
    }

    public ContentViewProxy proxy() {
        return mActivity.getRuntimeProxy().getContentViewProxy();
    }

    public Object js(String name) {
        return proxy().getJavascriptInterface(name);
    }

    /** The home page tells the runtime it is ready, as its script does on load. */
    public void homepageLoaded() {
        ((RuntimeJavascriptBridge) js("jRuntimeBridge")).indicateHomePageLoadDone();
        idle(0);
    }

    /** A key of the remote pressed and let go. */
    public void press(int key_code) {
        // Down and up are separate events, with the looper run between them. The 300 ms afterwards
        // lets delayed work from the key run.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
        idle(0);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
        idle(300);
    }

    /** Whether the app packed a user-log message of the action, with info3 when it is not null. */
    public static boolean packed(int action, String info3) {
        for (JSONObject message : UserLog.getPackedMessages()) {
            // A message without an action reads as 0, and one without info3 reads as "", so an
            // info3 of "" also matches a missing info3.
            if (message.optInt("action") == action && (info3 == null || info3.equals(message.optString("info3")))) {
                return true;
            }
        }
        return false;
    }

    public static void idle(long ms) {
        // Moves the looper's clock forward and runs what falls due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms: about 10 s of looper time and at least 10 s of real time. The
        // condition is read once more after the loop, so a success in the last round still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
