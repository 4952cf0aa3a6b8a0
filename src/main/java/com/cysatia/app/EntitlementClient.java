/*
 * Wraps the site's JSON REST endpoints for account, entitlements, devices, licenses, reading
 * progress and annotations. Every public call builds an optional JSON body and goes through call,
 * which runs request on a two-thread pool and posts the result or an error string to the main
 * thread. request refuses to send anything unless the WebView cookie jar holds a login cookie. It
 * then sends those cookies as the Cookie header and maps HTTP failures to short messages. A
 * per-install device id and a registered flag live in a private preferences file; the id is
 * attached to device registration and license issuing.
 */
package com.cysatia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client for the site's entitlement REST API. Requests are authenticated by
 * attaching the WebView's cookies by hand, so they run as the logged-in buyer.
 *
 * All I/O runs on a background executor; callbacks are posted to the main thread.
 */
public final class EntitlementClient {

    /**
     * Exactly one of the two arguments is non-null. Errors include auth, network, build, http_
     * plus the status, or the server's own message.
     */
    public interface Callback {
        void onResult(JSONObject data, String error);
    }

    public static final String BASE = "https://cysatia.com";
    /**
     * Every endpoint path is appended to this prefix; downloadUrl exposes the same prefix.
     */
    private static final String API = BASE + "/wp-json/spb/v1";

    /**
     * Shared by all callers for the life of the process, so at most two requests run at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EntitlementClient() {}

    // ---- auth / session check ----

    /** The cookies the WebView holds for the site (used to authenticate). */
    private static String cookies() {
        try {
            // A lookup failure or a missing entry becomes an empty string, which hasSession treats
            // as logged out.
            String c = CookieManager.getInstance().getCookie(BASE);
            return c == null ? "" : c;
        } catch (Exception e) { return ""; }
    }

    /**
     * True only once we have seen the WordPress login cookie. Only its
     * presence matters, not its value.
     */
    public static boolean hasSession() { return cookies().contains("wordpress_logged_in_"); }

    // ---- device ----

    public static String deviceId(Context ctx) {
        // The id is created once and cached. It is ANDROID_ID when available, otherwise dev
        // followed by the current time in milliseconds, and later calls return the stored value.
        SharedPreferences p = ctx.getSharedPreferences("spb_device", Context.MODE_PRIVATE);
        String id = p.getString("device_id", "");
        if (id.isEmpty()) {
            String android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = (android == null || android.isEmpty()) ? ("dev" + System.currentTimeMillis()) : android;
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static boolean isDeviceRegistered(Context ctx) {
        // False until a POST to /devices succeeds through registerDevice.
        return ctx.getSharedPreferences("spb_device", Context.MODE_PRIVATE).getBoolean("registered", false);
    }

    public static void markDeviceRegistered(Context ctx) {
        ctx.getSharedPreferences("spb_device", Context.MODE_PRIVATE).edit().putBoolean("registered", true).apply();
    }

    // ---- HTTP core ----

    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Fails with auth before opening any connection when no login cookie is present.
        if (!hasSession()) throw new Exception("auth");
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", cookies());
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "BookshopApp/6.5");

            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the exact UTF-8 byte count instead of buffering the body
                // internally.
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }

            int code = c.getResponseCode();
            // Error responses are read from the error stream; readAll turns a null stream into
            // empty text.
            String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code >= 400) {
                // A 401 always becomes auth. Otherwise the JSON message field is used if it is
                // non-empty, else http_ plus the code, for example http_503 for a non-JSON 503
                // page.
                String msg = "http_" + code;
                try {
                    JSONObject j = new JSONObject(text);
                    String m = j.optString("message", "");
                    if (!m.isEmpty()) msg = m;
                } catch (Exception ignore) {}
                if (code == 401) msg = "auth";
                throw new Exception(msg);
            }
            // An empty success body yields an empty object. A body that is not a JSON object
            // throws, and its message reaches the callback.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    private static void call(String method, String path, JSONObject body, Callback cb) {
        IO.execute(() -> {
            JSONObject res = null; String err = null;
            // An exception with no message is reported as network. The results are then copied
            // into effectively final locals for the posted lambda.
            try { res = request(method, path, body); } catch (Exception e) { err = e.getMessage() == null ? "network" : e.getMessage(); }
            JSONObject fr = res; String fe = err;
            MAIN.post(() -> cb.onResult(fr, fe));
        });
    }

    // ---- public API ----

    public static void me(Callback cb) { call("GET", "/me", null, cb); }

    public static void entitlements(Callback cb) { call("GET", "/entitlements", null, cb); }

    public static void registerDevice(Context ctx, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("device_id", deviceId(ctx));
            b.put("platform", "android");
            b.put("name", Build.MANUFACTURER + " " + Build.MODEL);
            call("POST", "/devices", b, (d, e) -> {
                // The registered flag is written before the caller's callback runs, and only on
                // success.
                if (e == null) markDeviceRegistered(ctx);
                cb.onResult(d, e);
            });
        } catch (Exception e) { cb.onResult(null, "build"); }
    }

    public static void issueLicense(Context ctx, int productId, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("product_id", productId);
            b.put("device_id", deviceId(ctx));
            call("POST", "/licenses", b, cb);
        } catch (Exception e) { cb.onResult(null, "build"); }
    }

    public static void verifyLicense(String token, String deviceId, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("token", token);
            // A null device id is sent as an empty string.
            b.put("device_id", deviceId == null ? "" : deviceId);
            call("POST", "/licenses/verify", b, cb);
        } catch (Exception e) { cb.onResult(null, "build"); }
    }

    public static void getProgress(int productId, Callback cb) {
        call("GET", "/progress/" + productId, null, cb);
    }

    /** Saves the reading position for one book, stamped with the current time. */
    public static void putProgress(int productId, JSONObject position, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("position", position);
            b.put("updated_at", isoNow());
            call("PUT", "/progress/" + productId, b, cb);
        } catch (Exception e) { cb.onResult(null, "build"); }
    }

    /** Loads the buyer's annotations for one book. */
    public static void getAnnotations(int productId, Callback cb) {
        call("GET", "/annotations/" + productId, null, cb);
    }

    /** Stores notes/highlights server-side, stamped with the current time. */
    public static void putAnnotations(int productId, JSONObject notes, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("annotations", notes);
            b.put("updated_at", isoNow());
            call("PUT", "/annotations/" + productId, b, cb);
        } catch (Exception e) { cb.onResult(null, "build"); }
    }

    /** The download endpoint for a product. */
    public static String downloadUrl(int productId) {
        // Only builds the URL; no request is made and no session check applies.
        return API + "/downloads/" + productId;
    }

    public static String isoNow() {
        // A new formatter per call avoids sharing a SimpleDateFormat between threads; the Z is
        // literal text in the pattern, so the time is formatted in UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
