/*
 * Runs a shop checkout inside a WebView and turns the purchase into a saved library entry. Link
 * interception in shouldOverrideUrlLoading and a script run after each page load both feed URLs
 * into queueDownload. queueDownload keeps only shop-host URLs, skips ones already waiting in the
 * shared pending list, and hands draining to a single background thread. drainQueue fetches each
 * URL with the WebView's cookie header through fetchIntoStore, which writes the bytes and a
 * metadata record to PurchaseStore, then reports the outcome on the UI thread. successShown and
 * harvestDone are flags set on the UI thread; they stop the success text from repeating and stop
 * DOM scanning once the first download is queued.
 */
package com.cysatia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * In-app WooCommerce checkout.
 *
 * Flow:
 *   1. WebView loads the checkout URL (?add-to-cart=ID) inside the app.
 *   2. Download link clicks are intercepted, and a DOM scan on every page
 *      finish harvests any download link that was not clicked.
 *   3. Each harvested file is fetched with the WebView's cookies and saved
 *      into PurchaseStore, together with the library metadata.
 */
public class CheckoutActivity extends AppCompatActivity {

    /**
     * onCreate reads the URL, title and product id extras. productId defaults to 0 when absent, so
     * a caller that omits both the URL and the id gets a checkout URL ending in add-to-cart=0.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_EBOOK_ONLY = "ebook_only";

    /**
     * Shop origin. isShopUrl compares download hosts against it, and onCreate builds the default
     * checkout URL from it; for example, product 42 gives BASE + /checkout/?add-to-cart=42.
     */
    private static final String BASE = "https://cysatia.com";

    private WebView webView;
    private ProgressBar progress;
    private TextView txtStatus;
    private TextView btnClose;

    private int productId;
    private String title;
    private String startUrl;

    /**
     * Download URLs waiting to be fetched. It is guarded by its own monitor because the UI thread
     * adds to it while the io thread removes from it.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * Single worker thread, so queued drainQueue tasks run one at a time in submission order;
     * onDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set once a success text has been shown. markSuccess returns early after that, and drainQueue
     * uses it to choose its fallback message.
     */
    private boolean successShown;
    /**
     * Becomes true on the first accepted download. After that, onPageFinished skips the DOM scan
     * and queueDownload no longer rewrites the downloading status.
     */
    private boolean harvestDone;

    /**
     * JS injected into each page on finish. Detects the WooCommerce "thank you"
     * screen and collects any download link present in the DOM.
     */
    private static final String HARVEST_JS =
            "(function(){" +
                    "var o={success:false,downloads:[]};" +
                    "if(document.querySelector('.woocommerce-order-overview,.woocommerce-thankyou-order-received," +
                    ".woocommerce-MyAccount-downloads,#order_review,.wc-block-components-order-summary'))" +
                    "{o.success=true;}" +
                    "var a=document.querySelectorAll('a[href*=\"download_file\"]');" +
                    "for(var i=0;i<a.length;i++){var h=a[i].href;" +
                    "if(h&&o.downloads.indexOf(h)<0){o.downloads.push(h);}}" +
                    "return JSON.stringify(o);" +
                    "})()";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_checkout);

        productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        startUrl = getIntent().getStringExtra(EXTRA_URL);
        if (startUrl == null || startUrl.isEmpty()) {
            startUrl = BASE + "/checkout/?add-to-cart=" + productId;
        }

        webView = findViewById(R.id.webCheckout);
        progress = findViewById(R.id.progressCheckout);
        txtStatus = findViewById(R.id.txtCheckoutStatus);
        btnClose = findViewById(R.id.btnCheckoutClose);

        TextView head = findViewById(R.id.txtCheckoutTitle);
        head.setText((title != null && !title.isEmpty()) ? title : "Checkout");

        btnClose.setOnClickListener(v -> finish());

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File URLs are off while content URIs stay allowed, and mixed content is refused, so an
        // https page cannot pull http resources.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Cookies are what make a guest cart + a download-token URL work; we
        // both rely on them and use the same session when fetching the file.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // This client drives the whole flow: link interception, page-start URL checks and
        // post-load DOM harvesting.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String url = req.getUrl().toString();
                // Schemes we can't render in a WebView: hand off to the OS.
                if (url.startsWith("tel:") || url.startsWith("mailto:")
                        || url.startsWith("whatsapp:") || url.startsWith("intent:")) {
                    // ACTION_VIEW throws when no app can handle the link. The exception is
                    // swallowed and the link is still consumed, so the WebView never tries to load
                    // it.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                    catch (Exception ignore) {}
                    return true;
                }
                // Matching is only a substring test, so the shop-host filter inside queueDownload
                // is what limits which files are fetched.
                if (isDownloadLink(url)) {
                    queueDownload(url);
                    return true; // don't let the WebView try to "navigate" to the file
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden on every finish, even when the scan below is skipped.
                progress.setVisibility(View.GONE);
                if (harvestDone) return;
                // Pages whose own URL is a download link are not scanned.
                if (isDownloadLink(url)) return;
                // Probe the DOM for a success marker + any missed download link.
                view.evaluateJavascript(HARVEST_JS, value -> {
                    // Checked again because a download may have been queued between the script
                    // starting and this callback running.
                    if (harvestDone) return;
                    // A null result and the literal text null are both dropped before parsing.
                    if (value == null || "null".equals(value)) return;
                    try {
                        // The WebView hands the script's string back as a JSON string.
                        JSONObject o = new JSONObject(new JSONTokener(value).nextValue().toString());
                        JSONArray arr = o.optJSONArray("downloads");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // Missing or non-string entries come back as the empty default and
                                // are skipped; queueDownload still filters by host and duplicates.
                                String u = arr.optString(i, "");
                                if (!u.isEmpty()) queueDownload(u);
                            }
                        }
                        // With success and at least one URL waiting, markSuccess shows the payment
                        // text. With success but nothing waiting, a waiting message is shown once,
                        // and setting successShown there also makes later markSuccess calls do
                        // nothing.
                        if (o.optBoolean("success") && !pending.isEmpty()) {
                            markSuccess();
                        } else if (o.optBoolean("success") && !successShown) {
                            txtStatus.setText("✅ Order placed — looking for your book…");
                            txtStatus.setVisibility(View.VISIBLE);
                            successShown = true;
                        }
                    } catch (Exception ignore) {}
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap fav) {
                progress.setVisibility(View.VISIBLE);
                // Checking on page start marks success as soon as an order-received style address
                // begins loading.
                if (isSuccessUrl(url)) markSuccess();
            }
        });

        webView.loadUrl(startUrl);
    }

    /**
     * Substring match anywhere in the URL, so the query string counts too; null is never a
     * download link.
     */
    private boolean isDownloadLink(String url) {
        if (url == null) return false;
        return url.contains("download_file");
    }

    /** True when the URL is an https URL on the shop's own host. */
    private boolean isShopUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            String shopHost = Uri.parse(BASE).getHost();
            return "https".equalsIgnoreCase(u.getScheme())
                    && host != null && shopHost != null
                    && host.equalsIgnoreCase(shopHost);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSuccessUrl(String url) {
        if (url == null) return false;
        // Locale.ROOT keeps lower-casing independent of device language. Any single listed
        // fragment counts as success.
        String u = url.toLowerCase(Locale.ROOT);
        return u.contains("order-received") || u.contains("purchase-order")
                || u.contains("my-account/downloads") || u.contains("wc-api=download");
    }

    private void markSuccess() {
        // Only the first call changes the status text.
        if (successShown) return;
        successShown = true;
        txtStatus.setText("✅ Payment received — saving your book…");
        txtStatus.setVisibility(View.VISIBLE);
    }

    /** Add a download URL to the pending queue and start draining it. */
    private void queueDownload(String url) {
        // Empty, off-host and already-pending URLs are dropped silently.
        if (url == null || url.isEmpty()) return;
        if (!isShopUrl(url)) return;
        synchronized (pending) {
            // The duplicate check only sees URLs still waiting, so a URL already taken by
            // drainQueue can be queued and fetched again.
            if (pending.contains(url)) return;
            pending.add(url);
        }
        if (!harvestDone) {
            txtStatus.setText("⬇️ Downloading your book…");
            txtStatus.setVisibility(View.VISIBLE);
        }
        harvestDone = true;
        // Each accepted URL submits another drain. On the single thread these run in order, and a
        // later one may find the list already empty.
        io.execute(this::drainQueue);
    }

    /**
     * Runs on the io thread. It pops URLs from the front under the lock but fetches outside it, so
     * the UI thread can keep adding. A fetch that throws counts as not saved, and the loop moves
     * on.
     */
    private void drainQueue() {
        int savedCount = 0, taken = 0;
        while (true) {
            String url;
            synchronized (pending) {
                if (pending.isEmpty()) break;
                url = pending.remove(0);
            }
            taken++;
            try {
                if (fetchIntoStore(url)) savedCount++;
            } catch (Exception ignore) {
            }
        }
        // An earlier drain already fetched what this one was queued for and showed its outcome.
        if (taken == 0) return;
        final int savedCountFinal = savedCount;
        // The status is updated back on the main thread. With nothing saved, the message depends
        // on whether an order success was seen.
        runOnUiThread(() -> {
            if (savedCountFinal > 0) {
                txtStatus.setText("📚 Book saved to your library — read it any time, online or off.");
                txtStatus.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Saved to your library ✓", Toast.LENGTH_LONG).show();
                // RESULT_OK is set only when at least one file was stored.
                setResult(RESULT_OK);
            } else if (successShown) {
                txtStatus.setText("✅ Order placed. Your download will appear in My Account → Downloads.");
                txtStatus.setVisibility(View.VISIBLE);
            } else {
                txtStatus.setVisibility(View.GONE);
            }
        });
    }

    /** Fetch a URL (with the WebView's cookie session) straight into the store. */
    private boolean fetchIntoStore(String url) throws Exception {
        HttpURLConnection c = null;
        try {
            // Cookies are looked up for this exact URL, so the request carries the session the
            // WebView used.
            String cookies = CookieManager.getInstance().getCookie(url);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            // HttpURLConnection does not follow redirects that switch between http and https, even
            // with this flag on.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "BookshopApp/6.4");
            if (cookies != null && !cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);

            int code = c.getResponseCode();
            // Only 2xx codes continue; a redirect left unfollowed or an error, such as 404, returns
            // false rather than throwing.
            if (code < 200 || code >= 300) return false;

            String name = fileName(c, url);
            InputStream in = c.getInputStream();
            // The whole body is buffered in memory before anything is stored.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) bos.write(chunk, 0, n);
            in.close();

            byte[] data = bos.toByteArray();
            // Bodies under 64 bytes are rejected, which also keeps the two-byte magic check below
            // in range.
            if (data.length < 64) return false;

            boolean epub = data[0] == 0x50 && data[1] == 0x4B; // "PK" zip magic
            if (epub) {
                String lower = name.toLowerCase(Locale.ROOT);
                // A zip body keeps its name if it already ends in .epub; otherwise the extension
                // is replaced. So book.zip becomes book.epub, and download becomes download.epub.
                String epubName = lower.endsWith(".epub") ? name : (baseName(name) + ".epub");
                PurchaseStore.saveEpub(this, productId, epubName, data);
            } else {
                // Any other body is kept under its served name as an extra file.
                PurchaseStore.saveExtra(this, productId, name, data);
            }

            // Record the library entry for this product, or refresh the existing one.
            JSONObject existing = PurchaseStore.find(this, productId);
            // A new record gets the id, title, time and epub flag. An existing record only has its
            // time refreshed and its epub flag raised, never cleared.
            if (existing == null) {
                existing = new JSONObject();
                try {
                    existing.put("productId", productId);
                    existing.put("title", title == null ? "" : title);
                    existing.put("purchasedAt", System.currentTimeMillis());
                    existing.put("epub", epub);
                } catch (Exception ignore) {}
            } else {
                try {
                    existing.put("purchasedAt", System.currentTimeMillis());
                    if (epub) existing.put("epub", true);
                } catch (Exception ignore) {}
            }
            // The record is written even if one of the puts above failed.
            PurchaseStore.put(this, existing);
            return true;
        } finally {
            // The connection is released on every path, including early false returns and thrown
            // errors.
            if (c != null) c.disconnect();
        }
    }

    /** Pull the file name out of Content-Disposition, falling back to the URL tail. */
    private String fileName(HttpURLConnection c, String url) {
        String cd = c.getHeaderField("Content-Disposition");
        if (cd != null) {
            // Case-insensitive search for filename= anywhere in the header. For example,
            // attachment; filename="My Book.epub" gives My Book.epub, and filename=a.pdf; size=1
            // gives a.pdf.
            int i = cd.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (i >= 0) {
                String v = cd.substring(i + "filename=".length()).trim();
                if (v.startsWith("\"")) {
                    int e = v.indexOf('"', 1);
                    v = e > 0 ? v.substring(1, e) : v.substring(1);
                } else {
                    int semi = v.indexOf(';');
                    if (semi > 0) v = v.substring(0, semi).trim();
                }
                // getName keeps only the last path segment, so a served name of dir/x.epub becomes
                // x.epub.
                if (!v.isEmpty()) return new File(v).getName();
            }
        }
        // Falls back to the URL's last segment minus its query. For example,
        // .../download/?download_file=7 leaves an empty tail and so book.epub.
        String tail = url.substring(url.lastIndexOf('/') + 1);
        int q = tail.indexOf('?');
        if (q >= 0) tail = tail.substring(0, q);
        if (tail.isEmpty()) tail = "book.epub";
        return new File(tail).getName();
    }

    private String baseName(String n) {
        int dot = n.lastIndexOf('.');
        // Strips the last extension. A name whose only dot is at index 0, such as .epub, is
        // returned whole.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) { webView.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker and drops any drain tasks not yet started.
        io.shutdownNow();
        super.onDestroy();
    }
}
