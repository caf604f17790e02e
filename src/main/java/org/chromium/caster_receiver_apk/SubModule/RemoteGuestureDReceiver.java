package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

/**
 * Gestures from the phone over the direct socket, on the channel "RGDn", in the format of
 * RemoteGuestureReceiver.
 */
public class RemoteGuestureDReceiver {
    private static final String TAG = "RemoteGuestureDReceiver";
    private static final String CHANNEL = "RGDn";

    /**
     * The context is not used.
     */
    public RemoteGuestureDReceiver(Context context, CastLinkerSocketDReceiver socket_receiver,
            final RemoteGuestureReceiver.DirectControlClient direct_control_client) {
        // Replaces any earlier listener of "RGDn". apply runs on the main thread, once per line
        // received.
        socket_receiver.addChannelListener(CHANNEL, new CastLinkerSocketDReceiver.ChannelListener() {
            @Override
            public void onMessage(String message) {
                direct_control_client.apply(message);
            }
        });
    }
}
