// Stand-in for the books server that Dapim Bridge pairs with and syncs from (the real one can't be
// had here). It serves the calls of BridgeApiClient and the /pair page where the user claims a code,
// on the JDK's own HTTP server, bound to 127.0.0.1. The queue holds the files of BOOKS_DIR, named
// "Title - Author.ext".
//
// Run: java stubs/BooksServer.java PORT BOOKS_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BooksServer {
    /** A pair code; token and deviceId stay null until the code is claimed at /pair. */
    static final class Pairing {
        final String deviceName;
        String token;
        String deviceId;

        Pairing(String deviceName) {
            this.deviceName = deviceName;
        }
    }

    static final SecureRandom random = new SecureRandom();
    static final Map<String, Pairing> pairings = new HashMap<>();
    static final Set<String> tokens = new HashSet<>();
    static final Map<String, Integer> bookIds = new HashMap<>();
    static final Set<Integer> completed = new HashSet<>();
    static File booksDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/BooksServer.java PORT BOOKS_DIR");
            System.exit(2);
        }
        booksDir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (BooksServer.class) {
                    handle(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Books server stand-in on http://127.0.0.1:" + args[0] + " serving " + booksDir.getAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/pair")) {
            pairPage(ex, method, body);
        } else if (path.equals("/api/bridge/pair_code") && method.equals("POST")) {
            String code = newCode();
            String name = jsonString(body, "device_model");
            pairings.put(code, new Pairing(name == null || name.isBlank() ? "E-ink reader" : name));
            send(ex, 200, "application/json", "{\"pair_code\": " + quote(code) + "}");
        } else if (path.equals("/api/bridge/pair_status") && method.equals("GET")) {
            Pairing p = pairings.get(query(ex, "code"));
            if (p == null) {
                send(ex, 404, "application/json", "{\"error\": \"unknown code\"}");
            } else if (p.token == null) {
                send(ex, 200, "application/json", "{\"claimed\": false}");
            } else {
                send(ex, 200, "application/json", "{\"claimed\": true, \"token\": " + quote(p.token)
                        + ", \"device_id\": " + quote(p.deviceId) + ", \"device_name\": " + quote(p.deviceName) + "}");
            }
        } else if (path.startsWith("/api/bridge/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, "application/json", "{\"error\": \"unauthorized\"}");
            } else if (path.equals("/api/bridge/queue") && method.equals("GET")) {
                send(ex, 200, "application/json", queueJson());
            } else if (path.startsWith("/api/bridge/download/") && method.equals("GET")) {
                File f = book(path.substring("/api/bridge/download/".length()));
                if (f == null) send(ex, 404, "text/plain", "unknown book");
                else send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.startsWith("/api/bridge/ack/") && method.equals("POST")) {
                String id = path.substring("/api/bridge/ack/".length());
                if (book(id) == null) {
                    send(ex, 404, "application/json", "{\"error\": \"unknown book\"}");
                } else {
                    String status = jsonString(body, "status");
                    // A completed book leaves the queue; a failed one stays for the next sync.
                    if ("completed".equals(status)) completed.add(Integer.parseInt(id));
                    System.out.println("ack " + id + ": " + status + " (" + jsonString(body, "details") + ")");
                    send(ex, 200, "application/json", "{\"ok\": true}");
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** The page where the user claims the code that the device shows. */
    static void pairPage(HttpExchange ex, String method, String body) throws IOException {
        String form = "<form method=\"post\" action=\"/pair\"><label>Code <input name=\"code\"></label>"
                + "<button type=\"submit\">Pair</button></form>";
        if (!method.equals("POST")) {
            send(ex, 200, "text/html; charset=utf-8", "<!doctype html><h1>Pair a device</h1>" + form);
            return;
        }
        String code = formValue(body, "code");
        Pairing p = code == null ? null : pairings.get(code.trim().toUpperCase());
        if (p == null) {
            send(ex, 404, "text/html; charset=utf-8", "<!doctype html><p>Unknown code.</p>" + form);
            return;
        }
        if (p.token == null) {
            p.token = randomString("abcdef0123456789", 32);
            p.deviceId = "dev-" + randomString("0123456789", 8);
            tokens.add(p.token);
            System.out.println("paired " + p.deviceName + " as " + p.deviceId);
        }
        send(ex, 200, "text/html; charset=utf-8", "<!doctype html><p>Paired: " + p.deviceName + "</p>");
    }

    static String queueJson() {
        File[] files = booksDir.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        List<String> items = new ArrayList<>();
        for (File f : files) {
            int id = bookIds.computeIfAbsent(f.getName(), n -> bookIds.size() + 1);
            if (completed.contains(id)) continue;
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name;
            String format = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            int dash = stem.lastIndexOf(" - ");
            String title = dash >= 0 ? stem.substring(0, dash) : stem;
            String author = dash >= 0 ? stem.substring(dash + 3) : "";
            items.add("{\"id\": " + id + ", \"book_id\": " + id + ", \"title\": " + quote(title)
                    + ", \"author\": " + quote(author) + ", \"format\": " + quote(format)
                    + ", \"size_bytes\": " + f.length() + "}");
        }
        return "[" + String.join(", ", items) + "]";
    }

    /** The file of a book id that the queue has handed out, or null. */
    static File book(String id) {
        for (Map.Entry<String, Integer> e : bookIds.entrySet()) {
            File f = new File(booksDir, e.getKey());
            if (String.valueOf(e.getValue()).equals(id) && f.isFile()) return f;
        }
        return null;
    }

    static String newCode() {
        String code;
        do {
            code = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (pairings.containsKey(code));
        return code;
    }

    static String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String query(HttpExchange ex, String name) {
        return formValue(ex.getRequestURI().getRawQuery(), name);
    }

    static String formValue(String encoded, String name) {
        if (encoded == null) return null;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The string value of a top-level key in a flat JSON object, or null. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
