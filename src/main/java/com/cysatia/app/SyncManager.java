/*
 * Keeps the offline shop in step with the site's public catalog. sync fetches the catalog on one
 * background thread, fetches the cover of each book that is new, changed or missing its cover,
 * rewrites the book.json of downloaded books that changed, and then replaces the cached catalog,
 * categories and sync marker. A cover that cannot be fetched leaves its book without one; any
 * other failure leaves the cache as it was and records a short error.
 * downloadBook saves one book for offline reading, also without a cover that cannot be fetched.
 * Callbacks run on the worker thread, so callers post to the UI themselves.
 */
package com.cysatia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncManager {

    /** error is null when the run worked. */
    public static final class Result {
        public int total, saved, skipped;
        public String error;
    }

    public interface Callback { void onDone(Result result); }

    private static final String CATALOG_URL = EntitlementClient.BASE + "/wp-json/spb/v1/catalog";
    private static final SyncManager INSTANCE = new SyncManager();

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private SyncManager() {}

    public static SyncManager getInstance() { return INSTANCE; }

    public boolean isSyncing() { return syncing.get(); }

    /** Starts a catalog sync; does nothing while one is running. */
    public void sync(Context context, Callback callback) {
        if (!syncing.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        io.execute(() -> {
            Result result = new Result();
            try {
                syncCatalog(app, result);
            } catch (Exception e) {
                result.error = "Sync failed: " + (e instanceof JSONException ? "bad catalog data"
                        : e.getMessage() == null ? "network" : e.getMessage());
                OfflineStore.setSyncError(app, result.error);
            }
            // Cleared before the callback, so the screens it repaints see the sync as finished.
            syncing.set(false);
            if (callback != null) callback.onDone(result);
        });
    }

    private static void syncCatalog(Context ctx, Result result) throws Exception {
        JSONObject body = new JSONObject(new String(fetch(CATALOG_URL), StandardCharsets.UTF_8));
        JSONArray books = body.getJSONArray("books");
        JSONArray categories = body.optJSONArray("categories");
        Map<Integer, JSONObject> cached = byId(OfflineStore.readCatalog(ctx));
        result.total = books.length();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            int id = book.optInt("id");
            JSONObject old = cached.get(id);
            boolean changed = old == null || !old.optString("modified").equals(book.optString("modified"));
            boolean downloaded = OfflineStore.isDownloaded(ctx, id);
            boolean coverMissing = !book.optString("cover").isEmpty() && OfflineStore.coverFile(ctx, id) == null;
            book.put("downloaded", downloaded);
            if (changed || coverMissing) {
                saveCover(ctx, book);
                if (downloaded && changed) OfflineStore.saveBook(ctx, book);
                result.saved++;
            } else {
                result.skipped++;
            }
        }
        OfflineStore.writeCatalog(ctx, books);
        OfflineStore.writeCategories(ctx, categories != null ? categories : new JSONArray());
        OfflineStore.setLastSync(ctx, System.currentTimeMillis());
    }

    /** Saves one book for offline reading; missing fields come from its cached catalog entry. */
    public void downloadBook(Context context, JSONObject item, Callback callback) {
        Context ctx = context.getApplicationContext();
        io.execute(() -> {
            Result result = new Result();
            result.total = 1;
            int id = item.optInt("id");
            try {
                if (OfflineStore.isDownloaded(ctx, id)) {
                    result.skipped = 1;
                } else {
                    JSONObject book = new JSONObject(item.toString());
                    JSONObject entry = byId(OfflineStore.readCatalog(ctx)).get(id);
                    if (entry != null) {
                        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (book.optString(key, "").isEmpty()) book.put(key, entry.get(key));
                        }
                    }
                    saveCover(ctx, book);
                    book.put("downloaded", true);
                    OfflineStore.saveBook(ctx, book);
                    OfflineStore.setCatalogDownloaded(ctx, id, true);
                    result.saved = 1;
                }
            } catch (Exception e) {
                result.error = e.getMessage() == null ? "network" : e.getMessage();
            }
            if (callback != null) callback.onDone(result);
        });
    }

    /**
     * Fetches the book's cover, when it has one, into its offline folder; a cover that cannot be
     * fetched leaves the book without one, as a book with none is.
     */
    private static void saveCover(Context ctx, JSONObject book) {
        String url = book.optString("cover", "");
        if (url.isEmpty()) return;
        try {
            String path = new URL(url).getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            OfflineStore.saveCover(ctx, book.optInt("id"), fetch(url), dot > 0 ? name.substring(dot) : ".jpg");
        } catch (IOException noCover) {
            // The book goes without a cover.
        }
    }

    private static Map<Integer, JSONObject> byId(JSONArray books) {
        Map<Integer, JSONObject> out = new HashMap<>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.optJSONObject(i);
            if (b != null) out.put(b.optInt("id"), b);
        }
        return out;
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "CysatiaApp/6.4");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("http_" + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
