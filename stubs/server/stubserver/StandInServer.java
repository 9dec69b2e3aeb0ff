// Stand-in for the app's web server (app/config.php, app/functions.php, app/search.php, photos/, sites/): in-memory store seeded from seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests start it on 127.0.0.1 with an ephemeral port and point the app's "baseUrl" setting at
 * {@link #baseUrl()}. All requests run under the server's lock, so the store needs no other
 * synchronisation; tests read it through the accessors below.
 */
public class StandInServer {

    // Keys of the stored records; the store is plain JSON so replies are built from it directly.
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, JSONObject> recipes = new LinkedHashMap<>();
    final Map<String, JSONObject> cookbooks = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    JSONObject seed;
    JSONObject configuration;
    JSONObject configItems;
    int nextId = 1000;
    String base;

    private final Functions functions = new Functions(this);
    private final String seedFile;
    private HttpServer http;
    private ExecutorService executor;

    private final int port;

    public StandInServer() {
        this(0);
    }

    private StandInServer(int port) {
        this.port = port;
        this.seedFile = System.getProperty("standin.seed", "stubs/server/seed.json");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Stand-in server on " + server.baseUrl());
    }

    /** Binds 127.0.0.1 (port 0 = ephemeral), then loads the seed with the real base URL in it. */
    public void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            load(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8).replace("{base}", base));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seedFile, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** "http://127.0.0.1:PORT/", what the app's baseUrl setting takes. */
    public String baseUrl() {
        return base;
    }

    // ---- accessors for tests (live objects: read them, or change limits and ads in configuration()) ----

    /** The account with this username or e-mail (case-insensitive), deleted ones included; null if none. */
    public synchronized JSONObject account(String usernameOrEmail) {
        for (JSONObject a : accounts.values()) {
            if (usernameOrEmail.equalsIgnoreCase(a.optString("username")) || usernameOrEmail.equalsIgnoreCase(a.optString("email"))) {
                return a;
            }
        }
        return null;
    }

    /** The account with this user id ("user" in the app's keychain); null if none. */
    public synchronized JSONObject accountById(String userId) {
        return accounts.get(userId);
    }

    /** The recipes the user owns, in creation order. */
    public synchronized List<JSONObject> recipes(String userId) {
        return owned(recipes, userId);
    }

    /** The recipe with this objectID, whoever owns it; null if none. */
    public synchronized JSONObject recipe(String objectId) {
        return recipes.get(objectId);
    }

    /** The cookbooks the user owns, in creation order; "recipes" holds their objectIDs. */
    public synchronized List<JSONObject> cookbooks(String userId) {
        return owned(cookbooks, userId);
    }

    /** The stored upload of a photo (JPEG bytes as the app sent them), or null. */
    public synchronized byte[] photo(String storageId) {
        return photos.get(storageId);
    }

    /** getConfiguration's common values (cookbooksLimit, recipesLimit, showAds, ads, ...). */
    public JSONObject configuration() {
        return configuration;
    }

    /** config.php's items; a "minimumVersion" above the app's answers status unsupportedVersion. */
    public JSONObject configItems() {
        return configItems;
    }

    /** The fields of the last functions.php call of this function (user and password included), or null. */
    public synchronized Map<String, String> lastRequest(String function) {
        return lastRequests.get(function);
    }

    /** Billing stand-in: nobody is ever paid unless a test says so here. */
    public synchronized void setPaid(String userId, boolean paid) throws JSONException {
        accounts.get(userId).put("paid", paid).put("renewal", paid);
    }

    /** Queues a message for checkForNotifications, e.g. a cookbook (kookboekId may be null). */
    public synchronized void addNotification(String userId, String title, String message, String kookboekId) throws JSONException {
        accounts.get(userId).getJSONArray("notifications").put(new JSONObject().put("title", title).put("message", message).put("kookboekId", kookboekId));
    }

    private static List<JSONObject> owned(Map<String, JSONObject> map, String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : map.values()) {
            if (userId.equals(o.optString("userId"))) {
                list.add(o);
            }
        }
        return list;
    }

    // ---- seed ----

    private void load(String text) throws JSONException {
        seed = new JSONObject(text);
        configuration = seed.getJSONObject("configuration");
        configItems = seed.getJSONObject("configItems");
        JSONArray users = seed.getJSONArray("accounts");
        for (int i = 0; i < users.length(); i++) {
            JSONObject a = users.getJSONObject(i);
            String md5 = (String) a.remove("md5");
            functions.newAccount(a.getString("user"), a.optString("username"), a.optString("email"), md5, a);
        }
        JSONArray list = seed.getJSONArray("recipes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            Object color = r.remove("photo");
            functions.seedRecipe(r);
            if (color != null) {
                String sid = "seed" + r.getString("objectID");
                photos.put(sid, Images.solid((String) color, 800, 600));
                r.getJSONArray("images").put(Functions.imageEntry(sid, "1"));
            }
            recipes.put(r.getString("objectID"), r);
        }
        list = seed.getJSONArray("cookbooks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            Object color = c.remove("photo");
            if (color != null) {
                photos.put("seedkb" + c.getString("id"), Images.solid((String) color, 1024, 768));
                c.put("photo", "seedkb" + c.getString("id"));
            }
            cookbooks.put(c.getString("id"), c);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            Matcher photo = Pattern.compile("/photos/([^/]+)/(\\d+)x(\\d+)/image\\.jpg").matcher(path);
            byte[] body;
            String type = "text/xml; charset=UTF-8";
            synchronized (this) {
                if (path.equals("/app/functions.php")) {
                    String fn = p.getOrDefault("function", "");
                    lastRequests.put(fn, p);
                    body = functions.call(fn, p).toString().getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=UTF-8";
                } else if (path.equals("/app/config.php")) {
                    body = xml("item", config(p));
                } else if (path.equals("/app/search.php")) {
                    body = xml("object", functions.search(p));
                } else if (photo.matches()) {
                    byte[] stored = photos.get(photo.group(1));
                    body = stored == null ? null : Images.scaled(stored, Integer.parseInt(photo.group(2)), Integer.parseInt(photo.group(3)));
                    type = "image/jpeg";
                } else if (path.startsWith("/sites/") && path.endsWith(".jpg")) {
                    // Any .jpg path under /sites/ gets a generated 800x600 one-colour JPEG, not a
                    // stored picture, whether or not the seed has a page for that site; the colour
                    // comes from the low 24 bits of the path's hash, so the same path always gets
                    // the same colour.
                    body = Images.solid(String.format("#%06x", path.hashCode() & 0xffffff), 800, 600);
                    type = "image/jpeg";
                } else {
                    String html = page(path, p);
                    body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=UTF-8";
                }
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Query string and body (urlencoded or multipart) fields, UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        urlencoded(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && boundary.find()) {
            String body = buf.toString(StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    String value = part.substring(split + 4).replaceFirst("\r\n$", "");
                    p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            urlencoded(buf.toString(StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void urlencoded(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private List<JSONObject> config(Map<String, String> p) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        boolean old = compareVersions(p.getOrDefault("version", "0"), configItems.optString("minimumVersion", "0")) < 0;
        items.add(new JSONObject().put("name", "status").put("value", old ? "unsupportedVersion" : "ok"));
        String device = p.get("deviceID");
        items.add(new JSONObject().put("name", "deviceID").put("value", device != null && !device.isEmpty() ? device : "dev" + (nextId++)));
        for (Iterator<String> it = configItems.keys(); it.hasNext(); ) {
            String k = it.next();
            items.add(new JSONObject().put("name", k).put("value", configItems.get(k)));
        }
        return items;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** The seed's HTML pages under sites/, the payment page and the calendar link's recipe page. */
    private String page(String path, Map<String, String> p) {
        if (path.startsWith("/sites/")) {
            return seed.optJSONObject("pages").optString(path.substring("/sites/".length()), null);
        } else if (path.equals("/app/payment.php")) {
            return "<html><body><h1>Abonnement</h1><p>Dit is de betaalpagina van de stand-in: betalen kan hier niet.</p></body></html>";
        } else if (path.equals("/app/recept.php")) {
            JSONObject r = recipes.get(p.getOrDefault("id", ""));
            return r == null ? null : "<html><body><h1>" + escape(r.optString("naam")) + "</h1></body></html>";
        }
        return null;
    }

    /** The XML reply: one element per map, each field a child; nested objects nest, arrays repeat their tag. */
    static byte[] xml(String element, List<JSONObject> list) throws JSONException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        for (JSONObject o : list) {
            sb.append('<').append(element).append('>');
            children(sb, o);
            sb.append("</").append(element).append('>');
        }
        return sb.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void children(StringBuilder sb, JSONObject o) throws JSONException {
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            JSONArray values = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
            for (int i = 0; i < values.length(); i++) {
                sb.append('<').append(k).append('>');
                if (values.get(i) instanceof JSONObject) {
                    children(sb, values.getJSONObject(i));
                } else {
                    sb.append(escape(String.valueOf(values.get(i))));
                }
                sb.append("</").append(k).append('>');
            }
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
