// Stand-in (not part of the app): the HTTPS server for the backend and gateway stand-ins.
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS stand-in for the hosts the app and the payment SDK call, on 127.0.0.1:443. Paths ending
 * in "_app.php" go to the app backend ({@link BackendStub}); everything else goes to
 * {@link #gateway} (set by the gateway stand-in), or gets a 404 while it is not set.
 * Settings (system properties): stubs.port (443), stubs.keystore (target/tls/stubs.p12),
 * stubs.storepass (changeit), stubs.seed (stubs/backend-seed.json).
 */
public final class StubServer {
    /** Handler for the app backend endpoints (paths ending in "_app.php"). */
    public static volatile HttpHandler backend;
    /** Handler for every path that is not an app backend endpoint (the card payment gateway). */
    public static volatile HttpHandler gateway;
    private static HttpsServer server;

    private StubServer() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            int port = Integer.getInteger("stubs.port", 443);
            char[] pass = System.getProperty("stubs.storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/tls/stubs.p12"))) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1")), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            backend = new BackendStub();
            gateway = new GatewayStub();
            s.createContext("/", exchange -> {
                HttpHandler h = exchange.getRequestURI().getPath().endsWith("_app.php") ? backend : gateway;
                if (h != null) {
                    h.handle(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-https");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start, "stubs-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("Stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-ins listening on https://127.0.0.1:" + Integer.getInteger("stubs.port", 443));
        Thread.currentThread().join();
    }
}
