/*
 * Routes each key event through two passes for the root layout. The early pass first lets the
 * PaymentHelper consume a back key, but only if the "UtilsHelper" group has registered one.
 * Otherwise it asks the menu dispatcher to handle the key while the menu is visible. The late
 * pass, used when nothing else took the event, asks the menu dispatcher to handle it while the
 * menu is hidden.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardDispatcher extends TvMainActivity.ModulesHelper {
    private static final String TAG = "KeyboardDispatcher";

    private TvMainActivity mTvMainActivity;
    private MenuLayoutKeyDispatcher mMenuLayoutKeyDispatcher;

    public KeyboardDispatcher( TvMainActivity activity) {
        super(activity);
        mTvMainActivity = activity;
        mMenuLayoutKeyDispatcher = new MenuLayoutKeyDispatcher(activity);
    }

    public boolean dispatchKeyEventEarly(KeyEvent event){
        // The hasModule guard runs first, so quickGet is only reached when a PaymentHelper exists;
        // a true result from processBackKey skips the menu entirely.
        if (mTvMainActivity.hasModule("UtilsHelper", PaymentHelper.class) &&
                mTvMainActivity.quickGet(PaymentHelper.class).processBackKey(event))
            return true;

        return mMenuLayoutKeyDispatcher.onKeyEventOnVisible(event.getKeyCode(), event.getAction(), event);
    }

    public boolean dispatchKeyEvent(KeyEvent event){
        return mMenuLayoutKeyDispatcher.onKeyEventOnHidden(event.getKeyCode(), event.getAction(), event);
    }
}
