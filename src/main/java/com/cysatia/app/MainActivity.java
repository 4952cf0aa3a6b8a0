/*
 * Shows the site inside a single WebView and falls back to offline copies when there is no
 * connection. Navigation from links, the drawer and deep links goes through openPage or loadUrl.
 * Online, the page loads live. Offline, showOffline picks a cached HTML copy from WebCacheManager
 * or a bundled snapshot from OfflineContent. Each live page that finishes loading is cached, at
 * most once every 30 seconds, and its URL is saved in preferences so an offline start can resume
 * there. The loadingSnapshot flag keeps offline loads from being cached or saved. An optional app
 * lock puts a full-screen overlay over the content until BiometricPrompt succeeds. Sync runs at
 * startup, when a network becomes available, and on resume once the last sync is five minutes old.
 */
package com.cysatia.app;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * State here is read and written on the main thread, with two exceptions. WebView calls
 * shouldInterceptRequest on a background thread, and that method only checks connectivity. The
 * network and biometric callbacks post their work to the UI thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Start page for a first launch without a session; only openStartPage reads it, and it still
     * goes through loadUrl, so an offline launch falls back to offline content.
     */
    private String defaultUrl = "https://cysatia.com/register/?spb_auth=login";
    private static final String SHOP_ROUTE = "https://cysatia.com/shop/";

    private WebView webView;
    private ProgressBar progressBar;
    private TextView offlineBanner;
    private TextView btnMenu;
    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private TextView drawerPendingBadge;
    /**
     * Epoch milliseconds of the last successful page cache; starting at 0 means the first live
     * page to finish always passes the 30-second check.
     */
    private long lastCacheTime = 0;

    /**
     * At most one pending chooser callback is held; it must get exactly one answer, either from
     * onActivityResult or null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private static final int FILE_CHOOSER_REQUEST = 1;
    /**
     * Written on every onPageFinished; the network callback reloads the page when this is true, so
     * an offline fallback gets replaced by the live page.
     */
    private boolean wasOfflineAtLastLoad = false;
    /**
     * Set just before loading offline content and cleared by the next onPageFinished, which reads
     * it to skip caching that page and saving it as the resume point.
     */
    private boolean loadingSnapshot = false;

    // ---- App lock (biometric / device credential) ----
    private static final String SPB_SAVED_PAGE = "spb_saved_page"; // app-level state
    /**
     * Preferences file holding only the last saved live page URL, under SPB_SAVED_PAGE.
     */
    private static final String STATE_PREFS = "spb_app_state";
    /**
     * Preferences file holding the "enabled" flag of the app lock.
     */
    private static final String LOCK_PREFS = "spb_app_lock";
    /**
     * maybeShowAppLock compares now minus pausedAt with this using a strict less-than, so a return
     * after 29,999 ms stays unlocked and a return after 30,000 ms locks.
     */
    private static final long RELOCK_AFTER_MS = 30_000L; // lock after 30s in background
    /**
     * With a last sync 4 minutes ago, 240,000 < 300,000 and maybeResync does nothing; at 5 minutes
     * or more, or with no recorded sync, it syncs.
     */
    private static final long RESYNC_AFTER_MS = 5 * 60_000L; // re-sync once the last sync is 5m old

    private View lockOverlay;          // blue-navy overlay covering the app
    private boolean unlockedThisSession = false; // unlocked since launch; no repeat biometric on quick return
    /**
     * 0 means not yet paused, which maybeShowAppLock never treats as a recent background.
     */
    private long pausedAt = 0;         // when we last went to background
    /**
     * The same instance must be passed to unregisterNetworkCallback, so it is kept in a field.
     */
    private ConnectivityManager.NetworkCallback networkCallback; // registered in onCreate, released in onDestroy

    /**
     * Picks the first page in this order: an offline start with a saved page that has a bundled
     * copy shows that snapshot, a stored session opens the home page, and anything else opens
     * defaultUrl. Offline cases without a key still reach the offline fallback, because loadUrl
     * sends them to showOffline.
     */
    private void openStartPage() {
        String key = null;

        // Offline: resume from the snapshot matching the last saved page, if any
        if (!isNetworkAvailable()) {
            String saved = savedPage();
            // The key stays null when the saved page has no bundled copy, and the later branches
            // then apply.
            if (saved != null) key = OfflineContent.pageKeyForUrl(saved);
        }

        if (key != null) {
            showSnapshot(key);
        } else if (EntitlementClient.hasSession()) {
            loadUrl("https://cysatia.com/");
        } else {
            loadUrl(defaultUrl);
        }
    }

    /**
     * Returns the URL last written by saveCurrentPage, or null if none was ever saved.
     */
    private String savedPage() {
        return getSharedPreferences(STATE_PREFS, MODE_PRIVATE).getString(SPB_SAVED_PAGE, null);
    }

    /**
     * Records only pages loaded live from the network. It skips empty URLs, the local schemes used
     * by offline loads, and any call made while offline, so an offline session cannot replace the
     * resume point.
     */
    private void saveCurrentPage(String url) {
        if (url == null || url.isEmpty()) return;
        if (url.startsWith("file:") || url.startsWith("data:") || url.startsWith("about:")) return;
        if (!isNetworkAvailable()) return;
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit().putString(SPB_SAVED_PAGE, url).apply();
    }

    /** Load a bundled snapshot (e.g. "index", "shop"). */
    private void showSnapshot(String key) {
        // A missing key falls back to "index". If that is missing too, nothing loads, and the
        // WebView keeps its current page with loadingSnapshot unchanged.
        if (!OfflineContent.hasPage(this, key)) {
            if (OfflineContent.hasPage(this, "index")) key = "index";
            else return;
        }
        // Must be set before load so that the onPageFinished of this load sees it.
        loadingSnapshot = true;
        OfflineContent.load(this, webView, key);
    }

    /** Offline: a page with no bundled copy shows its cached copy (account pages the last cached dashboard), else the snapshot. */
    private void showOffline(String url) {
        // The cache is consulted only for URLs without a bundled key, so pages that have a bundled
        // copy always come from the snapshot. A dashboard URL with no cached copy of its own gets
        // the last cached dashboard.
        String html = null;
        if (OfflineContent.pageKeyForUrl(url) == null) {
            html = WebCacheManager.getCachedPage(this, url);
            if (html == null && WebCacheManager.isDashboardUrl(url)) html = WebCacheManager.getLastCachedDashboard(this);
        }
        if (html == null) {
            // A URL with neither a cached copy nor a key of its own uses the saved page's
            // snapshot, and "index" as the last resort.
            String k = offlineKeyFor(url);
            showSnapshot(k != null ? k : "index");
            return;
        }
        loadingSnapshot = true;
        // Using the requested URL as the base lets relative links in the cached HTML resolve
        // against the site, so taps still go through shouldOverrideUrlLoading's site checks.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
    }

    /**
     * Returns the URL's own bundled key if it has one, else the key of the saved page, else null.
     */
    private String offlineKeyFor(String url) {
        String k = OfflineContent.pageKeyForUrl(url);
        if (k != null) return k;
        String saved = savedPage();
        return saved != null ? OfflineContent.pageKeyForUrl(saved) : null;
    }

    /**
     * Every drawer item closes the drawer before navigating. Page items go through openPage, so
     * shop URLs open ShopActivity and offline loads fall back to offline content.
     */
    private void wireDrawer() {
        btnMenu.setOnClickListener(v -> toggleDrawer());

        // Every drawer route offline-first: open same route online; snapshot when offline.
        // Main
        findViewById(R.id.navHome)      .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/"); });
        // The shop item skips openPage and always opens the separate shop activity.
        findViewById(R.id.navShop)      .setOnClickListener(v -> { closeDrawer(); openShop(); });

        // Reader
        findViewById(R.id.navMyLibrary) .setOnClickListener(v -> { closeDrawer(); startActivity(new Intent(this, LibraryActivity.class)); });

        // Publisher services
        findViewById(R.id.navServices)  .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/custom-services/"); });
        findViewById(R.id.navBlog)      .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/blog/"); });
        findViewById(R.id.navAffiliate) .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/affiliate-studio/"); });

        // Account / Support
        findViewById(R.id.navDashboard) .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/add-book/"); });
        findViewById(R.id.navGetStarted).setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/my-account/"); });
        findViewById(R.id.navFaq)       .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/faq/"); });
        findViewById(R.id.navTerms)     .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/terms_of_service/"); });
        findViewById(R.id.navPolicy)    .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/nogul-policy/"); });
        findViewById(R.id.navAgreement) .setOnClickListener(v -> { closeDrawer(); openPage("https://cysatia.com/publisher-agreement/"); });

        // The offline submission form is its own activity and does not depend on the network.
        findViewById(R.id.navSubmitOffline).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, OfflineFormActivity.class));
        });
        // Tapping this item turns the lock off if it is on; turning it on can show the overlay
        // right away.
        findViewById(R.id.navAppLock).setOnClickListener(v -> { closeDrawer(); toggleAppLock(); });
    }

    /**
     * Shop pages never render in this WebView; every shop route ends up in ShopActivity.
     */
    private void openShop() {
        startActivity(new Intent(this, ShopActivity.class));
    }

    private void toggleDrawer() {
        // The views come from findViewById and may be missing from the layout, so both are
        // checked.
        if (drawerLayout == null || drawerPanel == null) return;
        if (drawerLayout.isDrawerOpen(drawerPanel)) drawerLayout.closeDrawer(drawerPanel);
        else drawerLayout.openDrawer(drawerPanel);
    }

    private void closeDrawer() {
        if (drawerLayout != null && drawerPanel != null) drawerLayout.closeDrawer(drawerPanel);
    }

    /**
     * Called on create, after each page finishes, on resume and when a network appears, so the
     * button follows connectivity.
     */
    private void updateHamburgerVisibility() {
        if (btnMenu == null) return;
        // The drawer menu button is shown only when offline.
        btnMenu.setVisibility(isNetworkAvailable() ? View.GONE : View.VISIBLE);
    }

    // Drawer/shop routes: same URL online; snapshot when offline with safe fallbacks.
    private void openPage(String url) {
        if (url == null) return;
        // A URL carrying this marker is replaced as a whole by the saved page, when one exists;
        // otherwise the URL is used unchanged.
        if (url.contains("spb_return=1")) {
            String saved = savedPage();
            if (saved != null && !saved.isEmpty()) url = saved;
        }
        // Checked after the substitution so that a saved shop page also opens ShopActivity.
        if (isShopRoute(url)) {
            openShop();
            return;
        }
        loadUrl(url);
    }

    private boolean isShopRoute(String url) {
        // Plain substring match, so these segments anywhere in the URL, query string included,
        // count as a shop route.
        return url != null && (url.contains("/shop/") || url.contains("/store/"));
    }

    private boolean isDownloadUrl(String url) {
        if (url == null) return false;
        // Lowercased first so extensions match in any case. For example, an uploads-path URL
        // ending "App.ZIP?v=2" becomes ".zip?" and is treated as a download.
        String u = url.toLowerCase(Locale.ROOT);
        return u.contains("cysatia.com/wp-content/uploads/")
            && (u.endsWith(".apk") || u.endsWith(".exe") || u.endsWith(".zip") || u.endsWith(".aab")
                || u.contains(".apk?") || u.contains(".exe?") || u.contains(".zip?"));
    }


    /**
     * Must run before the first load in openStartPage, which onCreate ensures by calling it first.
     */
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Together with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the screen.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        // Pinch zoom works, but no on-screen zoom buttons are drawn.
        s.setDisplayZoomControls(false);
        // Normal HTTP cache rules apply; offline fallback is done by this class, not by the cache
        // mode.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(new WebViewClient() {

            // The checks run in a fixed order: external schemes, downloads, off-site links, shop,
            // offline, live load. Every branch returns true, so WebView never navigates by itself,
            // and site pages load through view.loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:") || url.startsWith("mailto:")
                    || url.startsWith("whatsapp:") || url.startsWith("intent:")) {
                    // No app may handle the link; it is still consumed.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException ignore) {}
                    // The link counts as handled even when no app takes it, so the WebView does
                    // not try to open these schemes itself.
                    return true;
                }
                // Checked before the site test because download files live on the site and would
                // otherwise load inside the WebView.
                if (isDownloadUrl(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true; // hand the download off to an external app
                }
                // Links outside the site open in an external app.
                if (!isSiteUrl(url)) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException ignore) {}
                    return true;
                }
                // Drawer/shop: online refreshes from the website; offline opens snapshot (+fallbacks).
                if (isShopRoute(url)) {
                    openShop();
                    return true;
                }
                // Offline taps go to the cached copy or snapshot instead of a network load that
                // would fail.
                if (!isNetworkAvailable()) {
                    showOffline(url);
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Serve bundled copies of cysatia.com pages when offline.
                if (isNetworkAvailable()) return null;
                String url = request.getUrl().toString();
                if (!url.contains("cysatia.com")) return null;
                if (OfflineContent.pageKeyForUrl(url) != null) {
                    WebResourceResponse r = OfflineContent.serve(MainActivity.this, url);
                    // serve can return null, and the request then proceeds normally.
                    if (r != null) return r;
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // The flag is read and cleared first, so each finished load consumes it exactly
                // once.
                boolean fromSnapshot = loadingSnapshot;
                loadingSnapshot = false;
                long now = System.currentTimeMillis();
                // Cache live pages for offline use (not snapshots), at most once every 30s
                if (!fromSnapshot
                        && isNetworkAvailable()
                        && (now - lastCacheTime) > 30_000) {
                    // The result arrives asynchronously in the callback; url is the one captured
                    // from this finish.
                    view.evaluateJavascript(
                        "(document.documentElement ? document.documentElement.outerHTML : '')",
                        html -> {
                            // A result of 20 characters or fewer is skipped. That covers the
                            // two-character JSON of the empty string returned when there is no
                            // documentElement.
                            if (html != null && html.length() > 20) {
                                try {
                                    // The WebView hands the HTML back as a JSON string.
                                    String pageHtml = new JSONTokener(html).nextValue().toString();
                                    WebCacheManager.cachePage(MainActivity.this, url, pageHtml);
                                    lastCacheTime = System.currentTimeMillis();
                                } catch (JSONException ignored) {
                                }
                            }
                        });
                }
                // Connectivity is read again here because it may have changed since the load
                // began.
                boolean online = isNetworkAvailable();
                updateHamburgerVisibility();
                if (!online) {
                    wasOfflineAtLastLoad = true;
                    offlineBanner.setVisibility(View.VISIBLE);
                    // Offline pages also get OfflineContent's full-width adjustment on top of the
                    // native banner.
                    OfflineContent.applyFullwidth(view);
                } else {
                    wasOfflineAtLastLoad = false;
                    offlineBanner.setVisibility(View.GONE);
                }
                // Remember where the user is so offline app opens resume here.
                if (!fromSnapshot) saveCurrentPage(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures leave the page alone; only a failed main-frame load is
                // replaced.
                if (!request.isForMainFrame()) return;
                progressBar.setVisibility(View.GONE);
                // This runs on any main-frame load error, including while connected, so the user
                // sees offline content instead of the WebView error page.
                showOffline(request.getUrl().toString());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 hides the bar, as onPageFinished also does.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    fileChooserCallback = null;
                    return false;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks every console message as handled, so WebView does not log
                // it.
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Only URLs passing isDownloadUrl are handed to another app; all other downloads
                // are ignored.
                if (isDownloadUrl(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        // Reacts only to key-up so one press acts once, and only while the WebView has focus. Back
        // first closes the app if the lock overlay is up, then closes an open drawer, then goes
        // back in history. Otherwise it returns false and the activity handles the key.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (lockOverlay != null) { finish(); return true; } // closing the locked app, not paging history
                if (drawerLayout != null && drawerPanel != null
                    && drawerLayout.isDrawerOpen(drawerPanel)) {
                    drawerLayout.closeDrawer(drawerPanel);
                    return true;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            return false;
        });
    }

    private void injectOfflineBanner(WebView view) {
        String js = "javascript:(function(){"
            + "if(document.getElementById('spb-offline-banner'))return;"
            + "var d=document.createElement('div');"
            + "d.id='spb-offline-banner';"
            + "d.style.cssText='background:#FFF3CD;padding:12px;text-align:center;font-weight:bold;font-size:14px;color:#856404;position:fixed;top:0;left:0;right:0;z-index:99999;';"
            + "d.textContent='\\u{1F4F4} You\\u2019re offline \\u2014 showing saved content';"
            + "document.body.insertBefore(d,document.body.firstChild);"
            + "document.body.style.paddingTop='48px';"
            + "})()";
        view.evaluateJavascript(js, null);
        offlineBanner.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
            }
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        }
    }

    // ---- App lock ----

    private SharedPreferences lockPrefs() {
        return getSharedPreferences(LOCK_PREFS, MODE_PRIVATE);
    }

    private boolean isAppLockEnabled() {
        // A device where the lock was never set up reads as disabled.
        return lockPrefs().getBoolean("enabled", false);
    }

    /**
     * True if either a biometric is enrolled or the device has any secure lock screen. A phone
     * with only a PIN passes through isDeviceSecure.
     */
    private boolean deviceCanAuthenticate() {
        BiometricManager bm = BiometricManager.from(this);
        boolean strong = bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean credential = km != null && km.isDeviceSecure();
        return strong || credential;
    }

    /**
     * Turning the lock off only clears the flag. Turning it on requires deviceCanAuthenticate,
     * then resets the session state so maybeShowAppLock shows the overlay and prompts at once,
     * which confirms the lock works.
     */
    private void toggleAppLock() {
        if (isAppLockEnabled()) {
            lockPrefs().edit().putBoolean("enabled", false).apply();
            Toast.makeText(this, "App lock turned off", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!deviceCanAuthenticate()) {
            Toast.makeText(this, "Set up a fingerprint, face or screen lock on your device first.", Toast.LENGTH_LONG).show();
            return;
        }
        lockPrefs().edit().putBoolean("enabled", true).apply();
        unlockedThisSession = false; // turning ON locks until the next valid open
        pausedAt = 0;
        Toast.makeText(this,
            "App lock on — Noogul STUDIO now asks for your fingerprint, face or screen lock each time it opens.",
            Toast.LENGTH_LONG).show();
        maybeShowAppLock();
    }

    /** Lock only on first launch of the session, or after it has been backgrounded > 30s. */
    private void maybeShowAppLock() {
        // With the lock disabled, any overlay is removed and the session flag reset, so enabling
        // it later starts locked.
        if (!isAppLockEnabled()) { removeAppLock(); unlockedThisSession = false; return; }
        // After an unlock and a pause 10 s ago this is true and nothing happens. On first launch,
        // where unlockedThisSession is false, or after a 45 s pause, the overlay shows. A repeat
        // call while the overlay is up is absorbed by the early return in showAppLock.
        boolean recentlyBackgrounded = unlockedThisSession && pausedAt > 0
            && (System.currentTimeMillis() - pausedAt) < RELOCK_AFTER_MS;
        if (recentlyBackgrounded) return; // same session, app came back quickly — no repeat biometric
        showAppLock();
    }

    private void removeAppLock() {
        // Clearing the field before removing the view makes promptBiometric and the back handling
        // see the app as unlocked straight away.
        if (lockOverlay == null) return;
        View v = lockOverlay;
        lockOverlay = null;
        FrameLayout root = findViewById(android.R.id.content);
        if (root != null) root.removeView(v);
    }

    /**
     * Marking the session unlocked is what lets a quick return within 30 s skip the overlay.
     */
    private void unlockApp() { unlockedThisSession = true; removeAppLock(); }

    /**
     * Builds the overlay in code and adds it as the last child of the content root, filling it so
     * it is drawn above the WebView. The null check on lockOverlay prevents a second overlay or
     * prompt.
     */
    private void showAppLock() {
        if (lockOverlay != null) return;
        FrameLayout root = findViewById(android.R.id.content);
        if (root == null) return;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(48, 48, 48, 48);
        panel.setBackgroundColor(Color.parseColor("#0E1A2F"));
        panel.setFocusableInTouchMode(true);
        panel.requestFocus();

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(96, 96);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = 28;
        panel.addView(logo, lp);

        TextView title = new TextView(this);
        title.setText(R.string.app_lock_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView sub = new TextView(this);
        sub.setText(R.string.app_lock_subtitle);
        sub.setTextColor(Color.parseColor("#A5B4D4"));
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 12, 0, 0);
        panel.addView(sub);

        // Status line — updated without repeatedly triggering the biometric UI.
        TextView status = new TextView(this);
        status.setText("Authenticating…");
        status.setTextColor(Color.parseColor("#7EE2A8"));
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 32, 0, 0);
        // The tag lets setLockStatus find this view later without another field.
        status.setTag("spb-lock-status");
        panel.addView(status);

        // Manual retry — a cancelled/too-many-attempts fingerprint never loops on its own.
        TextView retry = new TextView(this);
        retry.setText("Try again");
        retry.setTextColor(Color.parseColor("#FFD47A"));
        retry.setTextSize(14);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(0, 28, 0, 0);
        // Retrying only calls promptBiometric again; the overlay stays in place.
        retry.setOnClickListener(v -> promptBiometric());
        panel.addView(retry);

        panel.setOnKeyListener((v, keyCode, event) -> {
            // Back on the overlay closes the activity instead of uncovering the content.
            if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true; }
            return false;
        });

        root.addView(panel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Assigned before promptBiometric, which returns at once while lockOverlay is null.
        lockOverlay = panel;
        promptBiometric();
    }

    private void setLockStatus(String text) {
        // After unlock the overlay is gone, and late status updates are ignored.
        if (lockOverlay == null) return;
        View v = lockOverlay.findViewWithTag("spb-lock-status");
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    /** Never auto-loops. Only runs when the overlay is visible; called once on show and on "Try again". */
    private void promptBiometric() {
        if (lockOverlay == null) return; // overlay already gone — never prompt on top of a normal screen
        // If the device lost its lock screen since the lock was enabled, the app unlocks rather
        // than trapping the user.
        if (!deviceCanAuthenticate()) {
            Toast.makeText(this, "No screen lock available — unlocking.", Toast.LENGTH_SHORT).show();
            unlockApp();
            return;
        }
        setLockStatus("Authenticating…");
        // The main executor delivers the callbacks on the UI thread, so the runOnUiThread calls
        // inside them run immediately.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    runOnUiThread(() -> { setLockStatus("Unlocked"); unlockApp(); });
                }

                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    runOnUiThread(() -> {
                        // Missing hardware or credentials unlock. Lockout and cancel keep the
                        // overlay and only change the status line, so a new prompt appears only
                        // when the user taps Try again.
                        if (code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
                            || code == BiometricPrompt.ERROR_HW_UNAVAILABLE
                            || code == BiometricPrompt.ERROR_VENDOR) {
                            // Authentication hardware or credential unavailable — don't trap the user.
                            Toast.makeText(MainActivity.this, "Biometrics unavailable — unlocking.", Toast.LENGTH_SHORT).show();
                            unlockApp();
                        } else if (code == BiometricPrompt.ERROR_LOCKOUT
                            || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            setLockStatus("Too many attempts. Wait a moment, then tap Try again — your screen lock still works.");
                        } else if (code == BiometricPrompt.ERROR_USER_CANCELED
                            || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            // The user backed out of the biometric sheet — the overlay STAYS visible.
                            setLockStatus("Locked. Tap Try again to continue.");
                        } else {
                            setLockStatus("Tap Try again to continue.");
                        }
                    });
                }
            });
        // Device credential (PIN/pattern/password) allowed as fallback, plus biometric
        // — covers fingerprint, face unlock and phones without a fingerprint sensor.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_lock_title))
            .setSubtitle(getString(R.string.app_lock_subtitle))
            .setDeviceCredentialAllowed(true)
            .build();
        // If authenticate throws, the app unlocks rather than staying behind an overlay with no
        // prompt.
        try { prompt.authenticate(info); } catch (Exception ignored) { unlockApp(); }
    }

    /** When online and the last sync is 5+ minutes old, re-sync and flush pending submissions. */
    private void maybeResync() {
        // Offline it returns without touching anything; the network callback syncs once a network
        // appears.
        if (!isNetworkAvailable()) return;
        long last = OfflineStore.getLastSync(this);
        // A non-positive last-sync time counts as never synced and always triggers a sync.
        if (last <= 0 || System.currentTimeMillis() - last >= RESYNC_AFTER_MS) {
            SyncManager.getInstance().sync(this, null);
            syncPendingSubmissions();
        }
    }

    private void syncPendingSubmissions() {
        if (!isNetworkAvailable()) return;
        // The result handler is wrapped in runOnUiThread so the badge and toast update on the main
        // thread, whichever thread the callback arrives on.
        SubmissionSyncManager.getInstance().syncPending(this, result -> runOnUiThread(() -> {
            updatePendingBadge();
            if (result.synced > 0) {
                Toast.makeText(this, "📤 " + result.synced + " offline submission(s) synced",
                    Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void updatePendingBadge() {
        int pc = OfflineStore.getPendingSubmissionCount(this);
        if (drawerPendingBadge != null) {
            // The badge is hidden at zero; its text is set either way, so it is current when it
            // reappears.
            drawerPendingBadge.setVisibility(pc > 0 ? View.VISIBLE : View.GONE);
            drawerPendingBadge.setText(pc + " pending");
        }
    }

    /**
     * Sets the consent cookie for the site before the first page loads, since onCreate calls this
     * ahead of openStartPage. The JSON value is URL-encoded to fit in a cookie, and flush persists
     * it. Any failure is ignored so startup continues.
     */
    private void seedCookieConsent(CookieManager cookieManager) {
        try {
            // Pre-consent to functional cookies.
            String v = Uri.encode("{\"functional\":true}");
            cookieManager.setCookie("https://cysatia.com",
                "cookieadmin_consent=" + v + "; path=/; Secure; SameSite=Lax");
            cookieManager.flush();
        } catch (Exception ignored) {}
    }

    private void loadUrl(String url) {
        if (isNetworkAvailable()) {
            // Clearing the flag keeps a leftover value from an earlier offline load from marking
            // this live page as offline content.
            loadingSnapshot = false;
            webView.loadUrl(url);
            return;
        }
        showOffline(url);
    }

    /**
     * Counts as online when the active network declares internet capability; no reachability check
     * is made. It is called often, including from shouldInterceptRequest's background thread.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showNoConnectionDialog() {
        new AlertDialog.Builder(this)
            .setTitle("No Internet Connection")
            .setMessage("You can keep browsing the Noogul pages below, view your saved books in the Shop, or submit a book offline.")
            .setPositiveButton("Open Shop", (d, w) -> openShop())
            .setNeutralButton("Submit Book Offline", (d, w) ->
                startActivity(new Intent(this, OfflineFormActivity.class)))
            .setNegativeButton("Exit", (d, w) -> finish())
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar   = findViewById(R.id.progressBar);
        webView       = findViewById(R.id.webView);
        offlineBanner = findViewById(R.id.offlineBanner);
        drawerPendingBadge = findViewById(R.id.drawerPendingBadge);
        btnMenu       = findViewById(R.id.btnMenu);
        drawerLayout  = findViewById(R.id.drawerLayout);
        drawerPanel   = findViewById(R.id.drawerPanel);
        ((TextView) findViewById(R.id.drawerVersion)).setText(R.string.app_version);

        setupWebView();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        seedCookieConsent(cookieManager);

        wireDrawer();
        updateHamburgerVisibility();

        openStartPage();

        // The startup sync runs only online; the network callback covers a later reconnect.
        if (isNetworkAvailable()) {
            SyncManager.getInstance().sync(this, null);
            syncPendingSubmissions();
        }
        updatePendingBadge();

        // Register network callback — auto-sync when the network returns
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The callback arrives on a ConnectivityManager thread, so its work is posted to the
            // UI thread. Registration delivers onAvailable right away when a default network
            // already exists.
            cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    runOnUiThread(() -> {
                        updateHamburgerVisibility();
                        SyncManager.getInstance().sync(MainActivity.this, null);
                        syncPendingSubmissions();
                        // Only a page that last finished offline is reloaded, so a live page is
                        // not reloaded on every network change.
                        if (wasOfflineAtLastLoad) {
                            webView.reload();
                        }
                    });
                }
            });
        }

        // A caller can ask for an immediate submission sync through this extra.
        if (getIntent().getBooleanExtra("trigger_sync", false)) {
            syncPendingSubmissions();
        }

        handleDeepLink(getIntent());
        maybeShowAppLock();
    }

    /** An intent can carry a page URL to open, or ask to open the add-book page. */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("url");
        intent.removeExtra("url");
        if (intent.getBooleanExtra("publish", false)) {
            // Publish request: open the website's add-book page.
            intent.removeExtra("publish");
            openPage("https://cysatia.com/add-book/");
            return;
        }
        if (url != null && !url.isEmpty() && isSiteUrl(url)) openPage(url);
    }

    /**
     * Both scheme and host are lowercased before comparison, so mixed-case input matches. A
     * subdomain passes because of the leading dot, while a host that only ends with the same
     * letters without the dot does not.
     */
    private boolean isSiteUrl(String url) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String host = u.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) return false;
        return host.equals("cysatia.com") || host.endsWith(".cysatia.com");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the launch one.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        updatePendingBadge();
        updateHamburgerVisibility();
        if (isNetworkAvailable()) offlineBanner.setVisibility(View.GONE);
        maybeShowAppLock();
        maybeResync(); // re-sync when stale
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause time is what the 30-second relock check measures from.
        pausedAt = System.currentTimeMillis();
        webView.onPause();
        // Flushing writes session cookies to storage in case the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The network callback is unregistered before the WebView is destroyed, so it cannot post
        // a reload to a destroyed view after this point.
        if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
