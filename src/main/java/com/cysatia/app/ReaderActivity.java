/*
 * Shows one item in a WebView, using a stored offline copy when there is one and the remote link
 * otherwise. onCreate reads the id, link and title extras and asks OfflineStore for a stored
 * record. If a record exists, showOffline renders a page built from it. If not, the link is
 * loaded, or the screen closes when the link is missing. The save button hands the item to
 * SyncManager, and the callback re-reads the store to decide whether to switch to the offline
 * page. The localBook field carries the stored record between these steps.
 */
package com.cysatia.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a book/article inline in a WebView.
 *
 *   * If the book has been downloaded to local storage, it is rendered from
 *     local HTML + a base-URL pointing at the book's directory so the bundled
 *     cover image resolves without a network call.
 *   * If the book is not yet downloaded, the remote link is loaded in the
 *     same WebView.
 *   * "☁️ Save" downloads the book for offline reading.
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Defaults to 0 when the intent has no "id" extra, and keys every OfflineStore lookup and the
     * download request.
     */
    private int bookId;
    private String link;
    private String title;
    private WebView webView;
    private TextView btnSave;
    /**
     * Null while the item is not stored; showOffline renders nothing until it has been set.
     */
    private JSONObject localBook;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_reader);
        webView = findViewById(R.id.webReader);
        btnSave = findViewById(R.id.btnSave);
        TextView txtTitle = findViewById(R.id.txtReaderTitle);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        bookId = getIntent().getIntExtra("id", 0);
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);

        localBook = OfflineStore.readBook(this, bookId);
        // A stored record's title wins even when it is empty; otherwise the extra is used, and an
        // absent or empty extra falls back to "Reading".
        String t = localBook != null ? localBook.optString("title", "") :
                (title != null && !title.isEmpty() ? title : "Reading");
        txtTitle.setText(t);

        if (localBook != null) {
            btnSave.setText("✓ Saved");
            btnSave.setBackgroundResource(R.drawable.bg_chip_saved);
            showOffline();
        } else {
            btnSave.setText("☁️ Save");
            // Inline WebView load of the live URL.
            if (link == null || link.isEmpty()) {
                Toast.makeText(this, "No content available for this item.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            webView.loadUrl(link);
        }

        // Attached in both branches; for an already saved item saveForOffline simply returns at
        // its first check.
        btnSave.setOnClickListener(v -> saveForOffline());
    }

    private void saveForOffline() {
        // Stops a second download when the item is already stored.
        if (OfflineStore.isDownloaded(this, bookId)) return;
        Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show();
        JSONObject item = new JSONObject();
        try {
            item.put("id", bookId);
            // Null extras become empty strings so the request always carries all three keys.
            item.put("link", link == null ? "" : link);
            item.put("title", title == null ? "" : title);
        } catch (Exception ignore) {}

        // The callback's argument is not used: success is judged by reading the store again, and
        // the view changes are posted to the main thread whichever thread the callback runs on.
        SyncManager.getInstance().downloadBook(this, item, r ->
                runOnUiThread(() -> {
                    localBook = OfflineStore.readBook(this, bookId);
                    if (localBook != null) {
                        btnSave.setText("✓ Saved");
                        btnSave.setBackgroundResource(R.drawable.bg_chip_saved);
                        showOffline();
                    } else {
                        Toast.makeText(this, "Download failed. Check your connection.",
                                Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void showOffline() {
        if (localBook == null) return;
        // Every time the offline page is shown, the item is recorded as recently opened with the
        // current time in milliseconds.
        OfflineStore.addRecent(this, recentItem(localBook));
        String html = buildHtml(localBook);
        File dir = OfflineStore.bookDir(this, bookId);
        // The trailing slash makes relative sources resolve inside the book's directory. For
        // example, with dir /x/books/7 a src of cover.jpg loads /x/books/7/cover.jpg.
        webView.loadDataWithBaseURL("file://" + dir.getAbsolutePath() + "/", html,
                "text/html", "utf-8", null);
    }

    private JSONObject recentItem(JSONObject b) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", b.optInt("id"));
            o.put("type", b.optString("type", "book"));
            o.put("title", b.optString("title", ""));
            o.put("link", b.optString("link", ""));
            o.put("opened", System.currentTimeMillis());
        } catch (Exception ignore) {}
        return o;
    }

    private String buildHtml(JSONObject b) {
        String bTitle = esc(b.optString("title", ""));
        String type = esc(b.optString("type", ""));
        // A missing authors array leaves the names empty; otherwise each name is escaped and
        // joined with ", ".
        JSONArray authors = b.optJSONArray("authors");
        StringBuilder authorNames = new StringBuilder();
        if (authors != null) {
            for (int i = 0; i < authors.length(); i++) {
                if (authorNames.length() > 0) authorNames.append(", ");
                authorNames.append(esc(authors.optString(i)));
            }
        }
        // Unlike the other fields, the synopsis is inserted without esc, so markup in it, such as
        // the p elements styled by ".synopsis p", is rendered.
        String synopsis = b.optString("synopsis", "");
        File c = OfflineStore.coverFile(this, bookId);
        // Uses the local cover file's name when OfflineStore has one, otherwise the record's
        // "cover" value; an empty name produces no img tag.
        String coverName = c != null ? c.getName() : esc(b.optString("cover", ""));
        String modified = b.optString("modified", "");
        String date = "";
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat(
                    "MMMM d, yyyy", Locale.US);
            // Turns an ISO-8601 timestamp with an offset into text such as "MonthName day, year".
            // An empty or unparseable value leaves date empty, so it is left out of the meta line.
            date = out.format(in.parse(modified));
        } catch (Exception ignore) {}

        // Joins authors, type and date with " · " and skips empty parts, so no separator leads.
        // For example, no authors, type book and no date gives "book".
        StringBuilder meta = new StringBuilder();
        if (authorNames.length() > 0) meta.append(authorNames);
        if (!type.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(type);
        }
        if (!date.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(date);
        }

        String coverHtml = coverName.isEmpty() ? "" :
                "<img class='cover' src='" + coverName + "' />";
        return "<!DOCTYPE html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>"
                + "body{font-family:sans-serif;background:#fff;color:#202124;margin:0;padding:20px;line-height:1.7}"
                + "h1{font-size:24px;line-height:1.3;margin:0 0 4px}"
                + ".meta{color:#5f6368;font-size:14px;margin-bottom:18px}"
                + ".cover{width:100%;max-width:240px;border-radius:8px;box-shadow:0 4px 14px rgba(0,0,0,.18);margin:0 auto 20px;display:block}"
                + ".synopsis p{margin:0 0 14px;font-size:16px}"
                + ".online{margin-top:26px;text-align:center}"
                + ".online a{color:#1a73e8;text-decoration:none;font-weight:bold;font-size:15px}"
                + "</style></head><body>"
                + "<h1>" + bTitle + "</h1>"
                + "<div class='meta'>" + meta + "</div>"
                + coverHtml
                + "<div class='synopsis'>" + synopsis + "</div>"
                + "<div class='online'><a href='" + esc(b.optString("link", "")) + "'>Read on Cysatia.com ↗</a></div>"
                + "</body></html>";
    }

    private String esc(String s) {
        if (s == null) return "";
        // Ampersands are replaced first, so the entities added by the later replacements are not
        // escaped a second time; null becomes "".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
