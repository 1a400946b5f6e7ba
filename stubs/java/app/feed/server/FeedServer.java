package app.feed.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the feed publishers' web servers (the real ones can't be reached here): serves the
 * files of stubs/data/feeds (RSS, Atom and RDF feeds and one small media file) over HTTP on
 * localhost:18471, with an ETag and a Last-Modified on each answer, and answers 304 Not Modified
 * when the client sends back the ETag (If-None-Match) or a date not older than the file
 * (If-Modified-Since). Run by the start command and the tests.
 */
public class FeedServer {
    public static final int PORT = 18471;

    private final File folder;
    private HttpServer server;

    public FeedServer() {
        this(new File("stubs/data/feeds"));
    }

    public FeedServer(File folder) {
        this.folder = folder;
    }

    /** Binds localhost:18471, retrying for up to 60 s while another process holds the port. */
    public synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        long deadline = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException ex) {
                if (System.currentTimeMillis() > deadline) {
                    throw ex;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String eTag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            long modified = file.lastModified() / 1000 * 1000;
            SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("ETag", eTag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(modified)));

            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            boolean notModified;
            if (ifNoneMatch != null) {
                notModified = ifNoneMatch.equals(eTag);
            } else if (ifModifiedSince != null) {
                Date since = httpDate.parse(ifModifiedSince, new ParsePosition(0));
                notModified = since != null && since.getTime() >= modified;
            } else {
                notModified = false;
            }
            if (notModified) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }

            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/xml; charset=utf-8" : name.endsWith(".wav") ? "audio/wav" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
