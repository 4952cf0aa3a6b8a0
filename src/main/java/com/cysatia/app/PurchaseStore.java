/*
 * Keeps the record of bought products and their downloaded files under the offline root. The file
 * purchases/index.json holds an array with one JSON object per productId; each update reads the
 * whole array, edits it and writes it back through put. Each product also has a purchases/<id>
 * folder holding its book (.nge or .epub) and any extra files, and the lookup helpers find these
 * by scanning file extensions. File reads and writes swallow errors and return null or do nothing.
 */
package com.cysatia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseStore {

    private PurchaseStore() {}

    public static File purchasesDir(Context context) {
        return new File(OfflineStore.root(context), "purchases");
    }

    public static File purchaseDir(Context context, int productId) {
        // The folder is named by the numeric id, for example purchases/42.
        return new File(purchasesDir(context), String.valueOf(productId));
    }

    public static JSONArray readIndex(Context context) {
        String raw = read(new File(purchasesDir(context), "index.json"));
        // A missing, unreadable or malformed index reads as an empty list.
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    private static void writeIndex(Context context, JSONArray array) {
        write(new File(purchasesDir(context), "index.json"), array.toString());
    }

    public static JSONObject find(Context context, int productId) {
        JSONArray purchases = readIndex(context);
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject item = purchases.optJSONObject(i);
            // Returns the first entry whose productId matches. The object comes from a fresh parse
            // of the index, so changes made to it persist only after put.
            if (item != null && item.optInt("productId") == productId) return item;
        }
        return null;
    }

    public static boolean isPurchased(Context context, int productId) {
        return find(context, productId) != null;
    }

    public static void put(Context context, JSONObject purchase) {
        if (purchase == null) return;
        int productId = purchase.optInt("productId");
        // Records without a positive productId are dropped, because find and put key everything on
        // that id.
        if (productId <= 0) return;

        JSONArray existing = readIndex(context);
        JSONArray next = new JSONArray();
        // Every other entry is copied and the new one is appended, so an existing record is
        // replaced and moves to the end of the list.
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.optJSONObject(i);
            if (item != null && item.optInt("productId") != productId) next.put(item);
        }
        next.put(purchase);
        writeIndex(context, next);
    }

    public static List<File> epubFiles(Context context, int productId) {
        List<File> out = new ArrayList<>();
        File dir = purchaseDir(context, productId);
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist, and that is treated as no files.
        if (files == null) return out;
        for (File file : files) {
            // The extension check ignores case, so Book.EPUB counts.
            if (file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".epub")) {
                out.add(file);
            }
        }
        return out;
    }

    public static File epubFile(Context context, int productId) {
        List<File> files = epubFiles(context, productId);
        // Takes the first .epub in listing order, which the platform does not fix.
        return files.isEmpty() ? null : files.get(0);
    }

    public static boolean hasEpub(Context context, int productId) {
        return epubFile(context, productId) != null
                || storedBookFile(context, productId) != null;
    }

    public static File storedBookFile(Context context, int productId) {
        File dir = purchaseDir(context, productId);
        File[] files = dir.listFiles();
        if (files == null) return null;
        File epub = null;
        for (File file : files) {
            if (!file.isFile()) continue;
            String name = file.getName().toLowerCase(Locale.ROOT);
            // An .nge file wins: it is returned as soon as it is seen, while an .epub is only
            // remembered and returned if no .nge turns up.
            if (name.endsWith(".nge")) return file;
            if (name.endsWith(".epub")) epub = file;
        }
        return epub;
    }

    public static boolean hasBook(Context context, int productId) {
        return storedBookFile(context, productId) != null;
    }

    public static void removeOffline(Context context, int productId) {
        File dir = purchaseDir(context, productId);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) continue;
                String name = file.getName().toLowerCase(Locale.ROOT);
                // Only book and .part files are deleted. Files saved with saveExtra, the folder
                // and the index entry all stay, so isPurchased is still true afterwards.
                if (name.endsWith(".nge") || name.endsWith(".epub") || name.endsWith(".part")) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        BookVault.purgeCache(context, productId);
    }

    public static void putProgress(Context context, int productId, double percent, String phase) {
        JSONObject purchase = find(context, productId);
        if (purchase == null) return;
        try {
            // Rounds first, then clamps to the range 0 to 100; for example 99.6 gives 100, -3
            // gives 0 and 250.2 gives 100.
            long clean = Math.max(0L, Math.min(100L, Math.round(percent)));
            purchase.put("percent", clean);
            // lastRead is the current time in milliseconds. A null phase keeps any phase stored
            // earlier.
            purchase.put("lastRead", System.currentTimeMillis());
            if (phase != null) purchase.put("phase", phase);
            put(context, purchase);
        } catch (Exception ignored) {}
    }

    public static void putTitle(Context context, int productId, String title) {
        JSONObject purchase = find(context, productId);
        // Does nothing for unknown products and for null or empty titles.
        if (purchase == null || title == null || title.isEmpty()) return;
        try {
            purchase.put("title", title);
            put(context, purchase);
        } catch (Exception ignored) {}
    }

    public static List<Integer> purchasedIds(Context context) {
        List<Integer> out = new ArrayList<>();
        JSONArray purchases = readIndex(context);
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject item = purchases.optJSONObject(i);
            // An entry without a productId adds 0 to the list.
            if (item != null) out.add(item.optInt("productId"));
        }
        return out;
    }

    public static File saveEpub(Context context, int productId, String fileName, byte[] bytes) {
        File dir = purchaseDir(context, productId);
        if (!dir.exists()) dir.mkdirs();

        // Only the last path component of the given name is kept, so "a/b/novel" becomes "novel"
        // and then gets .epub appended; a blank name becomes book.epub.
        String name = (fileName == null || fileName.trim().isEmpty())
                ? "book.epub" : new File(fileName.trim()).getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".epub")) name += ".epub";

        // A file with the same name is overwritten.
        File out = new File(dir, name);
        write(out, bytes);
        return out;
    }

    public static String read(Context context, File file) {
        // The context is not used; this only exposes the private reader.
        return read(file);
    }

    public static File saveExtra(Context context, int productId, String fileName, byte[] bytes) {
        File dir = purchaseDir(context, productId);
        if (!dir.exists()) dir.mkdirs();
        // Cleans the name the same way as saveEpub but forces no extension; blank names become
        // file.bin.
        String name = (fileName == null || fileName.trim().isEmpty())
                ? "file.bin" : new File(fileName.trim()).getName();
        File out = new File(dir, name);
        write(out, bytes);
        return out;
    }

    private static String read(File file) {
        if (file == null || !file.exists()) return null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // The buffer is sized from the file length. The loop stops early at end of stream, and
            // only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count < 0) break;
                offset += count;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        } finally {
            try { if (input != null) input.close(); } catch (Exception ignored) {}
        }
    }

    private static void write(File file, String value) {
        write(file, value.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] bytes) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            // Missing parent folders are created first. Failures are swallowed, so callers cannot
            // tell whether the write happened.
            if (parent != null && !parent.exists()) parent.mkdirs();
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
        } catch (Exception ignored) {
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
