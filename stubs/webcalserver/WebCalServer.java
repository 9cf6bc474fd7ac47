// Stand-in for the web-calendar server the app publishes to (an outside server): a small HTTP
// server on this machine's loopback that accepts PUT and POST of a calendar file under any path
// and keeps the last body received per path. Run it alone with `java webcalserver.WebCalServer
// [port]`; the app's web-calendar address setting then points at http://127.0.0.1:<port>/.
package webcalserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebCalServer {

    private final HttpServer server;
    private final Map<String, String> received = new ConcurrentHashMap<>();

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public WebCalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            int status;
            byte[] reply = new byte[0];
            if (method.equals("PUT") || method.equals("POST")) {
                received.put(path, read(exchange.getRequestBody()));
                status = 201;
            } else if (method.equals("GET") && received.containsKey(path)) {
                reply = received.get(path).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    /** The address to put in the app's web-calendar setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last body received under the path (e.g. "/GDC.ics"), or null. */
    public String getReceived(String path) {
        return received.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        WebCalServer s = new WebCalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Web-calendar stand-in listening at " + s.getAddress());
    }
}
