/*
 * Keeps HTML pages on disk in a "webcache" folder under OfflineStore.root, one pair of files per
 * URL named by its hashCode: a .html body and a .meta JSON sidecar with url, hash and cachedAt.
 * cachePage writes both files and then trims the cache, getCachedPage recomputes the hash to read
 * a body, and getLastCachedDashboard scans the sidecars for the newest dashboard-like URL. I/O and
 * JSON errors are swallowed; readers signal them by returning null.
 */
package com.cysatia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebCacheManager {
    /**
     * The cap counts .meta files, not .html files.
     */
    private static final int MAX_CACHED_PAGES = 50;

    private WebCacheManager() {}

    private static File cacheDir(Context context) {
        return new File(OfflineStore.root(context), "webcache");
    }

    public static void cachePage(Context context, String url, String html) {
        if (url == null || html == null || url.isEmpty()) {
            return;
        }

        File dir = cacheDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Distinct URLs with equal hashCode share one file pair, so the later write replaces the
        // earlier; a negative hash gives names like "-42.html".
        String filename = String.valueOf(url.hashCode());
        write(new File(dir, filename + ".html"), html.getBytes(StandardCharsets.UTF_8));

        JSONObject meta = new JSONObject();
        try {
            meta.put("url", url);
            meta.put("hash", filename);
            meta.put("cachedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        // The body is written before the sidecar, and failures of either write pass silently.
        write(new File(dir, filename + ".meta"), meta.toString().getBytes(StandardCharsets.UTF_8));

        // Runs after every store, so the new entry counts toward the cap; its cachedAt is the
        // latest, so it normally survives.
        pruneOldEntries(context);
    }

    public static String getCachedPage(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // No sidecar is consulted, so the body is returned whatever URL last wrote this hash.
        String hash = String.valueOf(url.hashCode());
        byte[] data = readBytes(new File(cacheDir(context), hash + ".html"));
        if (data == null) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String getLastCachedDashboard(Context context) {
        File dir = cacheDir(context);
        if (!dir.exists()) {
            return null;
        }

        File[] metaFiles = dir.listFiles((d, name) -> name.endsWith(".meta"));
        if (metaFiles == null || metaFiles.length == 0) {
            return null;
        }

        // Picks the most recently cached account, analytics or dashboard page.
        File newest = null;
        // Starting at 0 with a strict comparison means sidecars lacking cachedAt are never chosen,
        // and on equal times the first one listed wins.
        long newestTime = 0;
        for (File f : metaFiles) {
            try {
                byte[] data = readBytes(f);
                if (data == null) {
                    continue;
                }
                JSONObject meta = new JSONObject(new String(data, StandardCharsets.UTF_8));
                String url = meta.optString("url", "");
                if (!isDashboardUrl(url)) {
                    continue;
                }

                long cachedAt = meta.optLong("cachedAt", 0);
                if (cachedAt > newestTime) {
                    newestTime = cachedAt;
                    newest = f;
                }
            } catch (JSONException ignored) {
            }
        }

        if (newest == null) {
            return null;
        }

        // Strips the suffix to recover the hash, e.g. "-42.meta" becomes "-42".
        String hash = newest.getName().replace(".meta", "");
        byte[] html = readBytes(new File(dir, hash + ".html"));
        // A sidecar whose body is missing yields null; older dashboard entries are not tried.
        if (html == null) {
            return null;
        }
        return new String(html, StandardCharsets.UTF_8);
    }

    /** An account, analytics or dashboard page: a plain, case-sensitive substring match against the whole URL. */
    public static boolean isDashboardUrl(String url) {
        return url.contains("my-account") || url.contains("analytics") || url.contains("dashboard");
    }

    public static boolean hasCachedDashboard(Context context) {
        // Reads and decodes the whole newest dashboard page just to test for its presence.
        return getLastCachedDashboard(context) != null;
    }

    private static void pruneOldEntries(Context context) {
        File dir = cacheDir(context);
        if (!dir.exists()) {
            return;
        }

        File[] metaFiles = dir.listFiles((d, name) -> name.endsWith(".meta"));
        if (metaFiles == null || metaFiles.length <= MAX_CACHED_PAGES) {
            return;
        }

        List<File> sorted = new ArrayList<>();
        for (File f : metaFiles) {
            sorted.add(f);
        }
        // Sidecars that cannot be read or parsed get time 0, so they sort first and are removed
        // first.
        Collections.sort(sorted, (a, b) -> Long.compare(getCacheTime(a), getCacheTime(b)));

        // With 53 sidecars and a cap of 50, the three oldest pairs are deleted.
        int toRemove = sorted.size() - MAX_CACHED_PAGES;
        for (int i = 0; i < toRemove; i++) {
            File meta = sorted.get(i);
            String hash = meta.getName().replace(".meta", "");
            // Delete results are ignored, so a file that cannot be removed stays and is counted
            // again on the next prune.
            meta.delete();
            new File(dir, hash + ".html").delete();
        }
    }

    private static long getCacheTime(File meta) {
        try {
            byte[] data = readBytes(meta);
            if (data == null) {
                return 0L;
            }
            JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
            return obj.optLong("cachedAt", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    private static void write(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Opening the stream truncates any existing file, so a failed write can leave it empty
            // or partial.
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (Exception ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static byte[] readBytes(File file) {
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The array is sized once from the file length; if the stream ends early, the loop
            // stops and the remaining bytes stay zero.
            int length = (int) file.length();
            byte[] data = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = in.read(data, offset, length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
