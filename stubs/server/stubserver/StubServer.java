/*
 * Stand-in for the app's server, run on this machine: reads its accounts, apps and content from a
 * data file (data.json beside it) on every request, so that an edit is seen at once, and serves the
 * files of files/. Tokens live in memory. Run: java stubserver.StubServer [port] [data file] [files folder].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final String[] TABLES = { "SectionContainer", "AppSettings", "Home", "Gallery", "Item" };
    private final Path data;
    private final Path files;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private StubServer(Path data, Path files) {
        this.data = data;
        this.files = files;
    }

    public static HttpServer start(int port, Path data, Path files) throws IOException {
        StubServer stub = new StubServer(data, files);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/server/data.json"), Path.of(args.length > 2 ? args[2] : "stubs/server/files"));
        System.out.println("Stub server on http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject db = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replaceFirst("(?i)^bearer ", ""));
            String[] parts = path.split("/");
            String last = parts[parts.length - 1];
            JsonObject app = db.getAsJsonObject("apps").getAsJsonObject(last);

            if (path.equals("/token")) {
                // Like a real token endpoint, it reads the credentials of a form body alone.
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-type"));
                Map<String, String> form = form(type.startsWith("application/x-www-form-urlencoded") ? body : "");
                JsonObject account = account(db, form.get("username"));
                if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
                    send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The user name or password is incorrect.\"}");
                } else if (!account.get("confirmed").getAsBoolean()) {
                    send(ex, 403, message(1, "Please confirm your email address: use the link that we sent when you registered."));
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, form.get("username"));
                    JsonObject answer = new JsonObject();
                    answer.addProperty("access_token", token);
                    answer.addProperty("token_type", "bearer");
                    answer.addProperty(".issued", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
                    send(ex, 200, answer.toString());
                }
            } else if (path.equals("/api/v1.1/access/resendregistrationconfirmationemail")) {
                JsonObject account = account(db, JsonParser.parseString(body).getAsJsonObject().get("email").getAsString());
                if (account != null && !account.get("confirmed").getAsBoolean()) {
                    send(ex, 200, message(0, "The confirmation email was sent again."));
                } else {
                    send(ex, 400, message(0, "No unconfirmed account has that email address."));
                }
            } else if (path.startsWith("/api/tabu/AppVersion/") && app != null) {
                send(ex, 200, versions(app).toString());
            } else if (path.startsWith("/services/feeds/photos_public.gne")) {
                JsonObject feed = new JsonObject();
                // Only the id parameter is read, and the answer is always a bare JSON object
                // holding just items. Flickr's public feed answers in its default feed XML unless
                // format=json is asked for. Even then it wraps the JSON in a jsonFlickrFeed
                // callback unless nojsoncallback=1 is given, and it also carries the feed's title,
                // link and modified fields.
                String id = form(ex.getRequestURI().getRawQuery()).get("id");
                JsonElement photos = db.getAsJsonObject("flickr").get(id);
                feed.add("items", photos == null ? new JsonArray() : photos);
                send(ex, 200, feed.toString());
            } else if (path.startsWith("/files/") && Files.isRegularFile(files.resolve(last))) {
                ex.sendResponseHeaders(200, Files.size(files.resolve(last)));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(files.resolve(last), out);
                }
            } else if (user == null && path.startsWith("/api/")) {
                send(ex, 401, message(0, "Authorization has been denied for this request."));
            } else if (path.equals("/api/v1.1/access/master")) {
                JsonArray appInfos = new JsonArray();
                for (JsonElement guid : account(db, user).getAsJsonArray("apps")) {
                    JsonObject source = db.getAsJsonObject("apps").getAsJsonObject(guid.getAsString());
                    JsonObject info = new JsonObject();
                    info.add("appGuid", guid);
                    for (String field : new String[] { "appName", "key", "iv" }) {
                        info.add(field, source.get(field));
                    }
                    appInfos.add(info);
                }
                JsonObject answer = new JsonObject();
                answer.add("appInfos", appInfos);
                send(ex, 200, answer.toString());
            } else if (path.startsWith("/api/tabu/App/") && app != null) {
                send(ex, 200, content(last, app).toString());
            } else if (path.startsWith("/api/tabu/Feedback/") && app != null) {
                JsonElement text = JsonParser.parseString(body).getAsJsonObject().get("message");
                if (text == null || text.getAsString().trim().isEmpty()) {
                    send(ex, 400, message(0, "Please write a message before sending it."));
                } else {
                    System.out.println("Feedback for " + app.get("appName").getAsString() + " from " + user + ": " + text.getAsString());
                    send(ex, 200, message(0, "Thank you for your feedback."));
                }
            } else {
                send(ex, 404, message(0, "No HTTP resource was found that matches the request URI."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, message(0, e.toString()));
        }
    }

    private static JsonObject account(JsonObject db, String username) {
        for (JsonElement account : db.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(String.valueOf(username))) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject versions(JsonObject app) {
        JsonObject versions = new JsonObject();
        versions.add("appVersion", app.get("appVersion"));
        versions.add("encryptVersion", app.get("encryptVersion"));
        return versions;
    }

    /** The app's tables, each row with its AppID where the table has one, tabText and googleAnalytics encrypted. */
    private static JsonObject content(String guid, JsonObject app) throws Exception {
        JsonObject content = versions(app);
        for (String table : TABLES) {
            JsonArray rows = app.getAsJsonArray(table).deepCopy();
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                if (!row.has("SectionContainerID")) {
                    row.addProperty("AppID", guid);
                }
                for (String field : new String[] { "tabText", "googleAnalytics" }) {
                    if (row.has(field)) {
                        row.addProperty(field, encrypt(app, row.get(field).getAsString()));
                    }
                }
            }
            content.add(table, rows);
        }
        return content;
    }

    private static String encrypt(JsonObject app, String text) throws Exception {
        Base64.Decoder base64 = Base64.getDecoder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(base64.decode(app.get("key").getAsString()), "AES"),
                new IvParameterSpec(base64.decode(app.get("iv").getAsString())));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : String.valueOf(body).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String message(int statusCode, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("StatusCode", statusCode);
        answer.addProperty("Message", message);
        return answer.toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
