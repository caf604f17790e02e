package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;

import java.time.Duration;

import org.chromium.content_shell.ShellManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TvMainActivityTest {
    @Test
    public void startsToTheHomepageOfTheIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("extra.homepage.url", "http://home.example/index.html");
        ActivityController<TvMainActivity> controller = Robolectric.buildActivity(TvMainActivity.class, intent).setup();
        TvMainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShellManager.TAB_HOME, activity.getRuntimeProxy().getShellManager().getActiveShell().getTabName());
        assertEquals("http://home.example/index.html", activity.getRuntimeProxy().getActiveTab().getUrl());
        ((RuntimeJavascriptBridge) activity.getRuntimeProxy().getContentViewProxy()
                .getJavascriptInterface("jRuntimeBridge")).indicateHomePageLoadDone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isActivityReadyToUse());
    }
}
