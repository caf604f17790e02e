package cn.seldanix.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The TV's small HTTP server on port 9820, which lets a phone on the network fetch files that the
 * app leaves on the shared storage, such as the screenshot at /sdcard/screenshot.png. It starts when
 * it is made and stops with stopHttpServer().
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";
    private static final int SERVER_PORT = 9820;

    private final int mPort;
    private final InetAddress mBindAddress;
    private ServerSocket mServerSocket = null;

    /**
     * Starts at once on port 9820 of every address. A port already in use is only logged, and the
     * server then stays stopped.
     */
    public HttpServerHelper() {
        this(SERVER_PORT, null);
        try {
            startServer();
        } catch (IOException e) {
            Log.e(TAG, "HttpServerHelper(): can't listen on port " + SERVER_PORT + ": " + e);
        }
    }

    /** Listens on port of bind_address, or of every address of the device when it is null. */
    protected HttpServerHelper(int port, InetAddress bind_address) {
        // Does not listen yet; subclasses call startServer() themselves.
        mPort = port;
        mBindAddress = bind_address;
    }

    public synchronized void stopHttpServer() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "stopHttpServer(): " + e);
            }
            mServerSocket = null;
        }
    }

    /**
     * Does nothing while a server is already running. A backlog of 0 lets ServerSocket pick its
     * default queue length.
     */
    protected synchronized void startServer() throws IOException {
        if (mServerSocket != null) {
            return;
        }
        final ServerSocket server_socket = new ServerSocket(mPort, 0, mBindAddress);
        mServerSocket = server_socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop watches its own socket, not mServerSocket. close() makes accept()
                // throw, and the loop then ends. A later startServer() runs a separate loop on a
                // new socket.
                while (!server_socket.isClosed()) {
                    try {
                        final Socket socket = server_socket.accept();
                        // Each connection gets its own thread, so a slow client does not hold up
                        // accept().
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        Log.i(TAG, "server on port " + mPort + " stopped");
                    }
                }
            }
        }, TAG + "_" + mPort).start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request_line = reader.readLine();
            String line;
            // Headers are read through to the blank line before any answer. A client that sends
            // none ends the loop at end of stream.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // the request's headers are not needed
            }
            // "GET /sdcard/screenshot.png HTTP/1.1" splits into the method, the path and the
            // version. An empty connection gives no parts and a 400.
            String[] request = request_line == null ? new String[0] : request_line.split(" ");
            OutputStream out = socket.getOutputStream();
            if (request.length < 2 || !"GET".equals(request[0])) {
                respond(out, 400, "text/plain", null, 0);
            } else {
                handleGet(request[1], out);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "serve(): " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Sends the file at the path. */
    protected void handleGet(String target, OutputStream out) throws IOException {
        File file = new File(target);
        if (!file.isFile()) {
            respond(out, 404, "text/plain", null, 0);
            return;
        }
        // Guessed from the extension only: "screenshot.png" gives image/png. Unknown extensions
        // are sent as application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        InputStream in = new FileInputStream(file);
        try {
            respond(out, 200, type == null ? "application/octet-stream" : type, in, file.length());
        } finally {
            in.close();
        }
    }

    /**
     * Writes an HTTP/1.0 head, then copies body to its end; body is not closed here. A negative
     * length leaves out Content-Length. Connection: close tells the client the body ends when the
     * socket closes.
     */
    protected static void respond(OutputStream out, int status, String type, InputStream body, long length)
            throws IOException {
        // Every status but 200 gets the reason text "Error", e.g. "HTTP/1.0 404 Error".
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = body.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
