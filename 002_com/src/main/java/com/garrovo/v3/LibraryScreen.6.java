/*
 * Builds a library screen that turns a JSON catalog of films and series into sorted lists,
 * horizontal film rails and filter dialogs. Catalog rows pass through filmRows, distinctFilms and
 * sortFilms (or sortSeries) to become ordered lists. prepareFilmRails splits films into a
 * current-year rail and a recently-seen rail, and addFilmRail turns each rail into a row of cards
 * in grid, recording every card in cards by id. Each filter dialog writes one selection field,
 * resets paging, focus and cachedFilterKey, then calls render(true). Film warming runs on the
 * single filters thread and keeps its result only while catalogRevision still matches and the
 * screen is open.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryScreen {
    /**
     * Values offered by the series platform dialog; the chosen entry is stored in platformMode.
     */
    private static final String[] SERIES_PLATFORMS;

    private final Activity activity;
    private final LinearLayout grid;
    private final LibraryState state = new LibraryState();
    private final SeriesFollowStore follows;
    private final Actions actions;
    private final Button seriesPlatformButton;
    private final Button seriesYearButton;
    private final Button movieGenreButton;
    private final Button moviePlatformButton;
    private final Button movieYearButton;
    /**
     * Written by the filters worker thread and read elsewhere, so the field is volatile and the
     * worker's new list reference becomes visible to other threads.
     */
    private volatile ArrayList<JSONObject> defaultFilms;
    /**
     * Replaced as a whole list by prepareFilmRails rather than changed in place, and the same
     * holds for recentFilms.
     */
    private volatile ArrayList<JSONObject> film2026 = new ArrayList<>();
    private volatile ArrayList<JSONObject> recentFilms = new ArrayList<>();
    private String listSection = "Devam et";
    /**
     * Filter selections start at "Tümü", which is also the first value in the genre, platform and
     * year dialogs, so a fresh screen has that entry ticked.
     */
    private String movieGenre = "Tümü";
    private String moviePlatform = "Tümü";
    private String movieYear = "Tümü";
    private String platformMode = "Tümü";
    private String seriesYear = "Tümü";
    /**
     * Card view for each catalog id, filled by addFilmRail; when two cards share an id, the later
     * one replaces the earlier.
     */
    private final HashMap<String, View> cards = new HashMap<>();
    private JSONArray catalog = new JSONArray();
    /**
     * One worker thread with an unbounded queue, so warm jobs run one at a time in the order they
     * were submitted.
     */
    private final ThreadPoolExecutor filters = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final Map<String, String> normalizedTitles = new ConcurrentHashMap<>();
    /**
     * Stays -1 until a warm finishes, then holds the catalogRevision that defaultFilms was built
     * from.
     */
    private volatile int defaultFilmsRevision = -1;
    /**
     * Every dialog choice clears this, so the next render cannot reuse results filtered under the
     * old selections.
     */
    private String cachedFilterKey = "";
    private int catalogRevision = 0;
    private boolean closed = false;

    /**
     * Picks each film's recency stamp from firstSeenAt, then publishedAtMs, then uploadedAt,
     * because optLong gives 0 for a missing key. A film with no positive stamp is left out of the
     * recent rail. Stamps and lowercased titles are computed once, so the comparators only do
     * lookups. IdentityHashMap keys on the object itself, so two rows with equal content still get
     * separate entries.
     */
    private void prepareFilmRails(ArrayList<JSONObject> films, int currentYear) {
        ArrayList<JSONObject> byYear = new ArrayList<>();
        ArrayList<JSONObject> recent = new ArrayList<>();
        IdentityHashMap<JSONObject, Long> seen = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, String> titles = new IdentityHashMap<>();
        for (JSONObject item : films) {
            if (MovieFilters.yearValue(item.optString("year")) == currentYear) byYear.add(item);
            long stamp = item.optLong("firstSeenAt");
            if (stamp <= 0L) stamp = item.optLong("publishedAtMs");
            if (stamp <= 0L) stamp = item.optLong("uploadedAt");
            if (stamp > 0L) {
                seen.put(item, stamp);
                recent.add(item);
            }
            titles.put(item, item.optString("title").toLowerCase(Locale.ROOT));
        }
        // Current-year films are ordered by newest publishedAtMs first, then by title ascending;
        // for example 500 comes before 300, and with equal stamps "alpha" comes before "beta".
        Collections.sort(byYear, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                long leftPublished = left.optLong("publishedAtMs");
                long rightPublished = right.optLong("publishedAtMs");
                if (leftPublished != rightPublished) return leftPublished > rightPublished ? -1 : 1;
                return titles.get(left).compareTo(titles.get(right));
            }
        });
        // Recent films are ordered by their chosen stamp, newest first, with the lowercased title
        // breaking ties.
        Collections.sort(recent, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                long leftSeen = seen.get(left);
                long rightSeen = seen.get(right);
                if (leftSeen != rightSeen) return leftSeen > rightSeen ? -1 : 1;
                return titles.get(left).compareTo(titles.get(right));
            }
        });
        // Ids are taken from the whole current-year list before it is cut to 12. A current-year
        // film is therefore never shown in the recent rail, even when it falls past the twelfth
        // place of its own rail.
        HashSet<String> ids = new HashSet<>();
        for (JSONObject item : byYear) ids.add(item.optString("id"));
        ArrayList<JSONObject> recentOnly = new ArrayList<>();
        for (JSONObject item : recent) if (!ids.contains(item.optString("id"))) recentOnly.add(item);
        // Each rail is capped at 12 items, and the subList is copied into a new ArrayList so the
        // stored list does not depend on the working list.
        film2026 = new ArrayList<>(byYear.subList(0, Math.min(12, byYear.size())));
        recentFilms = new ArrayList<>(recentOnly.subList(0, Math.min(12, recentOnly.size())));
    }

    /**
     * Adds nothing when films is empty; otherwise it adds a header and then one horizontal row.
     * Every card added is appended to firstCards, so when callers share that list across rails,
     * only the very first card overall gets the "first-card" tag, and only when collectCards is
     * true.
     */
    private void addFilmRail(String title, ArrayList<JSONObject> films, int limit, int cardWidth, int cardHeight, ArrayList<View> firstCards, boolean collectCards) {
        if (films.isEmpty()) return;
        grid.addView(sectionHeader(title), headerParams());

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        // -1 and -2 match the values of ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT.
        grid.addView(row, margin(-1, -2, 0, 14));
        int safeCount = Math.min(limit, films.size());
        for (int index = 0; index < safeCount; index++) {
            JSONObject item = films.get(index);
            View card = card(item, cardWidth, cardHeight);
            if (collectCards && firstCards.isEmpty()) {
                card.setTag("first-card");
            }
            // Zero width with weight 1 makes the cards split the row width equally, whatever their
            // content.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
            );
            params.setMargins(dp(5), 0, dp(5), 0);
            row.addView(card, params);
            firstCards.add(card);
            cards.put(item.optString("id"), card);
        }
    }

    // maximumDate is yyyymmdd; only its year part limits the films
    private static ArrayList<JSONObject> filmRows(JSONArray source, int maximumDate) {
        // Rows that are not JSON objects are skipped. For example, a maximumDate of 20250314
        // divided by 10000 gives 2025, so films of any year up to 2025 are kept before duplicates
        // are removed.
        ArrayList<JSONObject> films = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null
                    && "Film".equals(item.optString("category"))
                    && MovieFilters.yearValue(item.optString("year")) <= maximumDate / 10000) {
                films.add(item);
            }
        }
        return distinctFilms(films);
    }

    /**
     * The first row for each title and year key wins, and the LinkedHashMap keeps the original
     * order of those first rows.
     */
    private static ArrayList<JSONObject> distinctFilms(ArrayList<JSONObject> source) {
        LinkedHashMap<String, JSONObject> ordered = new LinkedHashMap<>();
        for (JSONObject item : source) {
            String key = FilmIdentity.key(item.optString("title"), item.optString("year"));
            if (!ordered.containsKey(key)) ordered.put(key, item);
        }
        return new ArrayList<>(ordered.values());
    }

    /**
     * Sorts by year, newest first, then by publishedAtMs, newest first, then by lowercased title
     * ascending. For example, with left 2024 and right 2021, rightYear - leftYear gives -3, so the
     * 2024 film comes first. Keys are computed once per item before sorting.
     */
    private static void sortFilms(ArrayList<JSONObject> films) {
        IdentityHashMap<JSONObject, Integer> years = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, Long> dates = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, String> titles = new IdentityHashMap<>();
        for (JSONObject item : films) {
            years.put(item, MovieFilters.yearValue(item.optString("year")));
            dates.put(item, item.optLong("publishedAtMs"));
            titles.put(item, item.optString("title").toLowerCase(Locale.ROOT));
        }
        Collections.sort(films, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                int leftYear = years.get(left);
                int rightYear = years.get(right);
                if (leftYear != rightYear) return rightYear - leftYear;
                long leftDate = dates.get(left);
                long rightDate = dates.get(right);
                if (leftDate > rightDate) return -1;
                if (leftDate < rightDate) return 1;
                return titles.get(left).compareTo(titles.get(right));
            }
        });
    }

    // Groups: 0 = current year, 1 = other known years (newest first), 2 = unknown year
    private static void sortSeries(ArrayList<JSONObject> series, int currentYear) {
        // Each item's sort keys are computed once here, so the comparator only looks them up.
        IdentityHashMap<JSONObject, Integer> years = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, Integer> yearGroups = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, Integer> episodeNumbers = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, Long> episodeDates = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, Long> addedTimes = new IdentityHashMap<>();
        IdentityHashMap<JSONObject, String> ids = new IdentityHashMap<>();
        for (JSONObject item : series) {
            int year = MovieFilters.yearValue(item.optString("year"));
            years.put(item, year);
            // A year later than currentYear also falls into group 1, and a year of zero or below
            // goes into group 2.
            yearGroups.put(item, year == currentYear ? 0 : year > 0 ? 1 : 2);
            episodeDates.put(item, item.optLong("publishedAtMs"));
            addedTimes.put(item, item.optLong("firstSeenAt"));
            // Season and episode are packed into one number; for example, season 2 episode 5 gives
            // 2005, which sorts ahead of season 1 episode 12, which gives 1012.
            episodeNumbers.put(item, item.optInt("season") * 1000 + item.optInt("episode"));
            ids.put(item, item.optString("id"));
        }
        Collections.sort(series, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                int leftGroup = yearGroups.get(left);
                int rightGroup = yearGroups.get(right);
                if (leftGroup != rightGroup) return leftGroup - rightGroup;
                // Year ordering applies only in group 1, because group 0 items all share
                // currentYear and group 2 has no usable year.
                if (leftGroup == 1) {
                    int yearDirection = years.get(right) - years.get(left);
                    if (yearDirection != 0) return yearDirection;
                }
                // In every group a newer publishedAtMs comes first. Only in group 2 does
                // firstSeenAt break ties next; for example, with both dates 0, an item with
                // firstSeenAt 900 comes before one with 700. After that the higher episode number
                // comes first, then the id in ascending order.
                long leftEpisode = episodeDates.get(left);
                long rightEpisode = episodeDates.get(right);
                if (leftEpisode != rightEpisode) return leftEpisode > rightEpisode ? -1 : 1;
                if (leftGroup == 2) {
                    long leftAdded = addedTimes.get(left);
                    long rightAdded = addedTimes.get(right);
                    if (leftAdded != rightAdded) return leftAdded > rightAdded ? -1 : 1;
                }
                int episodeDirection = episodeNumbers.get(right) - episodeNumbers.get(left);
                if (episodeDirection != 0) return episodeDirection;
                return ids.get(left).compareTo(ids.get(right));
            }
        });
    }

    public void prewarmFilms() {
        // Does nothing without a catalog or below Lollipop; otherwise it queues a warm tagged with
        // the current revision.
        if (catalog == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        warmDefaultFilms(catalog, catalogRevision);
    }

    public int freshFollowCount() {
        // Counts against whatever catalog is loaded at the time of the call.
        return follows.freshCount(catalog);
    }

    public void openList() {
        // The section is set both here and in state before rendering, so the two agree on "Takip".
        listSection = "Takip";
        state.select("Takip");
        render(true);
    }

    /**
     * Returns no suggestions when the normalized query has fewer than two characters. The catalog
     * is scanned in order and the scan stops at five titles. Duplicates are removed by the raw
     * title, so titles that differ only after normalizing can both appear. The array is read into
     * a local once, so a catalog swapped during the loop is not seen.
     */
    private List<String> searchSuggestions(String query) {
        ArrayList<String> result = new ArrayList<>();
        String normalized = LibraryState.normalize(query == null ? "" : query);
        if (normalized.length() < 2) return result;
        HashSet<String> seen = new HashSet<>();
        JSONArray source = catalog;
        for (int i = 0; source != null && i < source.length() && result.size() < 5; i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("title");
            if (title.length() == 0 || !LibraryState.normalize(title).contains(normalized)) continue;
            if (seen.add(title)) result.add(title);
        }
        return result;
    }

    private void warmDefaultFilms(JSONArray sourceCatalog, int revision) {
        filters.execute(new Runnable() {
            @Override public void run() {
                // Today's date is built as yyyymmdd in the Europe/Istanbul zone; Calendar.MONTH
                // counts from zero, hence the +1. For example, 14 March 2025 gives 2025*10000 +
                // 3*100 + 14 = 20250314.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul"));
                int today = calendar.get(Calendar.YEAR) * 10000
                        + (calendar.get(Calendar.MONTH) + 1) * 100
                        + calendar.get(Calendar.DAY_OF_MONTH);
                ArrayList<JSONObject> films = filmRows(sourceCatalog, today);
                sortFilms(films);
                // Drop the result if the catalog changed or the screen closed meanwhile
                if (catalogRevision == revision && !closed) {
                    // The list is stored before the revision; both fields are volatile, so a
                    // reader that sees the new revision also sees the matching list.
                    defaultFilms = films;
                    defaultFilmsRevision = revision;
                    Log.i("MaraLibrary", "staged film cache warmed items=" + films.size());
                }
            }
        });
    }

    private void seriesPlatformDialog() {
        // Labels are built at the same positions as values, so the chosen index maps straight back
        // to a value; the current value gets a check-mark prefix.
        final String[] values = SERIES_PLATFORMS;
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) labels[index] = (values[index].equals(platformMode) ? "✓  " : "") + values[index];
        ChoiceDialog.show(activity, "Yabancı dizi platformu", "Platform / ilk yayıncı · TVmaze", labels, new ChoiceDialog.Selected() {
            @Override public void choose(int choice) {
                // The new selection is applied, paging and focus are reset and the filter cache is
                // cleared before render, and focus returns to the platform button only after the
                // render.
                actions.navigate();
                platformMode = values[choice];
                state.page = 0;
                state.focusedId = "";
                cachedFilterKey = "";
                render(true);
                seriesPlatformButton.requestFocus();
            }
        });
    }

    /**
     * Year choices come only from series rows outside the "Yerli Diziler" collection, with years
     * from 1900 to the current year. The reverse-ordered TreeSet removes duplicate years and lists
     * the newest first, after the fixed "Tümü" entry.
     */
    private void seriesYearDialog() {
        ArrayList<String> values = new ArrayList<>();
        values.add("Tümü");
        int currentYear = Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul"))
                .get(Calendar.YEAR);
        TreeSet<Integer> years = new TreeSet<>(Collections.<Integer>reverseOrder());
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            if (item == null || !"Dizi".equals(item.optString("category"))) continue;
            if ("Yerli Diziler".equals(item.optString("collection"))) continue;
            int year = MovieFilters.yearValue(item.optString("year"));
            if (year >= 1900 && year <= currentYear) years.add(year);
        }
        for (Integer year : years) values.add(String.valueOf(year));
        String[] labels = new String[values.size()];
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            // Only the "Tümü" entry gets a descriptive label, which includes the current year;
            // every year entry shows the year itself.
            labels[index] = (value.equals(seriesYear) ? "✓  " : "")
                    + (value.equals("Tümü") ? "Tüm yıllar · " + currentYear + " önce" : value);
        }
        ChoiceDialog.show(activity, "Dizi yılını seç", "Yeni diziler önce listelenir", labels, new ChoiceDialog.Selected() {
            @Override public void choose(int choice) {
                actions.navigate();
                seriesYear = values.get(choice);
                state.page = 0;
                state.focusedId = "";
                cachedFilterKey = "";
                render(true);
                seriesYearButton.requestFocus();
            }
        });
    }

    /**
     * A single dialog serves both genre and platform: the flag chooses the value list, which field
     * is ticked and written, the titles, and which button gets focus back.
     */
    private void movieFilterDialog(final boolean genre) {
        final String[] values = genre
                ? new String[] {"Tümü", "Aksiyon", "Komedi", "Dram", "Gerilim", "Bilim kurgu", "Korku", "Animasyon", "Aile", "Belgesel", "Suç", "Macera", "Romantik", "Fantastik", "Savaş", "Tarih"}
                : new String[] {"Tümü", "Netflix", "Prime Video", "Disney+", "Apple TV+", "HBO / Max", "Paramount+", "Hulu", "Peacock", "Diğer / bilgisi yok"};
        String[] labels = new String[values.length];
        String selected = genre ? movieGenre : moviePlatform;
        for (int index = 0; index < values.length; index++) labels[index] = (values[index].equals(selected) ? "✓  " : "") + values[index];
        ChoiceDialog.show(activity, genre ? "Film türünü seç" : "Platformu seç",
                genre ? "Tür ve platform birlikte uygulanır" : "Wikidata · Platform / dağıtım bilgisi", labels, new ChoiceDialog.Selected() {
                    @Override public void choose(int choice) {
                        actions.navigate();
                        if (genre) movieGenre = values[choice]; else moviePlatform = values[choice];
                        state.page = 0;
                        state.focusedId = "";
                        cachedFilterKey = "";
                        render(true);
                        (genre ? movieGenreButton : moviePlatformButton).requestFocus();
                    }
                });
    }

    /**
     * Works like the series year dialog but reads film rows and excludes no collection; years
     * outside 1900 to the current year are dropped.
     */
    private void movieYearDialog() {
        ArrayList<String> values = new ArrayList<>();
        values.add("Tümü");
        int currentYear = Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")).get(Calendar.YEAR);
        TreeSet<Integer> years = new TreeSet<>(Collections.<Integer>reverseOrder());
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            if (item == null || !"Film".equals(item.optString("category"))) continue;
            int year = MovieFilters.yearValue(item.optString("year"));
            if (year >= 1900 && year <= currentYear) years.add(year);
        }
        for (Integer year : years) values.add(String.valueOf(year));
        String[] labels = new String[values.size()];
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            labels[index] = (value.equals(movieYear) ? "✓  " : "")
                    + (value.equals("Tümü") ? "Tüm yıllar · en yeni önce" : value);
        }
        ChoiceDialog.show(activity, "Film yılını seç", "Yalnız yayımlanmış yıllar gösterilir", labels, new ChoiceDialog.Selected() {
            @Override public void choose(int choice) {
                actions.navigate();
                movieYear = values.get(choice);
                state.page = 0;
                state.focusedId = "";
                cachedFilterKey = "";
                render(true);
                movieYearButton.requestFocus();
            }
        });
    }

    /**
     * Memoizes normalized titles and clears the whole map once it holds more than 6000 entries, so
     * it never grows much past that bound. It is a ConcurrentHashMap, so it can be used from the
     * worker thread and the UI thread.
     */
    private String normalizedTitle(String title) {
        String value = normalizedTitles.get(title);
        if (value == null) {
            if (normalizedTitles.size() > 6000) normalizedTitles.clear();
            value = LibraryState.normalize(title);
            normalizedTitles.put(title, value);
        }
        return value;
    }

}
