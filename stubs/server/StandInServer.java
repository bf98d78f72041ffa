package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's own server (the hosts app.example and poster.example in the code) and for
 * the cloud storage upload host. It cannot be had, so this small HTTP server on 127.0.0.1 serves only
 * the endpoints the app calls, with in-memory state: accounts, posters, favorites, feedback and
 * uploaded files. Starting data may come from a JSON file given at start, with the arrays "users",
 * "posters" and "feedbacks" and the object "latest" (version, updates, url).
 * Run: java -cp ... server.StandInServer [port] [data.json]
 */
public class StandInServer {
    public final List<JsonObject> users = new ArrayList<>();
    public final List<JsonObject> posters = new ArrayList<>();
    public final List<JsonObject> feedbacks = new ArrayList<>();
    public final Map<String, Set<String>> favorites = new HashMap<>();
    public final List<String> helped = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final String uploadToken;
    public JsonObject latest = new JsonObject();
    private final HttpServer http;
    private int nextId = 1;

    public StandInServer(int port, String dataFile) throws IOException {
        if (dataFile != null) {
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (String list : new String[]{"users", "posters", "feedbacks"}) {
                if (!data.has(list)) continue;
                for (JsonElement element : data.getAsJsonArray(list)) {
                    (list.equals("users") ? users : list.equals("posters") ? posters : feedbacks)
                            .add(element.getAsJsonObject());
                }
            }
            if (data.has("latest")) latest = data.getAsJsonObject("latest");
        }
        String policy = "{\"scope\":\"poster\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The cloud storage service's upload token puts, in its middle part, an HMAC-SHA1 of the
        // encoded policy keyed by the account's secret key, in URL-safe Base64. This stub instead
        // puts a hex SHA-1 of the plain policy there, with no key, after the word standin.
        uploadToken = "standin:" + hash(policy.getBytes(StandardCharsets.UTF_8)) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : null);
        System.out.println(server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The token an upload must carry. */
    public String uploadToken() {
        return uploadToken;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring("/files/".length()));
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                upload(exchange, body, contentType);
            } else {
                Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
                if (exchange.getRequestURI().getRawQuery() != null) {
                    params.putAll(form(exchange.getRequestURI().getRawQuery()));
                }
                JsonObject result = api(path, params);
                reply(exchange, result == null ? 404 : 200, (result == null ? failed("unknown api " + path) : result)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, failed(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String path, Map<String, String> p) {
        String device = p.get("device_token");
        switch (path) {
            case "/api/user/login": {
                JsonObject user = find(users, "mobile", p.get("mobile"));
                if (user == null || !user.get("password").getAsString().equals(p.get("password"))) {
                    return failed("手机号或密码错误");
                }
                if (device != null) deviceUsers.put(device, user.get("user_id").getAsString());
                return success("user", publicUser(user));
            }
            case "/api/user/change_password": {
                JsonObject user = find(users, "mobile", p.get("mobile"));
                if (user == null && deviceUsers.containsKey(p.get("mobile"))) {
                    user = find(users, "user_id", deviceUsers.get(p.get("mobile")));
                }
                if (user == null) return failed("用户不存在");
                if (!user.get("password").getAsString().equals(p.get("passwordOri"))) return failed("旧密码错误");
                user.addProperty("password", p.get("passwordNew"));
                return success(null, null);
            }
            case "/api/user/get": {
                JsonObject user = find(users, "user_id", p.get("user_id"));
                return user == null ? failed("用户不存在") : success("user", publicUser(user));
            }
            case "/api/user/update": {
                JsonObject user = find(users, "user_id", p.get("user_id"));
                if (user == null) return failed("用户不存在");
                for (Map.Entry<String, String> entry : p.entrySet()) {
                    if (!entry.getKey().equals("password")) user.addProperty(entry.getKey(), entry.getValue());
                }
                return success("user", publicUser(user));
            }
            case "/api/sys/updates": {
                JsonObject result = success(null, null);
                boolean newer = latest.has("version") && !latest.get("version").getAsString().equals(p.get("version"));
                result.addProperty("update", String.valueOf(newer));
                result.addProperty("updates", latest.has("updates") ? latest.get("updates").getAsString() : "");
                result.addProperty("url", latest.has("url") ? latest.get("url").getAsString() : "");
                return result;
            }
            case "/api/poster/publish": {
                JsonObject shoot = new JsonParser().parse(p.get("poster")).getAsJsonObject();
                JsonObject poster = new JsonObject();
                poster.addProperty("poster_id", "p" + nextId++);
                JsonArray pics = new JsonArray();
                for (String kind : new String[]{"poster_pics", "outside_pics", "inside_pics", "files"}) {
                    if (!shoot.has(kind)) continue;
                    for (JsonElement pic : shoot.getAsJsonArray(kind)) {
                        pics.add(pic.getAsJsonObject().get("file_url"));
                    }
                }
                poster.add("pics", pics);
                for (String field : new String[]{"gps", "location", "shop_name", "position_telephone",
                        "position_name", "device_token", "user_id"}) {
                    if (shoot.has(field)) poster.add(field, shoot.get(field));
                }
                poster.addProperty("status", 1);
                poster.addProperty("created", System.currentTimeMillis());
                posters.add(poster);
                return success("poster_id", poster.get("poster_id"));
            }
            case "/api/poster/search":
            case "/api/poster/get_favorite":
            case "/api/poster/my_posters": {
                String keyword = p.containsKey("keyword") ? p.get("keyword") : "";
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject poster : posters) {
                    String id = poster.get("poster_id").getAsString();
                    boolean match = path.endsWith("search") ? status(poster) == 2 && matches(poster, keyword)
                            : path.endsWith("get_favorite") ? favorites(device).contains(id)
                            : device != null && device.equals(text(poster, "device_token"));
                    if (match) found.add(located(poster, p.get("latitude"), p.get("longitude")));
                }
                found.sort((a, b) -> Double.compare(a.get("dis").getAsDouble(), b.get("dis").getAsDouble()));
                int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
                long size = p.containsKey("pageSize") ? Long.parseLong(p.get("pageSize")) : 20;
                JsonArray array = new JsonArray();
                for (long i = (page - 1) * size; i < found.size() && i < page * size; i++) {
                    array.add(found.get((int) i));
                }
                return success("posters", array);
            }
            case "/api/poster/my_posters_count": {
                int[] counts = new int[4];
                for (JsonObject poster : posters) {
                    if (device != null && device.equals(text(poster, "device_token"))) counts[status(poster)]++;
                }
                JsonObject result = success(null, null);
                result.addProperty("countWait", counts[1]);
                result.addProperty("countPass", counts[2]);
                result.addProperty("countFail", counts[3]);
                return result;
            }
            case "/api/poster/edit_favorite": {
                if ("cancel".equals(p.get("action"))) {
                    favorites(device).remove(p.get("poster_id"));
                } else {
                    favorites(device).add(p.get("poster_id"));
                }
                return success("action", new JsonPrimitive(String.valueOf(p.get("action"))));
            }
            case "/api/poster/add_helped": {
                helped.add(p.get("poster_id") + " " + device);
                return success(null, null);
            }
            case "/api/poster/feedback": {
                JsonObject feedback = new JsonObject();
                feedback.addProperty("device_token", p.get("username"));
                feedback.addProperty("content", p.get("content"));
                feedback.addProperty("poster_id", p.get("poster_id"));
                feedback.addProperty("created", System.currentTimeMillis());
                feedback.addProperty("fromadmin", 0);
                feedback.addProperty("photo", "");
                feedbacks.add(feedback);
                return success(null, null);
            }
            case "/api/poster/get_feedback": {
                JsonArray array = new JsonArray();
                for (int i = feedbacks.size() - 1; i >= 0; i--) {
                    if (p.get("device_token") != null && p.get("device_token").equals(text(feedbacks.get(i), "device_token"))) {
                        array.add(feedbacks.get(i));
                    }
                }
                return success("feedbacks", array);
            }
            default:
                return null;
        }
    }

    /** A form upload of the fields file, key and token; the reply carries the key and the file's hash. */
    private void upload(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if (name.equals("file")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().add("X-Reqid", "standin" + nextId++);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (file == null || !uploadToken.equals(fields.get("token"))) {
            reply(exchange, 401, "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The returned hash is a hex SHA-1 of the file. The storage service instead returns its
        // etag, which for a small file is the URL-safe Base64 of a prefix byte and the SHA-1.
        String hash = hash(file);
        String key = fields.containsKey("key") ? fields.get("key") : hash;
        files.put(key, file);
        reply(exchange, 200, ("{\"key\":\"" + key + "\",\"hash\":\"" + hash + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private Set<String> favorites(String device) {
        if (!favorites.containsKey(device)) favorites.put(device, new LinkedHashSet<String>());
        return favorites.get(device);
    }

    private static boolean matches(JsonObject poster, String keyword) {
        return keyword.isEmpty() || text(poster, "shop_name").contains(keyword)
                || text(poster, "location").contains(keyword) || text(poster, "position_name").contains(keyword);
    }

    private static int status(JsonObject poster) {
        return poster.has("status") ? poster.get("status").getAsInt() : 1;
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    /** A copy of the poster with its distance from the given place: "dis" in metres, "distance" as text. */
    private static JsonObject located(JsonObject poster, String latitude, String longitude) {
        JsonObject copy = poster.deepCopy();
        double dis = 0;
        if (latitude != null && longitude != null && poster.has("gps")) {
            JsonArray gps = poster.getAsJsonArray("gps");
            double lat1 = Math.toRadians(Double.parseDouble(latitude));
            double lat2 = Math.toRadians(gps.get(1).getAsDouble());
            double dLon = Math.toRadians(gps.get(0).getAsDouble() - Double.parseDouble(longitude));
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            dis = 6371000 * 2 * Math.asin(Math.sqrt(a));
        }
        copy.addProperty("dis", Math.round(dis));
        copy.addProperty("distance", dis < 1000 ? Math.round(dis) + "m" : String.format("%.1fkm", dis / 1000));
        return copy;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static JsonObject find(List<JsonObject> list, String field, String value) {
        for (JsonObject object : list) {
            if (value != null && value.equals(text(object, field))) return object;
        }
        return null;
    }

    private static JsonObject success(String field, JsonElement value) {
        JsonObject result = new JsonObject();
        result.addProperty("status", "success");
        if (field != null) result.add(field, value);
        return result;
    }

    private static JsonObject failed(String errorMsg) {
        JsonObject result = new JsonObject();
        result.addProperty("status", "failed");
        result.addProperty("errorMsg", errorMsg);
        return result;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
