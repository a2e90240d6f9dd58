// Stand-in for the publisher's two Q&A services (Hi! Cikgu and eWenda), which can't be had here: a
// small HTTP server on this machine's loopback address with a few accounts, serving the three calls
// the app makes, api/verify.php, api/checkpoint.php and api/deductpoint.php. start() also routes the
// app's https hosts of those services to it inside this JVM, so the app's URLs stay as they are.
package qa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QaServer {

    /** The hosts the app calls: login on the first two, points on the last two. */
    static final List<String> HOSTS =
            Arrays.asList("quiz-one.example", "www.quiz-two.example", "qa.example", "www.dict.example");

    private static volatile URL base;
    private static boolean routed;

    private static class Account {
        final String email, password, id;
        int points, previousDeduct;

        Account(String email, String password, String id, int points, int previousDeduct) {
            this.email = email;
            this.password = password;
            this.id = id;
            this.points = points;
            this.previousDeduct = previousDeduct;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    private QaServer() throws IOException {
        add(new Account("ali@example.com", "rahsia123", "101", 650, 0));
        add(new Account("siti@example.com", "kata456", "102", 150, 0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        base = new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), "");
    }

    /** Starts a server with fresh accounts and routes the app's hosts to it. */
    public static synchronized QaServer start() throws IOException {
        QaServer qa = new QaServer();
        if (!routed) {
            routed = true;
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (HOSTS.contains(url.getHost())) {
                        return new URL(base, url.getFile()).openConnection();
                    }
                    // any other host keeps the JDK's own handler, which the context URL carries
                    return new URL(jdkHttps, url.toExternalForm()).openConnection();
                }
            });
        }
        return qa;
    }

    public void stop() {
        server.stop(0);
    }

    /** The points an account holds now. */
    public synchronized int points(String email) {
        return accounts.get(email).points;
    }

    private void add(Account account) {
        accounts.put(account.email, account);
    }

    private Account byId(String id) {
        for (Account account : accounts.values()) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    private synchronized String answer(String path, Map<String, String> q) {
        if (path.endsWith("/verify.php")) {
            Account account = accounts.get(q.get("m"));
            if (account == null) {
                return "{\"success\":\"0\"}";
            }
            if (!account.password.equals(q.get("p"))) {
                return "{\"success\":\"2\"}";
            }
            return "{\"success\":\"1\",\"userid\":\"" + account.id + "\"}";
        }
        Account account = byId(q.get("id"));
        if (path.endsWith("/checkpoint.php") && account != null) {
            return "{\"success\":\"1\",\"point\":\"" + account.points + "\",\"previousdeduct\":\""
                    + account.previousDeduct + "\"}";
        }
        if (path.endsWith("/deductpoint.php") && account != null && account.email.equals(q.get("m"))) {
            try {
                if (account.points >= Integer.parseInt(q.get("dp"))) {
                    account.points = Integer.parseInt(q.get("np"));
                    account.previousDeduct = Integer.parseInt(q.get("pd"));
                    return "{\"success\":\"1\"}";
                }
            } catch (NumberFormatException e) {
                // a malformed number is a failed call
            }
        }
        return "{\"success\":\"0\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = answer(exchange.getRequestURI().getPath(), query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
