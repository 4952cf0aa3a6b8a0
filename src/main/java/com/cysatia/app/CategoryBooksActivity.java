/*
 * Lists the books for one category, or for every category when the category is empty, and filters
 * them as the user types. refresh() builds one list from the offline catalogue plus any downloaded
 * book folders the catalogue lacks, tags each entry with a "downloaded" flag, then keeps only
 * entries that pass both the category test and the search test before giving rows to ShopAdapter.
 * refresh() runs on create, on every resume and keystroke, after a background sync, and after a
 * download. Tapping a book or its Buy button opens ReaderActivity.
 */
package com.cysatia.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the books under ONE category (or all books), searchable by title/author/ISBN.
 */
public class CategoryBooksActivity extends AppCompatActivity implements ShopAdapter.Listener {

    /**
     * Read by the span lookup at layout time, so it must be assigned before the RecyclerView lays
     * out.
     */
    private ShopAdapter adapter;
    private EditText edtSearch;
    /**
     * Never null after onCreate; the empty string means the all-books view.
     */
    private String category = "";
    /**
     * Held trimmed and lowercased with Locale.ROOT, so matchesSearch only lowercases the candidate
     * fields.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_category_books);

        // A missing extra is turned into "" so the isEmpty checks in the title and in refresh()
        // cannot fail on null.
        category = getIntent().getStringExtra("category");
        if (category == null) category = "";

        TextView back = findViewById(R.id.txtBack);
        TextView catTitle = findViewById(R.id.txtCatTitle);
        edtSearch = findViewById(R.id.edtCatSearch);
        RecyclerView list = findViewById(R.id.listCatBooks);

        catTitle.setText(category.isEmpty() ? "📚 All Books" : "🗂 " + category);
        back.setOnClickListener(v -> finish());

        adapter = new ShopAdapter(this, this);
        GridLayoutManager lm = new GridLayoutManager(this, 2);
        // The grid has two columns, so returning 1 for books places two per row, while other row
        // types fill both columns.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Book cells take one column, everything else spans the full row
                return adapter.getItemViewType(pos) == ShopAdapter.TYPE_BOOK ? 1 : 2;
            }
        });
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // For example, "  Tolkien " becomes "tolkien"; clearing the field gives "", which
                // turns the search filter off.
                searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                refresh();
            }
        });

        // Shows local data at once, before any network work.
        refresh();

        // Pull a fresh catalogue in the background so this list is complete & current.
        if (isNetworkAvailable() && !SyncManager.getInstance().isSyncing()) {
            // The callback may run off the main thread, so refresh is posted to the UI thread. The
            // sync is skipped when offline or when one is already running, and its result value is
            // not read.
            SyncManager.getInstance().sync(this, result -> runOnUiThread(this::refresh));
        }
    }

    /**
     * On first launch this runs right after the refresh in onCreate, and later it picks up
     * catalogue or download changes made while paused.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /** Build & filter the book list for this category. */
    private void refresh() {
        List<JSONObject> all = new ArrayList<>();

        JSONArray catalog = OfflineStore.readCatalog(this);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject b = catalog.optJSONObject(i);
            if (b == null) continue;
            // Writes the flag into the JSONObject returned by readCatalog, and any put exception
            // is ignored so the book is still listed.
            boolean dl = OfflineStore.isDownloaded(this, b.optInt("id"));
            try { b.put("downloaded", dl); } catch (Exception ignored) {}
            all.add(b);
        }
        // Folder-only downloads so the full library is searchable here.
        File dir = OfflineStore.booksDir(this);
        // listFiles returns null when the directory is missing or cannot be read, and in that case
        // only catalogue books are shown.
        File[] folders = dir.listFiles();
        if (folders != null) {
            for (File f : folders) {
                if (!f.isDirectory()) continue;
                int id = 0;
                // Folder names that are not integers leave id at 0 and are skipped by the check
                // below: "42" gives 42, "tmp" gives 0.
                try { id = Integer.parseInt(f.getName()); } catch (NumberFormatException ignored) {}
                // containsId scans the list linearly, so a folder already covered by the catalogue
                // is not added twice.
                if (id > 0 && !containsId(all, id)) {
                    JSONObject b = OfflineStore.readBook(this, id);
                    if (b != null) {
                        try { b.put("downloaded", Boolean.TRUE); all.add(b); } catch (Exception ignored) {}
                    }
                }
            }
        }

        List<ShopAdapter.Row> rows = new ArrayList<>();
        boolean allBooks = category.isEmpty();
        for (JSONObject b : all) {
            // The category must equal an entry exactly, ignoring case, whereas the search below
            // matches substrings.
            boolean inCat = allBooks || inCategory(b, category);
            if (!inCat) continue;
            if (!searchQuery.isEmpty() && !matchesSearch(b, searchQuery)) continue;
            rows.add(ShopAdapter.Row.book(b));
        }

        String empty = category.isEmpty()
                ? "No books found."
                : "No books in \"" + category + "\" yet. Books appear here after syncing while online.";
        adapter.setRows(rows, empty);
    }

    /**
     * Returns true only when some element of "categories" equals cat, ignoring case. A book with
     * no array is never in any category and appears only in the all-books view. For example,
     * "fiction" matches "Fiction" but not "Science Fiction".
     */
    private boolean inCategory(JSONObject b, String cat) {
        JSONArray arr = b.optJSONArray("categories");
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            if (cat.equalsIgnoreCase(arr.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * q must already be lowercased. The method checks title, authors, ISBN, synopsis, then each
     * category as a substring and returns on the first hit. For example, "sci" matches a book
     * whose category is "Science Fiction".
     */
    private boolean matchesSearch(JSONObject b, String q) {
        if (b.optString("title", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        if (authorsText(b).toLowerCase(Locale.ROOT).contains(q)) return true;
        if (b.optString("isbn", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        if (b.optString("synopsis", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        JSONArray categories = b.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                if (categories.optString(i, "").toLowerCase(Locale.ROOT).contains(q)) return true;
            }
        }
        return false;
    }

    /**
     * An array is joined with a trailing space after each name, so ["A","B"] gives "A B ".
     * Otherwise the string form of "authors" is used, or "" when the key is absent.
     */
    private String authorsText(JSONObject b) {
        JSONArray arr = b.optJSONArray("authors");
        if (arr != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) sb.append(arr.optString(i, "")).append(' ');
            return sb.toString();
        }
        return b.optString("authors", "");
    }

    /**
     * Entries with no "id" read as 0, which never equals the positive folder ids passed here.
     */
    private boolean containsId(List<JSONObject> list, int id) {
        for (JSONObject b : list) if (b.optInt("id") == id) return true;
        return false;
    }

    /**
     * Needs an active network that reports the INTERNET capability; it does not check whether that
     * network is validated.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // ── ShopAdapter.Listener ────────────────────────────────────
    @Override public void onItemClick(JSONObject book) {
        // Missing fields are sent as 0 for the id and "" for the link and title.
        Intent i = new Intent(this, ReaderActivity.class);
        i.putExtra("id", book.optInt("id"));
        i.putExtra("link", book.optString("link", ""));
        i.putExtra("title", book.optString("title", ""));
        startActivity(i);
    }

    @Override public void onDownload(JSONObject book) {
        Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show();
        SyncManager.getInstance().downloadBook(this, book, result -> runOnUiThread(() -> {
            // A result with either saved or skipped items is reported as success. The list is
            // refreshed either way so the "downloaded" flag is re-read.
            if (result.saved > 0 || result.skipped > 0) {
                Toast.makeText(this, "Saved for offline reading ✓", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Download failed. Check your connection.", Toast.LENGTH_SHORT).show();
            }
            refresh();
        }));
    }

    /**
     * The category screen has no "show more" action, so this callback does nothing.
     */
    @Override public void onShowMore(String c) { }

    /** The Buy button opens the book's details, where its product page offers the purchase. */
    @Override public void onBuy(JSONObject book) { onItemClick(book); }
}
