/*
 * Runs book downloads on a two-thread pool. download() claims the product id in ACTIVE, then the
 * worker calls run() to check space, stream the HTTP body into a temporary file, rename and
 * encrypt it, and record it with PurchaseStore; afterwards it clears the shared maps and reports
 * the result. ACTIVE, CANCEL and PROGRESS are static maps keyed by product id, so any screen can
 * poll isDownloading or progressOf, or call cancel. Listener callbacks are always posted to the
 * main looper. cancel only sets a flag, which the worker checks on its next read.
 */
package com.cysatia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.CookieManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Downloads an entitled book to the app's PRIVATE storage, with background
 * execution + progress + completion notification. Never touches a shared
 * Downloads folder. Files are stored under PurchaseStore.purchaseDir(id).
 */
public final class BookDownloader {

	/**
	 * Both callbacks arrive on the main thread; onProgress may fire many times before the single
	 * onDone of a download.
	 */
	public interface Listener {
		void onProgress(int percent); // 0..100
		void onDone(String error);    // null on success, else "entitled"/"http_404"/etc
	}

	/**
	 * Compared with free space in the files directory before any network work; below it, run
	 * returns "storage".
	 */
	private static final long MIN_FREE_BYTES = 5L * 1024 * 1024; // 5 MB reserve
	/**
	 * Two workers, so at most two downloads transfer at once and further calls wait in the queue.
	 */
	private static final ExecutorService IO =
			Executors.newFixedThreadPool(2);
	// in-flight downloads (survive activity recreation) + cancel flags
	private static final Map<Integer, Boolean> ACTIVE = new HashMap<>();
	/**
	 * Set by cancel, read in the copy loop, and removed both when a download starts and when it
	 * ends, so a stale flag cannot stop a later download.
	 */
	private static final Map<Integer, Boolean> CANCEL = new HashMap<>();
	/**
	 * Last published percent per product; removed after run returns, so progressOf falls back to
	 * 0.
	 */
	private static final Map<Integer, Integer> PROGRESS = new HashMap<>();

	private BookDownloader() {}

	/** True while a download for this book is in flight (across activities). */
	public static boolean isDownloading(int productId) {
		synchronized (ACTIVE) { return ACTIVE.containsKey(productId); }
	}
	/** Last reported percent for an in-flight download, 0 if none. */
	public static int progressOf(int productId) {
		synchronized (PROGRESS) { Integer p = PROGRESS.get(productId); return p == null ? 0 : p; }
	}
	private static void setProgress(int productId, int pct) {
		synchronized (PROGRESS) { PROGRESS.put(productId, pct); }
	}
	private static void clearProgress(int productId) {
		synchronized (PROGRESS) { PROGRESS.remove(productId); }
	}

	/** Request cancellation of an in-flight download. The worker thread
	 *  notices between reads, deletes the partial (.part) file, and the
	 *  existing cleanup clears ACTIVE; onDone then fires with "cancelled". */
	public static void cancel(int productId) {
		synchronized (CANCEL) { CANCEL.put(productId, true); }
	}

	/** Start a download in the background. Returns false if it was already
	 *  running (so the caller doesn't double-trigger). */
	public static boolean download(Context ctx, int productId, String titleHint, Listener l) {
		// Check and insert happen under one lock, so two concurrent calls for the same id cannot
		// both start a worker.
		synchronized (ACTIVE) {
			if (ACTIVE.containsKey(productId)) return false;
			ACTIVE.put(productId, true);
			synchronized (CANCEL) { CANCEL.remove(productId); }
		}
		// The worker holds only the application context, which outlives any calling screen.
		final Context app = ctx.getApplicationContext();
		IO.execute(() -> {
			String err = null;
			try {
				err = run(app, productId, titleHint, l);
			} catch (Exception e) {
				// Any exception escaping run is reported by its message, or as "network" when it
				// has none.
				err = e.getMessage() == null ? "network" : e.getMessage();
			}
			// State is cleared before onDone is posted, so a listener that checks isDownloading or
			// restarts the download from onDone finds the slot free.
			synchronized (ACTIVE) { ACTIVE.remove(productId); synchronized (CANCEL) { CANCEL.remove(productId); } }
			clearProgress(productId);
			final String fErr = err;
			runOnMain(() -> l.onDone(fErr));
		});
		return true;
	}

	/**
	 * Returns null on success or when the book is already stored. Otherwise it returns a short
	 * code: "storage", "entitled", "http_" plus the status, "cancelled", "empty" or "network".
	 */
	private static String run(Context ctx, int productId, String titleHint, Listener l) {
		// already stored — nothing to do
		if (PurchaseStore.hasBook(ctx, productId)) return null;

		// 1) space guard
		try {
			StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
			// For example, 1000 free blocks of 4096 bytes is about 3.9 MB, which is under the
			// reserve. If StatFs throws, the check is skipped.
			long avail = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
			if (avail < MIN_FREE_BYTES) return "storage";
		} catch (Exception ignored) {}

		// 2) prepare destination + temp file
		File dir = PurchaseStore.purchaseDir(ctx, productId);
		if (!dir.exists()) dir.mkdirs();
		// The fixed name means a new attempt overwrites any leftover partial file.
		File tmp = new File(dir, "download.part");

		// 3) fetch with connect/read timeouts (idle 60s)
		HttpURLConnection c = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Reuse the WebView's login cookies for the download request.
			String cookies = CookieManager.getInstance()
					.getCookie("https://cysatia.com");
			c = (HttpURLConnection) new URL(EntitlementClient.downloadUrl(productId)).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000); // no byte for 60s => error
			if (cookies != null) c.setRequestProperty("Cookie", cookies);
			else c.setRequestProperty("Cookie", "");
			c.setRequestProperty("User-Agent", "BookApp/6.5");

			int code = c.getResponseCode();
			// Other 4xx and 5xx statuses pass through as text, e.g. 404 becomes "http_404".
			if (code == 401 || code == 403) return "entitled"; // not entitled
			if (code >= 400) return "http_" + code;

			// This is -1 when the server sends no length; then no percentages are published until
			// the final 100.
			long total = c.getContentLengthLong();
			String cd = c.getHeaderField("Content-Disposition");
			String name = fileNameFrom(cd, c.getURL().getPath());

			in = c.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[65536];
			long done = 0;
			int last = -1;
			for (int n; (n = in.read(buf)) > 0; ) {
				// Checked after each read and before writing, so a cancelled download writes no
				// further bytes and loses its partial file.
				if (isCancelled(productId)) {
					close(in); close(out);
					tmp.delete();
					return "cancelled";
				}
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// For example, 1,500,000 of 3,000,000 bytes gives 50. Only a changed value is
					// posted, so a download causes about 101 posts at most.
					int pct = (int) (done * 100 / total);
					// publish on each percent change
					if (pct != last) {
						last = pct;
						setProgress(productId, pct);
						runOnMain(() -> l.onProgress(pct));
					}
				}
			}
			out.flush();
			close(in); close(out);
			// A zero-byte body is rejected instead of being stored as a book.
			if (done <= 0) { tmp.delete(); return "empty"; }

			// 4) land file with a friendly name, then encrypt it at rest
			File fin = new File(dir, name);
			// An existing file of the same name is removed first so the rename can take its place.
			if (fin.exists()) fin.delete();
			if (!tmp.renameTo(fin)) throw new IOException("rename failed");
			// BookVault returns the encrypted file that replaces the plaintext one.
			fin = BookVault.encryptInPlace(ctx, fin);
			tmp.delete();

			// 5) record into library
			JSONObject p = PurchaseStore.find(ctx, productId);
			// An existing library entry is updated, keeping its other fields; a new one gets the
			// current time as purchasedAt.
			if (p == null) {
				p = new JSONObject();
				p.put("productId", productId);
				p.put("purchasedAt", System.currentTimeMillis());
			}
			// The check runs on the lowercased stored name, so "Guide.EPUB" counts as epub and
			// "guide.pdf" does not.
			boolean epub = fin.getName().toLowerCase(Locale.ROOT).contains("epub")
					|| fin.getName().toLowerCase(Locale.ROOT).endsWith(".nge");
			p.put("epub", epub);
			p.put("offline", true);
			p.put("file", fin.getName());
			if (titleHint != null && !titleHint.isEmpty()) p.put("title", titleHint);
			PurchaseStore.put(ctx, p);

			notifyDone(ctx, productId, titleHint);
			// 100 is published only after the record is saved, so a full bar means the book is in
			// the library.
			setProgress(productId, 100);
			runOnMain(() -> l.onProgress(100));
			return null;
		} catch (Exception e) {
			// Any failure after this point deletes the partial file and reports "network".
			close(in); close(out);
			tmp.delete();
			return "network";
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static boolean isCancelled(int productId) {
		synchronized (CANCEL) { return Boolean.TRUE.equals(CANCEL.get(productId)); }
	}

	/**
	 * Takes the filename or filename* value, skips a UTF-8'' prefix and quotes, URL-decodes it and
	 * keeps the last path segment, so filename="../a/b.epub" yields b.epub. Otherwise it falls
	 * back to the URL's last segment, then to book.epub.
	 */
	private static String fileNameFrom(String cd, String urlPath) {
		if (cd != null) {
			Matcher m = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
			if (m.find()) {
				String n = m.group(1).trim();
				try { n = URLDecoder.decode(n, "UTF-8"); } catch (Exception ignored) {}
				n = new File(n).getName();
				if (!n.isEmpty()) return n;
			}
		}
		String name = urlPath == null ? "" : new File(urlPath).getName();
		return name.isEmpty() ? "book.epub" : name;
	}

	private static void close(Closeable c) { if (c != null) try { c.close(); } catch (Exception ignored) {} }

	/**
	 * A new Handler per call is enough, since posting only needs the main looper.
	 */
	private static void runOnMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	private static void notifyDone(Context ctx, int productId, String title) {
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			if (Build.VERSION.SDK_INT >= 26) {
				// Channels exist from API 26 on; creating one whose id already exists does not
				// fail, so this runs on every completion.
				nm.createNotificationChannel(new NotificationChannel("downloads", "Book downloads",
						NotificationManager.IMPORTANCE_LOW));
			}
			// API 33+ needs the POST_NOTIFICATIONS runtime permission to be granted.
			if (Build.VERSION.SDK_INT >= 33
					&& ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
							!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Intent open = new Intent(ctx, ReaderActivity.class)
					.putExtra("id", productId).putExtra("title", title == null ? "" : title)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The product id is the request code, so each book gets its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes its extras on a repeat download.
			PendingIntent pi = PendingIntent.getActivity(ctx, productId, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder b = Build.VERSION.SDK_INT >= 26
					? new Notification.Builder(ctx, "downloads")
					: new Notification.Builder(ctx);
			b.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(title == null || title.isEmpty() ? "Book ready" : title)
					.setContentText("Downloaded for offline reading")
					.setContentIntent(pi)
					.setAutoCancel(true);
			// The id is derived from the product id, so a book has one notification and a later
			// download replaces it.
			nm.notify(productId + 10000, b.build());
		} catch (Exception ignored) {}
	}
}
