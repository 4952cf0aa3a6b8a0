/*
 * Maps live-site URLs to page keys, reads the matching HTML from the app's assets, wraps it in a
 * fixed head and footer, and gives the result to a WebView, either by loading it directly or as an
 * intercepted response. pageKeyForUrl strips the scheme, splits the host from the route, turns
 * away other absolute origins and server-side paths, and then hands the route to keyForPath's
 * prefix table. A null key at any stage means the page is not bundled. readWrapped chains
 * assetName, readAsset and wrap, and load and serve are its two consumers. Every member is static
 * and no mutable state is kept.
 */
package com.cysatia.app;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads site pages bundled in the app's assets and serves them as wrapped
 * HTML documents.
 *
 * `load()` swaps the bundled HTML into the WebView via `loadDataWithBaseURL`.
 *
 * `serve()` returns the bundled page for a URL as a WebResourceResponse, or
 * null when no bundled page matches.
 */
public final class OfflineContent {

    /**
     * The private constructor blocks instantiation, since the class only holds static helpers.
     */
    private OfflineContent() {}

    /**
     * Used for the navigation URLs and as the base URL in load, so relative links in bundled pages
     * resolve against the live site.
     */
    public static final String SITE = "https://cysatia.com";

    /* Logical page keys; also the asset file names. */
    public static final String KEY_HOME         = "index";
    public static final String KEY_FAQ          = "faq";
    public static final String KEY_TERMS        = "terms";
    public static final String KEY_POLICY       = "policy";
    public static final String KEY_AGREEMENT    = "agreement";
    public static final String KEY_SERVICES     = "services";

    /* Book-service pages. */
    public static final String KEY_BOOK_ISBN          = "book-isbn";
    /**
     * Each key becomes an asset path through assetName, for example KEY_BOOK_COVER resolves to
     * www/book-cover-design.html.
     */
    public static final String KEY_BOOK_COVER         = "book-cover-design";
    public static final String KEY_BOOK_PROOF         = "book-proofreading";
    public static final String KEY_BOOK_FORMATTING    = "book-formatting";
    public static final String KEY_BOOK_MARKETING     = "book-marketing";
    public static final String KEY_BOOK_TRANSLATION   = "book-translation";

    /* --- live-site URL → page key map. ---------------------------------- */

    public static String pageKeyForUrl(String url) {
        if (url == null) return null;
        String path = url;
        int sep = path.indexOf("://");
        if (sep >= 0) path = path.substring(sep + 3);
        int slash = path.indexOf('/');
        String host = slash >= 0 ? path.substring(0, slash) : path;
        // The route keeps its leading slash and any query string. A bare host with no slash gets
        // "/" and maps to home.
        String route = slash >= 0 ? path.substring(slash) : "/";
        /* Absolute URLs must point at the site. */
        String siteHost = host.toLowerCase(Locale.ROOT);
        if (siteHost.equals("cysatia.com") || siteHost.endsWith(".cysatia.com")) {
            /* fall through */
        } else if (url.contains("://")) {
            // Any absolute URL with a scheme that fails the site check is rejected, while
            // scheme-less input passes through.
            return null;
        }

        /* WordPress internals, PHP endpoints and uploads always go live. */
        if (path.contains("wp-content") || path.contains("wp-includes")
                || path.contains("wp-json") || path.contains("wp-login")
                || path.contains(".php") || path.contains("uploads")) {
            // These substrings are tested against the whole scheme-stripped path, host included,
            // so they force a live load even when a bundled route prefix would otherwise match.
            return null;
        }

        return keyForPath(route);
    }

    /**
     * Matching is by lowercase prefix after trimming, and the first match wins, so "/FAQ-archive"
     * also yields KEY_FAQ.
     */
    private static String keyForPath(String path) {
        // A null or empty path means home here, whereas a null url in pageKeyForUrl means not
        // bundled.
        if (path == null) return KEY_HOME;
        String p = path.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty() || p.equals("/")) return KEY_HOME;
        if (p.startsWith("/faq") || p.startsWith("/f-a-q") || p.startsWith("/frequently")) return KEY_FAQ;
        if (p.startsWith("/terms") || p.startsWith("/terms_of_service") || p.startsWith("/terms-of-service") || p.startsWith("/term")) return KEY_TERMS;
        if (p.startsWith("/nogul-policy") || p.startsWith("/policy") || p.startsWith("/privacy")) return KEY_POLICY;
        if (p.startsWith("/publisher-agreement") || p.startsWith("/publisher_agreement") || p.startsWith("/agreement")) return KEY_AGREEMENT;
        if (p.startsWith("/custom-services") || p.startsWith("/custom_services") || p.startsWith("/services")) return KEY_SERVICES;
        /* Book-service pages. */
        if (p.startsWith("/book-isbn"))                return KEY_BOOK_ISBN;
        if (p.startsWith("/book-cover-design"))         return KEY_BOOK_COVER;
        if (p.startsWith("/book-proofreading"))         return KEY_BOOK_PROOF;
        if (p.startsWith("/book-formatting"))           return KEY_BOOK_FORMATTING;
        if (p.startsWith("/book-marketing"))            return KEY_BOOK_MARKETING;
        if (p.startsWith("/book-translation"))          return KEY_BOOK_TRANSLATION;
        /* Shop, account and analytics pages always go live. */
        if (p.startsWith("/shop") || p.startsWith("/store")) return null;
        if (p.startsWith("/dashboard") || p.startsWith("/my-account")) return null;
        if (p.startsWith("/analytics")) return null;
        return null;
    }

    public static boolean bundlesPage(String url) {
        // This is true whenever a key is found, but it does not check that the asset exists, so
        // serve can still return null for a URL that passes here.
        return pageKeyForUrl(url) != null;
    }

    /* --- read & wrap ----------------------------------------------------- */

    public static String assetName(String key) {
        // For example "faq" becomes "www/faq.html", relative to the assets root.
        return "www/" + key + ".html";
    }

    public static String readWrapped(Context context, String pageKey) {
        // Null means the asset could not be opened or read, and it is passed on so that callers
        // can fall back.
        String body = readAsset(context, assetName(pageKey));
        if (body == null) return null;
        return wrap(body);
    }

    public static String readWrappedForUrl(Context context, String url) {
        // A null key returns before any asset access.
        String key = pageKeyForUrl(url);
        if (key == null) return null;
        return readWrapped(context, key);
    }

    /**
     * The body is placed verbatim between the fixed head and footer, with no parsing or escaping.
     */
    private static String wrap(String body) {
        String head =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
          + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, "
          +   "maximum-scale=1, viewport-fit=cover\">"
          + "<base href=\"https://cysatia.com/\">"
          + "<style>"
          + "html,body{margin:0;padding:0;background:#fff;-webkit-tap-highlight-color:transparent;overflow-x:hidden}"
          + "html[data-noogul-theme=\"dark\"]{background:#121212;filter:invert(.92) hue-rotate(180deg)}"
          + "html[data-noogul-theme=\"dark\"] img,html[data-noogul-theme=\"dark\"] video,html[data-noogul-theme=\"dark\"] canvas,html[data-noogul-theme=\"dark\"] iframe{filter:invert(1) hue-rotate(180deg)}"
          + "</style>"
          + "</head><body>";
        // The script picks the theme from localStorage, else from prefers-color-scheme, else
        // light. It sets data-noogul-theme on the root element, which the head CSS uses to invert
        // the page while inverting media again so images keep their colours. A click flips and
        // saves the theme, and storage calls are wrapped in try so a throwing localStorage still
        // leaves the toggle working.
        String foot =
            "<div style=\"height:80px\"></div>"
          /* Inline light/dark theme toggle; the choice is persisted to
           * localStorage under the `noogulTheme` key. */
          + "<script>(function(){var K='noogulTheme';var t=null;try{t=localStorage.getItem(K)||null}catch(e){};"
          + "if(!t){try{t=window.matchMedia&&matchMedia('(prefers-color-scheme: dark)').matches?'dark':'light'}catch(e){t='light'}};"
          + "var h=document.documentElement;h.setAttribute('data-noogul-theme',t);"
          + "var b=document.createElement('button');b.id='noogulThemeBtn';b.setAttribute('aria-label','Toggle light or dark theme');"
          + "b.style.cssText='position:fixed;bottom:18px;right:18px;z-index:999999;width:46px;height:46px;border-radius:50%;border:none;background:rgba(108,92,231,.92);color:#fff;font-size:20px;box-shadow:0 4px 14px rgba(0,0,0,.25);cursor:pointer;';"
          + "b.textContent = (t==='dark') ? '\u2600\ufe0f' : '\uD83C\uDF19';"
          + "b.addEventListener('click',function(){var n=(h.getAttribute('data-noogul-theme')==='dark')?'light':'dark';"
          + "try{localStorage.setItem(K,n)}catch(e){}h.setAttribute('data-noogul-theme',n);b.textContent=(n==='dark') ? '\u2600\ufe0f' : '\uD83C\uDF19';});"
          + "document.body.appendChild(b);})();</script>"
          + "</body></html>";
        // The capacity is the total length plus some slack, so the builder need not grow while
        // appending.
        StringBuilder sb = new StringBuilder(body.length() + head.length() + foot.length() + 200);
        sb.append(head).append(body).append(foot);
        return sb.toString();
    }

    /** True when the assets hold the bundled page for this key. */
    public static boolean hasPage(Context context, String pageKey) {
        try (InputStream in = context.getAssets().open(assetName(pageKey))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets the shown page's content take the full screen width: no side margins or max-width. */
    public static void applyFullwidth(WebView webView) {
        webView.evaluateJavascript("(function(){var s=document.createElement('style');"
            + "s.textContent='body,body>*,body>*>*{margin-left:0!important;margin-right:0!important;"
            + "max-width:none!important;box-sizing:border-box}';"
            + "document.head.appendChild(s);})()", null);
    }

    public static void load(Context context, WebView webView, String pageKey) {
        String html = readWrapped(context, pageKey);
        // A missing asset leaves the WebView's current content untouched, with no error.
        if (html == null) return;
        // A base of SITE plus "/" gives the document the live site's origin, so relative links and
        // the saved theme belong to that origin, and no history URL is set.
        webView.loadDataWithBaseURL(SITE + "/", html, "text/html", "utf-8", null);
    }

    public static WebResourceResponse serve(Context context, String url) {
        // Returning null leaves the request unhandled by this method.
        String html = readWrappedForUrl(context, url);
        if (html == null) return null;
        // Encoded as UTF-8 to match the encoding given to the response.
        ByteArrayInputStream stream = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
        return new WebResourceResponse("text/html", "utf-8", stream);
    }

    /* --- static nav entries. -------------------------------------------- */

    public static class NavEntry {
        public final String label;
        public final String url;
        public final String desc;
        NavEntry(String label, String url, String desc) {
            this.label = label;
            this.url = url;
            this.desc = desc;
        }
    }

    /**
     * Builds a new list on each call, in display order. Home, services, FAQ, terms, policy and
     * agreement map to bundled keys, while shop, dashboard and "/my-service-requests/" map to
     * none.
     */
    public static List<NavEntry> navEntries(Context context) {
        List<NavEntry> out = new ArrayList<>();
        out.add(new NavEntry("🏠 Home",                SITE + "/",                                "Goto home"));
        out.add(new NavEntry("🛍️ Shop",                SITE + "/shop/",                            "Browse books offline"));
        out.add(new NavEntry("🧰 Services",             SITE + "/custom-services/",                  "Goto services"));
        out.add(new NavEntry("❓ FAQ",                  SITE + "/faq/",                            "Goto faq"));
        out.add(new NavEntry("📄 Terms of Service",     SITE + "/terms_of_service/",                "Goto terms"));
        out.add(new NavEntry("🛡️ Privacy & Content Policy", SITE + "/nogul-policy/",                     "Goto policy"));
        out.add(new NavEntry("📜 Publisher Agreement",  SITE + "/publisher-agreement/",            "Goto agreement"));
        out.add(new NavEntry("⭐ Publish Your Book",    SITE + "/dashboard/",                        "Goto dashboard"));
        out.add(new NavEntry("📋 My Service Requests",  SITE + "/my-service-requests/",              "Goto service requests"));
        return out;
    }

    /* --- helpers. ------------------------------------------------------- */

    private static String readAsset(Context context, String asset) {
        // Declared outside the try so the finally block can close it.
        InputStream in = null;
        try {
            in = context.getAssets().open(asset);
            ByteArrayInputStream buf = toBytes(in);
            return new String(buf.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a missing file or a read error, becomes null instead of an
            // exception.
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, so the whole asset is held in memory
     * before decoding.
     */
    private static ByteArrayInputStream toBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) != -1) out.write(tmp, 0, n);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
