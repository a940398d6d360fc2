// Stand-in for the app's servers (feeds, places, IP location, push, stats, news sites): one HTTPS server on 127.0.0.1:443 answering every host from stubs/data/news.json.
package newsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer {
    public static final String PASSWORD = "newsstub";
    // POST bodies as "https://host/path body"; kept in the system properties so every class loader (Robolectric sandboxes) shares one list.
    @SuppressWarnings("unchecked")
    public static final List<String> POSTS = (List<String>) System.getProperties().computeIfAbsent("newsserver.posts", k -> new CopyOnWriteArrayList<String>());
    static HttpsServer server;
    static JsonObject data;
    static final Map<String, byte[]> images = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        Path dir = Path.of(System.getProperty("newsserver.data", "stubs/data"));
        data = JsonParser.parseString(Files.readString(dir.resolve("news.json"))).getAsJsonObject();
        for (JsonElement f : data.getAsJsonArray("feeds")) {
            BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
            // Instead of real article photos, each feed's site serves one 80 by 60 PNG filled with
            // the feed's colour, whatever image name follows /img/.
            Arrays.fill(((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData(), Color.decode(str(f, "color")).getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            images.put(str(f, "site"), png.toByteArray());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        Provider conscrypt = Security.getProvider("Conscrypt"); // Robolectric puts Conscrypt first: the JDK's TLS classes must start up without it
        Security.removeProvider("Conscrypt");
        try { ssl.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1); }
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return; // already served, e.g. by this class in another Robolectric sandbox
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", NewsServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""), path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null)
            for (String p : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        Object body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if (Arrays.asList(System.getProperty("newsserver.down", "").split(",")).contains(host)) {
                code = 503; // hosts listed in newsserver.down (comma separated) fail every request
                body = "down";
            } else if ("POST".equals(ex.getRequestMethod())) {
                String entry = "https://" + host + path + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8);
                // Whatever the host or path, a POST is only recorded, and appended to the file
                // named by newsserver.log when that is set; every POST gets the same {"ok":true}
                // answer.
                POSTS.add(entry);
                if (System.getProperty("newsserver.log") != null)
                    Files.writeString(Path.of(System.getProperty("newsserver.log")), entry + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                body = "{\"ok\":true}";
            } else if (path.equals("/n") || path.equals("/pa") || path.equals("/f")) {
                body = articles(feeds(q, 0), path.equals("/pa"));
            } else if (path.equals("/nf")) {
                // Nearby feeds: within mx metres, default 20000 (the app's default nearby radius), nearest first.
                JsonArray names = new JsonArray();
                feeds(q, 20000).forEach(f -> names.add(str(f, "name")));
                body = names;
            } else if (path.equals("/api/place")) {
                body = places(q);
            } else if (path.equals("/api/rev")) {
                // No geolocation lookup happens: the position is read from the data's rev table
                // under the client's address, so an address not listed, or newsserver.rev=unknown,
                // gives ok false.
                JsonArray ll = "unknown".equals(System.getProperty("newsserver.rev")) ? null : (JsonArray) data.getAsJsonObject("rev").get(ex.getRemoteAddress().getAddress().getHostAddress());
                body = ll == null ? "{\"ok\":false}" : "{\"ok\":true,\"lat\":" + ll.get(0) + ",\"lon\":" + ll.get(1) + "}";
            } else if (path.startsWith("/img/") && images.containsKey(host)) {
                type = "image/png";
                body = images.get(host);
            } else {
                type = "text/html; charset=utf-8";
                body = page(host, path);
                if (body == null) { code = 404; body = "<html><body>Not found</body></html>"; }
            }
        } catch (RuntimeException e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String str(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null ? null : e.getAsString();
    }

    static double metres(Map<String, String> q, JsonElement o) {
        double la1 = Math.toRadians(Double.parseDouble(q.get("lat"))), la2 = Math.toRadians(o.getAsJsonObject().get("lat").getAsDouble());
        double dlo = Math.toRadians(o.getAsJsonObject().get("lon").getAsDouble() - Double.parseDouble(q.get("lon")));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // The feed named f, or the feeds at distance <= mx (default defMx) and > mn when given, nearest first.
    static List<JsonElement> feeds(Map<String, String> q, double defMx) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement f : data.getAsJsonArray("feeds"))
            if (q.containsKey("f") ? str(f, "name").equals(q.get("f")) : metres(q, f) <= (q.containsKey("mx") ? Double.parseDouble(q.get("mx")) : defMx)
                    && (!q.containsKey("mn") || metres(q, f) > Double.parseDouble(q.get("mn"))))
                out.add(f);
        if (!q.containsKey("f")) out.sort(Comparator.comparingDouble(f -> metres(q, f)));
        return out;
    }

    static JsonArray articles(List<JsonElement> feeds, boolean score) {
        long now = System.currentTimeMillis() / 1000;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement f : feeds)
            for (JsonElement a : f.getAsJsonObject().getAsJsonArray("articles")) {
                String age = str(a, "age");
                // Articles carry an age, not a date: "2h" becomes 2 × 3600 = 7200 s, and the date
                // is now minus that, so dates move with the clock instead of staying fixed as in a
                // real feed; a suffix other than m or h counts as days.
                long n = Long.parseLong(age.substring(0, age.length() - 1)) * (age.endsWith("m") ? 60 : age.endsWith("h") ? 3600 : 86400);
                JsonObject o = new JsonObject();
                o.addProperty("title", str(a, "title"));
                o.addProperty("link", "https://" + str(f, "site") + str(a, "path"));
                o.addProperty("newsfeed", str(f, "name"));
                o.addProperty("nfname", str(f, "name"));
                o.addProperty("date", now - n);
                if (a.getAsJsonObject().has("img")) o.addProperty("img", "https://" + str(f, "site") + "/img/" + str(a, "img"));
                if (score) o.addProperty("score", a.getAsJsonObject().get("score").getAsInt());
                out.add(o);
            }
        out.sort(Comparator.comparingLong(o -> -o.get("date").getAsLong()));
        JsonArray arr = new JsonArray();
        out.forEach(arr::add);
        return arr;
    }

    // Places whose name contains the name asked (any case), in the request's language when the place has one; nearest first when lat/lon are given.
    static JsonArray places(Map<String, String> q) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement p : data.getAsJsonArray("places"))
            if (str(p, "name").toLowerCase().contains(q.get("name").toLowerCase()) && (str(p, "lang") == null || str(p, "lang").equals(q.get("lang"))))
                found.add(p);
        if (q.containsKey("lat")) found.sort(Comparator.comparingDouble(p -> metres(q, p)));
        JsonArray arr = new JsonArray();
        for (JsonElement p : found) {
            JsonObject o = new JsonObject();
            JsonArray coords = new JsonArray();
            coords.add(p.getAsJsonObject().get("lat"));
            coords.add(p.getAsJsonObject().get("lon"));
            o.add("coords", coords);
            for (String k : new String[]{"name", "country", "admin", "countryname"})
                if (str(p, k) != null) o.addProperty(k, str(p, k));
            arr.add(o);
        }
        return arr;
    }

    // Article pages: "page" amp links an AMP copy at path/amp, m a handheld and w a max-width alternate at path/m.
    static String page(String host, String path) {
        for (JsonElement f : data.getAsJsonArray("feeds"))
            for (JsonElement a : host.equals(str(f, "site")) ? f.getAsJsonObject().getAsJsonArray("articles") : new JsonArray()) {
                String base = "https://" + host + str(a, "path"), v = str(a, "page"), title = str(a, "title");
                if (path.equals(str(a, "path"))) {
                    String link = v == null ? "" : v.equals("amp") ? "<link rel=\"amphtml\" href=\"" + base + "/amp\">"
                            : "<link rel=\"alternate\" media=\"" + (v.equals("m") ? "handheld" : "only screen and (max-width: 640px)") + "\" href=\"" + base + "/m\">";
                    return "<html><head><title>" + title + "</title>" + link + "</head><body><h1>" + title + "</h1><p>" + str(f, "name") + ": full page</p></body></html>";
                }
                if (v != null && path.equals(str(a, "path") + (v.equals("amp") ? "/amp" : "/m")))
                    return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + str(f, "name") + ": " + (v.equals("amp") ? "AMP" : "mobile") + " page</p></body></html>";
            }
        return null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("NewsServer on https://127.0.0.1:443 (data " + System.getProperty("newsserver.data", "stubs/data") + ")");
    }
}
