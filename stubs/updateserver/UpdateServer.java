package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server: serves a folder (VersionInfo.json and the APKs) under
 * /assets/app over HTTP on this machine, answering GET and HEAD, 404 for what the folder lacks.
 * The app is pointed at it by the KEY_UPDATE_SERVER setting.
 */
public class UpdateServer {

    private final HttpServer server;

    public UpdateServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/assets/app/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/assets/app/".length()).replaceAll("^/+", "");
            File file = new File(folder, name);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The address to put in the KEY_UPDATE_SERVER setting. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/assets/app";
    }

    public void stop() {
        server.stop(0);
    }
}
