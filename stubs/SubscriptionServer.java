/*
 * Stand-in for the subscription server: a small HTTP server on this machine that answers every
 * request with "X", the reply the game reads as a refused subscription. It never answers valid.
 *
 *   java stubs/SubscriptionServer.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SubscriptionServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = "X".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("subscription stand-in on port " + port);
    }
}
