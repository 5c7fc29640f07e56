package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's HTTP backend, which can't be had: it serves the files of a folder
 * (version.json, the H5 zip, the APK at VERSION/zydjy.apk), keeps the device registrations of
 * api/user_platforms/ID (POST adds one, DELETE removes it, each answered with what it holds) and
 * takes the log lines posted to api/logs. It prints each request it takes.
 * Run: java stubs/server/backend/Backend.java PORT FOLDER
 */
public class Backend {

    private static final Pattern DEVICE = Pattern.compile("\"deviceInfoCode\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TOKEN = Pattern.compile("(?:^|&)access_token=([^&]*)");

    /** The registrations of each user id, each a JSON object with the token it came with. */
    public final Map<String, List<String>> platforms = new ConcurrentHashMap<>();
    /** The log lines posted to api/logs. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("backend on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }

    public static Backend start(int port, File folder) throws IOException {
        return new Backend(port, folder);
    }

    private Backend(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8"));
            System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/api/user_platforms/", this::userPlatforms);
        server.createContext("/api/logs", exchange -> {
            logs.add(body(exchange));
            System.out.println("backend: log " + logs.get(logs.size() - 1));
            answer(exchange, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private void userPlatforms(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/user_platforms/".length());
        String body = body(exchange);
        String token = token(exchange);
        System.out.println("backend: " + exchange.getRequestMethod() + " /api/user_platforms/" + id
                + " token=" + token + " " + body);
        if (token.isEmpty()) {
            answer(exchange, 401, "{\"error\":\"no token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher device = DEVICE.matcher(body);
        if (!device.find()) {
            answer(exchange, 400, "{\"error\":\"no deviceInfoCode\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> held = platforms.computeIfAbsent(id, key -> new ArrayList<>());
        synchronized (held) {
            held.removeIf(platform -> platform.contains(device.group()));
            if ("POST".equals(exchange.getRequestMethod())) {
                held.add(body.substring(0, body.lastIndexOf('}')) + ",\"token\":\"" + token + "\"}");
            }
            answer(exchange, 200, ("{\"id\":\"" + id + "\",\"platforms\":" + held + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring("Bearer ".length());
        }
        Matcher query = TOKEN.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        return query.find() ? query.group(1) : "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
