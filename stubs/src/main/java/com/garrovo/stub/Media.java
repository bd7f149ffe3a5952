package com.garrovo.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stream the stand-in plays: a WAV file (16-bit mono PCM tone) made at start. ExoPlayer reads
 * it with its WAV extractor and plays raw PCM without a MediaCodec, which Robolectric lacks, so
 * playback works under the app's tests. Also serves any byte body with HTTP Range support.
 */
final class Media {
    static final int RATE = 8000, SECONDS = 60;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private Media() { }

    /** A RIFF/WAVE file: a quiet sine tone at the given pitch, faded in and out. */
    static byte[] wav(int seconds, double hertz) {
        int samples = RATE * seconds, data = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (double) RATE);
            b.putShort((short) (Math.sin(2 * Math.PI * hertz * i / RATE) * 6000 * fade));
        }
        return b.array();
    }

    /**
     * Sends body, honouring a single "Range: bytes=a-b" request with 206 and Content-Range (or 416
     * when it lies outside the body). HEAD gets the headers only.
     */
    static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        int from = 0, to = body.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                // "bytes=-n": the last n bytes.
                from = (int) Math.max(0, body.length - Math.min(Long.parseLong(m.group(2)), body.length));
            } else {
                long start = Long.parseLong(m.group(1));
                long end = m.group(2).isEmpty() ? to : Math.min(Long.parseLong(m.group(2)), to);
                if (start > to || end < start) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                from = (int) start;
                to = (int) end;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, length);
        } catch (IOException closedByClient) {
            // ConnectionProbe and ExoPlayer may hang up before the end; that is expected.
        }
    }
}
