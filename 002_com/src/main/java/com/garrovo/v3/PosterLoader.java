/*
 * Loads remote poster images into ImageViews through a memory LRU cache, a disk cache under the
 * app cache directory, and HTTP downloads that run on a two-thread pool. load() checks memory
 * first, then queues a task that reads a fresh disk file or downloads, decodes, stores and posts
 * the bitmap back to the UI thread. A volatile generation counter ties each task to the frame that
 * queued it. beginFrame(), suspend(), configure() and close() bump that counter, drop queued work
 * and disconnect live connections, so stale results are thrown away instead of being shown.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

final class PosterLoader {
    private static final boolean LITE = false;
    private static final int CACHE_LIMIT = 6 * 1024 * 1024;
    private static final int DISK_LIMIT = 20 * 1024 * 1024;
    /**
     * Disk entries younger than seven days (604,800,000 ms) are reused; older ones are downloaded
     * again.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * A failed URL is not retried for 30 seconds; load() compares the stored deadline with the
     * current time.
     */
    private static final long FAILURE_TTL = 30_000;
    private final File directory;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the loader must
     * be created on the UI thread for the posted results to touch views safely.
     */
    private final Handler ui = new Handler();
    private final ExecutorService cancellations = Executors.newSingleThreadExecutor();
    private final ThreadPoolExecutor workers =
        new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(CACHE_LIMIT) {
        // Charges each entry its pixel bytes. With RGB_565 a 360x540 bitmap costs 720 * 540 =
        // 388,800 bytes, so the 6 MiB budget holds about 16 full-size posters.
        protected int sizeOf(String key, Bitmap value) { return value.getRowBytes() * value.getHeight(); }
    };
    private final Map<String, Long> failed = new ConcurrentHashMap<String, Long>();
    /**
     * Connections that are currently downloading, so beginFrame() can abort them from another
     * thread.
     */
    private final Set<HttpURLConnection> active = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    private volatile int generation = 0;
    private volatile boolean paused = false;
    private volatile boolean closed = false;
    private final AtomicInteger writes = new AtomicInteger();
    private String server;
    private String key;

    PosterLoader(Activity activity, String server, String key) {
        this.server = server;
        this.key = key;
        directory = new File(activity.getCacheDir(), "posters-v2");
    }

    void configure(String server, String key) {
        if (LITE) return;
        // this.server and this.key must be non-null here. A null argument counts as a change.
        boolean changed = !this.server.equals(server) || !this.key.equals(key);
        if (changed) { beginFrame(); memory.evictAll(); failed.clear(); }
        this.server = server;
        this.key = key;
    }

    void beginFrame() {
        if (LITE) return;
        generation++;
        // Only tasks that have not started are removed. Running tasks notice the bumped generation
        // at their next check.
        workers.getQueue().clear();
        final HttpURLConnection[] connections;
        synchronized (active) {
            // The array is copied and the set cleared under the lock so that disconnects happen
            // outside it. download() can then keep adding and removing entries without waiting.
            connections = active.toArray(new HttpURLConnection[active.size()]);
            active.clear();
        }
        // Disconnect off the calling thread so running downloads abort quickly.
        if (connections.length > 0) cancellations.execute(new Runnable() {
            public void run() {
                for (HttpURLConnection connection : connections) {
                    try { connection.disconnect(); } catch (Exception ignored) {}
                }
            }
        });
    }

    void suspend() { paused = true; beginFrame(); }
    void resume() { paused = false; }
    void clearFailures() { failed.clear(); }

    void load(final String url, final ImageView image, final TextView placeholder) {
        if (LITE) { placeholder.setVisibility(View.VISIBLE); return; }
        // The tag is set before any early return, so an older task still bound to this view sees a
        // different tag and never paints over it.
        image.setTag(url);
        if (url.length() == 0 || closed || paused) return;
        Bitmap cached = memory.get(url);
        if (cached != null) { image.setImageBitmap(cached); placeholder.setVisibility(View.GONE); return; }
        Long retry = failed.get(url);
        if (retry != null && retry > System.currentTimeMillis()) return;
        // The frame number and credentials are captured now. A later configure() or beginFrame()
        // makes this task stale instead of changing its request.
        final int frame = generation;
        final String authorization = key;
        final String origin = server;
        workers.execute(new Runnable() { public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (closed || paused || frame != generation || !url.equals(image.getTag())) return;
            try {
                directory.mkdirs();
                // The file name is the 64-character SHA-256 hex of the URL, so any URL maps to a
                // fixed, filesystem-safe name.
                File file = new File(directory, digest(url) + ".img");
                Bitmap bitmap = null;
                if (file.isFile() && System.currentTimeMillis() - file.lastModified() < TTL)
                    bitmap = decode(read(file));
                if (bitmap == null) {
                    byte[] data = download(url, 0, origin, authorization);
                    if (closed || paused || frame != generation) return;
                    bitmap = decode(data);
                    if (bitmap == null) throw new IOException("Invalid poster");
                    // The bitmap is written to a .tmp file and then renamed. A partly written file
                    // therefore never carries the .img name that the freshness check reads. If the
                    // rename fails, the temp file is removed and the bitmap is still shown this
                    // time.
                    File temporary = new File(directory, file.getName() + ".tmp");
                    FileOutputStream output = new FileOutputStream(temporary);
                    try {
                        // PNG keeps transparency. Opaque posters are stored as JPEG at quality 85
                        // to keep the disk cache small.
                        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                        bitmap.compress(format, 85, output);
                    } finally { output.close(); }
                    if (!temporary.renameTo(file)) temporary.delete();
                    // Pruning runs once every 24 new disk writes rather than on each one.
                    if (writes.incrementAndGet() % 24 == 0) prune();
                }
                if (closed || paused || frame != generation) return;
                memory.put(url, bitmap);
                failed.remove(url);
                final Bitmap result = bitmap;
                ui.post(new Runnable() { public void run() {
                    // This is checked again on the UI thread because the view may have been
                    // rebound, or a new frame begun, between the post and its execution.
                    if (closed || paused || frame != generation || !url.equals(image.getTag())) return;
                    image.setImageBitmap(result);
                    placeholder.setVisibility(View.GONE);
                }});
            } catch (Exception ignored) {
                if (closed || paused || frame != generation) return;
                // Once the map passes 256 entries it is emptied, so the map stays bounded and
                // every pending retry delay is forgotten.
                if (failed.size() > 256) failed.clear();
                failed.put(url, System.currentTimeMillis() + FAILURE_TTL);
            }
        }});
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // A bounds-only pass reads the size without allocating pixels. A non-positive size means
        // the data is not a decodable image, and the method returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The sample size is doubled until the image fits within 360x540. For a 1000x1500 source,
        // 1 gives 1000 > 360, 2 gives 500 > 360, and 4 gives 250x375, so it decodes at a quarter
        // of the width and height.
        while (bounds.outWidth / Math.max(1, options.inSampleSize) > 360 ||
               bounds.outHeight / Math.max(1, options.inSampleSize) > 540)
            options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] read(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try { return read(input); } finally { input.close(); }
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            // Reading stops with an error once more than 3 MiB has been buffered. This covers
            // responses with no Content-Length, which the header check cannot catch.
            if (output.size() > 3 * 1024 * 1024) throw new IOException("Poster too large");
        }
        return output.toByteArray();
    }

    private byte[] download(String address, int redirects, String serverAddress, String token) throws Exception {
        // At most three redirect hops are followed: the call with redirects = 4 throws. Each hop
        // also re-checks closed and paused.
        if (closed || paused || redirects > 3) throw new IOException("Poster cancelled");
        URL url = new URL(address);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) throw new IOException("Invalid URL");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        active.add(connection);
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Redirects are followed by hand so that each hop is registered in active, and
            // counted.
            connection.setInstanceFollowRedirects(false);
            // The bearer token goes only to URLs under the configured server's poster endpoint. A
            // redirect to another host does not receive it.
            if (address.startsWith(serverAddress + "/api/poster?"))
                connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT < 21)
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400)
                return download(new URL(url, connection.getHeaderField("Location")).toString(), redirects + 1, serverAddress, token);
            if (status != HttpURLConnection.HTTP_OK || connection.getContentLength() > 3 * 1024 * 1024)
                throw new IOException("Poster unavailable");
            InputStream input = connection.getInputStream();
            try { return read(input); } finally { input.close(); }
        } finally { active.remove(connection); connection.disconnect(); }
    }

    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        // Masking with 0xFF makes negative bytes format as two hex digits, not as a sign-extended
        // int.
        for (byte item : bytes) result.append(String.format(Locale.US, "%02x", item & 0xFF));
        return result.toString();
    }

    private void prune() {
        File[] files = directory.listFiles(); if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            // Files are sorted newest first, so the oldest are deleted first.
            public int compare(File a, File b) { long x=a.lastModified(), y=b.lastModified(); return x<y?1:(x>y?-1:0); }
        });
        long total = 0; int count = 0;
        for (File file : files) {
            total += file.length(); count++;
            // Sizes accumulate over every file, deleted ones included. Once 200 files or 20 MiB is
            // passed, every older file is removed too. The .tmp files count as well.
            if (count > 200 || total > DISK_LIMIT) file.delete();
        }
    }

    void close() {
        // The closed flag is set first so running tasks bail at their next check. suspend() then
        // cancels queued work and connections, shutdownNow interrupts the workers, and pending UI
        // posts are dropped.
        closed = true; suspend(); workers.shutdownNow(); cancellations.shutdown(); ui.removeCallbacksAndMessages(null); memory.evictAll();
    }
}
