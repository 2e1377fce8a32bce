/*
 * Wraps a JDK HttpServer so a test can set, between requests, the status, content type, body and
 * delay of the reply to any path, and read the Cookie header of the last request. The fields are
 * volatile because the server's threads read them while the test thread writes them. portal serves
 * HTTPS on a fixed port from the key store named by the trust-store system properties, http serves
 * plain HTTP on a free port, and close stops either at once.
 */
package ru.briteno.lk;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A server on this machine that answers every request with one set reply: the portal's stand-in
 * (HTTPS on port 443, reached as server.example through the build's hosts file and trust store)
 * or a plain HTTP server that a page names.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    volatile int status = 200;
    volatile String contentType = "text/html";
    volatile byte[] body = new byte[0];
    volatile long delayMs = 0;
    volatile String lastCookie;

    private LocalServer(HttpServer server) {
        this.server = server;
        // The "/" context matches every path, so all requests get the same reply.
        server.createContext("/", (exchange) -> {
            // Overwritten on every request and null when the request had no Cookie header; it is
            // set before the delay.
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body is declared with length -1, which HttpServer takes as no body;
            // otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    static LocalServer portal() throws Exception {
        // Both system properties must be set. The trust-store file also serves as the key store,
        // so it must hold the server's private key as well as the certificate clients trust.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave those to the JSSE defaults; only the key
        // managers are supplied.
        tls.init(keys.getKeyManagers(), null, null);
        // A fixed port 443 allows one portal at a time, which is why MainActivityTest closes it
        // after every test.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new LocalServer(server);
    }

    static LocalServer http() throws Exception {
        // Port 0 lets the system choose a free port; url reads back the one actually bound.
        return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    String url(String path) {
        // Always builds an http URL, so it fits only servers made by http().
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
