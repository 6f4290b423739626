// Stand-in for the game's update and resource server, which is not available here: see README.
// It serves the static files of stubs/update-server/ over plain HTTP, in-process.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class UpdateServer {
    private static HttpServer s_Server;

    /**
     * Serves folder at the host and port of updateUrl (the manifest's appinfo.updateurl). A port
     * that is already taken is taken as this server already running.
     */
    public static synchronized void start(String updateUrl, final File folder) throws IOException {
        if (s_Server != null) return;
        URI uri = URI.create(updateUrl);
        try {
            s_Server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException e) {
            return;
        }
        s_Server.setExecutor(Executors.newCachedThreadPool());
        s_Server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        s_Server.start();
    }
}
