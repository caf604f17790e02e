package org.chromium.caster_receiver_apk.SubModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The payment window, which takes the BACK key while it is open. The payment service is not part of
 * this build, so no payment window ever opens and every key passes on.
 */
public class PaymentHelper {
    private static final String TAG = "PaymentHelper";

    public PaymentHelper(TvMainActivity activity) {
    }

    /** True when an open payment window took the key. */
    public boolean processBackKey(KeyEvent event) {
        return false;
    }
}
