package org.chromium.caster_receiver_apk.SubModule;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Typing on the phone: the phone may send keys while a page shows, and not while none does.
 */
public class BrowserPhoneIme implements ContentViewProxy.CoreChangedListener {
    private static final String TAG = "BrowserPhoneIme";

    private final TvMainActivity mTvMainActivity;

    public BrowserPhoneIme(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    @Override
    public void onCoreChanged(ContentViewCore old_core, ContentViewCore new_core) {
        // Without the bridge client module, nothing is sent.
        if (mTvMainActivity.hasModule("CastLinkerHelper", SeldaNixTvBridgeClient.class)) {
            // Keys from the phone are on exactly while a core exists; a null new core turns them
            // off.
            mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).setKeyboardEventFlag(new_core != null);
        }
    }
}
