/*
 * Stand-in for the backend servers that can't be had here (the rewards backend, its notice and YouTube task endpoints): a small HTTP
 * server on this machine, answering from the data files in stubs/data. The start runs it and
 * points the setting backend.url at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.torvito.sdk.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Integer> timestamps = new HashMap<>();
    private int nextTask;

    public BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give backend.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body;
        String type = "application/json";
        if (path.contains("sdk_notice")) {
            body = notice(exchange, form).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/task/")) {
            body = task(form).getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A key listed in app_keys.txt gets credential success with gigs enabled. */
    private String notice(HttpExchange exchange, Map<String, String> form) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("App-Key");
        List<String> keys = Files.readAllLines(new File(dataDir, "app_keys.txt").toPath());
        if (appKey == null || !keys.contains(appKey) || form.get("sub_pubid") == null) {
            return "{\"credential\":{\"success\":false,\"msg\":\"Unknown app key: " + appKey + "\"},"
                    + "\"enable\":{\"enable_gigs\":false},\"is_police\":false}";
        }
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        return "{\"credential\":{\"app_key\":\"" + appKey + "\",\"success\":true,\"msg\":\"\"},"
                + "\"enable\":{\"enable_gigs\":true},\"is_police\":false}";
    }

    /**
     * op=get_video hands out the next video of videos.txt under a new task id, remembering the
     * timestamp it gave; op=watched checks hsh against that task's id and timestamp first.
     */
    private synchronized String task(Map<String, String> form) throws IOException {
        if ("watched".equals(form.get("op"))) {
            Integer ts = timestamps.remove(form.get("tid"));
            if (ts == null || !Utils.javaEncrypt(form.get("tid") + "," + ts).equals(form.get("hsh"))) {
                return "{\"success\":false}";
            }
        } else if (!"get_video".equals(form.get("op"))) {
            return "{\"success\":false}";
        }
        List<String> videos = Files.readAllLines(new File(dataDir, "videos.txt").toPath());
        String[] video = videos.get(nextTask % videos.size()).split(" ");
        String tid = String.valueOf(++nextTask);
        int ts = (int) (System.currentTimeMillis() / 1000);
        timestamps.put(tid, ts);
        return "{\"success\":true,\"gid\":\"" + tid + "\",\"ts\":" + ts
                + ",\"video_info\":{\"id\":\"" + video[0] + "\",\"min_watch_time\":" + video[1] + "}}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
