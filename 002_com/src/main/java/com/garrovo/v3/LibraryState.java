/*
 * Holds the catalog screen's section, search text, local-series mode, page and focused item, and
 * decides which items pass that filter. select, search and clearSearch each reset page and focus,
 * so a changed filter always starts on its first page. matches and matchesPrepared apply the
 * section rules and then a substring test on case- and accent-folded text; searchable widens that
 * test to metadata and cast. Static helpers turn times and date strings into display text and
 * comparable yyyyMMdd integers.
 */
package com.garrovo.v3;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client-side browsing and search state for the catalog. */
public final class LibraryState {
    public static final int PAGE_SIZE = 12;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    public String section = "Tümü";
    public String query = "";
    public String focusedId = "";
    public String localMode = "Güncel";
    public int page = 0;

    public void select(String value) {
        section = value;
        // Local series start by showing every status; other sections reset the mode to Güncel.
        localMode = value.equals("Yerli Diziler") ? "Tümü" : "Güncel";
        query = "";
        page = 0;
        focusedId = "";
    }

    public void search(String value) {
        section = "Tümü";
        // Collapses whitespace, so "  a   b " becomes "a b", and null becomes empty; a search
        // always widens the section to Tümü.
        query = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        page = 0;
        focusedId = "";
    }

    public void clearSearch() {
        query = "";
        page = 0;
        focusedId = "";
    }

    public boolean matches(
        String haystack,
        String category,
        String group,
        boolean favorite,
        String status
    ) {
        // Normalizes both texts on every call; loops can normalize the query once and call
        // matchesPrepared.
        return matchesPrepared(normalize(haystack), category, group, favorite, status, normalize(query));
    }

    /**
     * Both texts must already be normalized. An empty query matches every item that passes the
     * section rules, since any string contains the empty one.
     */
    public boolean matchesPrepared(
        String haystack,
        String category,
        String group,
        boolean favorite,
        String status,
        String normalizedQuery
    ) {
        if (section.equals("Dizi") && group.equals("Yerli Diziler")) return false;
        // Live TV is hidden from the unfiltered list and shows only once a search text exists;
        // this tests the raw query.
        if (section.equals("Tümü") && query.length() == 0 && category.equals("Canlı TV")) return false;
        if (section.equals("Favoriler") && !favorite) return false;
        if (section.equals("Yerli Diziler")) {
            if (!group.equals("Yerli Diziler")) return false;
            if (localMode.equals("Güncel") && !status.equals("current")) return false;
            // Any other mode, such as Tümü, lets every status through.
            if (localMode.equals("Final") && !status.equals("ended")) return false;
        } else if (!section.equals("Tümü") && !section.equals("Favoriler")
            && !section.equals(category)) {
            return false;
        }
        return haystack.contains(normalizedQuery);
    }

    public boolean searchable(
        String prepared,
        JSONObject content,
        String normalizedQuery
    ) {
        if (prepared.contains(normalizedQuery)) return true;
        // One-character queries match only the prepared text.
        if (content == null || normalizedQuery.length() < 2) return false;
        String metadata = normalize(
            content.optString("seriesTitle") + " " + content.optString("genres") + " " +
            content.optString("year") + " " + content.optString("platform") + " " +
            content.optString("platformGroup") + " " + content.optString("channelName")
        );
        if (metadata.contains(normalizedQuery)) return true;
        JSONArray cast = content.optJSONArray("cast");
        if (cast != null) {
            for (int i = 0; i < cast.length(); i++) {
                // Non-string cast entries are matched through their string form.
                if (normalize(String.valueOf(cast.opt(i))).contains(normalizedQuery)) return true;
            }
        }
        return false;
    }

    public static String normalize(String value) {
        value = value.replace('ı', 'i').replace('İ', 'I');
        value = value.toLowerCase(Locale.ROOT);
        // Pure ASCII text is returned as is; only non-ASCII text gets NFD accent stripping.
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 127) { ascii = false; break; }
        }
        if (ascii) return value;
        // NFD splits letters from their marks, which are then removed, so Şeker becomes seker.
        return MARKS.matcher(Normalizer.normalize(
            value,
            Normalizer.Form.NFD
        )).replaceAll("");
    }

    public static String publishedDate(long providerTime, String metadata) {
        // providerTime is epoch milliseconds shown in Istanbul time; zero or less falls through to
        // the metadata text.
        if (providerTime > 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
            return format.format(new Date(providerTime));
        }
        if (metadata.length() >= 10) {
            // Assumes a yyyy-MM-dd prefix and reorders its parts to dd.MM.yyyy without checking
            // them.
            return metadata.substring(8, 10) + "." + metadata.substring(5, 7) + "." + metadata.substring(0, 4);
        }
        return "Tarih belirtilmemiş";
    }

    public static int releaseDay(String metadata) {
        if (metadata == null || metadata.length() < 4) return 0;
        String year = metadata.substring(0, 4);
        if (!year.matches("[12][0-9]{3}")) return 0;
        int y = Integer.parseInt(year);
        // A valid year alone gives year*10000, which sorts before every full day of that year; a
        // malformed full day below gives 0, not the year.
        if (metadata.length() < 10) return y * 10000;
        String day = metadata.substring(0, 10);
        if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return 0;
        int m = Integer.parseInt(day.substring(5, 7));
        int d = Integer.parseInt(day.substring(8, 10));
        if (m < 1 || m > 12 || d < 1 || d > 31) return 0;
        return y * 10000 + m * 100 + d;
    }

    /**
     * Returns the first of the two release days that is already reached.
     *
     * @return that day as yyyyMMdd, 0 when no date is known, -1 when a known date lies after today.
     */
    public static int digitalReleaseDay(String release, String digital, int today) {
        int broadcast = releaseDay(release);
        int service = releaseDay(digital);
        if (broadcast > 0 && broadcast <= today) return broadcast;
        if (service > 0 && service <= today) return service;
        // Reached when no known day has passed: both unknown give 0, while any future day gives
        // -1, e.g. an unknown release and a digital day after today.
        if (broadcast <= today && service <= today) return 0;
        return -1;
    }
}
