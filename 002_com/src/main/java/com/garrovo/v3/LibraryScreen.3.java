/*
 * Holds the library screen's data (catalog JSON, favorites, watchlist, watch-history rows and
 * recent live channels) and derives per-section item lists through a per-revision category index
 * and a small result cache. Every change to catalog, favorites, watchlist or history bumps
 * catalogRevision and clears the caches, so readers never mix old and new data. suspend() and
 * resume() snapshot the list state, focused item and scroll position; resume re-renders only when
 * that snapshot changed, and restoreFocus later puts focus and scroll back. A header clock is kept
 * in step with the server's Date header, and search results can be narrowed by type and year
 * through choice dialogs.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryScreen {
    private static final boolean LITE;

    private final LibraryState state = new LibraryState();
    private final Actions actions;
    private final Activity activity;
    private String server;
    private String deviceKey;
    private final PosterLoader posterLoader;
    private final LinearLayout root;
    private final TextView status;
    private Button profileButton;
    private TextView clock;
    private final ScrollView scroll;
    private final ListView liveList;
    /**
     * Snapshot of favorites, history ids and watchlist built by suspend(); resume() rebuilds the
     * same string and re-renders only if the two differ.
     */
    private volatile String suspendState = "";
    private volatile Set<String> watchlist = new HashSet<>();
    /**
     * Milliseconds added to device time for the clock; stays 0 until syncClock succeeds, and a
     * failed sync also sets it to 0.
     */
    private long clockOffset = 0;
    /**
     * Live channel ids, most recent first, never more than 12.
     */
    private final ArrayList<String> liveRecent = new ArrayList<>();
    private ArrayList<JSONObject> liveItems = new ArrayList<>();
    /**
     * First visible live-list position and that row's pixel top, saved by remember() for the live
     * section.
     */
    private int liveFirst = 0, liveTop = 0;
    private String searchType = "Tümü", searchYear = "Tümü";
    /**
     * History rows from WatchHistory keyed by their "id", rebuilt whole by refreshHistory().
     */
    private final HashMap<String, JSONObject> resumeRows = new HashMap<>();
    private final LinkedHashMap<String, Button> navigation = new LinkedHashMap<>();
    /**
     * Rendered item views keyed by item id; restore() treats an empty map as nothing drawn yet and
     * only sets restoreRequested.
     */
    private final HashMap<String, View> cards = new HashMap<>();
    private JSONArray catalog = new JSONArray();
    private Set<String> favorites = new HashSet<>();
    private final Handler ui = new Handler();
    /**
     * One worker thread with an unbounded queue, so filter jobs run one at a time in submission
     * order; suspend() drops any still queued.
     */
    private final ThreadPoolExecutor filters = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    // Access-ordered cache that keeps only the 12 most recently used filter results
    private final LinkedHashMap<String, ArrayList<JSONObject>> filterCache = new LinkedHashMap<String, ArrayList<JSONObject>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ArrayList<JSONObject>> eldest) {
            // Access order plus this check means a 13th put evicts the entry read or written
            // longest ago.
            return size() > 12;
        }
    };
    private final HashMap<String, ArrayList<JSONObject>> sectionIndex = new HashMap<>();
    /**
     * Revision the index was built for; -1 forces a rebuild on the next indexedSection call.
     */
    private int sectionIndexRevision = -1;
    private volatile ArrayList<JSONObject> defaultFilms;
    /**
     * Paired with defaultFilms; clearFilterCache resets them together to null and -1.
     */
    private volatile int defaultFilmsRevision = -1;
    private String cachedFilterKey = "";
    /**
     * Key that ties the index and caches to the current data; incremented by updateCatalog and
     * refreshHistory.
     */
    private int catalogRevision = 0;
    private boolean suspended = false, restoreRequested = false, focusFirstRequested = false;
    private boolean returnFocusPending = false;
    /**
     * The return* fields are captured in suspend() and consumed once by restoreFocus, which clears
     * returnFocusPending.
     */
    private String returnFocusedId = "";
    private int returnScrollY = 0;
    private int returnLiveSelectionTop = 0;
    private boolean closed = false, loading = false;
    /**
     * Incremented on suspend; posted callbacks compare the value they captured against it and do
     * nothing if it has moved on.
     */
    private volatile int generation = 0;
    private int scrollY = 0;

    private int BG = Color.rgb(9, 14, 25);
    private int PANEL = Color.rgb(17, 25, 40);
    private int CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249);
    private int MUTED = Color.rgb(145, 161, 184);
    private int MINT = Color.rgb(70, 222, 197);

    /**
     * View ids are handed out sequentially above this value, so the first id() call yields 1001.
     */
    private int lastId = 1000;

    public void setLoading(boolean visible) { loading = visible; }

    private int id(View view) { int next = lastId + 1; lastId = next; view.setId(next); return next; }
    /**
     * Rounds to the nearest pixel: at density 1.5, dp(1) is (int)(1.5 + .5) = 2 and dp(14) is 21.
     */
    private int dp(int value) { return (int)(activity.getResources().getDisplayMetrics().density * value + .5f); }
    private TextView label(String text, int size, int color) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); return view; }
    private GradientDrawable shape(int fill, int stroke, int radius) { GradientDrawable value = new GradientDrawable(); value.setColor(fill); value.setCornerRadius(dp(radius)); value.setStroke(dp(1), stroke); return value; }
    private Drawable neon() { GradientDrawable value = new GradientDrawable(); value.setColor(Color.rgb(20,46,50)); value.setCornerRadius(dp(10)); value.setStroke(dp(2), MINT); return value; }

    private Button action(String text, final Runnable click) {
        final Button button = new Button(activity); id(button); button.setAllCaps(false); button.setText(text); button.setTextSize(14); button.setTextColor(TEXT); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(14), dp(10), dp(14), dp(10)); button.setFocusable(true);
        button.setBackgroundDrawable(shape(CARD, Color.rgb(42,56,76), 10));
        // The focused button gets a MINT fill with BG text; losing focus restores the CARD look.
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean hasFocus) { button.setTextColor(hasFocus ? BG : TEXT); button.setBackgroundDrawable(shape(hasFocus ? MINT : CARD, hasFocus ? MINT : Color.rgb(42,56,76), 10)); } });
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { click.run(); } });
        return button;
    }

    private LinearLayout vertical() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout.LayoutParams margin(int width, int height, int right, int bottom) { LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(width, height); value.setMargins(0,0,dp(right),dp(bottom)); return value; }
    /**
     * Turkish locale grouping, so 12345 is formatted as "12.345".
     */
    private String number(int value) { return String.format(new Locale("tr"), "%,d", value); }
    /**
     * Focus wins over selection: a focused tab is painted MINT even when it is also the selected
     * section.
     */
    private void paintTab(Button button, String section, boolean focused) { boolean selected = state.section.equals(section); button.setTextColor(focused ? BG : selected ? MINT : TEXT); button.setTypeface(Typeface.DEFAULT, selected || focused ? Typeface.BOLD : Typeface.NORMAL); button.setBackgroundDrawable(shape(focused ? MINT : selected ? Color.rgb(34,72,70) : CARD, focused || selected ? MINT : Color.rgb(42,56,76), 10)); }

    private boolean isListSection(String value) {
        return value.equals("Devam et") || value.equals("Favoriler") || value.equals("Sonra izle") || value.equals("Takip");
    }

    private void paintNav(Button button, String tab, boolean focused) {
        // The "Listem" tab stands for all list sections
        boolean selected = tab.equals("Listem") ? isListSection(state.section) : state.section.equals(tab);
        // No tab shows as selected while a search query is active.
        selected = selected && state.query.length()==0;
        button.setTextColor(focused ? BG : selected ? MINT : MUTED);
        button.setTypeface(Typeface.DEFAULT, selected || focused ? Typeface.BOLD : Typeface.NORMAL);
        button.setBackgroundDrawable(shape(focused ? MINT : selected ? Color.rgb(24,58,59) : PANEL, focused ? MINT : selected ? Color.rgb(43,101,96) : PANEL, 10));
    }

    private void updateClock() {
        if (clock == null) return;
        // The zone is fixed to Europe/Istanbul whatever the device zone is, and the server-derived
        // offset is added before formatting.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        clock.setText(formatter.format(new Date(System.currentTimeMillis() + clockOffset)));
    }

    // Derives the clock offset from the server's Date header
    private void syncClock() { final String url = server + "/api/healthz"; new Thread(new Runnable() { public void run() { long next = 0; try { HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(); connection.setConnectTimeout(6000); connection.setReadTimeout(6000); connection.setRequestMethod("HEAD"); connection.connect(); long server = connection.getHeaderFieldDate("Date", 0); if (server > 0) next = server - System.currentTimeMillis(); connection.disconnect(); } catch (Exception ignored) {} final long value = next; ui.post(new Runnable() { public void run() { clockOffset = value; updateClock(); } }); } }).start(); }

    /**
     * A color string that Color.parseColor rejects is ignored, leaving the previous text color.
     */
    public void updateProfileLabel() { if (profileButton != null) { profileButton.setText(new ProfileStore(activity).name()); try { profileButton.setTextColor(Color.parseColor(new ProfileStore(activity).color())); } catch (Exception ignored) {} } }

    /**
     * Rebuilds resumeRows from WatchHistory and invalidates the caches; while suspended it skips
     * rendering, and because the history ids are part of the suspend snapshot, resume() will see
     * the change and render then.
     */
    public void refreshHistory() { resumeRows.clear(); JSONArray rows = new WatchHistory(activity).list(); for (int i=0;i<rows.length();i++) { JSONObject item = rows.optJSONObject(i); resumeRows.put(item.optString("id"), item); } catalogRevision++; clearFilterCache(); if (!suspended) render(false); }

    public void configure(String server, String deviceKey) { posterLoader.configure(server, deviceKey); this.server = server; this.deviceKey = deviceKey; }
    /**
     * remember() runs first so scrollY holds the live position before it is copied into
     * returnScrollY.
     */
    public void suspend() {
        if (suspended) return;
        remember();
        returnFocusedId = state.focusedId;
        returnScrollY = scrollY;
        returnLiveSelectionTop = 0;
        if (state.section.equals("Canlı TV")) {
            // Finds the focused channel's row among the visible children; if it has scrolled off
            // screen getChildAt returns null and the top stays 0.
            for (int index = 0; index < liveItems.size(); index++) {
                if (liveItems.get(index).optString("id").equals(returnFocusedId)) {
                    View row = liveList.getChildAt(index - liveList.getFirstVisiblePosition());
                    if (row != null) returnLiveSelectionTop = row.getTop();
                    break;
                }
            }
        }
        // Bumping generation makes pending restoreFocus posts no-ops, and queued filter jobs are
        // discarded before posters are suspended.
        returnFocusPending = true; focusFirstRequested = false; suspended = true; generation++; filters.getQueue().clear(); posterLoader.suspend();
        // TreeSet sorts each set, so the same members always give the same string: {b,a} and {a,b}
        // both yield "[a, b]".
        suspendState = new TreeSet<String>(favorites).toString() + "|"
            + new TreeSet<String>(resumeRows.keySet()).toString() + "|"
            + new TreeSet<String>(watchlist).toString();
    }
    /**
     * When a return target is pending, the saved id and scroll are reinstated and restoreRequested
     * is set for the next focus restore.
     */
    public void resume() {
        if (!suspended) return; suspended = false;
        if (returnFocusPending) { state.focusedId = returnFocusedId; scrollY = returnScrollY; restoreRequested = true; }
        posterLoader.resume();
        String currentState = new TreeSet<String>(favorites).toString() + "|"
            + new TreeSet<String>(resumeRows.keySet()).toString() + "|"
            + new TreeSet<String>(watchlist).toString();
        if (!suspendState.equals(currentState)) render(false);
    }
    /**
     * resume() may render; restore() then applies focus at once if cards exist, or leaves
     * restoreRequested set.
     */
    public void returnToCategory() { resume(); restore(); Log.i("MaraNavigation", "return category="+state.section+" page="+state.page); }

    public ArrayList<JSONObject> liveChannels() {
        // Returns a copy, and an empty list unless the live section is showing.
        if (state.section.equals("Canlı TV")) return new ArrayList<>(liveItems);
        return new ArrayList<>();
    }

    /**
     * Moves the id to the front and trims to 12: recording b over [a, b, c] gives [b, a, c], saved
     * as "b,a,c," with a trailing comma.
     */
    public void recordLive(JSONObject item) {
        if (!item.optString("category").equals("Canlı TV")) return;
        String id = item.optString("id");
        liveRecent.remove(id); liveRecent.add(0, id);
        while (liveRecent.size() > 12) liveRecent.remove(liveRecent.size() - 1);
        StringBuilder joined = new StringBuilder();
        for (String value : liveRecent) joined.append(value).append(',');
        activity.getSharedPreferences("mara_live", android.content.Context.MODE_PRIVATE).edit().putString("recent", joined.toString()).apply();
        // Also retargets focus, and the pending return target, so returning lands on the channel
        // just played.
        if (state.section.equals("Canlı TV")) { state.focusedId = id; if (returnFocusPending) returnFocusedId = id; }
    }

    public View view() { return root; }
    public TextView status() { return status; }

    public void show(JSONArray items, String favoriteValues, String watchlistValues) {
        // Renders only when updateCatalog reports a change.
        if (updateCatalog(items, favoriteValues, watchlistValues)) render(false);
    }

    public void stage(JSONArray items, String favoriteValues, String watchlistValues) {
        if (updateCatalog(items, favoriteValues, watchlistValues)) {
            Log.i("MaraLibrary", "catalog staged items="+catalog.length());
            // On API 21 and above the default film list is prepared for the new revision;
            // rendering is skipped while suspended or closed.
            if (Build.VERSION.SDK_INT >= 21) warmDefaultFilms(catalog, catalogRevision);
            if (!suspended && !closed) render(false);
        }
    }
    /**
     * Splits on commas; unlike updateCatalog it leaves catalogRevision and the caches as they are.
     */
    public void setWatchlist(String value) { watchlist = new HashSet<>(Arrays.asList(value.split(","))); }

    /**
     * Returns false when nothing changed, where the catalog is compared by instance identity and
     * favorites and watchlist by set equality; a null items argument becomes a fresh empty array,
     * which always counts as a change.
     */
    private boolean updateCatalog(JSONArray items, String favoriteValues, String watchlistValues) {
        JSONArray nextCatalog = items == null ? new JSONArray() : items;
        Set<String> nextFavorites = new HashSet<>(Arrays.asList(favoriteValues.split(",")));
        Set<String> nextWatchlist = new HashSet<>(Arrays.asList(watchlistValues.split(",")));
        if (nextCatalog == catalog && nextFavorites.equals(favorites) && nextWatchlist.equals(watchlist)) return false;
        // Digital platforms are recomputed only for a new catalog instance and not when LITE is
        // set.
        if (nextCatalog != catalog && !LITE) updateDigitalPlatforms(nextCatalog);
        catalog = nextCatalog;
        favorites = nextFavorites;
        watchlist = nextWatchlist;
        catalogRevision++;
        clearFilterCache();
        return true;
    }

    private void clearFilterCache() {
        // Each cache is cleared under its own lock, matching the locks taken by cached(), cache()
        // and indexedSection().
        synchronized (filterCache) { filterCache.clear(); }
        synchronized (sectionIndex) { sectionIndex.clear(); sectionIndexRevision = -1; }
        defaultFilms = null; defaultFilmsRevision = -1;
    }

    // Groups the catalog by category once per revision; "Takip" reads the series bucket
    private ArrayList<JSONObject> indexedSection(JSONArray source, int revision, String value) {
        // The lock is held through a rebuild, so a concurrent reader waits and then uses the
        // finished index.
        synchronized (sectionIndex) {
            if (sectionIndexRevision != revision) {
                sectionIndex.clear();
                for (int index = 0; index < source.length(); index++) {
                    JSONObject item = source.optJSONObject(index); if (item == null) continue;
                    String category = item.optString("category");
                    ArrayList<JSONObject> bucket = sectionIndex.get(category);
                    if (bucket == null) { bucket = new ArrayList<>(); sectionIndex.put(category, bucket); }
                    bucket.add(item);
                    // An item whose collection is "Yerli Diziler" but whose category differs is
                    // placed in both its category bucket and the "Yerli Diziler" bucket.
                    if (item.optString("collection").equals("Yerli Diziler") && !category.equals("Yerli Diziler")) {
                        ArrayList<JSONObject> local = sectionIndex.get("Yerli Diziler");
                        if (local == null) { local = new ArrayList<>(); sectionIndex.put("Yerli Diziler", local); }
                        local.add(item);
                    }
                }
                sectionIndexRevision = revision;
            }
            String key = value.equals("Takip") ? "Dizi" : value;
            ArrayList<JSONObject> bucket = sectionIndex.get(key);
            if (bucket == null) return new ArrayList<>();
            // Dizi and Takip build a new list without "Yerli Diziler" collection items: a Dizi
            // bucket of 3 with one such item yields 2.
            if (value.equals("Dizi") || value.equals("Takip")) {
                ArrayList<JSONObject> allowed = new ArrayList<>(bucket.size());
                for (JSONObject item : bucket) if (!item.optString("collection").equals("Yerli Diziler")) allowed.add(item);
                return allowed;
            }
            // Other sections get the shared bucket itself, so callers must not modify it.
            return bucket;
        }
    }

    /**
     * Returns null when the key is absent; a hit also marks the entry most recently used.
     */
    private ArrayList<JSONObject> cached(String key) { synchronized (filterCache) { return filterCache.get(key); } }
    private void cache(String key, ArrayList<JSONObject> value) { synchronized (filterCache) { filterCache.put(key, value); } }

    public void remember() {
        // For the visible live list only the list position is saved and scrollY is left untouched.
        if (state.section.equals("Canlı TV") && liveList.getVisibility() == View.VISIBLE) {
            liveFirst = liveList.getFirstVisiblePosition();
            View first = liveList.getChildAt(0);
            liveTop = first == null ? 0 : first.getTop();
            return;
        }
        scrollY = scroll.getScrollY();
    }
    public void restore() {
        restoreRequested = true;
        if (!cards.isEmpty()) restoreFocus();
    }

    private void restoreFocus() {
        restoreRequested = false;
        if (state.section.equals("Canlı TV")) { restoreLive(); return; }
        // A pending return target from suspend() takes priority over the current focused id.
        String targetId = returnFocusPending ? returnFocusedId : state.focusedId;
        final int offset = returnFocusPending ? returnScrollY : scrollY;
        View saved = cards.get(targetId);
        if (saved != null) {
            state.focusedId = targetId;
            saved.requestFocusFromTouch();
            // Focusing can scroll the view, so the saved offset is applied after it, and again on
            // the next loop pass unless a suspend has changed generation in between.
            scroll.scrollTo(0, offset);
            scrollY = offset;
            returnFocusPending = false;
            final int frame = generation, remembered = offset;
            ui.post(new Runnable() { public void run() { if (!suspended && frame == generation) { scroll.scrollTo(0, remembered); scrollY = remembered; } } });
            Log.i("MaraNavigation", "focus restored section="+state.section+" id="+targetId+" scroll="+offset);
        }
        else {
            // With no matching card, focusFirst runs only when there was a target id; an empty id
            // leaves focus alone.
            returnFocusPending = false;
            if (targetId.length()>0) focusFirst();
        }
    }

    boolean isDiscoveryHome() {
        return state.section.equals("Tümü") && state.query.length() == 0;
    }

    void goDiscovery() {
        // The query is cleared before selecting, so the discovery tab paints as selected in
        // render.
        state.query = "";
        state.select("Tümü");
        render(true);
        Button discovery = navigation.get("Tümü");
        if (discovery != null) discovery.requestFocus();
    }

    /**
     * Three stages: an active search is cleared and focus moves to the section tab; otherwise
     * focus moves from content to the tab; with the tab already focused it returns false so the
     * caller handles Back.
     */
    public boolean back() {
        if (state.query.length() > 0) {
            actions.navigate();
            state.clearSearch();
            scrollY = 0;
            render(true);
            navigation.get(state.section).requestFocus();
            return true;
        }
        Button active = navigation.get(state.section);
        if (active != null && !active.hasFocus()) {
            remember();
            active.requestFocus();
            return true;
        }
        return false;
    }

    private void searchTypeDialog() {
        final String[] stored = new String[]{"Tümü","Film","Dizi"};
        String[] labels = new String[stored.length];
        // The current choice is marked with a check-mark prefix.
        for (int i=0;i<stored.length;i++) labels[i] = (searchType.equals(stored[i])?"✓  ":"") + stored[i];
        ChoiceDialog.show(activity, "İçerik türü", "Arama sonuçlarını türe göre daralt", labels, new ChoiceDialog.Selected() {
            // Choosing resets page, focus and cachedFilterKey so results are recomputed from the
            // first page.
            public void choose(int choice) { searchType = stored[choice]; state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true); }
        });
    }

    private void searchYearDialog() {
        final ArrayList<String> years = new ArrayList<>();
        years.add("Tümü");
        // The size check runs before each item, so the list stops at 10 entries: "Tümü" plus up to
        // 9 distinct four-character years in catalog order, unsorted.
        for (int i=0; i<catalog.length() && years.size()<=9; i++) {
            JSONObject item = catalog.optJSONObject(i); if (item == null) continue;
            String year = item.optString("year"); if (year.length()>=4) {
                String selected = year.substring(0,4);
                if (!years.contains(selected)) years.add(selected);
            }
        }
        String[] labels = new String[years.size()];
        for (int i=0;i<years.size();i++) labels[i] = (searchYear.equals(years.get(i))?"✓  ":"") + years.get(i);
        ChoiceDialog.show(activity, "Yıl", "Arama sonuçlarını yıla göre daralt", labels, new ChoiceDialog.Selected() {
            // Same reset as the type dialog, so the year filter applies from the first page.
            public void choose(int choice) { searchYear = years.get(choice); state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true); }
        });
    }
}
