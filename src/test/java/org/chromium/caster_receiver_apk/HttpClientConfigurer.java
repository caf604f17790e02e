package org.chromium.caster_receiver_apk;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The app's HTTP client (httpclient 4.5) is loaded from the test classpath, not from the Android
 * jar that Robolectric runs on: that jar holds an older copy of a few of its classes, among them
 * the TLS socket factory, and an https:// request fails with the mix.
 */
public class HttpClientConfigurer extends AndroidConfigurer {
    /**
     * Robolectric builds its configurers by injection.
     */
    @Inject
    public HttpClientConfigurer(ShadowProviders shadow_providers) {
        super(shadow_providers);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        // Classes under org.apache.http. come from the test classpath, not the instrumenting
        // loader.
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
