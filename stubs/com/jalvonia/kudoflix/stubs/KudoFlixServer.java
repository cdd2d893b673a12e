/*
 * Stand-in for the KudoFlix server, which can't be had here; it is not the real server. It listens
 * on loopback as an HTTPS proxy and points this JVM's https.proxyHost and https.proxyPort at
 * itself. It answers every CONNECT with 200 and then speaks TLS in the tunnel with the key in
 * kudoflix-server.p12, whose certificate names kudoflix.test and its subdomains and which the
 * tests' JVM trusts. It signs with the same key, whose public half is the bundled config's
 * publicKey. On the discovery path it answers a signed KudoFlixEndpoint manifest made from its
 * settings, or 503 while discovery is down; on any host it answers /api/connection/identity with a
 * signed KudoFlixIdentity for that host and the nonce asked.
 */
package com.jalvonia.kudoflix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class KudoFlixServer implements Closeable {
    private static final char[] PASSWORD = "kudoflix".toCharArray();
    private static final long LIFETIME = 24L * 60 * 60 * 1000;

    private final String discoveryPath;
    private final PrivateKey key;
    private final SSLContext tls;
    private final ServerSocket server;
    /** Counts the requests served inside tunnels, discovery and identity alike. */
    public final AtomicInteger requests = new AtomicInteger();
    public volatile String instanceId;
    public volatile String origin;
    public volatile List<String> managedOrigins = new ArrayList<>();
    public volatile long revision = 1;
    public volatile boolean discoveryDown;

    public KudoFlixServer(String discoveryPath, String instanceId, String origin) throws Exception {
        this.discoveryPath = discoveryPath;
        this.instanceId = instanceId;
        this.origin = origin;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/kudoflix-server.p12")) {
            store.load(input, PASSWORD);
        }
        key = (PrivateKey) store.getKey("kudoflix", PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", server.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Signs the payload's UTF-8 bytes with SHA256withRSA and wraps both in Base64. */
    public String envelope(String payload) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(bytes);
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"payload\":\"" + base64.encodeToString(bytes) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}";
    }

    /** Stops listening; the proxy settings still point here, so the server is then unreachable. */
    @Override
    public void close() {
        try {
            server.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(5_000);
            String[] connect = head(plain.getInputStream()).split(" "); // CONNECT host:443 HTTP/1.1
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                secure.setUseClientMode(false);
                String target = head(secure.getInputStream()).split(" ")[1];
                requests.incrementAndGet();
                int query = target.indexOf('?');
                String path = query < 0 ? target : target.substring(0, query);
                String parameters = query < 0 ? "" : target.substring(query + 1);
                int status = 200;
                String body;
                if (path.equals(discoveryPath) && !discoveryDown) {
                    long now = System.currentTimeMillis();
                    body = envelope(manifest(now, now + LIFETIME));
                } else if (path.equals("/api/connection/identity")) {
                    body = envelope(identity(host, parameter(parameters, "nonce")));
                } else {
                    status = path.equals(discoveryPath) ? 503 : 404;
                    body = "{}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream output = secure.getOutputStream();
                output.write(("HTTP/1.1 " + status + " KudoFlix\r\nContent-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(bytes);
                output.flush();
            }
        } catch (Exception ignored) {
            // The client went away or sent something unreadable; its side reports the failure.
        }
    }

    /** A KudoFlixEndpoint payload from the current settings, with the given times. */
    public String manifest(long issuedAt, long expiresAt) {
        StringBuilder managed = new StringBuilder();
        for (String managedOrigin : managedOrigins) {
            managed.append(managed.length() == 0 ? "" : ",").append(quote(managedOrigin));
        }
        return "{\"schema\":1,\"type\":\"KudoFlixEndpoint\",\"instanceId\":" + quote(instanceId)
                + ",\"revision\":" + revision + ",\"issuedAt\":" + issuedAt + ",\"expiresAt\":" + expiresAt
                + ",\"origin\":" + quote(origin) + ",\"managedOrigins\":[" + managed + "]}";
    }

    private String identity(String host, String nonce) {
        return "{\"schema\":1,\"type\":\"KudoFlixIdentity\",\"instanceId\":" + quote(instanceId)
                + ",\"nonce\":" + quote(nonce) + ",\"issuedAt\":" + System.currentTimeMillis()
                + ",\"origin\":" + quote("https://" + host) + "}";
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Reads a request's first line and skips its headers, byte by byte, so nothing past them is
     * taken from the stream.
     */
    private static String head(InputStream input) throws Exception {
        String first = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        while ((next = input.read()) != -1) {
            if (next == '\r') continue;
            if (next != '\n') {
                line.write(next);
            } else if (line.size() == 0) {
                break;
            } else {
                if (first == null) first = line.toString(StandardCharsets.UTF_8);
                line.reset();
            }
        }
        return first == null ? "" : first;
    }
}
