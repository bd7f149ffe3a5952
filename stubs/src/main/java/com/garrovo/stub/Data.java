package com.garrovo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The stand-in's data files and everything computed from them: the catalog with its revision and
 * segments, episode lists, the programme guide and the update APK's version.
 *
 * Files are read from an optional folder first and otherwise from the classpath (the module's
 * data/ folder is packed into the jar under data/). Dates in the data are written relative to
 * today so the catalog never ages: the string values "{{year}}", "{{year-1}}", "{{date-3}}"
 * (yyyy-MM-dd) and "{{ms-3}}" (epoch ms, 20:00 Istanbul time that day) are filled in when served.
 */
final class Data {
    static final ZoneId ZONE = ZoneId.of("Europe/Istanbul");
    static final int SEGMENT_SIZE = 8;
    private static final Pattern TEMPLATE = Pattern.compile("\\{\\{(year|date|ms)([+-]\\d+)?}}");
    private static final Pattern EPISODE_ID = Pattern.compile("(.+)_s(\\d+)e(\\d+)");
    static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final Path dir;
    private final byte[] catalogRaw;
    private final JsonArray catalog;
    final JsonObject series, programmes, playback, devices, support, subtitles, update;

    Data(Path dir) throws IOException {
        this.dir = dir;
        catalogRaw = bytes("catalog.json");
        if (catalogRaw == null) throw new IOException("catalog.json missing from the stand-in's data");
        catalog = JsonParser.parseString(new String(catalogRaw, StandardCharsets.UTF_8)).getAsJsonArray();
        series = object("series.json");
        programmes = object("programmes.json");
        playback = object("playback.json");
        devices = object("devices.json");
        support = object("support.json");
        subtitles = object("subtitles.json");
        update = object("update.json");
    }

    /** A data file's bytes, or null when it exists neither in the folder nor on the classpath. */
    byte[] bytes(String name) throws IOException {
        if (!FILE_NAME.matcher(name).matches()) return null;
        if (dir != null && Files.isRegularFile(dir.resolve(name))) return Files.readAllBytes(dir.resolve(name));
        try (InputStream in = Data.class.getClassLoader().getResourceAsStream("data/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private JsonObject object(String name) throws IOException {
        byte[] raw = bytes(name);
        return raw == null ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static LocalDate today() { return LocalDate.now(ZONE); }

    static long millis(LocalDate day, int hour) { return day.atStartOfDay(ZONE).plusHours(hour).toInstant().toEpochMilli(); }

    // ---- catalog ----

    /** Changes when the catalog file changes, and once a day because the relative dates move. */
    String revision() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(catalogRaw);
            sha.update(today().toString().getBytes(StandardCharsets.UTF_8));
            return "r" + hex(sha.digest()).substring(0, 16);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The whole catalog as served: dates filled in, live channels with their current epg. */
    JsonArray contents(long now) {
        JsonArray out = new JsonArray();
        for (JsonElement raw : catalog) {
            JsonObject item = fill(raw, today()).getAsJsonObject();
            JsonArray programs = programs(str(item, "id"), now);
            if ("Canlı TV".equals(str(item, "category")) && programs != null) item.add("epg", nowNext(programs, now));
            out.add(item);
        }
        return out;
    }

    int segments() { return (catalog.size() + SEGMENT_SIZE - 1) / SEGMENT_SIZE; }

    /** Segment n holds items n*SEGMENT_SIZE up to the next segment's first; null if no such segment. */
    JsonArray segment(int n, long now) {
        if (n < 0 || n >= segments()) return null;
        JsonArray all = contents(now), out = new JsonArray();
        for (int i = n * SEGMENT_SIZE; i < Math.min(all.size(), (n + 1) * SEGMENT_SIZE); i++) out.add(all.get(i));
        return out;
    }

    /** A catalog item with its dates filled in, or null. */
    JsonObject item(String id) {
        for (JsonElement raw : catalog) {
            if (id.equals(str(raw.getAsJsonObject(), "id"))) return fill(raw, today()).getAsJsonObject();
        }
        return null;
    }

    /** Whether an id names something the stand-in knows: a catalog item, a series or an episode. */
    boolean known(String id) { return item(id) != null || series(id) != null || episode(id, null, null) != null; }

    // ---- series and episodes ----

    /** The series id behind a catalog item or episode id ("yd-kus_s2e13" gives "yd-kus"), or null. */
    String seriesId(String id) {
        if (id == null) return null;
        if (series.has(id) && !id.startsWith("_")) return id;
        Matcher m = EPISODE_ID.matcher(id);
        return m.matches() && series.has(m.group(1)) ? m.group(1) : null;
    }

    JsonObject series(String id) {
        String sid = seriesId(id);
        return sid == null ? null : series.getAsJsonObject(sid);
    }

    /** Every available episode of a series, oldest first, as the series screen reads them. */
    JsonArray episodes(String id) {
        String sid = seriesId(id);
        if (sid == null) return null;
        JsonObject s = series.getAsJsonObject(sid);
        JsonArray seasons = s.getAsJsonArray("seasons");
        Set<String> missing = new HashSet<>();
        if (s.has("missing")) for (JsonElement m : s.getAsJsonArray("missing")) missing.add(m.getAsString());
        int total = 0;
        for (JsonElement n : seasons) total += n.getAsInt();
        int latest = s.get("latestDaysAgo").getAsInt(), index = 0;
        LocalDate today = today();
        JsonArray out = new JsonArray();
        for (int season = 1; season <= seasons.size(); season++) {
            for (int episode = 1; episode <= seasons.get(season - 1).getAsInt(); episode++, index++) {
                // The newest episode aired latestDaysAgo days ago, each earlier one a week before.
                int age = latest + 7 * (total - 1 - index);
                if (age < 0 || missing.contains(season + "x" + episode)) continue;
                LocalDate aired = today.minusDays(age);
                JsonObject e = new JsonObject();
                e.addProperty("id", sid + "_s" + season + "e" + episode);
                e.addProperty("title", str(s, "title") + " • " + season + ". Sezon " + episode + ". Bölüm");
                e.addProperty("seriesTitle", str(s, "title"));
                e.addProperty("category", "Dizi");
                e.addProperty("provider", str(s, "provider"));
                e.addProperty("season", season);
                e.addProperty("episode", episode);
                e.addProperty("publishedAtMs", millis(aired, 20));
                e.addProperty("publishedAt", aired.toString());
                // Dates of earlier seasons come from the archive and are only estimated.
                e.addProperty("publishedAtEstimated", season < seasons.size());
                // Absent rather than empty, so the app's fallback from channelName to platform applies.
                if (s.has("channelName")) e.addProperty("channelName", str(s, "channelName"));
                if (s.has("platform")) e.addProperty("platform", str(s, "platform"));
                e.addProperty("alternativeCount", s.has("alternatives") ? s.get("alternatives").getAsInt() : 0);
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The episode an id (episode id, or series id plus season and episode) points at, or null when
     * the source lacks it.
     */
    JsonObject episode(String id, String season, String episode) {
        Matcher m = EPISODE_ID.matcher(id);
        if (m.matches() && (season == null || season.isEmpty())) { season = m.group(2); episode = m.group(3); }
        JsonArray all = episodes(id);
        if (all == null || season == null || season.isEmpty()) return null;
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("season").getAsString().equals(season) && o.get("episode").getAsString().equals(episode)) return o;
        }
        return null;
    }

    // ---- programme guide ----

    /**
     * The channel's programmes from three hours ago to twelve hours ahead. The channel's cycle is
     * laid out back to back from yesterday's midnight, so the guide is the same all day.
     */
    JsonArray programs(String channelId, long now) {
        if (channelId == null || channelId.startsWith("_") || !programmes.has(channelId)) return null;
        JsonArray cycle = programmes.getAsJsonArray(channelId), out = new JsonArray();
        long start = millis(today().minusDays(1), 0);
        for (int i = 0; start < now + 12 * 3_600_000L; i++) {
            JsonArray p = cycle.get(i % cycle.size()).getAsJsonArray();
            long stop = start + p.get(1).getAsLong() * 60_000L;
            if (stop > now - 3 * 3_600_000L) out.add(program(p.get(0).getAsString(), start, stop));
            start = stop;
        }
        return out;
    }

    /** The catalog's epg form: the programme on now and the one after it. */
    static JsonObject nowNext(JsonArray programs, long now) {
        JsonObject epg = new JsonObject();
        for (int i = 0; i < programs.size(); i++) {
            JsonObject p = programs.get(i).getAsJsonObject();
            if (p.get("start").getAsLong() <= now && now < p.get("stop").getAsLong()) {
                epg.add("now", p);
                if (i + 1 < programs.size()) epg.add("next", programs.get(i + 1));
            }
        }
        return epg;
    }

    private static JsonObject program(String title, long start, long stop) {
        JsonObject p = new JsonObject();
        p.addProperty("title", title);
        p.addProperty("start", start);
        p.addProperty("stop", stop);
        return p;
    }

    // ---- helpers ----

    /** A copy of the element with the relative-date templates filled in. */
    static JsonElement fill(JsonElement e, LocalDate today) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(fill(x, today));
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) out.add(x.getKey(), fill(x.getValue(), today));
            return out;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        Matcher m = TEMPLATE.matcher(e.getAsString());
        if (!m.matches()) return e;
        int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        switch (m.group(1)) {
            case "year": return new JsonPrimitive(String.valueOf(today.getYear() + n));
            case "date": return new JsonPrimitive(today.plusDays(n).toString());
            default: return new JsonPrimitive(millis(today.plusDays(n), 20));
        }
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * "versionCode" and "version" (versionName) of an APK, read from the &lt;manifest&gt; element
     * of its compiled AndroidManifest.xml: chunks of type (2 bytes), header size (2) and size (4);
     * 0x0001 the string pool, 0x0180 the resource ids of attribute names, 0x0102 an element start.
     */
    static JsonObject apkVersion(byte[] apk) throws IOException {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) if (e.getName().equals("AndroidManifest.xml")) xml = zip.readAllBytes();
        }
        if (xml == null) throw new IOException("AndroidManifest.xml yok");
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        JsonObject out = new JsonObject();
        int pool = 0;
        int[] ids = new int[0];
        for (int at = 8; at + 8 <= xml.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            if (type == 0x0001) pool = at;
            if (type == 0x0180) {
                ids = new int[(b.getInt(at + 4) - 8) / 4];
                for (int i = 0; i < ids.length; i++) ids[i] = b.getInt(at + 8 + 4 * i);
            }
            if (type != 0x0102) continue;
            int attributes = at + 16 + (b.getShort(at + 24) & 0xffff), size = b.getShort(at + 26) & 0xffff;
            for (int i = 0; i < (b.getShort(at + 28) & 0xffff); i++) {
                int a = attributes + i * size, name = b.getInt(a + 4);
                int id = name >= 0 && name < ids.length ? ids[name] : 0;
                if (id == 0x0101021b) out.addProperty("versionCode", b.getInt(a + 16));
                if (id == 0x0101021c) out.addProperty("version", poolString(b, pool, b.getInt(a + 8)));
            }
            return out;
        }
        return out;
    }

    /** String index of a string pool: UTF-8 (flag 0x100; character then byte count) or UTF-16. */
    private static String poolString(ByteBuffer b, int pool, int index) {
        int at = pool + b.getInt(pool + 20) + b.getInt(pool + (b.getShort(pool + 2) & 0xffff) + 4 * index);
        if ((b.getInt(pool + 16) & 0x100) == 0) return new String(b.array(), at + 2, 2 * (b.getShort(at) & 0x7fff), StandardCharsets.UTF_16LE);
        at += (b.get(at) & 0x80) != 0 ? 2 : 1;
        int n = b.get(at) & 0xff;
        if ((n & 0x80) != 0) n = (n & 0x7f) << 8 | b.get(++at) & 0xff;
        return new String(b.array(), at + 1, n, StandardCharsets.UTF_8);
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }
}
