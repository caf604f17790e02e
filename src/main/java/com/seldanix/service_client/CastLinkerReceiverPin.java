package com.seldanix.service_client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel between the TV and the phone, named by its socket pair id. Every pin made in this
 * process is attached to the bridge client once the bridge has loaded (registerAllReceiverPins),
 * or at once when it is made later; it then hears the phone's connects, disconnects and messages
 * on its channel, and answers on the same channel.
 */
public abstract class CastLinkerReceiverPin {
    private static final String TAG = "CastLinkerReceiverPin";

    /**
     * Every pin made stays listed and is never removed. The list's monitor also guards
     * sBridgeClient.
     */
    private static final List<CastLinkerReceiverPin> sPins = new ArrayList<CastLinkerReceiverPin>();
    private static SeldaNixTvBridgeClient sBridgeClient = null;

    protected final Context mContext;
    private final String mSocketPairId;

    public CastLinkerReceiverPin(Context context, String socket_pair_id) {
        mContext = context;
        mSocketPairId = socket_pair_id;
        // Adding and checking under one lock attaches a pin exactly once, whether by this
        // constructor or by registerAllReceiverPins. attach() runs before any subclass constructor
        // body.
        synchronized (sPins) {
            sPins.add(this);
            if (sBridgeClient != null) {
                attach(sBridgeClient);
            }
        }
    }

    public static void registerAllReceiverPins(SeldaNixTvBridgeClient bridge_client) {
        synchronized (sPins) {
            // Later sends go to the latest client.
            sBridgeClient = bridge_client;
            for (CastLinkerReceiverPin pin : sPins) {
                pin.attach(bridge_client);
            }
        }
    }

    /** A phone connected; nothing to do unless the pin says otherwise. */
    protected void onConnected() {
    }

    /** The phone went away; nothing to do unless the pin says otherwise. */
    protected void onDisconnect() {
    }

    protected abstract void onMessage(String message);

    /** Sends the message to the phone on this pin's channel. */
    protected void sendMessageToSender(String message) {
        synchronized (sPins) {
            // Before the bridge has loaded, messages are dropped.
            if (sBridgeClient != null) {
                sBridgeClient.sendStringToPhone(mSocketPairId, message);
            }
        }
    }

    private void attach(SeldaNixTvBridgeClient bridge_client) {
        bridge_client.addStringListener(mSocketPairId, new SeldaNixTvBridgeClient.StringListener() {
            @Override
            public void onStringEvent(String listen_string, String message) {
                onMessage(message);
            }
        });
        // This listener is not tied to the channel, so every pin hears every phone connect and
        // disconnect.
        bridge_client.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            @Override
            public void onConnected() {
                CastLinkerReceiverPin.this.onConnected();
            }

            @Override
            public void onDisconnect() {
                CastLinkerReceiverPin.this.onDisconnect();
            }
        });
    }
}
