/*
 * Drives two checkout paths through a CheckoutActivity whose WebView events and script results are
 * fed by hand. The first test buys a book from the shop grid. placeOrder does the WebView's part
 * against the site, and the order page's download link comes back as the script's answer. The test
 * then checks the saved purchase, the activity result and the reader the shop starts. The second
 * test opens checkout with only a product id. It shows that download links clicked on an order
 * page, whether on another host or on the site, leave nothing purchased.
 */
package com.cysatia.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout: the order page's download link lands the book in purchases, and the shop opens it. */
public class CheckoutTest extends SiteTest {
    /** The WebView's part: places the order with the session cookie and answers the order page's address and HTML. */
    private static String[] placeOrder(int productId) throws Exception {
        // Sends the cookie that signIn left in the CookieManager, as the WebView would.
        HttpURLConnection post = (HttpURLConnection) new URL(EntitlementClient.BASE + "/checkout/").openConnection();
        // Redirects stay off, so the Location header, which is the order page's address, can be
        // read instead of followed.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(EntitlementClient.BASE));
        post.getOutputStream().write(("product_id=" + productId).getBytes(StandardCharsets.UTF_8));
        // Reading a response header sends the request. The Location comes back as order[0], the
        // address later reported to the WebViewClient.
        String page = post.getHeaderField("Location");
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        try (InputStream in = get.getInputStream()) {
            return new String[] { page, new String(in.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }

    @Test
    public void boughtBookIsSavedAndTheShopOpensTheReader() throws Exception {
        syncCatalogue();
        signIn("tunde");
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        item(shop.findViewById(R.id.gridBooks), R.id.txtTitle, "Small Hours").findViewById(R.id.btnBuy).performClick();
        Intent buy = shadowOf(shop).getNextStartedActivityForResult().intent;
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, buy).setup().get();
        WebView web = checkout.findViewById(R.id.webCheckout);
        // Coming from a shop row, checkout opens the product's page with the product added to the
        // cart.
        assertEquals("https://cysatia.com/product/small-hours/?add-to-cart=103", shadowOf(web).getLastLoadedUrl());

        // Places the order outside the WebView, then replays the order page's load to the client
        // as the WebView would report it.
        String[] order = placeOrder(103);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, order[0], null);
        // Finishing the order page makes the activity evaluate a script, and the test answers that
        // script's callback below.
        client.onPageFinished(web, order[0]);
        // Takes the first href containing download_file from the order page's HTML. The script's
        // answer hands this link to the app.
        Matcher link = Pattern.compile("href=\"([^\"]*download_file[^\"]*)\"").matcher(order[1]);
        assertTrue(link.find());
        // The WebView hands the script's JSON text back as a JSON string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(new JSONObject().put("success", true)
                .put("downloads", new JSONArray().put(link.group(1))).toString()));
        // The save finishes later, so the test waits for the toast before checking the stores.
        await("saved", () -> "Saved to your library ✓".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PurchaseStore.isPurchased(app, 103) && PurchaseStore.hasEpub(app, 103));
        // This RESULT_OK is what the shop receives below.
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());

        // Delivers the result under the buy intent the shop started for result. The shop answers
        // by starting the reader for product 103 in EPUB mode.
        shadowOf(shop).receiveResult(buy, Activity.RESULT_OK, null);
        Intent reader = shadowOf(shop).getNextStartedActivity();
        assertEquals(103, reader.getIntExtra("id", 0));
        assertTrue(reader.getBooleanExtra("epub", false));
    }

    @Test
    public void refusedOrForeignDownloadLinksSaveNothing() throws Exception {
        // With only a product id, checkout loads the checkout page itself with the product added.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class).putExtra(CheckoutActivity.EXTRA_PRODUCT_ID, 102)).setup().get();
        WebView web = checkout.findViewById(R.id.webCheckout);
        assertEquals("https://cysatia.com/checkout/?add-to-cart=102", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The order-received page is the page the links below are clicked from.
        client.onPageStarted(web, "https://cysatia.com/checkout/order-received/1/?key=wc_order_x", null);
        // Both calls return true, so the WebView loads neither link.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/?download_file=102&order=wc_order_x")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://cysatia.com/?download_file=102&order=wc_order_x")));
        TextView status = checkout.findViewById(R.id.txtCheckoutStatus);
        // Nothing is saved, so the status shows the order-placed message in place of a saved book.
        await("refused", () -> status.getText().toString().startsWith("✅ Order placed. Your download will appear"));
        assertFalse(PurchaseStore.isPurchased(app, 102));
        // Exactly one download_file request reaches the site's log: the site's own link. The
        // foreign host's link is never fetched.
        assertEquals(1, site.requests.stream().filter(r -> r.contains("download_file")).count());
    }
}
