/*
 * Stand-in for a blog's XML-RPC endpoint (Blogger, MetaWeblog, Movable Type and WordPress
 * style), on a loopback port: only the methods the app calls. Users and blogs come from
 * blogs.txt; posts and media it is sent are kept in memory and each accepted call is printed.
 * main() starts it on 127.0.0.1:8080 (XML-RPC at /xmlrpc) with the registration stand-in on
 * 127.0.0.1:8081.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class BlogServer {
    /** user name -> password, and user name -> (blog id -> blog name) */
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> blogs = new LinkedHashMap<>();
    /** every post accepted: method, blogid, and the content or the struct's fields */
    public final List<Map<String, Object>> posts = new ArrayList<>();
    /** every media object accepted; its URL serves media.get(n) */
    public final List<byte[]> media = new ArrayList<>();
    private final HttpServer server;
    public final String base;

    public BlogServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BlogServer.class.getResourceAsStream("blogs.txt"), StandardCharsets.UTF_8))) {
            String user = null;
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f[0].equals("user")) {
                    user = f[1];
                    passwords.put(user, f[2]);
                    blogs.put(user, new LinkedHashMap<>());
                } else if (f[0].equals("blog")) {
                    blogs.get(user).put(f[1], f[2]);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/xmlrpc", this::call);
        server.createContext("/media/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            reply(exchange, 200, "application/octet-stream", media.get(Integer.parseInt(path[2])));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void call(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            String method = root.getElementsByTagName("methodName").item(0).getTextContent().trim();
            List<Object> params = new ArrayList<>();
            for (Element param : children(root.getElementsByTagName("params").item(0))) {
                params.add(value(children(param).get(0)));
            }
            answer = "<params><param>" + write(dispatch(method, params)) + "</param></params>";
        } catch (Fault fault) {
            Map<String, Object> struct = new LinkedHashMap<>();
            struct.put("faultCode", fault.code);
            struct.put("faultString", fault.getMessage());
            answer = "<fault>" + write(struct) + "</fault>";
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "text/xml", ("<?xml version=\"1.0\"?>\n<methodResponse>" + answer
                + "</methodResponse>\n").getBytes(StandardCharsets.UTF_8));
    }

    private Object dispatch(String method, List<Object> p) throws Fault {
        switch (method) {
            case "blogger.getUsersBlogs": {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, String> blog : login(p.get(1), p.get(2)).entrySet()) {
                    Map<String, Object> struct = new LinkedHashMap<>();
                    struct.put("blogid", blog.getKey());
                    struct.put("blogName", blog.getValue());
                    struct.put("url", base + "/blog/" + blog.getKey());
                    list.add(struct);
                }
                System.out.println(method + " " + p.get(1) + ": " + list);
                return list;
            }
            case "blogger.newPost": {
                Map<String, Object> post = new LinkedHashMap<>();
                post.put("content", p.get(4));
                return store(method, p.get(1), p.get(2), p.get(3), post, p.get(5));
            }
            case "metaWeblog.newPost":
                return store(method, p.get(0), p.get(1), p.get(2), new LinkedHashMap<>(map(p.get(3))), p.get(4));
            case "metaWeblog.newMediaObject": {
                blog(p.get(0), p.get(1), p.get(2));
                Map<String, Object> object = map(p.get(3));
                String name = String.valueOf(object.get("name"));
                media.add((byte[]) object.get("bits"));
                Map<String, Object> struct = new LinkedHashMap<>();
                struct.put("url", base + "/media/" + (media.size() - 1) + "/" + name.substring(name.lastIndexOf('/') + 1));
                System.out.println(method + " blog " + p.get(0) + ": " + name + " (" + object.get("type") + ", "
                        + media.get(media.size() - 1).length + " bytes) at " + struct.get("url"));
                return struct;
            }
            default:
                throw new Fault(-32601, "Unknown method " + method);
        }
    }

    private String store(String method, Object blogId, Object user, Object password, Map<String, Object> post,
            Object publish) throws Fault {
        blog(blogId, user, password);
        post.put("method", method);
        post.put("blogid", blogId);
        post.put("publish", publish);
        synchronized (posts) {
            posts.add(post);
            System.out.println(method + " blog " + blogId + ", post " + posts.size() + ": " + post);
            return String.valueOf(posts.size());
        }
    }

    private Map<String, String> login(Object user, Object password) throws Fault {
        if (user == null || !String.valueOf(password).equals(passwords.get(user))) {
            throw new Fault(801, "Invalid login: wrong user name or password");
        }
        return blogs.get(user);
    }

    private void blog(Object blogId, Object user, Object password) throws Fault {
        if (!login(user, password).containsKey(blogId)) {
            throw new Fault(805, "Invalid blog id " + blogId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object struct) {
        return (Map<String, Object>) struct;
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                list.add((Element) child);
            }
        }
        return list;
    }

    private static Object value(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element e = typed.get(0);
        String text = e.getTextContent().trim();
        // Only int, i4, boolean, base64, struct and array are typed here. double and
        // dateTime.iso8601 values come back as their text, though XML-RPC defines them as a number
        // and a date.
        switch (e.getTagName()) {
            case "int":
            case "i4":
                return Integer.valueOf(text);
            case "boolean":
                return text.equals("1");
            case "base64":
                return Base64.getMimeDecoder().decode(text);
            case "struct": {
                Map<String, Object> struct = new LinkedHashMap<>();
                for (Element member : children(e)) {
                    List<Element> nameValue = children(member);
                    struct.put(nameValue.get(0).getTextContent().trim(), value(nameValue.get(1)));
                }
                return struct;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                for (Element item : children(children(e).get(0))) {
                    list.add(value(item));
                }
                return list;
            }
            default:
                return e.getTextContent();
        }
    }

    private static String write(Object value) {
        StringBuilder sb = new StringBuilder("<value>");
        if (value instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                sb.append("<member><name>").append(member.getKey()).append("</name>")
                        .append(write(member.getValue())).append("</member>");
            }
            sb.append("</struct>");
        } else if (value instanceof List) {
            sb.append("<array><data>");
            for (Object item : (List<?>) value) {
                sb.append(write(item));
            }
            sb.append("</data></array>");
        } else if (value instanceof Integer) {
            sb.append("<int>").append(value).append("</int>");
        } else if (value instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else {
            sb.append("<string>").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</string>");
        }
        return sb.append("</value>").toString();
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Blog stand-in: XML-RPC at " + new BlogServer(8080).base + "/xmlrpc");
        System.out.println("Registration stand-in: HTTP proxy at " + new RegistrationServer(8081).address);
    }
}
