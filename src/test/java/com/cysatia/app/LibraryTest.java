/*
 * Exercises LibraryActivity and LibraryAdapter, plus one EntitlementClient call. Rows combine
 * entitlements for the signed-in account, records put in PurchaseStore and details from the synced
 * catalogue. One test takes a book from online-only to an encrypted offline copy and back. Others
 * check the sign-in and wrong-account refusals, a recycled row that ignores a late cover, and UTC
 * progress stamps.
 */
package com.cysatia.app;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Library: rows from entitlements, purchases and the catalogue; downloads, removal and reading progress. */
public class LibraryTest extends SiteTest {
    private LibraryActivity open() {
        return Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    /**
     * Returns the row whose libTitle shows this title. It is null when no row shows it, as after
     * filtering.
     */
    private static View row(LibraryActivity activity, String title) {
        return item(activity.findViewById(R.id.libList), R.id.libTitle, title);
    }

    @Test
    public void ownedBooksAreListedDownloadedAndRemoved() throws Exception {
        syncCatalogue();
        // A local purchase record whose percent field becomes the row's reading progress.
        PurchaseStore.put(app, new JSONObject().put("productId", 103).put("title", "Small Hours").put("percent", 40));
        signIn("amara");

        LibraryActivity activity = open();
        TextView status = activity.findViewById(R.id.txtLibStatus);
        // Matched by prefix, since the status line may carry more after these counts.
        await("entitlements fetched", () -> status.getText().toString().startsWith("1 book(s) owned · 1 on device"));
        View salt = row(activity, "The Salt Road");
        assertEquals("Kofi Mensah, Lena Hart", text(salt, R.id.libAuthors));
        assertEquals("Online only", text(salt, R.id.libStatus));
        assertEquals("40% read", text(row(activity, "Small Hours"), R.id.libPercent));

        salt.findViewById(R.id.btnLibAction).performClick();
        await("downloaded", () -> "Downloaded — ready for offline reading".equals(ShadowToast.getTextOfLatestToast()));
        // The stored copy is the .nge file that BookVault.encryptInPlace leaves in place of the
        // plain download.
        assertTrue(PurchaseStore.storedBookFile(app, 102).getName().endsWith(".nge"));
        assertEquals("Offline ✓", text(row(activity, "The Salt Road"), R.id.libStatus));

        ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.libChips)).getChildAt(2)).performClick();
        // The third chip filters the list: Small Hours drops out while The Salt Road stays.
        assertNull(row(activity, "Small Hours"));
        row(activity, "The Salt Road").findViewById(R.id.btnLibRemove).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes only the offline copy; the book stays purchased.
        await("removed", () -> "Offline copy removed — still owned".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PurchaseStore.hasBook(app, 102));
        assertTrue(PurchaseStore.isPurchased(app, 102));
    }

    @Test
    public void refusedDownloadAndSyncWithoutSession() throws Exception {
        PurchaseStore.put(app, new JSONObject().put("productId", 103).put("title", "Small Hours"));
        LibraryActivity activity = open();
        // Without a session, the sync button and a row's download are both refused with a toast.
        activity.findViewById(R.id.btnLibSync).performClick();
        assertEquals("Sign in to sync your library.", ShadowToast.getTextOfLatestToast());
        row(activity, "Small Hours").findViewById(R.id.btnLibAction).performClick();
        assertEquals("Sign in to download your books.", ShadowToast.getTextOfLatestToast());

        signIn("amara");
        // Signed in now, the download is refused for this account and nothing is stored.
        row(activity, "Small Hours").findViewById(R.id.btnLibAction).performClick();
        await("refused", () -> "Sign in with the purchasing account to download.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PurchaseStore.hasBook(app, 103));
    }

    @Test
    public void aRecycledRowIsNotGivenItsFormerBooksCover() throws Exception {
        syncCatalogue();
        LibraryAdapter adapter = new LibraryAdapter(app, null);
        adapter.setRows(Arrays.asList(new JSONObject().put("id", 101), new JSONObject().put("id", 999)));
        LibraryAdapter.Holder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // The row shows a book with a saved cover, then one with none before that cover is decoded.
        adapter.onBindViewHolder(holder, 0);
        // Rebinding the same holder to book 999 before book 101's cover is decoded mimics a
        // recycled row.
        adapter.onBindViewHolder(holder, 1);
        // Waits up to about four seconds (400 × 10 ms) for the decode to post work to the main
        // looper, then runs that work. The loop also ends if nothing is posted.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Book 101's late cover must not land on the row now showing 999.
        assertFalse(((ImageView) holder.itemView.findViewById(R.id.libCover)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void readingProgressIsStampedInUtc() throws Exception {
        signIn("amara");
        // Moves the default zone five hours off UTC, so a local time labelled as UTC would miss by
        // five hours.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            AtomicReference<JSONObject> saved = new AtomicReference<>();
            EntitlementClient.putProgress(102, new JSONObject().put("percent", 30), (j, err) -> saved.set(j));
            await("progress saved", () -> saved.get() != null);
            // Pattern X reads the zone suffix, so the parsed instant is absolute and must fall
            // within a minute of now.
            long stamped = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(saved.get().optString("updated_at")).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 60_000);
        } finally {
            // Restores the zone so later tests see the usual default.
            TimeZone.setDefault(zone);
        }
    }
}
