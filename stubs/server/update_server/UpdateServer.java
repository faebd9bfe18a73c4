package update_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the launcher's update servers (backgrounds, launcher, media app, settings, firmware,
 * app filter): a static file server on 127.0.0.1 that answers GET with the file
 * folder/host/path (the query is ignored), with Range (206, 416), or 404. It serves requests sent
 * to it directly (by their Host header) and, set as http.proxyHost/http.proxyPort, every download
 * of the launcher, whose URLs then stay as the code names them.
 */
public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public UpdateServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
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
