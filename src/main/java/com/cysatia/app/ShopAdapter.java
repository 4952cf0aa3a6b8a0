/*
 * Builds the shop list from caller-built Row objects: category headers, book cards and
 * expand/collapse rows, or a single message row when there are no rows. setRows replaces the
 * shared row list and message. getItemCount, getItemViewType and onBindViewHolder all use the same
 * isEmpty test, so the single-message mode stays consistent across them. Book cards read each
 * book's JSON through static helpers (formatLabels, formatPrice, authorsText, categoryChips),
 * which SlideAdapter also calls. Taps, long-presses and button presses go to the Listener, and
 * each callback is skipped when the listener is null.
 */
package com.cysatia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the Shop as category header rows, book cards and "See More" rows.
 *
 * Cover tap = open book details; long-press = download.
 */
public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks receive the same JSONObject held by the bound Row, not a copy made here.
     */
    public interface Listener {
        void onItemClick(JSONObject book);
        void onDownload(JSONObject book);
        /** Buy/Read button tapped. */
        void onBuy(JSONObject book);
        /** User tapped "See More" on the row with this category name. */
        void onShowMore(String category);
    }

    /* Row kinds */
    public static final int TYPE_HEADER    = 1;
    /**
     * These values come back from getItemViewType and select the holder class in
     * onCreateViewHolder.
     */
    public static final int TYPE_BOOK      = 2;
    public static final int TYPE_SHOW_MORE = 3;
    /**
     * Used only while isEmpty() is true; it never appears as a Row type.
     */
    public static final int TYPE_SUMMARY   = 4;  // the empty-state message

    /**
     * The factories set only the fields their type uses. seeMoreHidden has no factory parameter,
     * so callers set it on a header row directly.
     */
    public static class Row {
        public final int type;
        public String title;        // HEADER title
        public JSONObject book;     // BOOK payload
        public int totalCount;      // HEADER: number of books in the category
        public int moreCount;       // SHOW_MORE: how many hidden
        public String category;     // SHOW_MORE: which category
        public boolean seeMoreHidden; // HEADER: should "See More" button be hidden

        /**
         * The constructor is private, so a Row is made only through header, book or showMore,
         * which fixes the type each time.
         */
        private Row(int t) { this.type = t; }
        public static Row header(String title, int total) {
            Row r = new Row(TYPE_HEADER);
            r.title = title; r.totalCount = total; return r;
        }
        public static Row book(JSONObject b) {
            Row r = new Row(TYPE_BOOK);
            r.book = b; return r;
        }
        public static Row showMore(String category, int more) {
            Row r = new Row(TYPE_SHOW_MORE);
            r.category = category; r.moreCount = more;
            return r;
        }
    }

    /**
     * Used to resolve colors, display density and cover files during binding.
     */
    private final Context context;
    private final Listener listener;
    private final List<Row> rows = new ArrayList<>();
    /**
     * A non-empty message combined with no rows switches the adapter into its one-row summary
     * mode.
     */
    private String emptyMessage = "";

    public ShopAdapter(Context ctx, Listener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    /** Replace the entire UI with these rows. Pass an empty list + message for empty state. */
    public void setRows(List<Row> newRows, String emptyMsg) {
        // The new rows are copied into the adapter's own list, so later changes to the caller's
        // list object do not change the adapter's row list.
        rows.clear();
        rows.addAll(newRows);
        // Null is stored as "" so isEmpty can call isEmpty() on the message without a null check.
        this.emptyMessage = emptyMsg == null ? "" : emptyMsg;
        // Every row may change, so the whole list is redrawn rather than updated item by item.
        notifyDataSetChanged();
    }

    @Override public int getItemViewType(int position) {
        // In summary mode position 0 has no matching Row, so the type must not be read from rows.
        if (isEmpty()) return TYPE_SUMMARY;
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() { return isEmpty() ? 1 : rows.size(); }

    /**
     * Both conditions are required. With no rows and an empty message the count is 0, so the list
     * is blank rather than showing an empty summary.
     */
    private boolean isEmpty() { return rows.isEmpty() && !emptyMessage.isEmpty(); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any unrecognised view type falls through to the summary layout.
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderVH(inf.inflate(R.layout.item_shop_header, parent, false));
        }
        if (viewType == TYPE_BOOK) {
            return new BookVH(inf.inflate(R.layout.item_shop_book, parent, false));
        }
        if (viewType == TYPE_SHOW_MORE) {
            return new MoreVH(inf.inflate(R.layout.item_shop_more, parent, false));
        }
        return new SummaryVH(inf.inflate(R.layout.item_shop_summary, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {
        if (isEmpty()) {
            // The instanceof check keeps a holder of another type from being cast when the adapter
            // switches into summary mode.
            if (h instanceof SummaryVH) ((SummaryVH) h).text.setText(emptyMessage);
            return;
        }
        Row row = rows.get(pos);
        if (h instanceof BookVH) {
            bindBook((BookVH) h, row.book);
        } else if (h instanceof HeaderVH) {
            HeaderVH vh = (HeaderVH) h;
            vh.text.setText(row.title);
            // For example, 1 gives "1 book available", 3 gives "3 books available", and 0 hides
            // the count.
            if (row.totalCount > 0) {
                vh.count.setVisibility(View.VISIBLE);
                vh.count.setText(row.totalCount + (row.totalCount == 1 ? " book available" : " books available"));
            } else {
                vh.count.setVisibility(View.GONE);
            }
            // See More: tap → onShowMore(category). Hidden if already at full list.
            if (row.seeMoreHidden || row.totalCount <= 4) {
                vh.seeMore.setVisibility(View.GONE);
            } else {
                vh.seeMore.setVisibility(View.VISIBLE);
                vh.seeMore.setOnClickListener(v -> {
                    // The header passes its title as the category, whereas a SHOW_MORE row passes
                    // its category field.
                    if (listener != null) listener.onShowMore(row.title);
                });
            }
        } else if (h instanceof MoreVH) {
            MoreVH vh = (MoreVH) h;
            // A positive moreCount such as 7 shows "See More (7)"; 0 shows the collapse label.
            // Both go to the same callback.
            vh.text.setText(row.moreCount > 0
                    ? "See More (" + row.moreCount + ")  ›"
                    : "See Less  ‴");
            vh.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onShowMore(row.category);
            });
        }
    }

    /**
     * Each bind resets every view's visibility, text and listener, because RecyclerView reuses
     * holders and old values would otherwise remain from a different book.
     */
    private void bindBook(BookVH vh, final JSONObject book) {
        // A missing id gives 0, which is then passed to OfflineStore.coverFile.
        final int bookId = book.optInt("id");
        String title = book.optString("title", "");
        boolean downloaded = book.optBoolean("downloaded", false);
        boolean owned = book.optBoolean("owned", false);

        vh.title.setText(title);

        // Trimming means an authors value of only spaces hides the line instead of showing "by ".
        String authors = authorsText(book).trim();
        if (authors.isEmpty()) {
            vh.author.setVisibility(View.GONE);
        } else {
            vh.author.setVisibility(View.VISIBLE);
            vh.author.setText("by " + authors);
        }
        bindFormats(vh.formatRow, book);
        bindPrice(vh, book, owned);

        // Owned is checked first, so a book that is both owned and downloaded shows "Owned".
        if (owned) {
            vh.status.setVisibility(View.VISIBLE);
            vh.status.setText("✓ Owned");
            vh.status.setBackgroundResource(R.drawable.bg_chip_saved);
            vh.status.setTextColor(context.getColor(R.color.green_text));
        } else if (downloaded) {
            vh.status.setVisibility(View.VISIBLE);
            vh.status.setText("✓ Saved");
            vh.status.setBackgroundResource(R.drawable.bg_chip_saved);
            vh.status.setTextColor(context.getColor(R.color.green_text));
        } else {
            vh.status.setVisibility(View.GONE);
        }

        // Captured once per bind; with no listener the overlay never appears.
        final boolean canDownload = (listener != null);
        // Hidden on every bind so a recycled card that was pressed mid-scroll does not keep its
        // overlay.
        vh.overlayQuick.setVisibility(View.GONE);
        // Show the quick overlay while the cover is pressed.
        vh.cover.setOnTouchListener((v, ev) -> {
            if (!canDownload) return false;
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                vh.overlayQuick.setVisibility(View.VISIBLE);
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                vh.overlayQuick.setVisibility(View.GONE);
            }
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // below still fire.
            return false;   // let click, long-press and scrolling proceed
        });

        File cover = OfflineStore.coverFile(context, bookId);
        if (cover != null) {
            // The cover is decoded downsampled toward roughly 300×450 instead of at full size.
            Bitmap bm = decodeSampled(cover.getAbsolutePath(), 300, 450);
            if (bm != null) vh.thumb.setImageBitmap(bm);
            else            vh.thumb.setImageResource(android.R.color.transparent);
        } else {
            vh.thumb.setImageResource(android.R.color.transparent);
        }

        View.OnClickListener openDetails = v -> {
            if (listener != null) listener.onItemClick(book);
        };
        // The card, the cover and the title all open the details.
        vh.itemView.setOnClickListener(openDetails);
        vh.thumb.setOnClickListener(openDetails);
        vh.title.setOnClickListener(openDetails);
        vh.btnBuy.setOnClickListener(v -> { if (listener != null) listener.onBuy(book); });

        vh.thumb.setOnLongClickListener(v -> {
            // Returning false for owned or downloaded books leaves the long-press unconsumed, so
            // nothing is downloaded a second time.
            if (listener != null && !downloaded && !owned) { listener.onDownload(book); return true; }
            return false;
        });
    }

    private void bindFormats(LinearLayout row, JSONObject book) {
        // Chips from an earlier bind of this reused row are removed before new ones are added.
        row.removeAllViews();
        for (String format : formatLabels(book)) {
            TextView chip = new TextView(context);
            chip.setText(format);
            chip.setTextSize(10);
            chip.setTextColor(0xFF6C5CE7);
            chip.setBackgroundResource(R.drawable.bg_format_chip);
            // On a density-2.0 screen dp(8) is 16 px and dp(3) is 6 px.
            chip.setPadding(dp(8), dp(3), dp(8), dp(3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(4));
            chip.setLayoutParams(lp);
            row.addView(chip);
        }
        row.setVisibility(row.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Labels from the comma-separated "type" string come first, then those from the "formats"
     * array. A later label matching an earlier one case-insensitively is dropped. For example,
     * type "ebook, EPUB" plus formats ["E-Book"] gives ["eBook", "EPUB"].
     */
    static List<String> formatLabels(JSONObject book) {
        List<String> out = new ArrayList<>();
        String type = book.optString("type", "").trim();
        if (!type.isEmpty()) {
            for (String token : type.split(",")) {
                String label = prettyFormat(token.trim());
                // Empty labels, such as those from "a,,b" or a trailing comma, are skipped.
                if (!label.isEmpty() && !containsIgnoreCase(out, label)) out.add(label);
            }
        }
        JSONArray formats = book.optJSONArray("formats");
        if (formats != null) {
            for (int i = 0; i < formats.length(); i++) {
                String label = prettyFormat(formats.optString(i, "").trim());
                if (!label.isEmpty() && !containsIgnoreCase(out, label)) out.add(label);
            }
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> labels, String value) {
        for (String label : labels) {
            if (label.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * Checks run in order, so "audio ebook" becomes "eBook" because the ebook test comes first.
     * Unmatched input is returned with its original casing.
     */
    static String prettyFormat(String raw) {
        if (raw.isEmpty()) return "";
        String value = raw.toLowerCase(Locale.ROOT);
        if (value.contains("ebook") || value.equals("e-book")) return "eBook";
        if (value.contains("audio")) return "Audiobook";
        if (value.contains("hardcover") || value.contains("casebound")) return "Hardcover";
        if (value.contains("paperback")) return "Paperback";
        if (value.contains("print")) return "Print";
        return raw;
    }

    private void bindPrice(BookVH vh, JSONObject book, boolean owned) {
        String price = formatPrice(book);
        if (price.isEmpty()) {
            // INVISIBLE rather than GONE keeps the price's space in the card, so the layout does
            // not shift between books with and without a price.
            vh.price.setVisibility(View.INVISIBLE);
        } else {
            vh.price.setVisibility(View.VISIBLE);
            vh.price.setText(price);
        }
        // Owned books turn the same button into "Read"; onBuy is still the callback, so the
        // listener must check ownership.
        if (owned) {
            vh.btnBuy.setText("Read");
            vh.btnBuy.setBackgroundResource(R.drawable.bg_chip_saved);
            vh.btnBuy.setTextColor(context.getColor(R.color.green_text));
        } else {
            vh.btnBuy.setText("Buy");
            vh.btnBuy.setBackgroundResource(R.drawable.bg_buy_btn);
            vh.btnBuy.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Priority is price_html, then price, regular_price and sale_price, with the first non-empty
     * value winning.
     */
    static String formatPrice(JSONObject book) {
        String priceHtml = book.optString("price_html", "");
        // Each tag becomes a space and only the ends are trimmed, so inner runs of spaces remain.
        if (!priceHtml.isEmpty()) return priceHtml.replaceAll("<[^>]*>", " ").trim();

        String display = book.optString("price", "");
        if (display.isEmpty()) display = book.optString("regular_price", "");
        if (display.isEmpty()) display = book.optString("sale_price", "");
        if (display.isEmpty()) return "";

        String currency = book.optString("currency", "");
        if (currency.isEmpty()) return display;
        // Only an all-digit price is read as minor units. For example, "1999" with currency "USD"
        // and the default minor unit 2 gives "USD 19.99", and "1234567" gives "USD 12,345.67".
        if (display.matches("\\d+")) {
            try {
                long minor = Long.parseLong(display);
                int minorUnit = book.optInt("currency_minor_unit", 2);
                double major = minor / Math.pow(10, minorUnit);
                String prefix = book.optString("currency_prefix", "");
                String suffix = book.optString("currency_suffix", "");
                // The currency code plus a space is used only when neither a prefix nor a suffix
                // is given.
                if (prefix.isEmpty() && suffix.isEmpty()) prefix = currency + " ";
                // Locale.US keeps "." as the decimal mark and "," as the grouping mark whatever
                // the device language is. The output always has two decimals, even for a minor
                // unit of 0.
                return String.format(Locale.US, "%s%,.2f%s", prefix, major, suffix);
            } catch (Exception ignored) {
            }
        }
        // Reached for non-digit prices such as "19.99", or if parsing fails. No separator is
        // added, so this gives "USD19.99".
        return currency + display;
    }

    static String authorsText(JSONObject book) {
        JSONArray authors = book.optJSONArray("authors");
        // An array is joined with ", ". Otherwise the field is read as a plain string, and "" if
        // absent.
        if (authors != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < authors.length(); i++) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(authors.optString(i, ""));
            }
            return sb.toString();
        }
        return book.optString("authors", "");
    }

    /**
     * Stops once limit distinct categories have been collected, so a limit of 0 returns an empty
     * list. Blank names and case-insensitive repeats are skipped.
     */
    static List<String> categoryChips(JSONObject book, int limit) {
        List<String> out = new ArrayList<>();
        JSONArray categories = book.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length() && out.size() < limit; i++) {
                String c = categories.optString(i, "").trim();
                if (!c.isEmpty() && !containsIgnoreCase(out, c)) out.add(c);
            }
        }
        return out;
    }

    private int dp(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private Bitmap decodeSampled(String path, int reqW, int reqH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        // The sample size doubles while either side is more than twice the request. For example,
        // 2400×3600 against 300×450 stops at 4, giving about 600×900.
        while (o.outWidth / sample > reqW * 2 || o.outHeight / sample > reqH * 2) {
            sample *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, o2);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /* ---- ViewHolders ---- */
    static class HeaderVH extends RecyclerView.ViewHolder {
        final TextView text, count, seeMore;
        HeaderVH(@NonNull View v) {
            super(v);
            text = v.findViewById(R.id.text);
            count = v.findViewById(R.id.txtCount);
            seeMore = v.findViewById(R.id.btnSeeMore);
        }
    }
    static class MoreVH extends RecyclerView.ViewHolder {
        final TextView text;
        MoreVH(@NonNull View v) { super(v); text = v.findViewById(R.id.text); }
    }
    static class BookVH extends RecyclerView.ViewHolder {
        final View cover;
        final ImageView thumb;
        final View overlayQuick;
        final TextView status, title, author, price, btnBuy;
        final LinearLayout formatRow;
        BookVH(@NonNull View card) {
            super(card);
            // The whole card is the touch target that drives the pressed overlay.
            cover        = card;
            thumb        = card.findViewById(R.id.imgThumb);
            overlayQuick = card.findViewById(R.id.overlayQuick);
            status       = card.findViewById(R.id.txtStatus);
            title        = card.findViewById(R.id.txtTitle);
            author       = card.findViewById(R.id.txtAuthor);
            formatRow    = card.findViewById(R.id.formatRow);
            price        = card.findViewById(R.id.txtPrice);
            btnBuy       = card.findViewById(R.id.btnBuy);
        }
    }
    static class SummaryVH extends RecyclerView.ViewHolder {
        final TextView text;
        SummaryVH(@NonNull View v) { super(v); text = v.findViewById(R.id.text); }
    }
}
