/*
 * Opens ReaderActivity with the id, link and title extras its callers pass, and checks either the
 * URL it loads or the HTML it renders itself. One test loads the live product page and taps Save.
 * It then goes offline and reopens the same book, expecting it to be rendered from the saved copy
 * and recorded as the most recent read. The other test opens book 103 with an empty link; that
 * book is never saved here.
 */
package com.cysatia.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader: the live page, Save for offline, the saved book offline, nothing to show. */
public class ReaderTest extends SiteTest {
    private static final String LINK = "https://cysatia.com/product/river-of-lamps/";

    private ReaderActivity open(int id, String link) {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("id", id).putExtra("link", link).putExtra("title", "River of Lamps");
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    /**
     * Reads the HTML last given to loadDataWithBaseURL, which is how the reader shows content that
     * is not a live URL. Call it only after such a load, or the missing record gives a
     * NullPointerException.
     */
    private static String shown(ReaderActivity reader) {
        return shadowOf((WebView) reader.findViewById(R.id.webReader)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void savedForOfflineThenReadOffline() throws Exception {
        syncCatalogue();
        ReaderActivity reader = open(101, LINK);
        assertEquals(LINK, shadowOf((WebView) reader.findViewById(R.id.webReader)).getLastLoadedUrl());
        TextView save = reader.findViewById(R.id.btnSave);
        save.performClick();
        await("saved", () -> "✓ Saved".equals(save.getText().toString()));
        assertTrue(shown(reader).contains("A ferry town waits for its lost pilot."));

        network(false);
        reader = open(101, LINK);
        // A null last URL means that, offline, the reader never asked the WebView for the live
        // page.
        assertNull(shadowOf((WebView) reader.findViewById(R.id.webReader)).getLastLoadedUrl());
        assertTrue(shown(reader).contains("<h1>River of Lamps</h1>"));
        assertTrue(shown(reader).contains("ebook · November")); // its date, in any time zone
        assertEquals(101, OfflineStore.readRecent(app).optJSONObject(0).optInt("id"));
    }

    @Test
    public void noLinkAndNotSavedClosesWithAMessage() {
        ReaderActivity reader = open(103, "");
        assertEquals("No content available for this item.", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }
}
