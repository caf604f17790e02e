package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;

/**
 * The keys of the TV menu: MENU opens it when no one else took the key; while it shows, MENU or
 * BACK closes it and the other keys move and click within it.
 */
public class MenuLayoutKeyDispatcher {
    private static final String TAG = "MenuLayoutKeyDispatcher";

    private final TvMainActivity mTvMainActivity;

    public MenuLayoutKeyDispatcher(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /**
     * While the menu shows, both down and up of MENU or BACK are taken, but the menu closes only
     * on up.
     */
    public boolean onKeyEventOnVisible(int key_code, int action, KeyEvent event) {
        MenuLayoutView menu = menu();
        if (menu == null || !menu.isShowing()) {
            return false;
        }
        if (key_code == KeyEvent.KEYCODE_MENU || key_code == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_UP) {
                menu.hide();
            }
            return true;
        }
        return false;
    }

    public boolean onKeyEventOnHidden(int key_code, int action, KeyEvent event) {
        MenuLayoutView menu = menu();
        // A missing menu or any other key is left to others.
        if (menu == null || key_code != KeyEvent.KEYCODE_MENU) {
            return false;
        }
        // Opens on up; the down is taken as well, so no one else sees half the press.
        if (action == KeyEvent.ACTION_UP) {
            menu.show();
        }
        return true;
    }

    /**
     * Null when the activity has no "UiHelper" module of this type; no key is taken then.
     */
    private MenuLayoutView menu() {
        return mTvMainActivity.hasModule("UiHelper", MenuLayoutView.class)
                ? mTvMainActivity.getModule("UiHelper", MenuLayoutView.class) : null;
    }
}
