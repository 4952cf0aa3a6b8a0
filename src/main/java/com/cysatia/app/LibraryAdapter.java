/*
 * Binds merged library rows to list items and loads their cover thumbnails off the main thread.
 * setRows replaces the whole list, and item ids come from the row id so RecyclerView can keep item
 * identity across rebuilds. Each bind reads BookDownloader state live to choose the status text,
 * action label and click targets, so notifyDataSetChanged is enough to refresh download progress.
 * A static two-thread pool, a main-looper Handler and a static bitmap map are shared by every
 * adapter instance. Local covers are cached under "l" plus the id, fetched covers under their URL.
 */
package com.cysatia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Library row binder. Covers are resolved, in order:
 *   1. the locally stored cover file of a downloaded book,
 *   2. a fetch of the row's cover URL (cached in memory).
 * Decodes are sampled to thumbnail size and never run on the main thread.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.Holder> {

    public interface Listener {
        void onRead(JSONObject row);
        void onDownload(JSONObject row);
        void onRemove(JSONObject row);
    }

    private final List<JSONObject> rows = new ArrayList<>();
    private final Context context;
    private final Listener listener;

    private static final ExecutorService IMG_IO = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bitmaps here are never evicted, so the map grows with each distinct cover shown.
     */
    private static final Map<String, Bitmap> COVER_CACHE = Collections.synchronizedMap(new HashMap<>());

    public LibraryAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // Stable ids rely on getItemId, which returns the row's id.
        setHasStableIds(true);
    }

    public void setRows(List<JSONObject> next) {
        rows.clear();
        rows.addAll(next);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).optInt("id");
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_library_book, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final JSONObject row = rows.get(position);
        final int id = row.optInt("id");

        holder.title.setText(row.optString("title", "Untitled"));
        String authors = row.optString("authors", "");
        holder.authors.setVisibility(authors.isEmpty() ? View.GONE : View.VISIBLE);
        holder.authors.setText(authors);

        // meta is the formatted purchase date, the phase, both joined by " · ", or empty when
        // neither is known.
        long purchasedAt = row.optLong("purchasedAt");
        String meta = "";
        if (purchasedAt > 0) {
            meta = new SimpleDateFormat("MMM d, yyyy", Locale.US)
                    .format(new Date(purchasedAt));
        }
        String phase = row.optString("phase", "");
        if (!phase.isEmpty()) meta = meta.isEmpty() ? phase : (meta + " · " + phase);
        holder.meta.setText(meta);

        final boolean downloaded = row.optBoolean("downloaded");
        final boolean downloading = BookDownloader.isDownloading(id);

        // Short status; the summary line is shown in the screen header.
        if (downloading) {
            holder.status.setText("Downloading");
        } else if (downloaded) {
            holder.status.setText("Offline ✓");
        } else {
            holder.status.setText("Online only");
        }

        int percent = row.optInt("percent");
        holder.progress.setProgress(percent);
        // 0 percent, including a missing value, reads as "Not started yet".
        holder.percent.setText(percent > 0 ? (percent + "% read") : "Not started yet");

        // Remove is offered only for a finished offline copy, never while a download is running.
        holder.btnRemove.setVisibility(downloaded && !downloading ? View.VISIBLE : View.GONE);

        // While downloading, the action button shows progress ("…" until it exceeds 0) and cancels
        // on tap.
        if (downloading) {
            int p = BookDownloader.progressOf(id);
            holder.action.setText(p > 0 ? (p + "%") : "…");
            holder.action.setOnClickListener(v -> BookDownloader.cancel(id));
        } else if (downloaded) {
            // Only downloaded books can be read from the button; the label changes to "Continue"
            // when bookmarks exist.
            holder.action.setText(row.optBoolean("hasBookmarks") ? "Continue" : "Read");
            holder.action.setOnClickListener(v -> listener.onRead(row));
        } else {
            holder.action.setText("Download");
            holder.action.setOnClickListener(v -> listener.onDownload(row));
        }
        holder.btnRemove.setOnClickListener(v -> listener.onRemove(row));
        // A row tap reads a downloaded book, downloads a missing one, and does nothing while a
        // download is running.
        holder.itemView.setOnClickListener(v -> {
            if (downloaded && !downloading) listener.onRead(row);
            else if (!downloading) listener.onDownload(row);
        });

        // Cover: offline file first, then the cover URL.
        loadCover(holder.cover, id, row.optString("cover", ""));
    }

    private void loadCover(ImageView view, final int id, final String cover) {
        File offline = OfflineStore.coverFile(context, id);
        final String tag = (offline != null ? "l" : "u") + id;
        // The tag marks which row this view currently shows. A late decode or download result is
        // applied only if the tag still matches, so a recycled view does not get another row's
        // cover.
        view.setTag(tag);
        // A local cover file takes priority over the URL, even when the row has a cover URL.
        if (offline != null) {
            Bitmap mem = COVER_CACHE.get("l" + id);
            if (mem != null && !mem.isRecycled()) { view.setImageBitmap(mem); return; }
            IMG_IO.execute(() -> {
                Bitmap bmp = decode(offline.getAbsolutePath(), 192, 288);
                if (bmp != null) COVER_CACHE.put("l" + id, bmp);
                // The bitmap is set on the main thread because views may only be touched there.
                MAIN.post(() -> { if (bmp != null && tag.equals(view.getTag())) view.setImageBitmap(bmp); });
            });
            return;
        }
        // Clears any image left from a previous binding of this recycled view.
        if (cover.isEmpty()) { view.setImageResource(android.R.color.transparent); return; }

        Bitmap cached = COVER_CACHE.get(cover);
        if (cached != null && !cached.isRecycled()) { view.setImageBitmap(cached); return; }

        IMG_IO.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(cover).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                in.close();
                byte[] data = out.toByteArray();
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the image size, which sample uses to choose the
                // downscale factor before the real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                o.inSampleSize = sample(o.outWidth, o.outHeight, 192, 288);
                o.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            // Failed fetches are not cached, so a later bind tries the URL again.
            if (bmp != null) COVER_CACHE.put(cover, bmp);
            final Bitmap fin = bmp;
            MAIN.post(() -> {
                if (fin != null && tag.equals(view.getTag())) view.setImageBitmap(fin);
            });
        });
    }

    private static Bitmap decode(String path, int reqW, int reqH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = sample(o.outWidth, o.outHeight, reqW, reqH);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    /**
     * Doubles the factor while both halved sides stay at or above the target. For 800x1200 toward
     * 192x288, the factor becomes 2 (400x600), then 4 (200x300), and stops before 8 (100x150 is
     * too small), giving 4.
     */
    private static int sample(int w, int h, int reqW, int reqH) {
        int s = 1;
        if (w > 0 && h > 0) {
            while (w / (s * 2) >= reqW && h / (s * 2) >= reqH) s *= 2;
        }
        // Unknown sizes (0 or negative) skip the loop and decode at full size with a factor of 1.
        return Math.max(1, s);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Caches the item's view lookups once per inflated view so binding does not search the tree
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView authors;
        final TextView meta;
        final TextView status;
        final ProgressBar progress;
        final TextView percent;
        final TextView action;
        final TextView btnRemove;

        Holder(View v) {
            super(v);
            cover = v.findViewById(R.id.libCover);
            title = v.findViewById(R.id.libTitle);
            authors = v.findViewById(R.id.libAuthors);
            meta = v.findViewById(R.id.libMeta);
            status = v.findViewById(R.id.libStatus);
            progress = v.findViewById(R.id.libProgress);
            percent = v.findViewById(R.id.libPercent);
            action = v.findViewById(R.id.btnLibAction);
            btnRemove = v.findViewById(R.id.btnLibRemove);
        }
    }
}
