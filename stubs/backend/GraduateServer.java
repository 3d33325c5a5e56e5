/*
 * Stand-in replacement of the app's backend (GraduateService) for local runs and tests.
 * An HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1: POST calls under
 * /GraduateService/ (form or multipart), pictures by GET under /FileManagerService/img/ and
 * /GraduateService/img/. State is in memory (Backend), seeded from seed.json.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraduateServer {
    public static final int DEFAULT_PORT = 8089;
    /** Seed file, relative to the project root; the system property "graduate.seed" overrides it. */
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";

    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final Path imgDir;

    private GraduateServer(int port, Path seed) throws IOException {
        try {
            backend = new Backend(seed);
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seed + ": " + e.getMessage(), e);
        }
        imgDir = seed.toAbsolutePath().getParent().resolve("img");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "graduate-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with the default seed file. */
    public static GraduateServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("graduate.seed", DEFAULT_SEED)));
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) seeded from the given file. */
    public static GraduateServer start(int port, Path seed) throws IOException {
        return new GraduateServer(port, seed);
    }

    /** The bound port. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address, e.g. "http://127.0.0.1:8089/", that the app's Define.BASEURL points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Gives a user one usable ticket (test code only; no HTTP route). Null name: the seed's first. */
    public String addTicket(String userId, String ticketName) {
        return backend.addTicket(userId, ticketName);
    }

    /** Runs on 127.0.0.1: args[0] the port (default 8089), args[1] the seed file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GraduateServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("GraduateServer listening on " + server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String note;
        try {
            if (path.startsWith("/FileManagerService/img/") || path.startsWith("/GraduateService/img/")) {
                String name = path.substring(path.indexOf("/img/") + 5);
                byte[] img = image(name);
                status = img == null ? 404 : 200;
                note = name + " -> " + status;
                if (img == null) sendJson(ex, 404, new JSONObject().put("code", 404).put("msg", "no such picture"));
                else send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", img);
                log(ex, note);
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            readParams(ex, fields, files);
            JSONObject reply = path.startsWith("/GraduateService/")
                    ? backend.call(path.substring("/GraduateService/".length()), fields, files) : null;
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("code", 404).put("msg", "no such call");
            }
            note = show(fields, files) + " -> " + reply.get("code");
            sendJson(ex, status, reply);
        } catch (Exception e) {
            note = "failed: " + e;
            try {
                sendJson(ex, 500, new JSONObject().put("code", 500).put("msg", String.valueOf(e.getMessage())));
            } catch (JSONException | IOException ignored) {
                // the client has gone or the reply was already started
            }
        }
        log(ex, note);
    }

    private byte[] image(String name) throws IOException {
        if (!SAFE_NAME.matcher(name).matches()) return null;
        byte[] uploaded = backend.upload(name);
        if (uploaded != null) return uploaded;
        Path file = imgDir.resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static void readParams(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, fields);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), fields, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
    }

    private static void parseForm(String form, Map<String, String> fields) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the rest to fields. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)); // less the CRLF
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null && filename != null) files.put(name, data);
            else if (name != null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request's parameters for the log: passwords hidden, long values cut, files by size. */
    private static String show(Map<String, String> fields, Map<String, byte[]> files) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getKey().toLowerCase().contains("pwd") ? "***" : e.getValue();
            b.append(' ').append(e.getKey()).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
        }
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            b.append(' ').append(e.getKey()).append("=<").append(e.getValue().length).append(" bytes>");
        }
        return b.toString().trim();
    }

    private static void log(HttpExchange ex, String note) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + note);
    }
}
