package org.chromium.caster_receiver_apk;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app's context as the platform gives it: a service intent without a package is refused only
 * when the app targets Android 5 or later. Robolectric refuses it whatever the target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowTargetedContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // Below LOLLIPOP, API 21, a service intent is not checked at all.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
