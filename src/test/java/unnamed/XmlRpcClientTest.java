/*
 * Tests XmlRpcClient against a local HttpServer and HttpsServer that answer each path with a fixed
 * body. The bodies cover a plain result, an indented response, one with every value type sent
 * chunked, three faults, a malformed body, an HTTP 500 and a relative redirect. call builds a
 * client for one URL, attaches a Screen whose updates go into reports, and makes a single call.
 * The handlers store the last request body in request, so tests compare what the client wrote
 * right after their own call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Request writing and response reading against canned HTTP answers. */
public class XmlRpcClientTest {
    /**
     * Plain HTTP server; call uses it unless told otherwise.
     */
    private static HttpServer server;
    private static HttpsServer secure;
    /**
     * Shared by every handler and overwritten by each call, so a test reads it straight after its
     * call.
     */
    private static String request;
    /**
     * Collects everything the client passed to the listener's update, over all calls, until a test
     * clears it.
     */
    private static Vector<Object> reports = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // tls() must run before any HTTPS call, because it also installs the default socket
        // factory used by client connections.
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // each path answers the body of its last segment's response, with the status it names
        answer("/ok", 200, response("<value><string>done</string></value>"), true);
        // Whitespace sits between every element here, so the client must read past indentation to
        // reach the struct and array.
        answer("/indented", 200, "<?xml version=\"1.0\"?>\n<methodResponse>\n  <params>\n    <param>\n      <value>\n"
                + "        <struct>\n          <member>\n            <name>list</name>\n            <value><array><data>\n"
                + "              <value><int>7</int></value>\n              <value><boolean>1</boolean></value>\n"
                + "            </data></array></value>\n          </member>\n        </struct>\n      </value>\n"
                + "    </param>\n  </params>\n</methodResponse>\n", true);
        // The test expects AQID to read as bytes 1, 2, 3. An unknown <other> element is expected
        // back as its text, and the accented string checks UTF-8 decoding. knownLength is false,
        // so this body comes chunked with junk before it.
        answer("/types", 200, response("<value><array><data><value><base64>AQID</base64></value>"
                + "<value><dateTime.iso8601>20090315T14:05:09</dateTime.iso8601></value>"
                + "<value><i4>-3</i4></value><value><other>x</other></value>"
                + "<value><string>caf\u00e9</string></value></data></array></value>"), false);
        // Both faults carry code 2 and differ only in their strings, yet the test expects 666 for
        // one and 555 for the other.
        answer("/login", 200, fault(2, "Wrong login or password"), true);
        answer("/blog", 200, fault(2, "Invalid blog id"), true);
        answer("/code", 200, fault(42, "Something else"), true);
        // The int is closed by </value>, so the XML is not well-formed; the test expects code 999
        // for it.
        answer("/broken", 200, "<methodResponse><params><param><value><int>1</value>", true);
        // A non-200 status is expected to surface as its own number, 500.
        answer("/error", 500, "oops", true);
        for (HttpServer on : new HttpServer[] {server, secure}) {
            // /moved replies 302 with a relative Location and no body (length -1). The test
            // expects the client to resolve /ok on the same server and scheme.
            on.createContext("/moved", exchange -> {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Location", "/ok");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            // Started only after every context is registered.
            on.start();
        }
    }

    /** A self-signed key for 127.0.0.1, which the phone's HTTPS connections trust. */
    private static SSLContext tls() throws Exception {
        File keys = new File("target/test-keys.p12");
        keys.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.getPath(),
                "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory key = KeyManagerFactory.getInstance("SunX509");
        key.init(store, "secret".toCharArray());
        // The trust store is the same keystore, so the self-signed certificate is its own trust
        // anchor.
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(key.getKeyManagers(), trust.getTrustManagers(), null);
        // HttpsURLConnections created afterwards in this JVM use this factory, so they trust the
        // key above.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    @AfterClass
    public static void stop() {
        // Delay 0 stops both servers at once.
        server.stop(0);
        secure.stop(0);
    }

    private static String response(String value) {
        return "<?xml version=\"1.0\"?><methodResponse><params><param>" + value + "</param></params></methodResponse>";
    }

    /**
     * Builds a standard XML-RPC fault struct, with faultCode as an int and faultString as a
     * string.
     */
    private static String fault(int code, String text) {
        return "<methodResponse><fault><value><struct><member><name>faultCode</name><value><int>" + code
                + "</int></value></member><member><name>faultString</name><value><string>" + text
                + "</string></value></member></struct></value></fault></methodResponse>";
    }

    /** A fixed answer over HTTP and HTTPS; without a known length the body comes chunked, after some junk. */
    private static void answer(String path, int status, String body, boolean knownLength) {
        // Sending a length of 0 makes HttpServer stream the body chunked; a known length sends it
        // with a Content-Length. Without a known length, "\r\n junk " comes before the body, so
        // "<?xml…" arrives as "\r\n junk <?xml…".
        HttpHandler handler = exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = ((knownLength ? "" : "\r\n junk ") + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, knownLength ? bytes.length : 0);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
        // The same handler serves both servers, so request holds whichever one answered last.
        server.createContext(path, handler);
        secure.createContext(path, handler);
    }

    private static Object call(String path, Vector<Object> params) throws IOException, XmlRpcException {
        return call(server, path, params);
    }

    private static Object call(HttpServer on, String path, Vector<Object> params) throws IOException, XmlRpcException {
        // The scheme is chosen by identity with secure, so any other server is called over plain
        // HTTP.
        String scheme = on == secure ? "https" : "http";
        XmlRpcClient client = new XmlRpcClient(scheme + "://127.0.0.1:" + on.getAddress().getPort() + path);
        client.setListener(new Screen() {
            public int getType() {
                return 2;
            }

            // Records each update object in reports, so a test can check what the client reported
            // during a call.
            public void update(Object data) {
                reports.addElement(data);
            }
        });
        // The method name is always test.method, which the request assertions depend on.
        return client.call("test.method", params);
    }

    @Test
    public void writesTypedParametersAndReadsTheAnswer() throws Exception {
        Hashtable<String, Object> struct = new Hashtable<>();
        // The "<" checks escaping; the expected request has it as &lt;.
        struct.put("title", "a < b");
        Calendar date = Calendar.getInstance();
        // The fields are set in the local time zone, and the expected request writes
        // 20090315T14:05:09. So the date is expected in local time, with the leftover milliseconds
        // dropped.
        date.set(2009, Calendar.MARCH, 15, 14, 5, 9);
        Vector<Object> params = new Vector<>();
        params.addElement(struct);
        params.addElement(Integer.valueOf(7));
        params.addElement(Boolean.TRUE);
        params.addElement(date.getTime());
        params.addElement(new byte[] {1, 2, 3});
        // Cleared so that lastElement below comes from this call only.
        reports.clear();
        assertEquals("done", call("/ok", params));
        // The exact request expected: a UTF-8 declaration, one param per argument, Integer as int,
        // Boolean.TRUE as 1 and the bytes as base64 AQID.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>test.method</methodName><params>"
                + "<param><value><struct><member><name>title</name><value><string>a &lt; b</string></value></member></struct></value></param>"
                + "<param><value><int>7</int></value></param><param><value><boolean>1</boolean></value></param>"
                + "<param><value><dateTime.iso8601>20090315T14:05:09</dateTime.iso8601></value></param>"
                + "<param><value><base64>AQID</base64></value></param></params></methodCall>", request);
        assertEquals(Integer.valueOf(90), reports.lastElement());
    }

    @Test
    public void readsIndentedStructsArraysAndEveryType() throws Exception {
        // null params are accepted, and the request then has no parameters to write.
        Hashtable<?, ?> struct = (Hashtable<?, ?>) call("/indented", null);
        Vector<?> list = (Vector<?>) struct.get("list");
        assertEquals(Integer.valueOf(7), list.elementAt(0));
        assertEquals(Boolean.TRUE, list.elementAt(1));

        Vector<?> values = (Vector<?>) call("/types", null);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) values.elementAt(0));
        Calendar date = Calendar.getInstance();
        // The date is checked field by field in the local zone, matching how it was written above.
        date.setTime((Date) values.elementAt(1));
        assertEquals(2009, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(15, date.get(Calendar.DATE));
        assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(9, date.get(Calendar.SECOND));
        assertEquals(Integer.valueOf(-3), values.elementAt(2));
        assertEquals("x", values.elementAt(3));
        assertEquals("caf\u00e9", values.elementAt(4));
    }

    /**
     * Returns the client's errorCode from the XmlRpcException. An IOException passes through, and
     * a call that does not throw fails the test.
     */
    private static int faultCode(String path) throws IOException {
        try {
            call(path, null);
        } catch (XmlRpcException e) {
            return e.errorCode;
        }
        throw new AssertionError("no fault from " + path);
    }

    @Test
    public void turnsFaultsAndHttpErrorsIntoCodes() throws Exception {
        // The codes expected: 666 and 555 for the two code-2 faults by their text, 42 passed
        // through, 500 from the HTTP status and 999 for the unreadable body.
        assertEquals(666, faultCode("/login"));
        assertEquals(555, faultCode("/blog"));
        assertEquals(42, faultCode("/code"));
        assertEquals(500, faultCode("/error"));
        assertEquals(999, faultCode("/broken"));
    }

    @Test
    public void followsARelativeRedirect() throws Exception {
        assertEquals("done", call("/moved", new Vector<>()));
        // Only the /ok handler sets request, so this shows the client sent the call again to the
        // redirect target.
        assertTrue(request.contains("<methodName>test.method</methodName>"));
        // Runs the same relative redirect over HTTPS, where /ok must resolve against the https
        // URL.
        assertEquals("done", call(secure, "/moved", new Vector<>()));
    }
}
