/*
 * Keeps a per-product price table from the shop's store API in a local prices.json file and copies
 * those prices onto product JSON objects. The chosen currency lives in shared preferences and is
 * mirrored as a cookie for the shop host, and changing it empties the cached table. refresh runs
 * fetch on one background thread, which pages through the product list with the currency cookie
 * and overwrites the file only when at least one price was read; the callback then runs on the
 * main thread. merge reads that file, or a table the caller passes, and copies the matching
 * entry's fields into the product.
 */
package com.cysatia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceFeed {
    private static final String BASE = "https://cysatia.com";
    private static final String PREFS = "cysatia_shop";
    private static final String KEY_CURRENCY = "spb_currency";
    private static final String STORE_URL = "https://cysatia.com/wp-json/wc/store/v1/products?per_page=100&_fields=id,prices";
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms. isStale compares the age of the cache file
     * against this.
     */
    private static final long STALE_MS = 6 * 60 * 60 * 1000L;
    /**
     * A single worker thread, so the fetches from overlapping refresh calls run one after another
     * rather than in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted here so that onReady runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback { void onReady(); }
    private PriceFeed() {}

    /**
     * Falls back to USD when no code has been stored.
     */
    public static String currency(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CURRENCY, "USD");
    }

    public static void setCurrency(Context context, String code) {
        // Null or empty codes are ignored, which leaves the stored currency, the cookie and the
        // cache as they were.
        if (code == null || code.isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_CURRENCY, code).apply();
        try {
            // fetch sends this cookie with its page requests. Cookie errors are swallowed, so the
            // preference and the cache clear still take effect.
            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(BASE, KEY_CURRENCY + "=" + code);
            cm.flush();
        } catch (Exception ignored) {}
        // Prices cached for the old currency are replaced with an empty table, so merge finds no
        // entries for them.
        clearCache(context);
    }

    public static JSONObject cache(Context context) {
        File file = new File(OfflineStore.root(context), "prices.json");
        String raw = OfflineStore.readText(file);
        if (raw == null) return new JSONObject();
        // A missing or unparsable file gives an empty object, so lookups in merge simply find
        // nothing.
        try { return new JSONObject(raw); } catch (Exception ignored) { return new JSONObject(); }
    }

    public static void clearCache(Context context) {
        File file = new File(OfflineStore.root(context), "prices.json");
        // Writes an empty JSON object in place of the table instead of deleting the file.
        OfflineStore.writeText(file, "{}");
    }

    public static boolean isStale(Context context) {
        File file = new File(OfflineStore.root(context), "prices.json");
        // The cache is stale when the file is absent or was modified more than STALE_MS ago. For
        // example, a file written 7 hours ago gives 25,200,000 > 21,600,000, so the result is
        // true. A table emptied by clearCache is stale too.
        return !file.exists() || cache(context).length() == 0
                || (System.currentTimeMillis() - file.lastModified()) > STALE_MS;
    }

    public static void refresh(Context context, Callback callback) {
        // The background task captures only the application context, so an Activity passed in is
        // not held while the request runs.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            fetch(app);
            // The callback is posted whether or not fetch stored anything, so callers read the
            // outcome through cache().
            if (callback != null) MAIN.post(callback::onReady);
        });
    }

    // Loads up to five pages of store prices and caches them keyed by product id.
    private static boolean fetch(Context context) {
        String code = currency(context);
        HttpURLConnection connection = null;
        try {
            // If the shop host's cookie header lacks the current currency pair, the pair is set
            // and the header is read again, so the request carries it.
            String cookie = CookieManager.getInstance().getCookie(BASE);
            if (cookie == null || !cookie.contains(KEY_CURRENCY + "=" + code)) {
                CookieManager.getInstance().setCookie(BASE, KEY_CURRENCY + "=" + code);
                CookieManager.getInstance().flush();
                cookie = CookieManager.getInstance().getCookie(BASE);
            }
            connection = (HttpURLConnection) new URL(STORE_URL).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "CysatiaApp/6.4");
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            JSONObject result = new JSONObject();
            int pageNum = 1;
            while (pageNum <= 5) {
                // Page 1 reuses the connection already set up. Later pages append &page=N to the
                // same URL and get their own timeouts, user agent and cookie; each takes the place
                // of the one before, which is disconnected.
                HttpURLConnection hc = pageNum == 1 ? connection : (HttpURLConnection) new URL(STORE_URL + "&page=" + pageNum).openConnection();
                if (pageNum > 1) {
                    connection.disconnect();
                    connection = hc;
                    hc.setConnectTimeout(15000);
                    hc.setReadTimeout(25000);
                    hc.setRequestProperty("User-Agent", "CysatiaApp/6.4");
                    if (cookie != null && !cookie.isEmpty()) hc.setRequestProperty("Cookie", cookie);
                }
                int status = hc.getResponseCode();
                // Any status outside 2xx ends paging, but prices gathered from earlier pages are
                // still saved.
                if (status < 200 || status >= 300) break;
                String body = readAll(hc.getInputStream());
                JSONArray rows = new JSONArray(body);
                if (rows.length() == 0) break;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    int id = row.optInt("id");
                    JSONObject prices = row.optJSONObject("prices");
                    // Entries are keyed by the id as a string, which is how merge looks them up.
                    // Rows with no positive id or no prices object are skipped.
                    if (id > 0 && prices != null) result.put(String.valueOf(id), prices);
                }
                // per_page is 100, so a shorter page is the last one. With the limit of five
                // pages, at most 500 products are read.
                if (rows.length() < 100) break;
                pageNum++;
            }
            // An empty result leaves the existing file untouched, so an empty fetch does not wipe
            // cached prices; nor are prices stored once the currency has changed under the fetch.
            if (result.length() == 0 || !code.equals(currency(context))) return false;
            OfflineStore.writeText(new File(OfflineStore.root(context), "prices.json"), result.toString());
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONObject merge(Context context, JSONObject product, JSONObject optionalPrices) {
        if (product == null) return null;
        // A caller can pass an already loaded table so that prices.json is not reread for each
        // product.
        JSONObject prices = optionalPrices != null ? optionalPrices : cache(context);
        // A product without an id looks up key "0", which fetch never stores, so that product
        // comes back unchanged.
        JSONObject price = prices.optJSONObject(String.valueOf(product.optInt("id")));
        if (price != null) {
            try {
                // The product is changed in place and also returned. Price strings are copied as
                // the API gives them, and currency_minor_unit defaults to 2 when it is absent.
                product.put("price", price.optString("price", ""));
                product.put("regular_price", price.optString("regular_price", ""));
                product.put("sale_price", price.optString("sale_price", ""));
                product.put("currency", price.optString("currency_code", ""));
                product.put("currency_prefix", price.optString("currency_prefix", ""));
                product.put("currency_suffix", price.optString("currency_suffix", ""));
                product.put("currency_minor_unit", price.optInt("currency_minor_unit", 2));
            } catch (Exception ignored) {}
        }
        return product;
    }

    private static String readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        input.close();
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
