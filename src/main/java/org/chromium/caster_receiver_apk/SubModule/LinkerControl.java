package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

/**
 * The phone link as pages see it, as jLinkerControl.
 */
public class LinkerControl {
    private static final String TAG = "LinkerControl";

    public LinkerControl(Context context, SeldaNixTvBridgeClient bridge_client) {
    }
}
