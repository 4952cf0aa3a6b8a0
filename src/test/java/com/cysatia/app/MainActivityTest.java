/*
 * Runs MainActivity with the site in its WebView and checks what it loads or shows in each state.
 * Tests read the shadow WebView: getLastLoadedUrl for live loads and getLastLoadDataWithBaseURL
 * for offline pages and snapshots. The WebViewClient's callbacks are called by hand to mimic
 * navigation. Going offline through network(false) switches the start page, the menu and link
 * routing to bundled pages and cached snapshots. Other tests cover the fifty-page cache, the app
 * lock overlay and which links stay in the app.
 */
package com.cysatia.app;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The site in a WebView: start page, drawer, offline pages, page cache, app lock, deep links. */
public class MainActivityTest extends SiteTest {
    /**
     * The start page with no session, which also loads when a deep link is ignored.
     */
    private static final String LOGIN = "https://cysatia.com/register/?spb_auth=login";

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * Offline content is shown through loadDataWithBaseURL. An empty string means nothing has been
     * shown that way.
     */
    private static String shownSnapshot(MainActivity activity) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web(activity)).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /**
     * Clicks a drawer entry and returns the class of the activity it started.
     */
    private Class<?> started(MainActivity activity, int navId) throws ClassNotFoundException {
        activity.findViewById(navId).performClick();
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startOpensLoginHomeOrLastPageSnapshot() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // With no session, the first launch goes to the login page.
        assertEquals(LOGIN, shadowOf(web(first.get())).getLastLoadedUrl());
        // A closed screen lets go of the network callback it registered.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Counting before destroy keeps the check true however many other callbacks are
        // registered.
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();
        first.destroy();
        assertEquals(callbacks - 1, shadowOf(cm).getNetworkCallbacks().size());
        signIn("amara");
        MainActivity home = open(new Intent());
        assertEquals("https://cysatia.com/", shadowOf(web(home)).getLastLoadedUrl());

        // The FAQ is the last page to finish. The offline launch below shows it as data, so no URL
        // is loaded.
        client(home).onPageFinished(web(home), "https://cysatia.com/faq/");
        network(false);
        MainActivity offline = open(new Intent());
        assertNull(shadowOf(web(offline)).getLastLoadedUrl());
        assertTrue(shownSnapshot(offline).contains("Frequently Asked Questions"));
    }

    @Test
    public void drawerEntriesOpenTheirPagesAndMenuShowsOnlyOffline() throws Exception {
        MainActivity activity = open(new Intent());
        // The menu button is hidden while online and shown once offline, as the last line checks.
        assertEquals(View.GONE, activity.findViewById(R.id.btnMenu).getVisibility());
        assertEquals(ShopActivity.class, started(activity, R.id.navShop));
        assertEquals(LibraryActivity.class, started(activity, R.id.navMyLibrary));
        assertEquals(OfflineFormActivity.class, started(activity, R.id.navSubmitOffline));
        // Home loads the site's root in this same WebView, not in another screen.
        activity.findViewById(R.id.navHome).performClick();
        assertEquals("https://cysatia.com/", shadowOf(web(activity)).getLastLoadedUrl());

        network(false);
        assertEquals(View.VISIBLE, open(new Intent()).findViewById(R.id.btnMenu).getVisibility());
    }

    @Test
    public void offlineRoutesOpenBundledPagesWithBanner() {
        network(false);
        MainActivity activity = open(new Intent());
        WebViewClient client = client(activity);
        // Offline, a known page's link is taken over (true) and its bundled copy is shown.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://cysatia.com/faq/")));
        assertTrue(shownSnapshot(activity).contains("Frequently Asked Questions"));
        // A request the WebView makes for a bundled page is answered by the app, which returns a
        // non-null response.
        assertNotNull(client.shouldInterceptRequest(web(activity), request("https://cysatia.com/terms_of_service/")));

        // An address with no bundled page falls back to the wrapped index page.
        client.shouldOverrideUrlLoading(web(activity), request("https://cysatia.com/no-such-page/"));
        assertTrue(shownSnapshot(activity).contains(OfflineContent.readWrapped(activity, "index")));
        client.onPageFinished(web(activity), "https://cysatia.com/");
        // An offline page finishing its load shows the banner.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineBanner).getVisibility());
    }

    @Test
    public void livePagesAreCachedAtMostFiftyAndShownOffline() throws InterruptedException {
        MainActivity activity = open(new Intent());
        String blog = "https://cysatia.com/blog/", page = "<html><body class=\"blog\">Blog posts</body></html>";
        // Finishing a live page makes the activity evaluate a script that returns the page's HTML.
        client(activity).onPageFinished(web(activity), blog);
        // A WebView hands the page back as a JSON string.
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback()
            .onReceiveValue("\"\\u003Chtml>\\u003Cbody class=\\\"blog\\\">Blog posts\\u003C/body>\\u003C/html>\"");
        assertEquals(page, WebCacheManager.getCachedPage(activity, blog));
        WebCacheManager.cachePage(activity, "https://cysatia.com/my-account/", "<p>Orders</p>");

        network(false);
        // The blog snapshot is shown with the blog's address as base URL, so relative links
        // resolve against it.
        client(activity).shouldOverrideUrlLoading(web(activity), request(blog));
        assertEquals(page, shownSnapshot(activity));
        assertEquals(blog, shadowOf(web(activity)).getLastLoadDataWithBaseURL().baseUrl);
        // An address under my-account with no snapshot of its own gets the my-account snapshot.
        client(activity).shouldOverrideUrlLoading(web(activity), request("https://cysatia.com/my-account/downloads/"));
        assertEquals("<p>Orders</p>", shownSnapshot(activity));

        // Fifty more pages join the two already cached. Keeping at most fifty by age, the cache
        // drops the oldest, so the blog page goes while page-0 stays.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(2); // the oldest page goes first, so each gets its own time
            WebCacheManager.cachePage(activity, "https://cysatia.com/page-" + i + "/", "<p>" + i + "</p>");
        }
        assertNull(WebCacheManager.getCachedPage(activity, "https://cysatia.com/blog/"));
        assertEquals("<p>0</p>", WebCacheManager.getCachedPage(activity, "https://cysatia.com/page-0/"));
        // Counts the .meta files in the webcache folder to check the total stays at fifty.
        assertEquals(50, new File(OfflineStore.root(activity), "webcache").list((d, n) -> n.endsWith(".meta")).length);
    }

    @Test
    public void appLockNeedsScreenLockAndUnlocksOnSuccess() {
        MainActivity activity = open(new Intent());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The lock screen is added as one extra child of the content view.
        int screens = content.getChildCount();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With no biometrics and no secure screen lock, turning the lock on is refused.
        biometrics.setCanAuthenticate(false);
        activity.findViewById(R.id.navAppLock).performClick();
        assertEquals("Set up a fingerprint, face or screen lock on your device first.", ShadowToast.getTextOfLatestToast());

        // A secure device lock alone is enough, even with biometrics still unavailable.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        activity.findViewById(R.id.navAppLock).performClick();
        // Idles the main looper so the posted lock overlay is attached.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(screens + 1, content.getChildCount());
        TextView status = content.findViewWithTag("spb-lock-status");
        assertEquals("Authenticating…", status.getText().toString());
        // A successful prompt removes the overlay and restores the child count.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(screens, content.getChildCount());

        // Clicking again while the lock is on turns it off.
        activity.findViewById(R.id.navAppLock).performClick();
        assertEquals("App lock turned off", ShadowToast.getTextOfLatestToast());
        // The default is true, so this passes only if false was written.
        assertFalse(activity.getSharedPreferences("spb_app_lock", 0).getBoolean("enabled", true));
    }

    @Test
    public void deepLinksOpenSitePagesOnly() {
        String faq = "https://cysatia.com/faq/";
        assertEquals(faq, shadowOf(web(open(new Intent().putExtra("url", faq)))).getLastLoadedUrl());
        // A deep link to another host is ignored, and the login page loads as it does with no
        // session.
        assertEquals(LOGIN, shadowOf(web(open(new Intent().putExtra("url", "https://example.org/faq/")))).getLastLoadedUrl());
        MainActivity activity = open(new Intent().putExtra("publish", true));
        assertEquals("https://cysatia.com/add-book/", shadowOf(web(activity)).getLastLoadedUrl());

        // Another host opens outside the app, even with the site's name in its address.
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request("https://example.org/x?ref=cysatia.com")));
        // Another host opens through an ACTION_VIEW intent carrying the address unchanged.
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/x?ref=cysatia.com", external.getDataString());
        // A link that no installed app handles is dropped.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request("intent://scan/#Intent;scheme=zxing;end")));
    }
}
