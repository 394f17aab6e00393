/*
 * Stand-in for the app's API server, which can't be had here. A small working replacement written
 * from the app's ApiService: it serves the articles of articles.json beside it, hands out login
 * tokens, keeps My List per token, comments pending approval and playback logs, and serves each
 * article's HLS playlists. Its second listener serves the articles' images over HTTPS, each the
 * placeholder.png beside it, with the self-signed certificate of images.p12. Started in-process on 127.0.0.1 by the tests and by the README's start
 * command. See README.
 */
package org.fenvotra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiServer {

    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final HttpServer server;
    /**
     * The images' listener, apart from the API's: the JDK's servers run their exchanges on one
     * dispatcher thread, where a TLS hello would stall every later API call.
     */
    private final HttpsServer images;
    private final List<JsonObject> articles = new ArrayList<>();
    private final byte[] placeholder;
    /**
     * The tokens handed out, one a login.
     */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Set<Integer>>> lists = new ConcurrentHashMap<>();
    /**
     * Posted comments awaiting approval; they are not listed until approved.
     */
    public final List<Map<String, String>> pendingComments = new ArrayList<>();
    /**
     * Log records by key, each the events filed under it, as "event@position".
     */
    public final Map<String, List<String>> logs = new ConcurrentHashMap<>();

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("articles.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("Articles")) articles.add(e.getAsJsonObject());
        }
        try (InputStream in = ApiServer.class.getResourceAsStream("placeholder.png")) {
            placeholder = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        images = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            images.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        images.createContext("/", this::image);
    }

    public ApiServer start() {
        server.start();
        images.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        images.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String imagesUrl() {
        return "https://127.0.0.1:" + images.getAddress().getPort();
    }

    static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ApiServer.class.getResourceAsStream("images.p12")) {
            store.load(in, KEY_STORE_PASSWORD);
        }
        return store;
    }

    /**
     * Makes HTTPS connections trust the images' certificate, as a device would that holds it.
     */
    public static void trustImages() {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/hls/")) {
                playlist(exchange, path);
            } else if (path.equals("/api/login")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject body = new JsonObject();
                body.addProperty("Token", token);
                send(exchange, 200, body);
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                if (token == null || !tokens.contains(token)) {
                    send(exchange, 401, error("Not logged in"));
                } else {
                    api(exchange, path, params, token);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    void api(HttpExchange exchange, String path, Map<String, String> params, String token) throws IOException {
        int id = params.containsKey("id") ? Integer.parseInt(params.get("id")) : 0;
        List<JsonObject> found = new ArrayList<>();
        switch (path) {
            case "/api/home":
                for (JsonObject a : articles) if (flag(a, "Home")) found.add(a);
                break;
            case "/api/channels":
                for (JsonObject a : articles) if (flag(a, "Channel")) found.add(a);
                break;
            case "/api/children":
                article(id);
                found.addAll(children(id));
                break;
            case "/api/related":
                int parent = parent(article(id));
                for (JsonObject a : parent != 0 ? children(parent) : articles) {
                    if (a.get("Id").getAsInt() != id && !flag(a, "Channel") && children(a.get("Id").getAsInt()).isEmpty()) found.add(a);
                }
                break;
            case "/api/search":
                String query = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                for (JsonObject a : articles) {
                    for (String field : new String[]{"Title", "Subtitle", "Author", "Synopsis"}) {
                        if (!query.isEmpty() && a.has(field) && a.get(field).getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                            found.add(a);
                            break;
                        }
                    }
                }
                break;
            case "/api/list":
                for (int member : list(token, params)) found.add(article(member));
                break;
            case "/api/next":
                List<JsonObject> siblings = children(parent(article(id)));
                JsonObject next = new JsonObject();
                next.add("Video", JsonNull.INSTANCE);
                for (int i = 0; i + 1 < siblings.size(); i++) {
                    if (siblings.get(i).get("Id").getAsInt() == id) next.add("Video", out(siblings.get(i + 1)));
                }
                send(exchange, 200, next);
                return;
            case "/api/list/contains":
                article(id);
                JsonObject contains = new JsonObject();
                contains.addProperty("Contains", list(token, params).contains(id));
                send(exchange, 200, contains);
                return;
            case "/api/list/add":
                article(id);
                list(token, params).add(id);
                send(exchange, 200, status("ok"));
                return;
            case "/api/list/remove":
                list(token, params).remove(id);
                send(exchange, 200, status("ok"));
                return;
            case "/api/comments":
                comments(exchange, article(id), params);
                return;
            case "/api/log":
                log(exchange, article(id), params);
                return;
            default:
                send(exchange, 404, error("No such call: " + path));
                return;
        }
        JsonArray videos = new JsonArray();
        for (JsonObject a : found) videos.add(out(a));
        JsonObject body = new JsonObject();
        body.add("Videos", videos);
        send(exchange, 200, body);
    }

    /**
     * The token's list named by the "name" parameter.
     */
    Set<Integer> list(String token, Map<String, String> params) {
        return lists.computeIfAbsent(token, t -> new ConcurrentHashMap<>())
                .computeIfAbsent(params.getOrDefault("name", ""), n -> new LinkedHashSet<>());
    }

    void comments(HttpExchange exchange, JsonObject article, Map<String, String> params) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            JsonObject body = new JsonObject();
            body.add("Comments", article.has("Comments") ? article.get("Comments") : new JsonArray());
            send(exchange, 200, body);
            return;
        }
        for (String field : new String[]{"name", "email", "body"}) {
            if (params.getOrDefault(field, "").trim().isEmpty()) {
                send(exchange, 400, error("Missing " + field));
                return;
            }
        }
        synchronized (pendingComments) {
            pendingComments.add(params);
        }
        send(exchange, 200, status("pending"));
    }

    void log(HttpExchange exchange, JsonObject article, Map<String, String> params) throws IOException {
        String key = params.get("logPk");
        String event = params.get("event") + "@" + params.get("position");
        if (key == null && "Play".equals(params.get("event"))) {
            key = UUID.randomUUID().toString();
            logs.put(key, new ArrayList<>());
        }
        if (key == null || !logs.containsKey(key)) {
            send(exchange, 404, error("No log record"));
            return;
        }
        logs.get(key).add(event);
        JsonObject body = new JsonObject();
        body.addProperty("LogPk", key);
        send(exchange, 200, body);
    }

    /**
     * The placeholder for /thumbnails/{id}/{small|large}.png and, where the article has one,
     * /ads/{id}/{image|banner}.png; asks for no token.
     */
    void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject article = null;
        try {
            if (parts.length == 4 && parts[2].matches("\\d{1,9}")) article = article(Integer.parseInt(parts[2]));
        } catch (IllegalArgumentException e) {
            // No such article: 404 below.
        }
        boolean found = article != null && (parts[1].equals("thumbnails") && parts[3].matches("(small|large)\\.png")
                || parts[1].equals("ads") && (parts[3].equals("image.png") && flag(article, "AdImage")
                || parts[3].equals("banner.png") && flag(article, "AdBanner")));
        if (!found) {
            send(exchange, 404, error("No such image"));
            return;
        }
        send(exchange, 200, "image/png", placeholder);
    }

    /**
     * A master playlist for /hls/{id}/{hd|sd}.m3u8, and the media playlist it names.
     */
    void playlist(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        article(Integer.parseInt(parts[2]));
        String text;
        if (parts.length == 4 && parts[3].matches("(hd|sd)\\.m3u8")) {
            boolean hd = parts[3].startsWith("hd");
            text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + (hd ? 2500000 : 600000)
                    + ",RESOLUTION=" + (hd ? "1280x720" : "640x360") + ",CODECS=\"avc1.4d401f,mp4a.40.2\"\n"
                    + parts[3].substring(0, 2) + "/media.m3u8\n";
        } else if (parts.length == 5 && parts[4].equals("media.m3u8")) {
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 6; i++) media.append("#EXTINF:10.0,\nsegment").append(i).append(".ts\n");
            text = media.append("#EXT-X-ENDLIST\n").toString();
        } else {
            send(exchange, 404, error("No such stream"));
            return;
        }
        send(exchange, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The article as the app reads it: addresses on this server's listeners, child counts and
     * broadcast times computed now.
     */
    JsonObject out(JsonObject a) {
        JsonObject o = new JsonObject();
        int id = a.get("Id").getAsInt();
        for (String key : new String[]{"Id", "Title", "Subtitle", "Author", "Synopsis", "Duration", "MoreInProgramTitle", "Publisher",
                "AdText", "BroadcastType", "BroadcastTitle", "BroadcastAuthor"}) {
            if (a.has(key)) o.add(key, a.get(key));
        }
        for (String key : new String[]{"AdTextLinkUrl", "AdLinkUrl", "AdBannerLinkUrl"}) {
            if (a.has(key)) o.addProperty(key, url() + a.get(key).getAsString());
        }
        o.addProperty("ThumbnailSmall", imagesUrl() + "/thumbnails/" + id + "/small.png");
        o.addProperty("ThumbnailLarge", imagesUrl() + "/thumbnails/" + id + "/large.png");
        if (flag(a, "AdImage")) o.addProperty("AdImageUrl", imagesUrl() + "/ads/" + id + "/image.png");
        if (flag(a, "AdBanner")) o.addProperty("AdBannerImageUrl", imagesUrl() + "/ads/" + id + "/banner.png");
        int count = children(id).size();
        if (count > 0 || flag(a, "Channel")) {
            o.addProperty("NumberOfChildren", String.valueOf(count));
            return o;
        }
        String stream = url() + "/hls/" + id + "/";
        boolean broadcast = a.has("BroadcastType");
        o.addProperty(broadcast ? "BroadcastVideoUrlHD" : "VideoUrlHD", stream + "hd.m3u8");
        o.addProperty(broadcast ? "BroadcastVideoUrlSD" : "VideoUrlSD", stream + "sd.m3u8");
        if (broadcast) {
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            Instant start = now.plus(a.get("StartsInMinutes").getAsLong(), ChronoUnit.MINUTES);
            o.addProperty("BroadcastStartDate", start.toString());
            o.addProperty("BroadcastEndDate", start.plus(a.get("LastsMinutes").getAsLong(), ChronoUnit.MINUTES).toString());
            o.addProperty("BroadcastCurrentTime", now.toString());
        }
        return o;
    }

    JsonObject article(int id) {
        for (JsonObject a : articles) if (a.get("Id").getAsInt() == id) return a;
        throw new IllegalArgumentException("No article " + id);
    }

    List<JsonObject> children(int id) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject a : articles) if (id != 0 && parent(a) == id) children.add(a);
        return children;
    }

    static int parent(JsonObject a) {
        return a.has("Parent") ? a.get("Parent").getAsInt() : 0;
    }

    static boolean flag(JsonObject a, String key) {
        return a.has(key) && a.get(key).getAsBoolean();
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Error", message);
        return o;
    }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        return o;
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
