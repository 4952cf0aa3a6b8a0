/*
 * Drives ShopActivity and CategoryBooksActivity against the local site after SiteTest has put the
 * device online. Rows are found through SiteTest.item, which lays each RecyclerView out tall
 * enough to bind every row. The expected counts, titles, prices and toast strings depend on both
 * the site's data and the app's wording, so a change to either breaks these assertions.
 */
package com.cysatia.app;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native shop: catalogue sync, grid, search, currency, shelf, services; the category screen. */
public class ShopTest extends SiteTest {
    private ShopActivity open() {
        return Robolectric.buildActivity(ShopActivity.class).setup().get();
    }

    @Test
    public void syncFillsTheGridByCategoryWithCovers() throws Exception {
        ShopActivity shop = open();
        // No sync is requested here: opening the activity starts one. Into an empty store, all
        // seven books count as new or updated.
        await("first sync", () -> "Synced: 7 new/updated, 0 up to date".equals(ShadowToast.getTextOfLatestToast()));
        // Book 105's cover answers 404: it is stored without one, and the sync goes on.
        assertEquals(7, OfflineStore.readCatalog(app).length());
        assertNull(OfflineStore.coverFile(app, 105));
        RecyclerView grid = shop.findViewById(R.id.gridBooks);
        assertNotNull(item(grid, R.id.text, "Fiction"));
        assertNotNull(item(grid, R.id.text, "Poetry"));
        // The store holds all seven books, yet this title is expected to be absent from the grid
        // as first laid out.
        assertNull(item(grid, R.id.txtTitle, "Notes on Nothing"));
        View river = item(grid, R.id.txtTitle, "River of Lamps");
        assertEquals("$12.99", text(river, R.id.txtPrice));
        // The thumbnail is expected to hold a bitmap drawable once the cover has been stored.
        assertTrue(((ImageView) river.findViewById(R.id.imgThumb)).getDrawable() instanceof BitmapDrawable);
        TextView banner = shop.findViewById(R.id.txtSync);
        assertTrue(banner.getText().toString().startsWith("✅ Synced at "));

        shop.findViewById(R.id.btnSync).performClick();
        // A repeat sync over the same data still reports one book as new or updated. The
        // one-and-six split follows from the app's comparison and the site's data together.
        await("second sync", () -> "Synced: 1 new/updated, 6 up to date".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the next sync cannot connect. btnSyncTop is pressed here so
        // that both sync buttons are exercised.
        site.stop();
        shop.findViewById(R.id.btnSyncTop).performClick();
        await("failed sync", () -> "Could not reach Bookshop. Check your connection.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(banner.getText().toString().startsWith("📴 Sync failed: "));
    }

    @Test
    public void searchSeeMoreCurrencyShelfServicesAndPublish() throws Exception {
        syncCatalogue();
        ShopActivity shop = open();
        RecyclerView grid = shop.findViewById(R.id.gridBooks);
        // Prices can be bound after the first layout, so this polls until a USD price shows
        // instead of reading the grid at once.
        await("USD prices", () -> item(grid, R.id.txtPrice, "$12.99") != null);
        // This count is taken with the section collapsed. See More (1) adds exactly one row, and
        // See Less removes it again.
        int collapsed = grid.getAdapter().getItemCount();
        item(grid, R.id.text, "See More (1)  ›").performClick();
        assertEquals(collapsed + 1, grid.getAdapter().getItemCount());
        // item compares whole strings, so each label, trailing symbol included, must match
        // character for character.
        item(grid, R.id.text, "See Less  ‴").performClick();
        assertEquals(collapsed, grid.getAdapter().getItemCount());

        EditText search = shop.findViewById(R.id.edtSearch);
        // Setting the text runs the search with no button press. "mira" finds Small Hours, whose
        // title does not contain it, so the search matches fields other than the title.
        search.setText("mira");
        assertNotNull(item(grid, R.id.text, "Search results"));
        assertNotNull(item(grid, R.id.txtTitle, "Small Hours"));
        assertNull(item(grid, R.id.txtTitle, "River of Lamps"));
        search.setText("zzz");
        assertNotNull(item(grid, R.id.text, "No results for “zzz”."));
        // Clearing the query brings back the normal grid before the currency check.
        search.setText("");

        ((Spinner) shop.findViewById(R.id.spinnerCurrency)).setSelection(3);
        // Android posts AdapterView selection callbacks rather than running them inside
        // setSelection, so the looper must run before the toast exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Prices shown in EUR", ShadowToast.getTextOfLatestToast());
        // The site converts each USD price by the EUR rate in its data and rounds it to the
        // currency's minor unit.
        await("EUR prices", () -> item(grid, R.id.txtPrice, "€11.95") != null);
        // Another currency empties the price table, which then wants a refresh.
        PriceFeed.setCurrency(app, "GBP");
        assertTrue(PriceFeed.isStale(app));

        // Three shelf entries are expected, and the first one opens ReaderActivity for book 101.
        ViewGroup shelf = shop.findViewById(R.id.servicesShelf);
        assertEquals(3, shelf.getChildCount());
        shelf.getChildAt(0).performClick();
        Intent reader = shadowOf(shop).getNextStartedActivity();
        assertEquals(101, reader.getIntExtra("id", 0));

        ViewGroup services = shop.findViewById(R.id.servicesGrid);
        ((ViewGroup) services.getChildAt(0)).getChildAt(0).performClick();
        // Each row of servicesGrid is itself a ViewGroup; its first child is expected to open a
        // web screen at the ISBN service page.
        assertEquals("https://cysatia.com/book-isbn/", shadowOf(shop).getNextStartedActivity().getStringExtra("url"));
        shop.findViewById(R.id.btnPublish).performClick();
        // The Publish button starts an activity carrying a true publish extra.
        assertTrue(shadowOf(shop).getNextStartedActivity().getBooleanExtra("publish", false));
    }

    @Test
    public void longPressOnACoverSavesTheBookForOffline() throws Exception {
        syncCatalogue();
        ShopActivity shop = open();
        // A long press on the thumbnail saves the book without opening it.
        item(shop.findViewById(R.id.gridBooks), R.id.txtTitle, "Small Hours").findViewById(R.id.imgThumb).performLongClick();
        await("saved", () -> "Saved for offline reading ✓".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Small Hours", OfflineStore.readBook(app, 103).optString("title"));
        // The row is found again rather than reused, since the save may have rebound the grid's
        // items.
        assertEquals("✓ Saved", text(item(shop.findViewById(R.id.gridBooks), R.id.txtTitle, "Small Hours"), R.id.txtStatus));

        // Harbour Lights' cover answers 404: the book is saved without one.
        item(shop.findViewById(R.id.gridBooks), R.id.txtTitle, "Harbour Lights").findViewById(R.id.imgThumb).performLongClick();
        // This polls the store instead of a toast, because the first save's toast is still the
        // latest one and would match at once.
        await("saved without cover", () -> OfflineStore.isDownloaded(app, 105));
        assertEquals("Harbour Lights", OfflineStore.readBook(app, 105).optString("title"));
        assertNull(OfflineStore.coverFile(app, 105));
    }

    @Test
    public void categoryScreenListsOnlyItsBooksAndSearches() throws Exception {
        syncCatalogue();
        CategoryBooksActivity screen = Robolectric.buildActivity(CategoryBooksActivity.class,
                new Intent(app, CategoryBooksActivity.class).putExtra("category", "Poetry")).setup().get();
        RecyclerView list = screen.findViewById(R.id.listCatBooks);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(item(list, R.id.txtTitle, "Small Hours"));

        screen = Robolectric.buildActivity(CategoryBooksActivity.class,
                new Intent(app, CategoryBooksActivity.class).putExtra("category", "Fiction")).setup().get();
        list = screen.findViewById(R.id.listCatBooks);
        assertEquals(5, list.getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.edtCatSearch)).setText("hart");
        // Poetry holds one book and Fiction five. The query "hart" leaves two Fiction books, one
        // of them Glass Orchard, whose title lacks the query, so this search also looks beyond
        // titles.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(item(list, R.id.txtTitle, "Glass Orchard"));
    }
}
