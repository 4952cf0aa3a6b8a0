/*
 * Binds a horizontal set of featured-book slides, each showing cover, title, authors, synopsis,
 * price and up to three category chips. It reuses ShopAdapter's static helpers for authors, price
 * and categories, so slides format these the same way as shop cards. setSlides replaces the list,
 * and the buy, details and cover taps go to the Listener only when one was given.
 */
package com.cysatia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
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

import org.json.JSONObject;

public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideVH> {

    public interface Listener {
        void onSlideBuy(JSONObject book);
        void onSlideDetails(JSONObject book);
    }

    /**
     * Owned by the adapter; setSlides copies into it and clears it first.
     */
    private final List<JSONObject> slides = new ArrayList<>();
    private final Listener listener;

    public SlideAdapter(Listener l) { this.listener = l; }

    public void setSlides(List<JSONObject> list) {
        slides.clear();
        // A null list just empties the carousel.
        if (list != null) slides.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int count() { return slides.size(); }

    @NonNull @Override
    public SlideVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_slide, parent, false);
        return new SlideVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SlideVH h, int pos) {
        final JSONObject book = slides.get(pos);
        final int id = book.optInt("id");

        h.title.setText(book.optString("title", ""));

        String authors = ShopAdapter.authorsText(book).trim();
        // The text is also cleared when it is hidden, so a reused holder keeps no earlier author.
        h.author.setVisibility(authors.isEmpty() ? View.GONE : View.VISIBLE);
        h.author.setText(authors.isEmpty() ? "" : "by " + authors);

        // The synopsis arrives as HTML and is reduced to plain text for the excerpt.
        h.excerpt.setText(stripHtml(book.optString("synopsis", "")));

        String price = ShopAdapter.formatPrice(book);
        // Unlike shop cards, a missing price here uses GONE, which removes its space from the
        // slide.
        h.price.setVisibility(price.isEmpty() ? View.GONE : View.VISIBLE);
        h.price.setText(price);

        bindCats(h.cats, book);

        File cover = OfflineStore.coverFile(h.itemView.getContext(), id);
        if (cover != null) {
            Bitmap bm = decode(cover.getAbsolutePath());
            // decode may return null when memory runs out, and that value is passed on as it is.
            h.cover.setImageBitmap(bm);
        } else {
            // Clearing the image keeps a reused slide from showing another book's cover.
            h.cover.setImageDrawable(null);
        }

        h.buy.setOnClickListener(v -> { if (listener != null) listener.onSlideBuy(book); });
        h.details.setOnClickListener(v -> { if (listener != null) listener.onSlideDetails(book); });
        // The cover and the details button fire the same callback.
        h.cover.setOnClickListener(v -> { if (listener != null) listener.onSlideDetails(book); });
    }

    private void bindCats(LinearLayout catsRow, JSONObject book) {
        catsRow.removeAllViews();
        // At most three categories are shown per slide.
        for (String category : ShopAdapter.categoryChips(book, 3)) {
            TextView chip = new TextView(catsRow.getContext());
            chip.setText(category);
            chip.setTextSize(11);
            chip.setTextColor(0xFFFFFFFF);
            chip.setBackgroundResource(R.drawable.bg_slide_cat);
            // The views' own resources supply the density, so the adapter needs no Context field.
            chip.setPadding(dp(catsRow, 12), dp(catsRow, 5), dp(catsRow, 12), dp(catsRow, 5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(catsRow, 8));
            chip.setLayoutParams(lp);
            catsRow.addView(chip);
        }
        catsRow.setVisibility(catsRow.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() { return slides.size(); }

    private static int dp(View v, int value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }

    private static String stripHtml(String s) {
        if (s == null) return "";
        // (?s) lets a tag that spans lines be removed. A few common entities are then replaced,
        // and whitespace runs are collapsed to single spaces.
        return s.replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&#8217;", "'")
                .replace("&rsquo;", "'")
                .replace("&quot;", "\"")
                .replace("&hellip;", "\u2026")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static Bitmap decode(String p) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p, o);
        // The slide limit is fixed at 400×600, so a 1600×2400 cover decodes with a sample size of
        // 4.
        int sw = 400, sh = 600, s = 1;
        while (o.outWidth / s > sw || o.outHeight / s > sh) s *= 2;
        BitmapFactory.Options o2 =
                new BitmapFactory.Options();
        o2.inSampleSize = s;
        try { return BitmapFactory.decodeFile(p, o2); }
        catch (OutOfMemoryError e) { return null; }
    }

    static class SlideVH extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, author, excerpt, price, buy, details;
        final LinearLayout cats;
        SlideVH(@NonNull View v) {
            super(v);
            cover   = v.findViewById(R.id.imgSlideCover);
            title   = v.findViewById(R.id.txtSlideTitle);
            author  = v.findViewById(R.id.txtSlideAuthor);
            excerpt = v.findViewById(R.id.txtSlideExcerpt);
            price   = v.findViewById(R.id.txtSlidePrice);
            buy     = v.findViewById(R.id.btnSlideBuy);
            details = v.findViewById(R.id.btnSlideRead);
            cats    = v.findViewById(R.id.slideCats);
        }
    }
}
