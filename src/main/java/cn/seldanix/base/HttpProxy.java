package cn.seldanix.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * A local HTTP proxy for the page, on port 9821 of the loopback address only: a GET of an absolute
 * address ("GET http://host/path HTTP/1.1") is fetched and its answer relayed. Pages reach it as
 * jHttpProxy.
 */
public class HttpProxy extends HttpServerHelper {
    private static final String TAG = "HttpProxy";
    private static final int PROXY_PORT = 9821;

    public HttpProxy() {
        // Bound to the loopback address alone, so only programs on this device can reach the
        // proxy.
        super(PROXY_PORT, InetAddress.getLoopbackAddress());
    }

    public void startProxy() throws IOException {
        startServer();
    }

    @Override
    protected void handleGet(String target, OutputStream out) throws IOException {
        // Only absolute http and https targets are fetched. A plain path such as "/index.html"
        // gets a 400 with an empty body.
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            respond(out, 400, "text/plain", null, 0);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            int status = connection.getResponseCode();
            // From 400 up, the body comes from the error stream, which may be null; then only the
            // head is relayed.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String type = connection.getContentType();
            // getContentLength() is -1 when the length is unknown, and respond() then leaves out
            // Content-Length.
            respond(out, status, type == null ? "application/octet-stream" : type, body,
                    connection.getContentLength());
            if (body != null) {
                body.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
