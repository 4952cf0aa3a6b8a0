package com.cysatia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInSite;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test online against a fresh stand-in site, as AppStart does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected final Context app = RuntimeEnvironment.getApplication();
    protected StandInSite site;

    @Before
    public void startSite() throws Exception {
        site = StandInSite.start();
        network(true);
        // A device with room for downloads; Robolectric reports no free space by default.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    }

    @After
    public void stopSite() throws InterruptedException {
        // The sync manager outlives the test; a run still going would turn the next test's sync away.
        await("sync ended", () -> !SyncManager.getInstance().isSyncing());
        site.stop();
    }

    protected void network(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The login cookie the site sets after its login page. */
    protected static void signIn(String login) {
        CookieManager.getInstance().setCookie(EntitlementClient.BASE, StandInSite.loginCookie(login));
    }

    /** The catalogue sync the app runs when it opens online. */
    protected void syncCatalogue() throws InterruptedException {
        AtomicReference<SyncManager.Result> synced = new AtomicReference<>();
        SyncManager.getInstance().sync(app, synced::set);
        await("catalogue synced", () -> synced.get() != null);
        assertNull(synced.get().error);
    }

    /** What a WebView hands its client when the page asks for url. */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The text of the text view id inside view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The laid-out item of the list whose text view textId reads text, or null. */
    protected static View item(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 50000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView view = child.findViewById(textId);
            // A removed item stays a child while it animates out.
            if (list.getChildAdapterPosition(child) == RecyclerView.NO_POSITION || view == null) continue;
            if (text.equals(view.getText().toString())) return child;
        }
        return null;
    }

    /** Runs the main looper until background work has posted what makes done true. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(what, done.getAsBoolean());
    }
}
