/*
 * Stand-in for the site https://cysatia.com (its pages, the REST API under /wp-json/spb/v1, the
 * store API, downloads and checkout), which these machines cannot reach. It serves the data in
 * stubs/standin/site.json from a local com.sun.net.httpserver server; SiteRouting sends the app's
 * requests for cysatia.com here. Licence requests are always refused, as a licence server stand-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInSite {
    public static final String SITE = "https://cysatia.com";
    private static final File DIR = new File("stubs/standin");
    private static final String API = "/wp-json/spb/v1";

    private final JSONObject data;
    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Each accepted submission: its text fields, plus "files" mapping field name to {name, size}. */
    public final List<JSONObject> submissions = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> devices = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> stored = Collections.synchronizedMap(new HashMap<>());
    /** order key → {login, product_id, purchased_at} */
    private final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HttpServer server;

    private StandInSite() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "site.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts the site on a free local port and routes cysatia.com to it. */
    public static StandInSite start() throws Exception {
        StandInSite site = new StandInSite();
        site.server.start();
        SiteRouting.install("127.0.0.1:" + site.server.getAddress().getPort());
        return site;
    }

    /** Stops the site; requests for cysatia.com then fail to connect. */
    public void stop() { server.stop(0); }

    /** The Cookie pair that the site's login page sets for a signed-in user. */
    public static String loginCookie(String login) {
        return "wordpress_logged_in_5f3c=" + login + "|1798761600|token";
    }

    public boolean received(String pathPrefix) {
        synchronized (requests) {
            for (String r : requests) if (r.substring(r.indexOf(' ') + 1).startsWith(pathPrefix)) return true;
        }
        return false;
    }

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        requests.add(method + " " + ex.getRequestURI());
        JSONObject user = user(ex);

        if (path.startsWith("/covers/")) {
            File f = new File(DIR, path.substring("/covers/".length()).replace("/", ""));
            if (f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
            else send(ex, 404, "text/plain", new byte[0]);
        } else if (path.equals(API + "/catalog")) {
            json(ex, 200, catalog());
        } else if (path.equals("/wp-json/wc/store/v1/products")) {
            json(ex, 200, prices(ex, query));
        } else if (path.startsWith(API + "/")) {
            if (user == null) json(ex, 401, message("rest_not_logged_in", "You are not currently logged in."));
            else api(ex, method, path.substring(API.length()), user);
        } else if (query.containsKey("download_file")) {
            JSONObject order = orders.get(query.getOrDefault("order", ""));
            int id = parseInt(query.get("download_file"));
            if (order == null || user == null || !order.optString("login").equals(user.optString("login"))
                    || order.optInt("product_id") != id) {
                send(ex, 403, "text/html", page("Sorry, you are not allowed to download this file."));
            } else {
                epub(ex, book(id));
            }
        } else if (method.equals("POST") && path.equals("/checkout/")) {
            checkout(ex, user);
        } else if (query.containsKey("add-to-cart") && book(parseInt(query.get("add-to-cart"))) != null) {
            JSONObject b = book(parseInt(query.get("add-to-cart")));
            send(ex, 200, "text/html", page("<h1>Checkout</h1><p>" + b.optString("title") + " — $" + b.optString("usd")
                    + "</p><form method=\"post\" action=\"/checkout/\"><input type=\"hidden\" name=\"product_id\" value=\""
                    + b.optInt("id") + "\"><button>Place order</button></form>"));
        } else if (path.startsWith("/checkout/order-received/")) {
            JSONObject order = orders.get(query.getOrDefault("key", ""));
            if (order == null) {
                send(ex, 404, "text/html", page("Order not found."));
            } else {
                JSONObject b = book(order.optInt("product_id"));
                send(ex, 200, "text/html", page("<div class=\"woocommerce-order-overview\">Thank you. Your order has been received.</div>"
                        + "<a href=\"" + SITE + "/?download_file=" + b.optInt("id") + "&order=" + query.get("key") + "\">"
                        + b.optString("title") + "</a>"));
            }
        } else {
            send(ex, 200, "text/html", page("<h1>Cysatia</h1><p>" + path + "</p>"));
        }
    }

    private void api(HttpExchange ex, String method, String route, JSONObject user) throws Exception {
        String login = user.optString("login");
        if (route.equals("/me")) {
            json(ex, 200, new JSONObject().put("id", user.optInt("id")).put("login", login).put("name", user.optString("name")));
        } else if (route.equals("/entitlements")) {
            JSONArray list = new JSONArray();
            for (JSONObject own : owned(user)) {
                JSONObject b = book(own.optInt("product_id"));
                list.put(new JSONObject().put("product_id", b.optInt("id")).put("title", b.optString("title"))
                        .put("authors", b.optJSONArray("authors")).put("cover", cover(b))
                        .put("purchased_at", own.optString("purchased_at")));
            }
            json(ex, 200, new JSONObject().put("entitlements", list));
        } else if (route.equals("/devices") && method.equals("POST")) {
            devices.add(new JSONObject(body(ex)).put("login", login));
            json(ex, 200, new JSONObject().put("ok", true));
        } else if (route.startsWith("/licenses")) {
            json(ex, 403, message("spb_license_refused", "Licences are not issued by this server."));
        } else if (route.matches("/(progress|annotations)/\\d+")) {
            String key = login + route;
            if (method.equals("PUT")) stored.put(key, new JSONObject(body(ex)));
            JSONObject value = stored.get(key);
            json(ex, 200, value != null ? value : new JSONObject());
        } else if (route.matches("/downloads/\\d+")) {
            int id = parseInt(route.substring("/downloads/".length()));
            boolean owns = false;
            for (JSONObject own : owned(user)) owns |= own.optInt("product_id") == id;
            if (owns) epub(ex, book(id));
            else json(ex, 403, message("spb_not_entitled", "You do not own this book."));
        } else if (route.equals("/submissions") && method.equals("POST")) {
            JSONObject sub = multipart(ex);
            if (sub.optString("vendor_product_name").trim().isEmpty()) {
                json(ex, 400, message("spb_missing_title", "A book title is required."));
            } else {
                submissions.add(sub.put("login", login));
                json(ex, 201, new JSONObject().put("id", submissions.size()));
            }
        } else {
            json(ex, 404, message("rest_no_route", "No route was found matching the URL and request method."));
        }
    }

    private JSONObject catalog() throws Exception {
        JSONArray books = new JSONArray();
        JSONArray all = data.getJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            books.put(new JSONObject().put("id", b.getInt("id")).put("title", b.optString("title"))
                    .put("authors", b.optJSONArray("authors")).put("categories", b.optJSONArray("categories"))
                    .put("cover", cover(b)).put("link", SITE + "/product/" + b.optString("slug") + "/")
                    .put("modified", b.optString("modified")).put("synopsis", b.optString("synopsis"))
                    .put("isbn", b.optString("isbn")).put("type", b.optString("type"))
                    .put("formats", b.optJSONArray("formats")).put("price_html", ""));
        }
        JSONArray categories = new JSONArray();
        JSONArray names = data.getJSONArray("categories");
        for (int i = 0; i < names.length(); i++) categories.put(new JSONObject().put("name", names.getString(i)));
        return new JSONObject().put("books", books).put("categories", categories);
    }

    /** Store API prices in the minor units of the currency named by the spb_currency cookie. */
    private JSONArray prices(HttpExchange ex, Map<String, String> query) throws Exception {
        String code = cookies(ex).getOrDefault("spb_currency", "USD");
        JSONObject currency = data.getJSONObject("currencies").optJSONObject(code);
        if (currency == null) { code = "USD"; currency = data.getJSONObject("currencies").getJSONObject(code); }
        int perPage = query.containsKey("per_page") ? parseInt(query.get("per_page")) : 10;
        int page = query.containsKey("page") ? parseInt(query.get("page")) : 1;
        JSONArray all = data.getJSONArray("books");
        int minor = currency.getInt("minor");
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.length(), page * perPage); i++) {
            JSONObject b = all.getJSONObject(i);
            String amount = String.valueOf(Math.round(b.getDouble("usd") * currency.getDouble("rate") * Math.pow(10, minor)));
            rows.put(new JSONObject().put("id", b.getInt("id")).put("prices", new JSONObject()
                    .put("price", amount).put("regular_price", amount).put("sale_price", amount)
                    .put("currency_code", code).put("currency_prefix", currency.optString("prefix"))
                    .put("currency_suffix", "").put("currency_minor_unit", minor)));
        }
        return rows;
    }

    private void checkout(HttpExchange ex, JSONObject user) throws Exception {
        JSONObject b = book(parseInt(form(body(ex)).get("product_id")));
        if (user == null || b == null) {
            send(ex, 403, "text/html", page("Please log in to place an order."));
            return;
        }
        String key = "wc_order_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        orders.put(key, new JSONObject().put("login", user.optString("login")).put("product_id", b.getInt("id"))
                .put("purchased_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        ex.getResponseHeaders().set("Location", SITE + "/checkout/order-received/" + orders.size() + "/?key=" + key);
        send(ex, 303, "text/html", new byte[0]);
    }

    /** A small EPUB built from the book's data. */
    private void epub(HttpExchange ex, JSONObject b) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            out.putNextEntry(first);
            out.write(mimetype);
            String title = b.optString("title");
            entry(out, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(out, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + b.optString("isbn", "" + b.optInt("id"))
                    + "</dc:identifier><dc:title>" + title + "</dc:title><dc:creator>" + b.optJSONArray("authors").join(", ").replace("\"", "")
                    + "</dc:creator><dc:language>en</dc:language></metadata><manifest><item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"text\"/></spine></package>");
            entry(out, "OEBPS/text.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1>" + b.optString("synopsis") + "</body></html>");
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + b.optString("slug") + ".epub\"");
        send(ex, 200, "application/epub+zip", zip.toByteArray());
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Parses a multipart/form-data body into its text fields and a "files" object. */
    private static JSONObject multipart(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so file parts survive the split unchanged.
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        JSONObject result = new JSONObject();
        JSONObject files = new JSONObject();
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name == null) continue;
            if (fileName != null) files.put(name, new JSONObject().put("name", fileName).put("size", value.length()));
            else result.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return result.put("files", files);
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    /**
     * Any cookie whose name starts with wordpress_logged_in_ signs in the user whose login comes
     * before the first bar, with no expiry or signature check. WordPress, by contrast, verifies
     * both before accepting a logged-in cookie.
     */
    private JSONObject user(HttpExchange ex) throws Exception {
        for (Map.Entry<String, String> c : cookies(ex).entrySet()) {
            if (!c.getKey().startsWith("wordpress_logged_in_")) continue;
            String login = c.getValue().split("\\|")[0];
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("login").equals(login)) return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user's books: those in the data plus those ordered at checkout. */
    private List<JSONObject> owned(JSONObject user) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray owns = user.optJSONArray("owns");
        for (int i = 0; owns != null && i < owns.length(); i++) list.add(owns.getJSONObject(i));
        synchronized (orders) {
            for (JSONObject o : orders.values()) if (o.optString("login").equals(user.optString("login"))) list.add(o);
        }
        return list;
    }

    private JSONObject book(int id) {
        JSONArray all = data.optJSONArray("books");
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
        return null;
    }

    private static String cover(JSONObject b) {
        return b.optString("cover").isEmpty() ? "" : SITE + "/covers/" + b.optString("cover");
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static JSONObject message(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static byte[] page(String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cysatia</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
