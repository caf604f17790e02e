// Stand-in for the billing service's payment window (not rebuilt): it answers unpaid, so no
// payment window opens and it never takes a key.
package org.chromium.caster_receiver_apk.SubModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The payment window, which takes the BACK key while it is open.
 */
public class PaymentHelper {
    private static final String TAG = "PaymentHelper";

    /**
     * The activity is not kept.
     */
    public PaymentHelper(TvMainActivity activity) {
    }

    /** True when an open payment window took the key. */
    public boolean processBackKey(KeyEvent event) {
        // Always false, so BACK goes on to the other handlers.
        return false;
    }
}
