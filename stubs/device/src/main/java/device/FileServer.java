package device;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/**
 * The device's file server on port 120: GET /sda1/Music/a.wav answers the file at that path of the
 * FTP tree (the same folder the FTP server and the SMB share Public serve).
 */
public class FileServer {

    public static HttpServer start(String host, int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            State.log("file " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                AdminPages.send(ex, 404, "<html><body>Not found</body></html>");
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
