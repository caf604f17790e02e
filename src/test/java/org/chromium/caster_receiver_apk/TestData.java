package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;

/** What the tests' servers serve, and a run of an updater as AutoUpdateTv starts one. */
public class TestData {
    /**
     * Lower-case hex of the MD5 digest: two digits for each of its 16 bytes, so always 32
     * characters.
     */
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // & 0xff gives 0..255, so every byte prints as exactly two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Answers a request with the body kept for its path, or 404 when there is none. */
    public static HttpHandler served(final Map<String, byte[]> bodies) {
        return exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server that no body follows. A 0-byte body goes out with
            // length 0, which this server sends chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange and releases it.
            exchange.close();
        };
    }

    /**
     * Serves handler over HTTPS from port 443, where the test hosts resolve to, with a certificate
     * for the update hosts (tls/hosts.p12) that the app's connections trust (surefire's argLine).
     */
    public static HttpsServer https(HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The trust store that the app's connections use is also the server's key store, so they
        // trust the certificate it serves.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "testhosts".toCharArray());
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(keys, "testhosts".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // With no trust managers the server asks for no client certificate.
        tls.init(key_managers.getKeyManagers(), null, null);
        // A backlog of 0 leaves the queue length to the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Starts a new check of the updater; returns its final status, or "failed REASON". */
    public static String runUpdater(AutoUpdater updater) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        updater.recheckToUpdateAsync(new AutoUpdater.UpdateListener() {
            @Override
            public void onStatusChanged(AutoUpdater.UpdateStatus new_status) {
            }

            @Override
            public void onProgressUpdated(double new_progress) {
            }

            @Override
            public void onFailed(int failed_reason) {
                result.set("failed " + failed_reason);
            }

            @Override
            public void onFinished(AutoUpdater.UpdateStatus finished_status) {
                result.set(finished_status.toString());
            }
        });
        // the main looper runs meanwhile: downloads through the phone link report on it
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Fails when neither onFailed nor onFinished was called in that time.
        assertTrue(result.get() != null);
        return result.get();
    }
}
