/*
 * Stand-in for the app's servers, which cannot be had here: the app server (products, claims,
 * call reports, test pushes, pushed pages), the translation service and the image resize service.
 * Plain JDK HTTP server on loopback; the app is pointed at it with -Dineedaflat.server=<base URL>.
 * Listings come from a JSON data file that is read again on every request ("${server}" in it
 * stands for this server's base URL); photos are served from stubs/photos.
 * Start alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=flatserver.FlatServer
 */
package flatserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class FlatServer {
    private static final String APP = "/ineedaflat-server";
    /** The fields each posting endpoint needs. */
    private static final Map<String, String[]> REQUIRED = new LinkedHashMap<>();
    static {
        REQUIRED.put(APP + "/api/postClaim/v2", new String[]{"url", "type"});
        REQUIRED.put(APP + "/api/callReport/v1", new String[]{"phone", "url"});
        REQUIRED.put(APP + "/api/tryNotification/v1", new String[]{"gcmRegId"});
        REQUIRED.put(APP + "/api/pushPage/v2", new String[]{"url", "content"});
    }

    private final HttpServer server;
    private final Path dataFile;
    private final Path photos;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /** What each posting endpoint received, in order: the path and its parameters. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    public FlatServer(int port, Path dataFile, Path photos) throws IOException {
        this.dataFile = dataFile;
        this.photos = photos;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // The resize service fetches photos from this same server, so requests run side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals(APP + "/api/products/")) {
                send(ex, 200, "application/json", products(query).getBytes(StandardCharsets.UTF_8));
            } else if (REQUIRED.containsKey(path) && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String field : REQUIRED.get(path)) {
                    if (form.get(field) == null || form.get(field).isEmpty()) {
                        send(ex, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                form.put("path", path);
                received.add(form);
                System.out.println("FlatServer received " + form);
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/translate")) {
                JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject answer = new JsonObject();
                String text = string(request, "text"), to = string(request, "to");
                if (text == null || text.isEmpty() || to == null || to.isEmpty()) {
                    answer.addProperty("error", "text and target language are needed");
                } else {
                    answer.addProperty("result", "[" + to + "] " + text);
                }
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/img") && "RESIZE".equals(query.get("action"))) {
                send(ex, 200, "image/png", resize(query.get("img"), Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h"))));
            } else if (path.startsWith("/photos/") && Files.isRegularFile(photos.resolve(path.substring(8)))) {
                send(ex, 200, "image/png", Files.readAllBytes(photos.resolve(path.substring(8))));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers a ProductResponse for the section, criteria and time window asked for. */
    private String products(Map<String, String> q) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile).replace("${server}", baseUrl())).getAsJsonObject();
        JsonObject criteria = q.get("query") == null ? new JsonObject() : JsonParser.parseString(q.get("query")).getAsJsonObject();
        boolean paid = q.get("iabOrderId") != null;
        int timeout = data.has("hiddenProductsTimeout") ? data.get("hiddenProductsTimeout").getAsInt() : 0;
        long hiddenAfter = System.currentTimeMillis() - timeout * 60_000L;

        List<JsonObject> items = new ArrayList<>();
        int hidden = 0;
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject p = element.getAsJsonObject();
            long posted = millis(p.get("posted").getAsString());
            if (!String.valueOf(p.get("sectionId").getAsInt()).equals(q.get("sectionId")) || !matches(p, criteria)
                    || q.get("createdBefore") != null && posted >= Long.parseLong(q.get("createdBefore"))
                    || q.get("createdAfterOrExactlyAt") != null && posted < Long.parseLong(q.get("createdAfterOrExactlyAt"))) {
                continue;
            }
            if (!paid && posted > hiddenAfter) {
                hidden++;
            } else {
                items.add(p);
            }
        }
        items.sort((a, b) -> Long.compare(millis(b.get("posted").getAsString()), millis(a.get("posted").getAsString())));
        if (q.get("limit") != null && items.size() > Integer.parseInt(q.get("limit"))) {
            items = items.subList(0, Integer.parseInt(q.get("limit")));
        }

        JsonObject answer = new JsonObject();
        answer.add("items", gson.toJsonTree(items));
        answer.add("urlsToPushOnServer", data.get("urlsToPushOnServer"));
        answer.addProperty("hiddenProductsCount", hidden);
        answer.addProperty("hiddenProductsTimeout", timeout);
        answer.addProperty("notificationsEnabled", paid && "true".equals(q.get("notificationsEnabled")));
        answer.addProperty("allowFreePremium", false);
        answer.add("currentPremiumVersionSku", data.get("currentPremiumVersionSku"));
        answer.add("legacyPremiumVersionSkus", data.get("legacyPremiumVersionSkus"));
        return gson.toJson(answer);
    }

    /** Applies criteria as the criteria widgets write them: $gte, $lte, $in and $geoWithin $polygon. */
    static boolean matches(JsonObject product, JsonObject criteria) {
        for (Map.Entry<String, JsonElement> criterion : criteria.entrySet()) {
            JsonElement value = criterion.getKey().equals("agentImpudence") ? impudence(product) : field(product, criterion.getKey());
            for (Map.Entry<String, JsonElement> op : criterion.getValue().getAsJsonObject().entrySet()) {
                if (value == null || value.isJsonNull()) {
                    return false;
                }
                boolean ok;
                switch (op.getKey()) {
                    case "$gte": ok = value.getAsDouble() >= op.getValue().getAsDouble(); break;
                    case "$lte": ok = value.getAsDouble() <= op.getValue().getAsDouble(); break;
                    case "$in": ok = contains(op.getValue().getAsJsonArray(), value.getAsDouble()); break;
                    case "$geoWithin": ok = inside(op.getValue().getAsJsonObject().getAsJsonArray("$polygon"), value.getAsJsonArray()); break;
                    default: throw new IllegalArgumentException("unknown operator " + op.getKey());
                }
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A listing without an agent is a private one, of impudence 0. */
    private static JsonElement impudence(JsonObject product) {
        JsonElement agent = product.get("agent");
        return agent == null || agent.isJsonNull() ? new JsonPrimitive(0) : agent.getAsJsonObject().get("impudence");
    }

    private static JsonElement field(JsonObject object, String dottedPath) {
        JsonElement current = object;
        for (String name : dottedPath.split("\\.")) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(name);
        }
        return current;
    }

    private static boolean contains(JsonArray values, double value) {
        for (JsonElement v : values) {
            if (v.getAsDouble() == value) {
                return true;
            }
        }
        return false;
    }

    /** Ray casting over [longitude, latitude] points. */
    private static boolean inside(JsonArray polygon, JsonArray point) {
        double x = point.get(0).getAsDouble(), y = point.get(1).getAsDouble();
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double xi = polygon.get(i).getAsJsonArray().get(0).getAsDouble(), yi = polygon.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = polygon.get(j).getAsJsonArray().get(0).getAsDouble(), yj = polygon.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static byte[] resize(String img, int w, int h) throws IOException {
        BufferedImage source;
        try (InputStream in = new URL(img).openStream()) {
            source = ImageIO.read(in);
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }

    /** Dates in the data file are in the app's server format, ISO 8601 with an offset. */
    static long millis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                map.merge(key, value, (a, b) -> a + "," + b);
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/listings.json");
        FlatServer server = new FlatServer(port, data, Paths.get("stubs/photos"));
        System.out.println("FlatServer on " + server.baseUrl() + ", listings from " + data);
    }
}
