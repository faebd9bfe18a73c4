package update_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the launcher's update servers (backgrounds, launcher, media app, settings, firmware,
 * app filter): a static file server on 127.0.0.1 that answers GET with the file
 * folder/host/path (the query is ignored), with Range (206, 416), or 404. It serves requests sent
 * to it directly (by their Host header) and, set as http.proxyHost/http.proxyPort, every download
 * of the launcher, whose URLs then stay as the code names them. A folder's path serves its
 * index.html. As the proxy it also tunnels CONNECT to an HTTPS server of its own that serves the
 * same folder, so the https requests reach it too, set as https.proxyHost: the app updates and the
 * front-end server that the speed test measures (https://fe.tvservice.example:8447, whose name
 * jdk.net.hosts.file, stubs/hosts, puts at 127.0.0.1 for the speed test's own lookup). Its HTTPS
 * uses the key of the keystore that the JVM trusts (javax.net.ssl.trustStore,
 * stubs/stand-in-servers.p12, self-signed for updates.mediaapp.example and fe.tvservice.example).
 */
public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private HttpServer mHttpsServer;
    private ServerSocket mTunnel;

    public UpdateServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    private static HttpsServer httpsServer() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /**
     * Points the JVM's HTTP proxy settings at this server, and its HTTPS proxy settings at a
     * CONNECT tunnel to an HTTPS server of this one.
     */
    public UpdateServer useAsProxy() throws IOException, GeneralSecurityException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        mHttpsServer = httpsServer();
        mHttpsServer.createContext("/", this::handle);
        mHttpsServer.setExecutor(mExecutor);
        mHttpsServer.start();
        mTunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        mExecutor.execute(this::acceptTunnels);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(mTunnel.getLocalPort()));
        return this;
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = mTunnel.accept();
                mExecutor.execute(() -> tunnel(client));
            }
        } catch (IOException closed) {
        }
    }

    /**
     * Reads the CONNECT request up to its empty line, answers 200 and then copies bytes both ways
     * between the client and the HTTPS server, whatever host the request named. The end of either
     * side closes both, so a client waiting for an answer learns of a server that closed.
     */
    private void tunnel(Socket client) {
        try (Socket c = client;
             Socket server = new Socket(InetAddress.getLoopbackAddress(), mHttpsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int b, previous = 0; (b = in.read()) != -1 && !(b == '\n' && previous == '\n'); ) {
                if (b != '\r') {
                    previous = b;
                }
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            mExecutor.execute(() -> {
                try (Socket closes = c) {
                    server.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException closed) {
                }
            });
            in.transferTo(server.getOutputStream());
        } catch (IOException closed) {
        }
    }

    /**
     * The requests served so far, each as "http://host/path?query" or "https://host/path?query"
     * with its Range, if any.
     */
    public List<String> requests() {
        return mRequests;
    }

    @Override
    public void close() {
        mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (mTunnel != null) {
            try {
                mTunnel.close();
            } catch (IOException ignored) {
            }
            mHttpsServer.stop(0);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String range = exchange.getRequestHeaders().getFirst("Range");
        mRequests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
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
