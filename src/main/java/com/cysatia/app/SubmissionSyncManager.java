/*
 * Uploads the book submissions that OfflineFormActivity stored on the device. syncPending runs on
 * one background thread, one run at a time: with a login session it sends each pending entry as a
 * multipart/form-data POST (every form.json field as a text part, each saved file as a file part
 * under its field name) with the WebView's cookies for the site. A 2xx answer marks the entry
 * synced; 401 or 403 stops the run; another HTTP error marks it failed; no connection leaves it
 * pending. The callback runs on the worker thread.
 */
package com.cysatia.app;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubmissionSyncManager {

    public static final class Result {
        public int synced;
    }

    public interface Callback { void onDone(Result result); }

    private static final String SUBMIT_URL = EntitlementClient.BASE + "/wp-json/spb/v1/submissions";
    /** The file fields that OfflineFormActivity saves with a submission. */
    private static final String[] FILE_FIELDS =
            { "interior_file", "front_cover", "back_cover", "complete_cover_wrap", "spine" };
    private static final SubmissionSyncManager INSTANCE = new SubmissionSyncManager();

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicBoolean running = new AtomicBoolean(false);

    private SubmissionSyncManager() {}

    public static SubmissionSyncManager getInstance() { return INSTANCE; }

    /** Sends the pending submissions; does nothing while a run is going on. */
    public void syncPending(Context context, Callback callback) {
        if (!running.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        io.execute(() -> {
            Result result = new Result();
            if (EntitlementClient.hasSession()) upload(app, result);
            running.set(false);
            if (callback != null) callback.onDone(result);
        });
    }

    private static void upload(Context ctx, Result result) {
        JSONArray pending = OfflineStore.readPendingSubmissions(ctx);
        for (int i = 0; i < pending.length(); i++) {
            String uuid = pending.optJSONObject(i).optString("uuid");
            // A uuid saved more than once has several index entries; once sent, its form is gone.
            JSONObject form = OfflineStore.readSubmissionForm(ctx, uuid);
            if (form == null) continue;
            int code;
            try {
                code = post(ctx, uuid, form);
            } catch (IOException e) {
                return; // no connection: everything stays pending
            }
            if (code >= 200 && code < 300) {
                OfflineStore.markSubmissionSynced(ctx, uuid);
                result.synced++;
            } else if (code == 401 || code == 403) {
                return;
            } else {
                OfflineStore.markSubmissionFailed(ctx, uuid, "http_" + code);
            }
        }
    }

    private static int post(Context ctx, String uuid, JSONObject form) throws IOException {
        String boundary = "spb" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection c = (HttpURLConnection) new URL(SUBMIT_URL).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setChunkedStreamingMode(65536);
            String cookies = CookieManager.getInstance().getCookie(EntitlementClient.BASE);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = c.getOutputStream()) {
                for (Iterator<String> keys = form.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                            + "\"\r\n\r\n" + form.optString(key) + "\r\n");
                }
                for (String field : FILE_FIELDS) {
                    File f = OfflineStore.getSubmissionFile(ctx, uuid, field);
                    if (f == null) continue;
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                            + "\"; filename=\"" + f.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    try (InputStream in = new FileInputStream(f)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    write(out, "\r\n");
                }
                write(out, "--" + boundary + "--\r\n");
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
