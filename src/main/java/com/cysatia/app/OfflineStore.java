/*
 * Keeps the app's offline data as plain files in an "offline" folder inside the app's private
 * files directory, with every path built from root. Book metadata and covers live in one directory
 * per numeric book id. The catalog, categories, recent list, sync marker and submission index are
 * each one JSON file. Each update reads the file, changes the parsed copy and writes the whole
 * file back. All disk access goes through the private read, write, copyFile and deleteRecursive
 * helpers, which catch exceptions, so a missing or unreadable file reads back as null.
 */
package com.cysatia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local offline storage for the native app.
 *
 *  - Book metadata is saved as JSON under getFilesDir()/offline/books/{id}/,
 *    together with an optional cover image.
 *  - The catalog, categories and recently opened books are cached as JSON.
 *  - A sync marker records when the catalog was last refreshed.
 *  - Manuscript submissions made offline are kept until they are synced.
 */
public final class OfflineStore {
    /**
     * Private constructor, since every member is static and no instance is ever made.
     */
    private OfflineStore() {}

    // ── Paths ─────────────────────────────────────────────────

    public static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "offline");
    }

    public static File booksDir(Context ctx) {
        return new File(root(ctx), "books");
    }

    /**
     * The directory name is the decimal id, so book 42 maps to offline/books/42.
     */
    public static File bookDir(Context ctx, int bookId) {
        return new File(booksDir(ctx), String.valueOf(bookId));
    }

    // ── Downloaded books ──────────────────────────────────────

    public static boolean isDownloaded(Context ctx, int bookId) {
        // Only the presence of book.json counts as downloaded; a cover is optional.
        return new File(bookDir(ctx, bookId), "book.json").exists();
    }

    /** Persist book metadata. Returns the absolute path of the book's directory. */
    public static String saveBook(Context ctx, JSONObject book) {
        // optInt yields 0 when "id" is missing or not numeric, so such a book is stored under
        // books/0 and each later one overwrites it.
        File dir = bookDir(ctx, book.optInt("id"));
        if (!dir.exists()) dir.mkdirs();
        write(new File(dir, "book.json"), book.toString());
        return dir.getAbsolutePath();
    }

    public static JSONObject readBook(Context ctx, int bookId) {
        // A missing file and unparseable JSON both end as null, so callers cannot tell the two
        // apart.
        String json = read(new File(bookDir(ctx, bookId), "book.json"));
        if (json == null) return null;
        try { return new JSONObject(json); } catch (JSONException e) { return null; }
    }

    /** Persist cover bytes as "cover" plus the given extension. */
    public static void saveCover(Context ctx, int bookId, byte[] data, String ext) {
        File dir = bookDir(ctx, bookId);
        if (!dir.exists()) dir.mkdirs();
        // Normalises the extension, so "jpg" and ".jpg" both give the file name "cover.jpg".
        String name = "cover" + (ext.startsWith(".") ? ext : "." + ext);
        write(new File(dir, name), data);
    }

    public static File coverFile(Context ctx, int bookId) {
        File dir = bookDir(ctx, bookId);
        if (!dir.exists()) return null;
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed.
        if (files == null) return null;
        for (File f : files) {
            // Matches by prefix so the cover is found whatever extension saveCover used; if
            // several cover files exist, the one returned depends on listFiles order.
            if (f.getName().startsWith("cover")) return f;
        }
        return null;
    }

    // ── Library catalog cache ────────────────────────────────

    /** Cache the latest catalog as a JSON array of books. */
    public static void writeCatalog(Context ctx, JSONArray books) {
        write(new File(root(ctx), "catalog.json"), books.toString());
    }

    public static JSONArray readCatalog(Context ctx) {
        String json = read(new File(root(ctx), "catalog.json"));
        // A missing or corrupt cache reads as an empty array, never null, so callers can iterate
        // directly.
        if (json == null) return new JSONArray();
        try { return new JSONArray(json); } catch (JSONException e) { return new JSONArray(); }
    }

    public static void setCatalogDownloaded(Context ctx, int bookId, boolean downloaded) {
        // Only the first entry with this id changes, and the whole catalog is rewritten even when
        // no entry matches.
        JSONArray cat = readCatalog(ctx);
        for (int i = 0; i < cat.length(); i++) {
            JSONObject b = cat.optJSONObject(i);
            // Elements that are not JSON objects are skipped.
            if (b == null) continue;
            if (b.optInt("id") == bookId) {
                try { b.put("downloaded", downloaded); } catch (JSONException ignored) {}
                break;
            }
        }
        writeCatalog(ctx, cat);
    }

    // ── Categories cache ─────────────────────────────────────

    /** Cache the list of categories. */
    public static void writeCategories(Context ctx, JSONArray cats) {
        write(new File(root(ctx), "categories.json"), cats.toString());
    }

    public static JSONArray readCategories(Context ctx) {
        String json = read(new File(root(ctx), "categories.json"));
        if (json == null) return new JSONArray();
        try { return new JSONArray(json); } catch (JSONException e) { return new JSONArray(); }
    }

    // ── Recently opened ──────────────────────────────────────

    /** Add/update a book record as the newest entry of the "recently opened" list. */
    public static void addRecent(Context ctx, JSONObject book) {
        JSONArray recent = readRecent(ctx);
        // Drop any earlier entry for the same book
        JSONArray filtered = new JSONArray();
        int id = book.optInt("id");
        for (int i = 0; i < recent.length(); i++) {
            JSONObject r = recent.optJSONObject(i);
            // Removes any older copy, so each book id appears at most once in the list.
            if (r != null && r.optInt("id") == id) continue;
            filtered.put(r);
        }
        // The newest entry always goes at the end of the array.
        filtered.put(book);
        // Cap at 30 entries, dropping the oldest
        while (filtered.length() > 30) {
            filtered.remove(0);
        }
        write(new File(root(ctx), "recent.json"), filtered.toString());
    }

    public static JSONArray readRecent(Context ctx) {
        String json = read(new File(root(ctx), "recent.json"));
        if (json == null) return new JSONArray();
        try { return new JSONArray(json); } catch (JSONException e) { return new JSONArray(); }
    }

    // ── Sync state ───────────────────────────────────────────

    public static long getLastSync(Context ctx) {
        JSONObject meta = readSync(ctx);
        // 0 is returned when no marker exists or it cannot be parsed.
        return meta != null ? meta.optLong("lastSync", 0) : 0;
    }

    public static void setLastSync(Context ctx, long ts) {
        JSONObject meta = readSync(ctx);
        if (meta == null) meta = new JSONObject();
        // Recording a sync removes any stored error, so getSyncError returns "" afterwards.
        try { meta.put("lastSync", ts); meta.remove("error"); } catch (JSONException ignored) {}
        write(new File(root(ctx), "sync.json"), meta.toString());
    }

    public static void setSyncError(Context ctx, String err) {
        JSONObject meta = readSync(ctx);
        if (meta == null) meta = new JSONObject();
        // A null error is stored as "", which getSyncError reports the same as no error.
        try { meta.put("error", err == null ? "" : err); } catch (JSONException ignored) {}
        write(new File(root(ctx), "sync.json"), meta.toString());
    }

    public static String getSyncError(Context ctx) {
        JSONObject meta = readSync(ctx);
        if (meta == null) return "";
        String err = meta.optString("error", "");
        return err == null ? "" : err;
    }

    /**
     * Returns null rather than an empty object, so the setters start a fresh object when the file
     * is absent or corrupt.
     */
    private static JSONObject readSync(Context ctx) {
        String json = read(new File(root(ctx), "sync.json"));
        if (json == null) return null;
        try { return new JSONObject(json); } catch (JSONException e) { return null; }
    }

    // ── Offline manuscript submissions ───────────────────────

    public static File submissionsDir(Context ctx) {
        return new File(root(ctx), "submissions");
    }

    public static File submissionDir(Context ctx, String uuid) {
        // The uuid is used as the directory name exactly as given.
        return new File(submissionsDir(ctx), uuid);
    }

    /**
     * Save a full draft submission produced while offline.
     *
     * @param ctx       context
     * @param uuid      draft UUID (used as the submission directory name)
     * @param form      all form field values as JSON
     * @param fileParts map of field-name → local file to copy into the submission
     * @return          absolute path to the submission dir
     */
    public static String saveSubmission(Context ctx, String uuid, JSONObject form,
                                        Map<String, File> fileParts) {
        File dir = submissionDir(ctx, uuid);
        if (!dir.exists()) dir.mkdirs();

        // Save form values
        write(new File(dir, "form.json"), form.toString());

        // Copy each file part into the submission dir
        boolean copied = true;
        if (fileParts != null) {
            for (Map.Entry<String, File> e : fileParts.entrySet()) {
                File src = e.getValue();
                // The map key becomes the file name inside the submission directory;
                // getSubmissionFile looks the file up by that same name.
                File dst = new File(dir, e.getKey());
                // A source that does not exist is skipped by copyFile without error.
                copied &= copyFile(src, dst);
            }
        }

        // Append to the submissions index
        JSONArray index = readSubmissionIndex(ctx);
        // The entry is appended without checking for an existing uuid. Saving the same uuid twice
        // gives two index entries, while form.json is overwritten.
        try {
            JSONObject entry = new JSONObject();
            entry.put("uuid", uuid);
            // A draft whose file could not be copied whole is not synced as complete.
            entry.put("status", copied ? "pending" : "failed");
            entry.put("createdAt", System.currentTimeMillis());
            // The title comes from the form's "vendor_product_name" field, or "Untitled" when it
            // is absent.
            entry.put("title", form.optString("vendor_product_name", "Untitled"));
            index.put(entry);
        } catch (JSONException ignored) {}
        write(new File(root(ctx), "submissions.json"), index.toString());

        return dir.getAbsolutePath();
    }

    /** List of pending (unsynced) submissions. */
    public static JSONArray readPendingSubmissions(Context ctx) {
        JSONArray index = readSubmissionIndex(ctx);
        JSONArray pending = new JSONArray();
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            // Only status exactly "pending" counts, so after markSubmissionSynced or
            // markSubmissionFailed an entry no longer appears here or in the count.
            if (e != null && "pending".equals(e.optString("status"))) pending.put(e);
        }
        return pending;
    }

    /** Read a saved submission's form JSON. */
    public static JSONObject readSubmissionForm(Context ctx, String uuid) {
        String json = read(new File(submissionDir(ctx, uuid), "form.json"));
        if (json == null) return null;
        try { return new JSONObject(json); } catch (JSONException e) { return null; }
    }

    /** Get a local file inside a saved submission by field name. */
    public static File getSubmissionFile(Context ctx, String uuid, String fieldName) {
        File f = new File(submissionDir(ctx, uuid), fieldName);
        // Null when that field was never saved or the files were already removed by
        // markSubmissionSynced or deleteSubmission.
        return f.exists() ? f : null;
    }

    /** Mark a submission as successfully synced and remove its local files. */
    public static void markSubmissionSynced(Context ctx, String uuid) {
        JSONArray index = readSubmissionIndex(ctx);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            // There is no break, so every entry with this uuid is marked. All non-null entries are
            // kept, so synced records stay in the index with their syncedAt time.
            if (e != null && uuid.equals(e.optString("uuid"))) {
                try {
                    e.put("status", "synced");
                    e.put("syncedAt", System.currentTimeMillis());
                } catch (JSONException ignored) {}
            }
            if (e != null) updated.put(e);
        }
        write(new File(root(ctx), "submissions.json"), updated.toString());
        // Delete the local files
        deleteRecursive(submissionDir(ctx, uuid));
    }

    /** Mark a submission as failed (its local files are kept). */
    public static void markSubmissionFailed(Context ctx, String uuid, String error) {
        JSONArray index = readSubmissionIndex(ctx);
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            // Only the first matching entry changes. The files are kept, so readSubmissionForm and
            // getSubmissionFile still work for a retry.
            if (e != null && uuid.equals(e.optString("uuid"))) {
                try {
                    e.put("status", "failed");
                    e.put("error", error);
                } catch (JSONException ignored) {}
                break;
            }
        }
        write(new File(root(ctx), "submissions.json"), index.toString());
    }

    /** Delete a submission entirely. */
    public static void deleteSubmission(Context ctx, String uuid) {
        JSONArray index = readSubmissionIndex(ctx);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            // Drops every entry with this uuid, unlike markSubmissionFailed, which stops at the
            // first.
            if (e != null && !uuid.equals(e.optString("uuid"))) {
                updated.put(e);
            }
        }
        write(new File(root(ctx), "submissions.json"), updated.toString());
        deleteRecursive(submissionDir(ctx, uuid));
    }

    /** Count of pending submissions. */
    public static int getPendingSubmissionCount(Context ctx) {
        // Parses the whole index on every call.
        return readPendingSubmissions(ctx).length();
    }

    private static JSONArray readSubmissionIndex(Context ctx) {
        String json = read(new File(root(ctx), "submissions.json"));
        if (json == null) return new JSONArray();
        try { return new JSONArray(json); } catch (JSONException e) { return new JSONArray(); }
    }

    private static boolean copyFile(File src, File dst) {
        // A missing source leaves no destination file at all, and a source that already is the
        // destination stays as it is. False means the copy failed.
        if (!src.exists() || src.equals(dst)) return true;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            // Copies in 8 KB chunks, so a large manuscript file is never held in memory whole.
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
            fos.flush();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            try { if (fis != null) fis.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            // Children are deleted first because File.delete does not remove a non-empty
            // directory.
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    // ── File I/O ─────────────────────────────────────────────

    /** Reads a text file the way the store does: null for a missing or unreadable file. */
    public static String readText(File f) { return read(f); }

    /** Writes a text file the way the store does, making any missing parent folders. */
    public static void writeText(File f, String content) { write(f, content); }

    private static void write(File f, String content) {
        // UTF-8 matches the charset read uses for decoding.
        write(f, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            File parent = f.getParentFile();
            // Creates missing parent folders, so the root-level JSON files can be written before
            // any directory exists.
            if (parent != null && !parent.exists()) parent.mkdirs();
            // FileOutputStream truncates an existing file, so each write replaces the previous
            // content.
            out = new FileOutputStream(f);
            out.write(data);
            out.flush();
        } catch (Exception ignored) {
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    private static String read(File f) {
        // Null for a missing file; the public readers turn it into an empty array or null.
        if (!f.exists()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The buffer is sized from the file length when it is opened.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            int n;
            // Loops because a single read may return fewer bytes than asked for. It stops when the
            // buffer is full or read returns -1, and only the off bytes read are decoded.
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0) {
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure while opening or reading is reported as null, the same as a missing
            // file.
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }
}
