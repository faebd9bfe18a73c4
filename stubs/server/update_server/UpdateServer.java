package update_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the launcher's update servers (backgrounds, launcher, media app, settings, firmware,
 * app filter): a static file server on 127.0.0.1 that answers GET with the file
 * folder/host/path (the query is ignored), with Range (206, 416), or 404. It serves requests sent
 * to it directly (by their Host header) and, set as http.proxyHost/http.proxyPort, every download
 * of the launcher, whose URLs then stay as the code names them. A folder's path serves its
 * index.html.
 *
 * Made with an HTTPS port, it stands in for the front-end server that the speed test measures
 * (https://fe.tvservice.example:8447): it serves HTTPS on 127.0.0.1 at that port with the key of
 * the keystore that the JVM trusts (javax.net.ssl.trustStore, stubs/fe.tvservice.example.p12,
 * self-signed for fe.tvservice.example), and jdk.net.hosts.file (stubs/hosts) names that host at
 * 127.0.0.1.
 */
public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public UpdateServer(File folder) throws IOException {
        this(folder, HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public UpdateServer(File folder, int httpsPort) throws IOException, GeneralSecurityException {
        this(folder, httpsServer(httpsPort));
    }

    private UpdateServer(File folder, HttpServer server) {
        mFolder = folder;
        mServer = server;
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    private static HttpsServer httpsServer(int port) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /**
     * Points the JVM's HTTP proxy settings at this server.
     */
    public UpdateServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        return this;
    }

    /**
     * The requests served so far, each as "http://host/path?query" with its Range, if any.
     */
    public List<String> requests() {
        return mRequests;
    }

    @Override
    public void close() {
        mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String range = exchange.getRequestHeaders().getFirst("Range");
        mRequests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                + (range != null ? " " + range : ""));

        File file = new File(new File(mFolder, host), uri.getPath());
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            if (from >= body.length) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range",
                    String.format("bytes %d-%d/%d", from, body.length - 1, body.length));
        }
        exchange.sendResponseHeaders(status, body.length - from);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body, from, body.length - from);
        }
    }
}
