/*
 * Estimates a stream URL's reachability, time to first byte and throughput by reading at most 256
 * KiB under short timeouts. When the response looks like an HLS playlist, it resolves the first
 * usable line against the playlist URL and measures that target instead, recursing at most two
 * levels. A successful nested result supplies the bitrate and byte count, and the latency becomes
 * the larger of the two. Any exception becomes a failed Result that carries the elapsed time.
 */
package com.garrovo.v3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Çözücüye bağlı kalmadan kısa bir medya parçacığı ölçer. M3U8 listelerinde, ölçülebiliyorsa
 * listedeki ilk medya satırının sonucu kullanılır.
 */
public final class ConnectionProbe {
    /**
     * bitrate is bits per second, latencyMs is capped at 10000, and bytes is the count actually
     * read.
     */
    public static final class Result {
        public final boolean ok;
        public final long bitrate;
        public final int latencyMs;
        public final int bytes;
        Result(boolean ok, long bitrate, int latencyMs, int bytes) {
            this.ok = ok; this.bitrate = bitrate; this.latencyMs = latencyMs; this.bytes = bytes;
        }
    }

    private ConnectionProbe() { }

    public static Result measure(String rawUrl, Map<String, String> headers) {
        return measure(rawUrl, headers, 0);
    }

    /**
     * redirectDepth counts playlist hops only, since HTTP redirects are followed by the connection
     * itself.
     */
    private static Result measure(String rawUrl, Map<String, String> headers, int redirectDepth) {
        long requestStart = System.nanoTime(); HttpURLConnection connection = null; int bytes = 0;
        try {
            connection = (HttpURLConnection) new URL(rawUrl).openConnection();
            connection.setConnectTimeout(3500); connection.setReadTimeout(3500);
            connection.setInstanceFollowRedirects(true);
            // The Range header asks for only the first 256 KiB, and identity encoding keeps the
            // counted bytes equal to the transferred bytes. Caller headers are set afterwards and
            // can override both.
            connection.setRequestProperty("Range", "bytes=0-" + (256 * 1024 - 1));
            connection.setRequestProperty("Accept-Encoding", "identity");
            // A null headers map throws here, and the catch turns it into a failed result.
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long firstByte = 0;
            while (bytes < 256 * 1024) {
                // Each read asks for no more than what remains of the 256 KiB budget, so bytes
                // stays capped even if the server ignores Range.
                int read = stream.read(buffer, 0, Math.min(buffer.length, 256 * 1024 - bytes));
                if (read == -1) break;
                // firstByte stays 0 when the body is empty, which switches both formulas below to
                // their fallbacks.
                if (firstByte == 0) firstByte = System.nanoTime();
                captured.write(buffer, 0, read); bytes += read;
            }
            stream.close();
            long now = System.nanoTime();
            // Latency runs from request start to the first byte, or to the end if nothing arrived,
            // in ms clamped to 0–10000.
            int latency = (int) Math.min(10000, Math.max(0, (firstByte == 0 ? now : firstByte) - requestStart) / 1000000);
            // Throughput counts only the time after the first byte, as bytes × 8 × 10⁹ /
            // nanoseconds. For example, 262144 bytes in 0.5 s gives 4194304 bps, and Math.max(1,
            // …) prevents division by zero.
            long bitrate = Math.max(0, bytes * 8000000000L / Math.max(1, now - (firstByte == 0 ? requestStart : firstByte)));
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
            String body = captured.toString("UTF-8");
            // A playlist is recognised by its content type, a ".m3u8" URL or an #EXTM3U header,
            // and the depth limit ends chains of nested playlists.
            if (redirectDepth < 2 && (type.contains("mpegurl") || rawUrl.toLowerCase(Locale.US).contains(".m3u8") || body.startsWith("#EXTM3U"))) {
                String target = firstMediaLine(body);
                if (target.length() > 0) {
                    // Relative lines are resolved against the playlist URL. If the nested probe
                    // fails, the playlist's own measurement is returned.
                    Result nested = measure(new URL(new URL(rawUrl), target).toString(), headers, redirectDepth + 1);
                    if (nested.ok) return new Result(true, nested.bitrate, Math.max(latency, nested.latencyMs), nested.bytes);
                }
            }
            // Success needs a status below 400 and at least one byte read.
            return new Result(connection.getResponseCode() < 400 && bytes > 0, bitrate, latency, bytes);
        } catch (Exception ex) {
            return new Result(false, 0, (int) Math.min(10000, (System.nanoTime() - requestStart) / 1000000), bytes);
        } finally {
            // Runs on every path, including the early nested return and exceptions.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns the first non-empty, non-comment line that does not start with "data:", or an empty
     * string if there is none.
     */
    private static String firstMediaLine(String playlist) {
        for (String raw : playlist.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.length() > 0 && !line.startsWith("#") && (line.startsWith("http://") || line.startsWith("https://") || !line.startsWith("data:")))
                return line;
        }
        return "";
    }
}
