/*
 * Runs the shop screen: a newest-books slideshow, a searchable two-column grid of catalog books
 * grouped by category, a currency picker, a cover shelf and a set of service cards, plus a sync
 * status banner. Every repaint goes through refresh(), which merges books from the saved catalog,
 * downloaded book folders and purchases, turns them into adapter rows and refills the slideshow
 * from the same list. The search text, the expanded categories and the cached prices are fields
 * that each refresh reads. Auto-play is driven by one main-thread Handler and the slidesAuto flag:
 * onResume starts it, while onPause or a touch stops it. Purchases go through CheckoutActivity,
 * and its result comes back in onActivityResult, which can open the reader.
 */
package com.cysatia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for both the grid adapter and the slide adapter, so taps on either one end
 * up in openDetails, buy or onDownload.
 */
public class ShopActivity extends AppCompatActivity implements ShopAdapter.Listener, SlideAdapter.Listener {

    /**
     * 15 * 60 * 1000 = 900000 ms. onCreate starts an automatic sync only when no sync has been
     * recorded or the last one is older than this.
     */
    private static final long AUTO_SYNC_THROTTLE_MS = 15L * 60 * 1000;
    /**
     * onActivityResult checks for this request code so that it only handles results coming back
     * from checkout.
     */
    private static final int  REQ_CHECKOUT          = 4401;
    /**
     * appendBooks uses this value both as the number of rows shown while collapsed and as the
     * threshold for adding a "See more" row.
     */
    private static final int  MAX_BOOKS_PER_CATEGORY = 4;  // show up to 4 books per category, then "See more"

    private TextView            txtSync;
    private TextView            btnSync;
    private TextView            btnSyncTop;
    private EditText            edtSearch;
    private ShopAdapter         adapter;
    /**
     * Holds text that is already trimmed and lowercased. While it is empty, refresh builds the
     * category view instead of search results.
     */
    private String            searchQuery = "";
    /**
     * Category names whose "See more" is open. onShowMore toggles membership, and appendBooks and
     * refresh check it by exact string match.
     */
    private final Set<String>   expanded  = new HashSet<>();
    /**
     * Stays null until refresh or refreshPrices loads it from PriceFeed. It is passed to
     * PriceFeed.merge for each book that is loaded.
     */
    private JSONObject priceCache;

    /**
     * The auto-play step interval, 5.5 seconds.
     */
    private static final long SLIDE_INTERVAL_MS = 5500L;
    /**
     * Caps both the "Newest Books" grid section and the slideshow, since both call newestBooks
     * with this count.
     */
    private static final int NEWEST_COUNT = 8;
    private ViewPager2    slidePager;
    private LinearLayout  slideDots;
    private TextView      txtSlideCount;
    private SlideAdapter  slideAdapter;
    private LinearLayout  servicesShelf;
    private LinearLayout  servicesGrid;
    /**
     * Posting to the main looper makes slide steps run on the UI thread. Each stop or reschedule
     * clears every pending callback with removeCallbacksAndMessages(null).
     */
    private final Handler slideTimer = new Handler(Looper.getMainLooper());
    /**
     * Set to true in onResume and to false in onPause or on the first touch of the pager. The
     * posted step checks it again before advancing.
     */
    private boolean       slidesAuto = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        txtSync           = findViewById(R.id.txtSync);
        btnSync           = findViewById(R.id.btnSync);
        btnSyncTop        = findViewById(R.id.btnSyncTop);
        edtSearch         = findViewById(R.id.edtSearch);
        RecyclerView grid = findViewById(R.id.gridBooks);
        slidePager        = findViewById(R.id.slidePager);
        slideDots         = findViewById(R.id.slideDots);
        txtSlideCount     = findViewById(R.id.txtSlideCount);
        servicesShelf     = findViewById(R.id.servicesShelf);
        servicesGrid      = findViewById(R.id.servicesGrid);

        adapter = new ShopAdapter(this, this);
        // Two columns. The span lookup below lets non-book rows stretch across both columns.
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int pos) {
                // Book cells take one column; headers and other rows span the full width.
                return adapter.getItemViewType(pos) == ShopAdapter.TYPE_BOOK ? 1 : 2;
            }
        });
        grid.setLayoutManager(glm);
        grid.setAdapter(adapter);

        // The slide adapter has to exist before the first refresh, because refresh ends by calling
        // refreshSlideshow, which reads slideAdapter.
        setupSlideshow();
        setupSearch();
        setupCurrency();
        setupServices();

        findViewById(R.id.txtBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnPublish).setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("publish", true);
            startActivity(i);
        });

        View.OnClickListener syncClick = v -> startSync();
        btnSync.setOnClickListener(syncClick);
        btnSyncTop.setOnClickListener(syncClick);

        // refresh fills the slides first, so buildDots(0) draws one dot for each slide that is now
        // loaded.
        refresh();
        buildDots(0);

        // Auto-sync needs a connection and no sync already running. For example, a sync 10 minutes
        // ago is 600000 ms, which is below 900000, so nothing starts; after 20 minutes a sync
        // starts.
        if (isNetworkAvailable() && !SyncManager.getInstance().isSyncing()) {
            long last = OfflineStore.getLastSync(this);
            long now  = System.currentTimeMillis();
            if (last == 0 || (now - last) > AUTO_SYNC_THROTTLE_MS) startSync();
        }
        // Offline, this only reloads cached prices. Online, it fetches fresh prices and repaints
        // when the fetch completes.
        refreshPrices();
        updateSyncBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints so that purchases and downloads made in other screens show up. Resetting
        // slidesAuto lets a slideshow that a touch paused start playing again.
        refresh();
        updateSyncBanner();
        slidesAuto = true;
        scheduleSlide();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the queue is emptied, so a step that was already dequeued
        // sees false and does not advance while the screen is in the background.
        slidesAuto = false;
        slideTimer.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /** Auto-play, swipe and dot navigation for the newest-books slider. */
    private void setupSlideshow() {
        slideAdapter = new SlideAdapter(this);
        slidePager.setAdapter(slideAdapter);
        slidePager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Runs on every page change, whatever caused it (swipe, arrow, dot or timer), so the dots
        // and the counter always follow the current page.
        slidePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                buildDots(position);
                updateCounter(position);
            }
        });
        // Wraps backwards. On slide 0 of 5 it jumps to index 4. With no slides it does nothing.
        findViewById(R.id.btnSlidePrev).setOnClickListener(v -> {
            int count = slideAdapter.count();
            int cur = slidePager.getCurrentItem();
            if (cur > 0) slidePager.setCurrentItem(cur - 1, true);
            else if (count > 0) slidePager.setCurrentItem(count - 1, true);
        });
        findViewById(R.id.btnSlideNext).setOnClickListener(v -> nextSlide());

        // User interaction stops the auto-play until the screen is resumed.
        slidePager.getChildAt(0).setOnTouchListener((v, ev) -> {
            // Only ACTION_DOWN stops auto-play. The listener is set on the pager's first child
            // view.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                slidesAuto = false;
                slideTimer.removeCallbacksAndMessages(null);
            }
            // Returning false leaves the event unconsumed, so the pager still receives the touch
            // and can swipe.
            return false;
        });
    }

    /**
     * Moves forward with wrap-around. With 8 slides, index 7 goes to (7 + 1) % 8 = 0.
     */
    private void nextSlide() {
        int count = slideAdapter.count();
        // The early return avoids taking a modulo by zero when there are no slides.
        if (count == 0) return;
        slidePager.setCurrentItem((slidePager.getCurrentItem() + 1) % count, true);
    }

    /**
     * Clearing first guarantees that at most one step is pending. Each step re-posts itself, which
     * forms a chain that runs every 5500 ms until slidesAuto turns false or fewer than two slides
     * remain.
     */
    private void scheduleSlide() {
        slideTimer.removeCallbacksAndMessages(null);
        if (!slidesAuto || slideAdapter.count() < 2) return;
        slideTimer.postDelayed(() -> {
            // Covers the case where auto-play was stopped after this step was posted but before it
            // ran.
            if (!slidesAuto) return;
            nextSlide();
            scheduleSlide();
        }, SLIDE_INTERVAL_MS);
    }

    /**
     * Rebuilds every dot view on each call. The active dot is 24dp wide and the others 9dp, and
     * tapping a dot jumps to its index. It finishes by updating the counter text.
     */
    private void buildDots(int activePos) {
        slideDots.removeAllViews();
        int count = slideAdapter.count();
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            boolean active = (i == activePos);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    active ? dp(24) : dp(9), dp(9));
            lp.setMarginEnd(dp(8));
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(active ? R.drawable.dot_active : R.drawable.dot_inactive);
            final int pos = i;
            dot.setOnClickListener(v -> slidePager.setCurrentItem(pos, true));
            slideDots.addView(dot);
        }
        updateCounter(activePos);
    }

    /**
     * Shows a 1-based position padded to two digits: position 2 of 8 reads "03 / 08". Locale.US
     * keeps the digits ASCII.
     */
    private void updateCounter(int pos) {
        int count = slideAdapter.count();
        if (count == 0) {
            txtSlideCount.setText("00 / 00");
            return;
        }
        txtSlideCount.setText(String.format(Locale.US, "%02d / %02d", pos + 1, count));
    }

    /**
     * Each edit stores the normalized query and rebuilds the grid right away. The search button
     * only drops focus and repaints with the query already stored.
     */
    private void setupSearch() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                refresh();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(v -> {
            edtSearch.clearFocus();
            refresh();
        });
    }

    /** Currency picker — the chosen code is stored in PriceFeed. */
    private void setupCurrency() {
        // The labels and codes arrays are parallel: the label at index i shows the currency code
        // at index i.
        Spinner sp = findViewById(R.id.spinnerCurrency);
        String[] labels = getResources().getStringArray(R.array.currency_labels);
        String[] codes  = getResources().getStringArray(R.array.currency_codes);
        sp.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));

        // When the saved code matches no entry, the loop leaves pick at its fallback index.
        String saved = PriceFeed.currency(this);
        int pick = 10; // fallback entry when the saved code is not in the list
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(saved)) { pick = i; break; }
        }
        sp.setSelection(pick);

        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            private boolean first = true;   // ignore the selection fired on screen load
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v,
                                                 int position, long id) {
                // Swallows the first callback, which comes from the initial setSelection rather
                // than from the user.
                if (first) { first = false; return; }
                String code = codes[position];
                // Choosing the currency that is already active does nothing, so no toast and no
                // price fetch.
                if (code.equals(PriceFeed.currency(ShopActivity.this))) return;
                // The code is stored before refreshPrices, so the merge it triggers uses the new
                // currency.
                PriceFeed.setCurrency(ShopActivity.this, code);
                Toast.makeText(ShopActivity.this, "Prices shown in " + code,
                        Toast.LENGTH_SHORT).show();
                refreshPrices();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
    }

    /** Refreshes prices (cached only when offline), then repaints the grid. */
    private void refreshPrices() {
        if (!isNetworkAvailable()) {
            priceCache = PriceFeed.cache(this);
            refresh();
            return;
        }
        // Online, the cache is reloaded and the grid repainted only inside PriceFeed's completion
        // callback.
        PriceFeed.refresh(this, () -> {
            priceCache = PriceFeed.cache(this);
            refresh();
        });
    }

    // ========================= Other services ================================

    private static final class Service {
        final String title, desc, price, badge, emoji, url, accent;
        Service(String title, String desc, String price, String badge, String emoji,
                String url, String accent) {
            this.title = title; this.desc = desc; this.price = price;
            this.badge = badge; this.emoji = emoji; this.url = url; this.accent = accent;
        }
    }

    /** Service cards shown below the cover shelf. */
    private Service[] services() {
        // The array is rebuilt on each call. Its order sets the grid layout: services are paired
        // (0,1), (2,3), (4,5) into rows.
        return new Service[] {
                new Service("ISBN & Barcode", "Global ISBN assignment with free barcode generation",
                        "$5.99", "ISBN + barcode", "🔒",
                        "https://cysatia.com/book-isbn/", "#22c55e"),
                new Service("Book Cover Design", "Custom professional cover — print-ready + ebook files",
                        "$12.99", "3D cover mockup", "🎨",
                        "https://cysatia.com/book-cover-design/", "#8b5cf6"),
                new Service("Proofreading & Editing", "Professional human proofreading, copy editing and line editing",
                        "Custom quote", "Live page preview", "✍️",
                        "https://cysatia.com/book-proofreading/", "#f59e0b"),
                new Service("Interior Formatting", "Professional book layout & design",
                        "from $79.00", "Live page preview", "📑",
                        "https://cysatia.com/book-formatting/", "#6c5ce7"),
                new Service("Marketing Kit", "Promote your book effectively",
                        "Custom quote", "3D cover mockup", "📣",
                        "https://cysatia.com/book-marketing/", "#f97316"),
                new Service("Book Translation", "Reach readers in every language",
                        "Custom quote", "Live page preview", "🌍",
                        "https://cysatia.com/book-translation/", "#0ea5e9")
        };
    }

    /** Cover shelf (catalog books with a shop category and a saved cover) + service cards. */
    private void setupServices() {
        // 1) Up to 8 catalog books with a shop category and a local cover -> cover shelf.
        //    Tapping a cover opens the book's details.
        servicesShelf.removeAllViews();
        // Clearing both containers first keeps a repeated call from adding duplicate views.
        servicesGrid.removeAllViews();
        int shown = 0;
        JSONArray catalog = OfflineStore.readCatalog(this);
        // Stops after 8 covers have been added. Books with no shop category or no saved cover are
        // skipped and do not count toward the 8.
        for (int i = 0; i < catalog.length() && shown < 8; i++) {
            JSONObject b = catalog.optJSONObject(i);
            if (b == null || !hasShopCategory(b)) continue;
            File cover = OfflineStore.coverFile(this, b.optInt("id"));
            if (cover == null) continue;

            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(74), dp(111));
            lp.setMarginEnd(dp(10));
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundResource(R.drawable.bg_card_web);
            Bitmap bmp = decodeCover(cover.getAbsolutePath());
            // If decoding fails, the view stays on the shelf showing only its card background.
            if (bmp != null) iv.setImageBitmap(bmp);
            // The click captures this book's JSON object, so each cover opens its own details.
            iv.setOnClickListener(v -> openDetails(b));
            servicesShelf.addView(iv);
            shown++;
        }
        // The shelf is hidden completely when no book qualified.
        servicesShelf.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);

        // 2) Other services — 2-column grid.
        Service[] svcs = services();
        // Steps two at a time, so 6 services give 3 rows. With an odd count, the last row gets a
        // weighted spacer so the lone card still takes half the width.
        for (int i = 0; i < svcs.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = dp(12);
            row.setLayoutParams(rlp);
            row.addView(serviceCard(svcs[i]));
            if (i + 1 < svcs.length) {
                row.addView(serviceCard(svcs[i + 1]));
            } else {
                View spacer = new View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, 1, 1f));
                row.addView(spacer);
            }
            servicesGrid.addView(row);
        }
    }

    private View serviceCard(Service s) {
        // Passing servicesGrid with attach set to false gives the card layout params from the XML
        // without adding it to the grid. The caller places it in a row.
        View card = LayoutInflater.from(this).inflate(R.layout.item_service, servicesGrid, false);
        ((TextView) card.findViewById(R.id.txtSvcTitle)).setText(s.title);
        ((TextView) card.findViewById(R.id.txtSvcDesc)).setText(s.desc);
        ((TextView) card.findViewById(R.id.txtSvcPrice)).setText(s.price);
        TextView badge = card.findViewById(R.id.txtSvcBadge);
        badge.setText(s.badge);
        ((TextView) card.findViewById(R.id.txtSvcEmoji)).setText(s.emoji);
        // If the accent string fails to parse, the badge keeps its default color.
        try { badge.setTextColor(Color.parseColor(s.accent)); } catch (Exception ignored) {}
        // Tapping a card opens MainActivity with the service's URL as an extra.
        card.setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("url", s.url);
            startActivity(i);
        });
        // Weight 1 makes two cards in a row split the width equally. The params are created when
        // the inflated card has none.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        } else {
            lp.weight = 1f;
        }
        lp.setMarginEnd(dp(6));
        card.setLayoutParams(lp);
        return card;
    }

    /** Downscales a cover so the shelf never holds full-size bitmaps. */
    private Bitmap decodeCover(String path) {
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int h = 1;
        int w = 1;
        // Doubles the sample size until the image fits within 220x330. For example, a 1000x1500
        // image needs 8 (125x187); 4 would still leave 250 > 220. w and h always stay equal, and w
        // becomes inSampleSize.
        while (o.outWidth / w > 220 || o.outHeight / h > 330) { w *= 2; h *= 2; }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = w;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(9) = round(24.75) = 25.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ========================= Grid ===========================================

    /** Shop: Newest Books up top, then each shop category capped at
     *  {@value #MAX_BOOKS_PER_CATEGORY} books with a "See more" toggle. Search
     *  shows one flat result list instead. */
    private void refresh() {
        // Loads the price cache on first use, so a refresh that runs before refreshPrices still
        // shows prices.
        if (priceCache == null) priceCache = PriceFeed.cache(this);
        List<JSONObject> all = loadCatalogItems();
        List<ShopAdapter.Row> rows = new ArrayList<>();
        String empty;

        // Search mode shows one header with the match count, then one row per matching book.
        // Categories and "See more" are not used here.
        if (!searchQuery.isEmpty()) {
            List<JSONObject> matched = new ArrayList<>();
            for (JSONObject b : all) if (matchesSearch(b, searchQuery)) matched.add(b);
            if (!matched.isEmpty()) rows.add(ShopAdapter.Row.header("Search results", matched.size()));
            for (JSONObject b : matched) rows.add(ShopAdapter.Row.book(b));
            empty = "No results for “" + searchQuery + "”.";
        } else {
            // Newest Books section
            List<JSONObject> newest = newestBooks(all, NEWEST_COUNT);
            // The section is left out entirely when no books are loaded.
            if (!newest.isEmpty()) {
                rows.add(ShopAdapter.Row.header("Newest Books", newest.size()));
                for (JSONObject b : newest) rows.add(ShopAdapter.Row.book(b));
            }

            // A book tagged with several categories appears once under each of them.
            for (String cat : orderedCategoryNames(all)) {
                List<JSONObject> list = inCategory(all, cat);
                if (list.isEmpty()) continue;
                ShopAdapter.Row h = ShopAdapter.Row.header(cat, list.size());
                // Marks the header of an expanded category. appendBooks applies the same expanded
                // check when it counts visible rows.
                h.seeMoreHidden = expanded.contains(cat);
                rows.add(h);
                appendBooks(rows, list, cat);
            }
            empty = "No published books yet. Tap 🔄 Sync Now to update while online.";
        }

        adapter.setRows(rows, empty);
        // The slideshow is always built from the unfiltered list, so typing a search never changes
        // the slides.
        refreshSlideshow(all);
    }

    /** All locally saved + purchased books, enriched with downloaded/owned/price. */
    private List<JSONObject> loadCatalogItems() {
        List<JSONObject> all = new ArrayList<>();
        JSONArray catalog = OfflineStore.readCatalog(this);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject b = catalog.optJSONObject(i);
            if (b == null) continue;
            int id = b.optInt("id");
            boolean downloaded = OfflineStore.isDownloaded(this, id);
            // JSONObject.put declares a checked JSONException, hence the try. The downloaded and
            // owned flags are written onto the catalog's own objects.
            try { b.put("downloaded", downloaded); } catch (Exception ignored) {}
            try { b.put("owned", PurchaseStore.isPurchased(this, id)); } catch (Exception ignored) {}
            PriceFeed.merge(this, b, priceCache);   // display price in the chosen currency
            // Books without a shop category are still enriched with flags and prices, but they are
            // left off the list.
            if (hasShopCategory(b)) all.add(b);
        }
        File booksDir = OfflineStore.booksDir(this);
        File[] folders = booksDir.listFiles();
        if (folders != null) {
            for (File dir : folders) {
                if (!dir.isDirectory()) continue;
                int id = 0;
                // A folder name that is not a number leaves id at 0, and the next check skips it.
                try { id = Integer.parseInt(dir.getName()); } catch (NumberFormatException ignored) {}
                if (id <= 0 || containsId(all, id)) continue;
                JSONObject b = OfflineStore.readBook(this, id);
                if (b == null) continue;
                try {
                    b.put("downloaded", true);
                    b.put("owned", PurchaseStore.isPurchased(this, id));
                    PriceFeed.merge(this, b, priceCache);
                    if (hasShopCategory(b)) all.add(b);
                } catch (Exception ignored) {}
            }
        }
        // Purchased books not yet listed get a minimal entry under "My Purchases".
        for (Integer id : PurchaseStore.purchasedIds(this)) {
            if (containsId(all, id)) continue;
            JSONObject purchase = PurchaseStore.find(this, id);
            if (purchase == null) continue;
            JSONObject b = new JSONObject();
            try {
                b.put("id", id);
                b.put("title", purchase.optString("title", "Purchased book"));
                b.put("type", "eBook");
                b.put("owned", true);
                b.put("downloaded", true);
                JSONArray cats = new JSONArray();
                cats.put("My Purchases");
                b.put("categories", cats);
                b.put("authors", new JSONArray());
                PriceFeed.merge(this, b, priceCache);
                all.add(b);
            } catch (Exception ignored) {}
        }
        return all;
    }

    /** The most recent books (catalog "modified" date, newest first). */
    private List<JSONObject> newestBooks(List<JSONObject> all, int max) {
        List<JSONObject> sorted = new ArrayList<>(all);
        // Compares the "modified" values as plain strings, descending. A book without the field
        // compares as an empty string and sorts last.
        sorted.sort((a, b) -> b.optString("modified", "")
                .compareTo(a.optString("modified", "")));
        if (sorted.size() <= max) return sorted;
        // Copies the sublist, so the result does not depend on the sorted list behind it.
        return new ArrayList<>(sorted.subList(0, max));
    }

    private void refreshSlideshow(List<JSONObject> all) {
        List<JSONObject> newest = newestBooks(all, NEWEST_COUNT);
        // The count is read before setSlides, so scheduleSlide restarts only when the number of
        // slides changes. An ordinary repaint leaves the running countdown alone.
        int prevCount = slideAdapter.count();
        slideAdapter.setSlides(newest);
        if (newest.isEmpty()) {
            findViewById(R.id.slideshowSection).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.slideshowSection).setVisibility(View.VISIBLE);
        // Keeps the pager in range after the list shrinks. For example, index 6 with only 4 slides
        // now goes back to 0 without animation.
        if (slidePager.getCurrentItem() >= newest.size()) {
            slidePager.setCurrentItem(0, false);
        }
        buildDots(slidePager.getCurrentItem());
        if (prevCount != newest.size()) scheduleSlide();
    }

    /**
     * With 7 books collapsed, 4 rows are shown plus "See more" carrying 3. Expanded, all 7 are
     * shown and the row carries 0, so it stays available to collapse again. With 4 or fewer books,
     * no such row is added.
     */
    private void appendBooks(List<ShopAdapter.Row> rows, List<JSONObject> source, String category) {
        int total = source.size();
        int visible = expanded.contains(category) ? total
                : Math.min(MAX_BOOKS_PER_CATEGORY, total);
        for (int i = 0; i < visible; i++) rows.add(ShopAdapter.Row.book(source.get(i)));
        if (total > MAX_BOOKS_PER_CATEGORY) {
            rows.add(ShopAdapter.Row.showMore(category, total - visible));
        }
    }

    /** True when the book carries a real category (the shop shows only these). */
    private boolean hasShopCategory(JSONObject b) {
        JSONArray cats = b.optJSONArray("categories");
        // A book with a missing or empty list has no shop category. Otherwise, any entry other
        // than "uncategorized" (compared without case) is enough.
        if (cats == null || cats.length() == 0) return false;
        for (int i = 0; i < cats.length(); i++) {
            if (!isUncategorized(cats.optString(i, ""))) return true;
        }
        return false;
    }

    private boolean isUncategorized(String cat) {
        // Safe to call with null, which counts as categorized here.
        return cat != null && cat.equalsIgnoreCase("uncategorized");
    }

    /** Categories saved by the app first (sync order), then any extras found
     *  on books. Always skips "uncategorized". */
    private List<String> orderedCategoryNames(List<JSONObject> all) {
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();

        JSONArray saved = OfflineStore.readCategories(this);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject c = saved.optJSONObject(i);
            if (c == null) continue;
            String name = c.optString("name", "");
            if (name.isEmpty() || isUncategorized(name)) continue;
            if (seen.add(name.toLowerCase(Locale.ROOT))) out.add(name);
        }
        for (JSONObject b : all) {
            JSONArray cats = b.optJSONArray("categories");
            if (cats == null) continue;
            for (int i = 0; i < cats.length(); i++) {
                String name = cats.optString(i, "");
                if (name.isEmpty() || isUncategorized(name)) continue;
                if (seen.add(name.toLowerCase(Locale.ROOT))) out.add(name);
            }
        }
        return out;
    }

    private List<JSONObject> inCategory(List<JSONObject> all, String category) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : all) if (matchesCategory(b, category)) list.add(b);
        return list;
    }

    private boolean matchesCategory(JSONObject b, String category) {
        // A null category or "All" matches every book. Otherwise the match ignores case, so a book
        // tagged "fiction" lands under "Fiction".
        if (category == null || "All".equals(category)) return true;
        JSONArray cats = b.optJSONArray("categories");
        if (cats == null) return false;
        for (int i = 0; i < cats.length(); i++) {
            if (category.equalsIgnoreCase(cats.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * q is already lowercased by the search watcher. Substring matching checks title, authors,
     * ISBN, synopsis, then each category, and returns on the first hit.
     */
    private boolean matchesSearch(JSONObject b, String q) {
        if (b.optString("title", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        if (ShopAdapter.authorsText(b).toLowerCase(Locale.ROOT).contains(q)) return true;
        if (b.optString("isbn", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        if (b.optString("synopsis", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        JSONArray cats = b.optJSONArray("categories");
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                if (cats.optString(i, "").toLowerCase(Locale.ROOT).contains(q)) return true;
            }
        }
        return false;
    }

    private boolean containsId(List<JSONObject> books, int id) {
        // A linear scan. optInt gives 0 for a book without an id.
        for (JSONObject b : books) if (b.optInt("id") == id) return true;
        return false;
    }

    /**
     * The states are checked in priority order: syncing, then offline, then a stored sync error,
     * then the last sync time, then never synced. Only one message is shown.
     */
    private void updateSyncBanner() {
        boolean online = isNetworkAvailable();
        if (SyncManager.getInstance().isSyncing()) {
            txtSync.setText("🔄 Syncing…");
            txtSync.setBackgroundResource(R.drawable.bg_syncing);
            txtSync.setTextColor(getColor(R.color.amber_text));
            return;
        }
        if (!online) {
            txtSync.setText("📴 You're offline — showing saved books. Sync happens automatically when you're back online.");
            txtSync.setBackgroundResource(R.drawable.bg_card);
            txtSync.setTextColor(getColor(R.color.gray_text));
            return;
        }
        String err = OfflineStore.getSyncError(this);
        if (err != null && !err.isEmpty()) {
            txtSync.setText("📴 " + err);
            txtSync.setBackgroundResource(R.drawable.bg_card);
            txtSync.setTextColor(getColor(R.color.gray_text));
            return;
        }
        long last = OfflineStore.getLastSync(this);
        if (last > 0) {
            // The time uses a 12-hour "h:mm a" pattern in the device locale.
            String when = new SimpleDateFormat("h:mm a", Locale.getDefault())
                    .format(new Date(last));
            txtSync.setText("✅ Synced at " + when + " — shop is up to date");
            txtSync.setBackgroundResource(R.drawable.bg_card);
            txtSync.setTextColor(getColor(R.color.green_text));
        } else {
            txtSync.setText("☁️ Open the app while online to sync the shop.");
            txtSync.setBackgroundResource(R.drawable.bg_card);
            txtSync.setTextColor(getColor(R.color.gray_text));
        }
    }

    private void startSync() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "You're offline. Sync will run automatically when you're back online.",
                    Toast.LENGTH_LONG).show();
            updateSyncBanner();
            return;
        }
        // A sync already in progress makes a second tap a no-op, leaving the banner as it is.
        if (SyncManager.getInstance().isSyncing()) return;
        // Only btnSync is disabled while syncing; the top button stays enabled, but the isSyncing
        // check above still blocks a second run.
        btnSync.setEnabled(false);
        txtSync.setText("🔄 Syncing…");
        txtSync.setBackgroundResource(R.drawable.bg_syncing);
        txtSync.setTextColor(getColor(R.color.amber_text));

        // The result is handled on the UI thread. The grid, banner and prices refresh whether or
        // not the sync failed, and after that either the error toast or, when total is above 0,
        // the summary toast is shown.
        SyncManager.getInstance().sync(this, result -> runOnUiThread(() -> {
            btnSync.setEnabled(true);
            refresh();
            updateSyncBanner();
            refreshPrices();
            if (result.error != null && !result.error.isEmpty()) {
                Toast.makeText(this, "Could not reach Bookshop. Check your connection.", Toast.LENGTH_LONG).show();
                return;
            }
            if (result.total > 0) {
                Toast.makeText(this,
                        "Synced: " + result.saved + " new/updated, " + result.skipped + " up to date",
                        Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * A network counts as available only when there is an active network and it reports the
     * INTERNET capability.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onItemClick(JSONObject book) {
        openDetails(book);
    }

    /** Opens the book's details in ReaderActivity. */
    private void openDetails(JSONObject book) {
        Intent i = new Intent(this, ReaderActivity.class);
        // A missing id is sent as 0.
        i.putExtra("id",    book.optInt("id"));
        i.putExtra("link",  book.optString("link", ""));
        i.putExtra("title", book.optString("title", ""));
        startActivity(i);
    }

    @Override
    public void onDownload(JSONObject book) {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Online connection required to download a book.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show();
        // Either saved or skipped being above zero is reported as success. The grid repaints in
        // both outcomes so the downloaded flags update.
        SyncManager.getInstance().downloadBook(this, book, result -> runOnUiThread(() -> {
            if (result.saved > 0 || result.skipped > 0) {
                Toast.makeText(this, "Saved for offline reading ✓", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Download failed. Check your connection.", Toast.LENGTH_SHORT).show();
            }
            refresh();
            updateSyncBanner();
        }));
    }

    @Override
    public void onShowMore(String category) {
        if (expanded.contains(category)) expanded.remove(category);
        else expanded.add(category);
        refresh();
    }

    @Override
    public void onBuy(JSONObject book) {
        buy(book);
    }

    @Override
    public void onSlideBuy(JSONObject book) {
        buy(book);
    }

    @Override
    public void onSlideDetails(JSONObject book) {
        openDetails(book);
    }

    /**
     * Owned + already-downloaded books open in the reader; otherwise
     * CheckoutActivity opens for the product (online only).
     */
    private void buy(JSONObject book) {
        int pid = book.optInt("id");
        // A missing id reads as 0, so books without a real product id cannot be bought.
        if (pid <= 0) {
            Toast.makeText(this, "This book is not available for purchase yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reader opens only when the book is both purchased and has its EPUB stored. A
        // purchase without the file goes on to checkout.
        if (PurchaseStore.isPurchased(this, pid) && PurchaseStore.hasEpub(this, pid)) {
            openReader(book);
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "You're offline — reconnect to purchase this book.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, CheckoutActivity.class);
        i.putExtra("product_id", pid);
        i.putExtra("title", book.optString("title", ""));
        // Product page with the add-to-cart parameter appended.
        String link = book.optString("link", "");
        if (link.isEmpty()) link = "https://cysatia.com/product/";
        // The add-to-cart parameter is appended with "&" when the link already has a query string,
        // and with "?" otherwise; product 42 adds "add-to-cart=42".
        i.putExtra("url", link.contains("?")
                ? link + "&add-to-cart=" + pid : link + "?add-to-cart=" + pid);
        // The outcome comes back through onActivityResult under REQ_CHECKOUT.
        startActivityForResult(i, REQ_CHECKOUT);
    }

    /**
     * Sends the same extras as openDetails, plus the epub flag set to true.
     */
    private void openReader(JSONObject book) {
        Intent i = new Intent(this, ReaderActivity.class);
        i.putExtra("id", book.optInt("id"));
        i.putExtra("link", book.optString("link", ""));
        i.putExtra("title", book.optString("title", ""));
        i.putExtra("epub", true);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CHECKOUT) return;
        // Repaints after any checkout result, including a cancelled one, before checking for
        // success.
        refresh();
        if (resultCode != RESULT_OK) return;
        Toast.makeText(this, "📚 Added to My Purchases — opening the reader.", Toast.LENGTH_LONG).show();
        // The brand-new entry is last in the index — open it in the reader.
        JSONArray index = PurchaseStore.readIndex(this);
        // Takes the last index entry, or null when the index is empty. Its "productId" and title
        // build a small book object with an empty link for the reader.
        JSONObject latest = index.length() > 0 ? index.optJSONObject(index.length() - 1) : null;
        if (latest != null) {
            JSONObject book = new JSONObject();
            try {
                book.put("id", latest.optInt("productId"));
                book.put("title", latest.optString("title", ""));
                book.put("link", "");
            } catch (Exception ignored) {}
            openReader(book);
        }
    }
}
