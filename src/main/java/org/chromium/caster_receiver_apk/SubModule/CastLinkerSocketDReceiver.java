package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The direct channel from phones on the network, past the link service, for what must arrive
 * quickly: a TCP server on port 9822 that takes lines "<channel> <message>" and hands each message
 * to the listener of its channel on the main thread.
 */
public class CastLinkerSocketDReceiver {
    private static final String TAG = "CastLinkerSocketDReceiver";
    private static final int DIRECT_PORT = 9822;

    public interface ChannelListener {
        void onMessage(String message);
    }

    private final Map<String, ChannelListener> mListeners = new HashMap<String, ChannelListener>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public CastLinkerSocketDReceiver(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Listens on every interface. If the port is taken, the error is logged, there
                    // is no retry, and the channel stays off.
                    ServerSocket server_socket = new ServerSocket(DIRECT_PORT);
                    try {
                        while (true) {
                            final Socket socket = server_socket.accept();
                            // One thread per connection, so a slow phone holds up no other.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    receive(socket);
                                }
                            }).start();
                        }
                    } finally {
                        server_socket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "no direct channel on port " + DIRECT_PORT + ": " + e);
                }
            }
        }, TAG).start();
    }

    /**
     * Synchronized with the lookup in receive, which runs on connection threads. A later listener
     * for the same channel replaces the earlier one.
     */
    public synchronized void addChannelListener(String channel, ChannelListener listener) {
        mListeners.put(channel, listener);
    }

    private void receive(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // E.g. "RGDn 10 20" goes to channel "RGDn" as "10 20". Lines with no space, or
                    // starting with one, are skipped.
                    int space = line.indexOf(' ');
                    if (space <= 0) {
                        continue;
                    }
                    final ChannelListener listener;
                    synchronized (this) {
                        listener = mListeners.get(line.substring(0, space));
                    }
                    // May be empty, e.g. for the line "RGDn ".
                    final String message = line.substring(space + 1);
                    // Messages on a channel with no listener are dropped.
                    if (listener != null) {
                        // Listeners run on the main thread, in the order their lines arrived on a
                        // connection.
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMessage(message);
                            }
                        });
                    }
                }
            } finally {
                // Closing the reader also closes the socket.
                reader.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "receive(): phone gone: " + e);
        }
    }
}
