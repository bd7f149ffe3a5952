package com.garrovo.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The streams the stand-in plays, made by its own code. Films and episodes are WebM: a VP8 video
 * track (filler frames, each a key frame; the TV's decoder makes the picture) and one 16-bit PCM
 * track per audio language carrying a quiet tone, in one-second clusters with cues, so it can be
 * sought. HLS streams are video only: a master playlist with two qualities, media playlists and
 * MPEG-TS segments of H.264 (an SPS and PPS, then one filler IDR slice per frame, a PES with its
 * PTS each). Also serves any byte body with HTTP Range support.
 */
final class Media {
    static final int RATE = 8000, SECONDS = 180, FPS = 10, SEGMENT = 2, WINDOW = 6;
    /** The HLS qualities: height, width and bandwidth. */
    static final int[][] QUALITIES = {{720, 1280, 2_500_000}, {360, 640, 800_000}};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private Media() { }

    // ---- WebM ----

    /** A WebM film of SECONDS: 1280x720 VP8 and a PCM tone per language ("und": not named). */
    static byte[] webm(String... languages) {
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        write(tracks, element(0xAE, concat(uint(0xD7, 1), uint(0x83, 1), string(0x86, "V_VP8"),
                element(0xE0, concat(uint(0xB0, 1280), uint(0xBA, 720))))));
        for (int i = 0; i < languages.length; i++) {
            write(tracks, element(0xAE, concat(uint(0xD7, 2 + i), uint(0x83, 2), string(0x86, "A_PCM/INT/LIT"), string(0x22B59C, languages[i]),
                    element(0xE1, concat(element(0xB5, ByteBuffer.allocate(8).putDouble(RATE).array()), uint(0x9F, 1), uint(0x6264, 16))))));
        }
        byte[] info = element(0x1549A966, concat(uint(0x2AD7B1, 1_000_000), element(0x4489, ByteBuffer.allocate(8).putDouble(SECONDS * 1000.0).array())));
        byte[] head = concat(info, element(0x1654AE6B, tracks.toByteArray()));
        List<byte[]> clusters = new ArrayList<>();
        byte[][] tones = new byte[languages.length][];
        for (int i = 0; i < tones.length; i++) tones[i] = tone(SECONDS, 440 - 110 * i);
        int block = RATE / FPS * 2;
        for (int second = 0; second < SECONDS; second++) {
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            write(blocks, uint(0xE7, second * 1000L));
            for (int frame = 0; frame < FPS; frame++) {
                int at = frame * 1000 / FPS;
                write(blocks, element(0xA3, concat(new byte[] {(byte) 0x81, (byte) (at >> 8), (byte) at, (byte) 0x80}, filler(32, second * FPS + frame))));
                for (int i = 0; i < tones.length; i++) {
                    byte[] sound = new byte[block];
                    System.arraycopy(tones[i], (second * FPS + frame) * block, sound, 0, block);
                    write(blocks, element(0xA3, concat(new byte[] {(byte) (0x82 + i), (byte) (at >> 8), (byte) at, (byte) 0x80}, sound)));
                }
            }
            clusters.add(element(0x1F43B675, blocks.toByteArray()));
        }
        // Cue positions count from the segment's content; eight-byte values keep the cues' size fixed.
        byte[] cues = cues(clusters, 0);
        cues = cues(clusters, head.length + cues.length);
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        write(segment, head);
        write(segment, cues);
        for (byte[] cluster : clusters) write(segment, cluster);
        byte[] ebml = element(0x1A45DFA3, concat(string(0x4282, "webm"), uint(0x4287, 2), uint(0x4285, 2)));
        return concat(ebml, element(0x18538067, segment.toByteArray()));
    }

    private static byte[] cues(List<byte[]> clusters, long position) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int second = 0; second < clusters.size(); second++) {
            byte[] at = ByteBuffer.allocate(8).putLong(position).array();
            write(out, element(0xBB, concat(uint(0xB3, second * 1000L), element(0xB7, concat(uint(0xF7, 1), element(0xF1, at))))));
            position += clusters.get(second).length;
        }
        return element(0x1C53BB6B, out.toByteArray());
    }

    /** A quiet sine tone at the given pitch, faded in and out: 16-bit mono little-endian PCM. */
    static byte[] tone(int seconds, double hertz) {
        int samples = RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (double) RATE);
            b.putShort((short) (Math.sin(2 * Math.PI * hertz * i / RATE) * 6000 * fade));
        }
        return b.array();
    }

    /** An EBML element: its id, its size as an eight-byte number, its data. */
    private static byte[] element(int id, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(4 + 8 + data.length);
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) b.put((byte) (id >>> shift));
        b.putLong(0x0100_0000_0000_0000L | data.length).put(data);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] uint(int id, long value) { return element(id, ByteBuffer.allocate(8).putLong(value).array()); }

    private static byte[] string(int id, String value) { return element(id, value.getBytes(StandardCharsets.US_ASCII)); }

    // ---- HLS ----

    /** The master playlist: the two qualities, each a media playlist beside it. */
    static String master() {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (int[] q : QUALITIES) {
            b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(q[2]).append(",RESOLUTION=").append(q[1]).append('x').append(q[0])
                    .append(",CODECS=\"avc1.42c01f\"\n").append(q[0]).append(".m3u8\n");
        }
        return b.toString();
    }

    /**
     * A media playlist of the given height: a whole film (VOD), or a live window of WINDOW segments
     * whose newest is segment last.
     */
    static String playlist(int height, boolean live, long last) {
        long first = live ? Math.max(0, last - WINDOW + 1) : 0, end = live ? last : SECONDS / SEGMENT - 1;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (!live) b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long n = first; n <= end; n++) b.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(height).append('/').append(n).append(".ts\n");
        if (!live) b.append("#EXT-X-ENDLIST\n");
        return b.toString();
    }

    /** The quality of a height ("720"), or null. */
    static int[] quality(String height) {
        for (int[] q : QUALITIES) if (String.valueOf(q[0]).equals(height)) return q;
        return null;
    }

    /** Segment n of a quality: PAT, PMT, then one PES of H.264 per frame on PID 0x100. */
    static byte[] segment(int[] quality, long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] counters = new int[0x1001];
        packets(out, 0, counters, psi(0x00, 1, new byte[] {0, 1, (byte) 0xF0, 0x00}));
        packets(out, 0x1000, counters, psi(0x02, 1, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}));
        byte[] sps = nal(0x67, sps(quality[1], quality[0])), pps = nal(0x68, bits("1", "1", "0", "0", "1", "1", "1", "0", "00", "1", "1", "1", "1", "0", "0"));
        for (int frame = 0; frame < SEGMENT * FPS; frame++) {
            long pts = (10 * 90_000L + (n * SEGMENT * FPS + frame) * 90_000L / FPS) & 0x1_FFFF_FFFFL;
            byte[] header = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29) & 0x0E),
                    (byte) (pts >> 22), (byte) (1 | (pts >> 14) & 0xFE), (byte) (pts >> 7), (byte) (1 | pts << 1)};
            byte[] slice = nal(0x65, concat(bits("1", "0001000", "1", "0000", "1", "0", "0", "1", "1"), filler(64, frame)));
            packets(out, 0x100, counters, concat(header, nal(0x09, new byte[] {(byte) 0xF0}), sps, pps, slice));
        }
        return out.toByteArray();
    }

    /** A Baseline SPS (profile 66, level 3.1) for the size, cropped to it from whole macroblocks. */
    private static byte[] sps(int width, int height) {
        int columns = (width + 15) / 16, rows = (height + 15) / 16;
        int right = (columns * 16 - width) / 2, bottom = (rows * 16 - height) / 2;
        boolean crop = right + bottom > 0;
        byte[] rest = bits("1", "1", ue(2), ue(1), "0", ue(columns - 1), ue(rows - 1), "1", "1", crop ? "1" + ue(0) + ue(right) + ue(0) + ue(bottom) : "0", "0");
        return concat(new byte[] {66, (byte) 0xC0, 31}, rest);
    }

    /** A table section (PAT or PMT) with its header, length and CRC32, after a pointer field. */
    private static byte[] psi(int table, int id, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] section = concat(new byte[] {(byte) table, (byte) (0xB0 | length >> 8), (byte) length, (byte) (id >> 8), (byte) id, (byte) 0xC1, 0, 0}, body);
        int crc = 0xFFFFFFFF;
        for (byte x : section) {
            crc ^= (x & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return concat(new byte[] {0}, section, ByteBuffer.allocate(4).putInt(crc).array());
    }

    /** Splits a payload into 188-byte TS packets, the last one padded by its adaptation field. */
    private static void packets(ByteArrayOutputStream out, int pid, int[] counters, byte[] payload) {
        for (int at = 0; at < payload.length; ) {
            int size = Math.min(184, payload.length - at), stuffing = 184 - size;
            out.write(0x47);
            out.write((at == 0 ? 0x40 : 0) | pid >> 8);
            out.write(pid);
            out.write((stuffing > 0 ? 0x30 : 0x10) | counters[pid]++ & 0x0F);
            if (stuffing > 0) {
                out.write(stuffing - 1);
                if (stuffing > 1) out.write(0);
                for (int i = 2; i < stuffing; i++) out.write(0xFF);
            }
            out.write(payload, at, size);
            at += size;
        }
    }

    /** A NAL unit with its start code; zero pairs in the payload get emulation prevention bytes. */
    private static byte[] nal(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[] {0, 0, 0, 1, (byte) type});
        int zeros = 0;
        for (byte x : payload) {
            if (zeros == 2 && (x & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Exp-Golomb code of a number. */
    private static String ue(int value) {
        String code = Integer.toBinaryString(value + 1);
        return "0".repeat(code.length() - 1) + code;
    }

    /** Bit strings joined, closed with the RBSP stop bit and padded to whole bytes. */
    private static byte[] bits(String... parts) {
        String all = String.join("", parts) + "1";
        all += "0".repeat((8 - all.length() % 8) % 8);
        byte[] out = new byte[all.length() / 8];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(all.substring(i * 8, i * 8 + 8), 2);
        return out;
    }

    // ---- helpers ----

    /** Sample payload that is not looked at: bytes that never form a start code. */
    private static byte[] filler(int length, long seed) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = (byte) (0x80 | (seed + i) & 0x7F);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) write(out, part);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) { out.write(bytes, 0, bytes.length); }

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
