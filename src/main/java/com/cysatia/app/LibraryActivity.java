/*
 * Shows the account's owned books as a filterable list, built by joining three sources keyed by
 * product id: the PurchaseStore index, the OfflineStore catalog and server entitlements held in
 * serverById. serverById is first filled from a SharedPreferences cache, so server-owned books
 * appear before any network reply. sync then replaces that map, writes the cache back and calls
 * rebuild, which recomputes every row and applies the selected section filter. rebuild also runs
 * on resume, after download and removal events and after each progress reply. Adapter callbacks
 * open the reader, start a BookDownloader job, or delete the offline copy after a confirmation
 * dialog.
 */
package com.cysatia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My Library — every product the signed-in account owns, with offline
 * management: download, read, remove and per-section filtering.
 *
 * <p>Rows merge the server entitlements (cached locally) with the local
 * PurchaseStore index and the offline catalog; the list is rebuilt after
 * every sync.</p>
 */
public class LibraryActivity extends AppCompatActivity implements LibraryAdapter.Listener {

    /**
     * SECTION_IDS and SECTION_LABELS are parallel arrays, so entry i of one pairs with entry i of
     * the other. A new section needs an entry in both at the same index and a case in
     * matchesSection, because an id without a case falls to the default and shows every row.
     */
    private static final String[] SECTION_IDS = { "all", "reading", "downloaded", "completed", "recent", "bookmarks" };
    private static final String[] SECTION_LABELS = { "All Books", "Reading", "Downloaded", "Completed", "Recent", "Bookmarks" };

    private RecyclerView list;
    private TextView empty;
    private TextView status;
    private LinearLayout chips;

    /**
     * Selected section id, compared against SECTION_IDS both to highlight a chip and to pick the
     * filter in matchesSection.
     */
    private String section = "all";
    /**
     * Holds every merged row before filtering; pullMissingProgress walks this list, not the
     * filtered one handed to the adapter.
     */
    private final List<JSONObject> rows = new ArrayList<>();          // merged: server row + local state
    /**
     * Entitlements keyed by product_id. When product_id repeats, the later entry wins, and an
     * entry without one lands under 0.
     */
    private final Map<Integer, JSONObject> serverById = new HashMap<>();
    private LibraryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        list = findViewById(R.id.libList);
        empty = findViewById(R.id.txtLibEmpty);
        status = findViewById(R.id.txtLibStatus);
        chips = findViewById(R.id.libChips);

        findViewById(R.id.btnLibBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnLibSync).setOnClickListener(v -> sync(true));

        adapter = new LibraryAdapter(this, this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // The cached server list must be loaded before the first rebuild so server-only books show
        // at once. sync goes last because its callback rebuilds again with fresh data.
        buildChips();
        loadCachedServer();
        rebuild();
        sync(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each rebuild re-reads PurchaseStore, so percent and phase saved by the reader show up
        // here.
        rebuild();   // reflect progress written while the reader was open
    }

    private void buildChips() {
        chips.removeAllViews();
        for (int i = 0; i < SECTION_IDS.length; i++) {
            final String id = SECTION_IDS[i];
            TextView chip = new TextView(this);
            chip.setText(SECTION_LABELS[i]);
            chip.setTextSize(13);
            int pad = dp(12);
            chip.setPadding(pad, dp(7), pad, dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            // Each chip captures its own id, so a tap selects that section.
            chip.setOnClickListener(v -> {
                section = id;
                // Recreating all chips moves the highlight, because each chip's background and
                // text colour are chosen from section only when the chip is created.
                buildChips();
                rebuild();
            });
            boolean active = id.equals(section);
            chip.setBackgroundResource(active ? R.drawable.bg_buy_btn : R.drawable.bg_chip);
            chip.setTextColor(active ? 0xFFFFFFFF : 0xFF1A73E8);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            chips.addView(chip);
        }
    }

    private int dp(int v) {
        // Converts density-independent units to pixels, rounded; 12 at a density of 2.0 gives 24.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Merge local PurchaseStore index + server entitlements into display rows. */
    private void rebuild() {
        // rebuild recomputes everything from scratch, so any row missing from all sources simply
        // disappears.
        rows.clear();
        Map<Integer, JSONObject> localById = new HashMap<>();
        JSONArray localArr = PurchaseStore.readIndex(this);
        for (int i = 0; i < localArr.length(); i++) {
            JSONObject c = localArr.optJSONObject(i);
            // A record without productId is keyed 0 by optInt, and a later record with the same id
            // overwrites an earlier one.
            if (c != null) localById.put(c.optInt("productId"), c);
        }
        // Catalog entries enrich title/authors/cover and supply the link.
        Map<Integer, JSONObject> catalogById = new HashMap<>();
        JSONArray catArr = OfflineStore.readCatalog(this);
        for (int i = 0; i < catArr.length(); i++) {
            JSONObject c = catArr.optJSONObject(i);
            if (c != null) catalogById.put(c.optInt("id"), c);
        }

        // Offline-owned books must appear even when the server is unreachable,
        // so build from the union of local + server ids, not server alone.
        Map<Integer, JSONObject> merged = new HashMap<>();
        // Putting ids from both maps into one map removes duplicates, so a book that is both local
        // and on the server yields a single row.
        for (Integer id : localById.keySet()) merged.put(id, new JSONObject());
        for (Integer id : serverById.keySet()) merged.put(id, new JSONObject());

        // One try wraps the whole loop, so an exception on any row ends it, and rows keeps only
        // the rows built before that point.
        try {
          for (Integer id : merged.keySet()) {
            JSONObject local = localById.get(id);
            JSONObject srv = serverById.get(id);
            JSONObject ce = catalogById.get(id);
            if (local == null && srv == null) continue;   // neither a local nor a server row — skip
            JSONObject row = new JSONObject();
            row.put("id", id);
            // Title falls back from server, to local index, to catalog, and ends as an empty
            // string when all three lack it.
            String title = srv != null ? srv.optString("title", "") : "";
            if (title.isEmpty() && local != null) title = local.optString("title", "");
            if (title.isEmpty() && ce != null) title = ce.optString("title", "");
            row.put("title", title);
            StringBuilder authors = new StringBuilder();
            // A server authors array, even an empty one, takes precedence, so the catalog authors
            // are used only when the server row is absent or has no such array.
            if (srv != null && srv.optJSONArray("authors") != null) {
                JSONArray a = srv.optJSONArray("authors");
                for (int i = 0; i < a.length(); i++) {
                    if (authors.length() > 0) authors.append(", ");
                    authors.append(a.optString(i));
                }
            } else if (ce != null && ce.optJSONArray("authors") != null) {
                JSONArray a = ce.optJSONArray("authors");
                for (int i = 0; i < a.length(); i++) {
                    if (authors.length() > 0) authors.append(", ");
                    authors.append(a.optString(i));
                }
            }
            row.put("authors", authors.toString());
            long purchasedAt = 0;
            // purchased_at is parsed in the device's default time zone. A parse failure leaves 0,
            // which then falls back to the local purchasedAt.
            if (srv != null && !srv.optString("purchased_at", "").isEmpty()) {
                try {
                    purchasedAt = new java.text.SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                            .parse(srv.optString("purchased_at")).getTime();
                } catch (Exception ignored) {}
            }
            if (purchasedAt == 0 && local != null) purchasedAt = local.optLong("purchasedAt");
            row.put("purchasedAt", purchasedAt);
            String cover = srv != null ? srv.optString("cover", "") : "";
            if (cover.isEmpty() && ce != null) cover = ce.optString("cover", "");
            row.put("cover", cover);
            // The link comes only from the catalog, so a book missing from the catalog opens the
            // reader with an empty link.
            row.put("link", ce != null ? ce.optString("link", "") : "");
            row.put("percent", local != null ? local.optInt("percent") : 0);
            row.put("lastRead", local != null ? local.optLong("lastRead") : 0L);
            row.put("phase", local != null ? local.optString("phase", "") : "");
            // Download state is asked of PurchaseStore on every rebuild rather than taken from the
            // index record.
            row.put("downloaded", PurchaseStore.hasBook(this, id));
            row.put("hasBookmarks", hasBookmarks(id));
            rows.add(row);
          }
        } catch (Exception ignored) {}

        // Section filter.
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject r : rows) {
            if (matchesSection(r, section)) visible.add(r);
        }
        // The adapter gets a fresh filtered list; rows itself stays unfiltered.
        adapter.setRows(visible);
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        if (visible.isEmpty()) {
            empty.setText(section.equals("all")
                    ? "No books here yet.\nBooks you buy appear automatically."
                    : "Nothing in this section yet.");
        }
        // Three header states: signed in with no server rows yet, signed in with a count of owned
        // books, or no session. The on-device count is appended in every case.
        status.setText((EntitlementClient.hasSession()
                ? (serverById.isEmpty() ? "Signed in · tap Sync to fetch your library" : (serverById.size() + " book(s) owned"))
                : "Offline — showing books stored on this device")
                + " · " + PurchaseStore.readIndex(this).length() + " on device");
    }

    /**
     * Filter rules: "reading" is 1 to 94 percent, "completed" is 95 and up, so an unstarted book
     * (0) is in neither. "recent" needs a known purchase time.
     */
    private boolean matchesSection(JSONObject r, String s) {
        int pct = r.optInt("percent");
        switch (s) {
            case "reading": return pct > 0 && pct < 95;
            case "downloaded": return r.optBoolean("downloaded");
            case "completed": return pct >= 95;
            case "recent": {
                long pa = r.optLong("purchasedAt");
                // 30L keeps the product in long arithmetic. It is 2,592,000,000 ms, which exceeds
                // Integer.MAX_VALUE and would overflow as int.
                return pa > 0 && System.currentTimeMillis() - pa < 30L * 24 * 60 * 60 * 1000;
            }
            case "bookmarks": return r.optBoolean("hasBookmarks");
            default: return true;
        }
    }

    /**
     * Reads the annotation JSON stored under "ann_" plus the id. A missing entry, bad JSON or an
     * empty or absent bookmarks array all count as no bookmarks.
     */
    private boolean hasBookmarks(int id) {
        try {
            String ann = getSharedPreferences("spb_reader_ann", MODE_PRIVATE)
                    .getString("ann_" + id, null);
            if (ann == null) return false;
            JSONObject o = new JSONObject(ann);
            JSONArray bm = o.optJSONArray("bookmarks");
            return bm != null && bm.length() > 0;
        } catch (Exception e) { return false; }
    }

    /* ── server sync ── */

    private void sync(boolean userInitiated) {
        // Automatic syncs fail silently without a session; only a Sync tap shows a message.
        if (!EntitlementClient.hasSession()) {
            if (userInitiated) Toast.makeText(this, "Sign in to sync your library.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userInitiated) status.setText("Syncing…");
        // Fetching is wrapped in a Runnable so it can run either directly or after device
        // registration.
        Runnable fetch = () -> EntitlementClient.entitlements((json, err) -> {
            if (err != null) {
                if (userInitiated) Toast.makeText(this, "Sync failed: " + err, Toast.LENGTH_SHORT).show();
                // On error serverById is left as it was, so the cached list stays on screen.
                rebuild();
                return;
            }
            JSONArray ent = json == null ? null : json.optJSONArray("entitlements");
            // Clearing first makes a successful reply replace the map wholesale. A reply without
            // an entitlements array empties it.
            serverById.clear();
            if (ent != null) {
                for (int i = 0; i < ent.length(); i++) {
                    JSONObject e = ent.optJSONObject(i);
                    if (e != null) serverById.put(e.optInt("product_id"), e);
                }
            }
            // The cache is written before rebuild, and pullMissingProgress runs after it, so
            // progress is requested for the rows of the new server list.
            cacheServer();
            rebuild();
            if (userInitiated) Toast.makeText(this, "Library synced", Toast.LENGTH_SHORT).show();
            // Also pull any server progress for books we haven't read here yet.
            pullMissingProgress();
        });
        if (!EntitlementClient.isDeviceRegistered(this)) {
            // The fetch runs from the registration callback whatever its outcome, since both
            // arguments are ignored.
            EntitlementClient.registerDevice(this, (o, e) -> fetch.run());
        } else {
            fetch.run();
        }
    }

    /**
     * Stores the entitlement objects plus a save time under "at"; loadCachedServer reads back only
     * "server".
     */
    private void cacheServer() {
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject e : serverById.values()) arr.put(e);
            getSharedPreferences("spb_library", MODE_PRIVATE).edit()
                    .putString("server", arr.toString()).putLong("at", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    private void loadCachedServer() {
        try {
            String s = getSharedPreferences("spb_library", MODE_PRIVATE).getString("server", null);
            // With no cache yet, serverById stays empty and the header invites a sync.
            if (s == null) return;
            JSONArray arr = new JSONArray(s);
            serverById.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e != null) serverById.put(e.optInt("product_id"), e);
            }
        } catch (Exception ignored) {}
    }

    /** Pull server progress for up to 15 books at 0% so books read elsewhere show their position. */
    private void pullMissingProgress() {
        // n counts rows whose percent is 0 or missing, capping the loop at 15 progress requests
        // per sync.
        int n = 0;
        for (JSONObject r : rows) {
            if (n >= 15) break;
            if (r.optInt("percent") > 0) continue;
            n++;
            int id = r.optInt("id");
            EntitlementClient.getProgress(id, (j, err) -> {
                if (err != null || j == null) return;
                JSONObject pos = j.optJSONObject("position");
                if (pos == null) return;
                int pct = pos.optInt("percent", -1);
                // A missing percent defaults to -1 and is ignored, so a reported 0 is accepted.
                if (pct < 0) return;
                // Progress is written only when the book already has a local PurchaseStore record;
                // otherwise the reply changes nothing except triggering a rebuild.
                JSONObject local = PurchaseStore.find(this, id);
                if (local != null) {
                    try { local.put("percent", pct); PurchaseStore.put(this, local); } catch (Exception ignored) {}
                }
                // Each reply rebuilds on its own, so one sync can cause up to 15 extra rebuilds.
                rebuild();
            });
        }
    }

    /* ── adapter callbacks ── */

    @Override public void onRead(JSONObject row) {
        // The reader receives the id, title and catalog link taken from the merged row.
        Intent i = new Intent(this, ReaderActivity.class);
        i.putExtra("id", row.optInt("id"));
        i.putExtra("title", row.optString("title", ""));
        i.putExtra("link", row.optString("link", ""));
        startActivity(i);
    }

    @Override public void onDownload(JSONObject row) {
        if (!EntitlementClient.hasSession()) {
            Toast.makeText(this, "Sign in to download your books.", Toast.LENGTH_LONG).show();
            return;
        }
        final int id = row.optInt("id");
        final String title = row.optString("title", "");
        boolean started = BookDownloader.download(this, id, title, new BookDownloader.Listener() {
            @Override public void onProgress(int percent) {
                // The adapter reads BookDownloader progress while binding, so redrawing every row
                // updates the per-row percentage.
                adapter.notifyDataSetChanged();
                status.setText("Downloading " + title + "… " + percent + "%");
            }
            // BookDownloader reports success as null and failures as a short code: "cancelled",
            // "storage", "entitled", or anything else, which is shown verbatim.
            @Override public void onDone(String error) {
                if (error == null) {
                    Toast.makeText(LibraryActivity.this, "Downloaded — ready for offline reading", Toast.LENGTH_SHORT).show();
                    status.setText("Ready offline ✓");
                } else if ("cancelled".equals(error)) {
                    status.setText("Download cancelled");
                } else if ("storage".equals(error)) {
                    Toast.makeText(LibraryActivity.this, "Not enough storage space.", Toast.LENGTH_LONG).show();
                } else if ("entitled".equals(error)) {
                    Toast.makeText(LibraryActivity.this, "Sign in with the purchasing account to download.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LibraryActivity.this, "Download failed (" + error + "). Tap to retry.", Toast.LENGTH_LONG).show();
                }
                rebuild();
            }
        });
        // A false result is reported as a download already in progress. The immediate rebuild lets
        // a newly started row show its downloading state.
        if (!started) Toast.makeText(this, "Already downloading…", Toast.LENGTH_SHORT).show();
        rebuild();
    }

    @Override public void onRemove(JSONObject row) {
        final int id = row.optInt("id");
        new AlertDialog.Builder(this)
                .setTitle("Remove offline copy?")
                .setMessage("The book stays in your library and can be downloaded again any time.")
                .setPositiveButton("Remove", (d, w) -> {
                    // Any running download for this id is cancelled before its offline copy is
                    // removed; the ownership record is kept, per the dialog text.
                    BookDownloader.cancel(id);
                    PurchaseStore.removeOffline(this, id);
                    Toast.makeText(this, "Offline copy removed — still owned", Toast.LENGTH_SHORT).show();
                    rebuild();
                })
                .setNegativeButton("Keep", null).show();
    }
}
