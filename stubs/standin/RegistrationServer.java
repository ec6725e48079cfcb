/*
 * Stand-in for the registration server. It serves as the app's HTTP proxy (http.proxyHost and
 * http.proxyPort), so the registration URL the app names reaches it, and it always refuses:
 * every request gets HTTP 200 with header rc "F" and the reason in header re.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class RegistrationServer {
    private final HttpServer server;
    public final InetSocketAddress address;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = server.getAddress();
        server.createContext("/", exchange -> {
            System.out.println("registration refused: " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("rc", "F");
            exchange.getResponseHeaders().set("re", "Invalid registration code");
            BlogServer.reply(exchange, 200, "text/plain", new byte[0]);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
