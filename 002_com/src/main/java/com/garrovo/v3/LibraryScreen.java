/*
 * Holds the state and widgets of a screen that shows catalog items in a grid and live channels in
 * a numbered list. It keeps the current filter choice for movies, series, search, history and live
 * modes, along with caches for filtered results, revision counters, and focus and scroll positions
 * for coming back to the screen. It owns a single-thread executor and a Handler tied to the looper
 * of the thread that builds it, and the fields other threads may read are volatile. The numberJump
 * task turns digits typed on the remote into a channel selection in liveItems, and it does nothing
 * once closed or suspended is set.
 *
 * Builds the whole library screen in code and wires its remote-control focus paths: a sidebar of
 * sections, a header of actions and a clock, filter rows for films, series, search and local
 * series, a horizontally scrolling row of live modes, a scrolling grid, a live channel ListView
 * and a pager. Each click handler changes shared fields or the LibraryState, usually calls
 * actions.navigate() first, resets scrollY, page or focus as needed, and then calls render(true).
 * Host-level work such as opening items, favorites, profiles, settings, the guide and refreshing
 * goes out through the Actions callbacks. The colour fields must be final before any view is
 * created, because each view reads them once when it is built.
 *
 * Holds the library screen's data (catalog JSON, favorites, watchlist, watch-history rows and
 * recent live channels) and derives per-section item lists through a per-revision category index
 * and a small result cache. Every change to catalog, favorites, watchlist or history bumps
 * catalogRevision and clears the caches, so readers never mix old and new data. suspend() and
 * resume() snapshot the list state, focused item and scroll position; resume re-renders only when
 * that snapshot changed, and restoreFocus later puts focus and scroll back. A header clock is kept
 * in step with the server's Date header, and search results can be narrowed by type and year
 * through choice dialogs.
 *
 * Drives the filtering and ordering behind a library browsing screen. Dialogs let the user pick a
 * search platform, a query or a digital-series platform. Each choice updates shared fields such as
 * the LibraryState, the platform selections, scrollY and cachedFilterKey, then calls render(true)
 * and moves focus. Helpers rank episodes by series status and publish time, derive a comparable
 * yyyymmdd day for digital releases, and score items against preference tokens.
 * discoveryCandidates splits a catalog by category, sorts each group, puts up to six newest series
 * first and interleaves the rest, and sortRecommendations re-ranks such a list after its dated
 * prefix.
 *
 * Builds a library screen that turns a JSON catalog of films and series into sorted lists,
 * horizontal film rails and filter dialogs. Catalog rows pass through filmRows, distinctFilms and
 * sortFilms (or sortSeries) to become ordered lists. prepareFilmRails splits films into a
 * current-year rail and a recently-seen rail, and addFilmRail turns each rail into a row of cards
 * in grid, recording every card in cards by id. Each filter dialog writes one selection field,
 * resets paging, focus and cachedFilterKey, then calls render(true). Film warming runs on the
 * single filters thread and keeps its result only while catalogRevision still matches and the
 * screen is open.
 *
 * Builds the paged library grid for a TV-style screen and handles the Continue Watching dialogs.
 * drawGrid turns a filtered item list into rows of cards, optionally preceded by two movie rails
 * or section headers. It then wires D-pad focus between cards, filter buttons, section navigation
 * and the paging buttons, and shows an empty or loading message when there is nothing to draw.
 * Scrolling and focus are deferred to a posted runnable that only acts if `generation` still
 * equals the frame it was drawn for. The history dialogs change WatchHistory, then call
 * refreshHistory and move focus.
 *
 * Builds the library screen's views: poster cards for catalog items and a filtered, numbered list
 * of live TV channels. Cards pick their subtitle, badges and overlay buttons from the current
 * section in the shared LibraryState, and their listeners write the focused item id and scroll
 * position back into it. Long press or Menu on a card opens contentActions, whose follow toggle
 * redraws the catalog through render. drawLive filters channels by liveMode, relabels the mode
 * buttons with counts and, when a restore is pending, posts restoreLive. restoreLive then
 * reselects the remembered channel and clears the pending flag only if generation has not moved
 * on.
 *
 * Shows a list of live channels, one row per entry in liveItems, built by LiveAdapter from each
 * item's JSON. Each row shows a two-digit channel number, a logo loaded through PosterLoader over
 * a "TV" placeholder, the title with a star for favorites, and a subtitle taken from the programme
 * airing now. Item actions are passed out through the Actions callbacks. close stops the filter
 * executor, the poster loader and any pending UI callbacks together.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Library screen: the side navigation, the header with its actions, the filter rows for each section,
// the live channel list and the pager.
/**
 * Library screen; navigation and actions are delegated through {@link Actions} callbacks.
 */
public final class LibraryScreen {
    /**
     * Callbacks the screen hands work to. Section, tab and filter handlers call navigate() before
     * they change state and re-render.
     */
    public interface Actions {
        void open(JSONObject item);
        void episodes(JSONObject item);
        void favorite(JSONObject item);
        void watchlist(JSONObject item);
        void refresh();
        void profiles();
        void settings();
        void guide(JSONObject item);
        void navigate();
    }

    /**
     * When true, pages are smaller: 6 items on the home view and 8 elsewhere, instead of 12.
     */
    private static final boolean LITE = false;
    /**
     * The first entry, Tümü, is the same value that moviePlatform, platformMode and the other
     * filter fields start with.
     *
     * Values offered by the series platform dialog; the chosen entry is stored in platformMode.
     */
    private static final String[] SERIES_PLATFORMS = {"Tümü", "Netflix", "Prime Video", "Disney+", "Apple TV+", "HBO / Max",
            "Paramount+", "Hulu", "Peacock", "TV kanalları", "Diğer platformlar", "Diğer"};
    private static final int DISCOVERY_PER_GROUP = 60;
    private static final int DISCOVERY_GROUP_LIMIT = 60;

    private final Activity activity;
    /**
     * Added to the screen-width column count; the result is never below 2 columns.
     */
    private final int posterDelta;
    /**
     * Holds the selected section, page, focusedId, localMode and search state that every handler
     * changes before calling render(true).
     */
    private final LibraryState state = new LibraryState();
    /**
     * Only the reference is volatile, so a newly assigned list or string is seen by every thread,
     * but the ArrayList contents get no such guarantee.
     *
     * Replaced as a whole list by prepareFilmRails rather than changed in place, and the same
     * holds for recentFilms.
     *
     * Feed the two rails shown above the grid on the unfiltered first page of the Film section.
     */
    private volatile ArrayList<JSONObject> currentYearFilms = new ArrayList<>();
    /**
     * There is no initializer, so this stays null until it is assigned, unlike the lists around
     * it.
     *
     * Written by the filters worker thread and read elsewhere, so the field is volatile and the
     * worker's new list reference becomes visible to other threads.
     */
    private volatile ArrayList<JSONObject> defaultFilms;
    private volatile ArrayList<JSONObject> recentFilms = new ArrayList<>();
    private volatile String filmRailsRevision = "";
    /**
     * Snapshot of favorites, history ids and watchlist built by suspend(); resume() rebuilds the
     * same string and re-renders only if the two differ.
     */
    private volatile String suspendState = "";
    private String listSection = "Devam et";
    /**
     * Only read for membership here, to word the add or remove option in contentActions.
     */
    private volatile Set<String> watchlist = new HashSet<>();
    private SeriesFollowStore follows;
    /**
     * Filter values start at "Tümü", and each row's Temizle button resets its own values back to
     * it.
     *
     * Filter selections start at "Tümü", which is also the first value in the genre, platform and
     * year dialogs, so a fresh screen has that entry ticked.
     *
     * "Tümü" means no filter; the movie rails appear only while all three are "Tümü".
     */
    private String movieGenre = "Tümü";
    private String moviePlatform = "Tümü";
    private String movieYear = "Tümü";
    /**
     * "Tümü" is the no-filter value for the platform, live and search-platform modes, while
     * digitalPlatform uses an empty string to mean every platform.
     */
    private String platformMode = "Tümü";
    private String seriesYear = "Tümü";
    private String digitalPlatform = "";
    /**
     * Milliseconds added to device time for the clock; stays 0 until syncClock succeeds, and a
     * failed sync also sets it to 0.
     */
    private long clockOffset = 0L;
    private TextView loadingView;
    /**
     * Keyed by digitalPlatformKey, so the platform dialog lists entries in key order while showing
     * the stored display names.
     */
    private final TreeMap<String, String> digitalPlatforms = new TreeMap<>();

    private final LinearLayout root;
    private final TextView title;
    private final TextView count;
    private final TextView status;
    private final Button previous;
    private final Button next;
    private final Button clear;
    private final Button search;
    private final LinearLayout localTabs;
    private final LinearLayout listTabs;
    private final HorizontalScrollView liveTabsScroll;
    private final LinearLayout liveTabs;
    private final TextView pageInfo;
    private final Button historyFilter;
    private final Button historyWatched;
    private final Button historyClear;
    private final LinearLayout movieFilters;
    private final Button movieGenreButton;
    private final Button moviePlatformButton;
    private final Button movieYearButton;
    private final Button movieClearButton;
    private final TextView platformCredit;
    private final Button digitalPlatformButton;
    private final LinearLayout seriesFilters;
    private final Button seriesPlatformButton;
    private final Button seriesYearButton;
    private final Button seriesClearButton;
    private final LinearLayout searchFilters;
    private final ScrollView scroll;
    private final LinearLayout grid;
    private final ListView liveList;
    /**
     * LinkedHashMap keeps the buttons in the order they were put in, so iterating gives that same
     * order.
     *
     * Keyed by section name; a section's button is the left focus target for first-column cards
     * and the up target for list sections.
     */
    private final LinkedHashMap<String, Button> navigation = new LinkedHashMap<>();
    private final LinkedHashMap<String, Button> localNavigation = new LinkedHashMap<>();
    /**
     * Maps each live mode to its tab button. The live list uses it to move focus back to the
     * active mode's tab.
     *
     * Maps each live mode name to its navigation button, in insertion order. liveMode must always
     * be one of these keys, because drawLive looks up that mode's button id with no null check.
     */
    private final LinkedHashMap<String, Button> liveNavigation = new LinkedHashMap<>();
    private String liveMode = "Tümü";
    /**
     * Digits typed on the live list build up here until numberJump runs, 1200 ms after the last
     * digit.
     */
    private String liveDigits = "";
    /**
     * Recently used channel ids, read from preferences in the constructor. Element 0 becomes the
     * focus target when Canlı TV is opened.
     *
     * Live channel ids, most recent first, never more than 12.
     *
     * Ids of recently opened channels; drawLive uses this order as-is to build the "Son açılanlar"
     * list.
     */
    private final ArrayList<String> liveRecent = new ArrayList<>();
    /**
     * liveMode starts as Tümü, the first entry here.
     */
    private final String[] liveModes = {"Tümü", "Favoriler", "Son açılanlar", "Ulusal", "Haber", "Spor", "Çocuk", "Belgesel ve kültür", "Müzik", "Dini ve kültürel", "Yerel", "KKTC", "Uluslararası"};
    // Jumps to the live channel whose number was typed on the remote.
    private final Runnable numberJump = new Runnable() {
        @Override
        public void run() {
            // A run that comes after the screen has closed or been suspended leaves the list and
            // its digits untouched.
            if (closed || suspended) return;
            String typed = liveDigits;
            // The digits are cleared before the lookup, so the next key press starts a new number
            // whether or not a channel is found.
            liveDigits = "";
            int target = LiveGuideState.number(typed);
            Log.i("MaraGuide", "number jump=" + target);
            for (int i = 0; i < liveItems.size(); i++) {
                JSONObject item = liveItems.get(i);
                // A channel without channelNumber counts as its 1-based position in liveItems;
                // with no numbers at all, typing 3 selects index 2.
                if (item.optInt("channelNumber", i + 1) == target) {
                    state.focusedId = item.optString("id");
                    // requestFocusFromTouch takes focus even in touch mode, so the row chosen next
                    // is highlighted for remote navigation.
                    liveList.requestFocusFromTouch();
                    liveList.setSelection(i);
                    Toast.makeText(activity, target + " · " + item.optString("title") + " · OK ile izle", Toast.LENGTH_SHORT).show();
                    // The scan stops at the first match, so if two items share a number, the one
                    // earlier in liveItems wins.
                    return;
                }
            }
            Toast.makeText(activity, "Bu listede " + typed + " numaralı kanal yok", Toast.LENGTH_SHORT).show();
        }
    };
    private final LiveAdapter liveAdapter = new LiveAdapter();
    /**
     * Backs the live ListView. Positions from the click, long-click, selection and key handlers
     * index directly into it.
     */
    private ArrayList<JSONObject> liveItems = new ArrayList<>();
    /**
     * Both are set to 0 when a live mode tab is chosen.
     *
     * First visible live-list position and that row's pixel top, saved by remember() for the live
     * section.
     *
     * First visible row and its pixel offset for the live list. drawLive zeroes them on a reset,
     * and restoreLive falls back to them when it has no better target.
     */
    private int liveFirst = 0;
    private int liveTop = 0;
    private String historyMode = "Tümü";
    private String searchType = "Tümü";
    private String searchYear = "Tümü";
    private String searchPlatform = "Tümü";
    /**
     * History rows from WatchHistory keyed by their "id", rebuilt whole by refreshHistory().
     *
     * Fallback resume records by item id, consulted only in the "Devam et" section when an item
     * carries no `_resume` of its own.
     *
     * Resume rows keyed by item id, consulted in the "Devam et" section only when an item carries
     * no "_resume" object of its own.
     */
    private final HashMap<String, JSONObject> resumeRows = new HashMap<>();
    /**
     * Keyed by card view id; a card with an entry here has its down focus routed through that
     * action view.
     *
     * Card view id mapped to the overlay button placed on that card: the archive button, or the
     * remove button in "Devam et". Only one of the two is ever added to a given card.
     */
    private final HashMap<Integer, View> archiveActions = new HashMap<>();
    /**
     * Rendered item views keyed by item id; restore() treats an empty map as nothing drawn yet and
     * only sets restoreRequested.
     *
     * Card view for each catalog id, filled by addFilmRail; when two cards share an id, the later
     * one replaces the earlier.
     *
     * Maps item id to the card view last drawn for it, so focus can be restored by id after a
     * redraw.
     */
    private final HashMap<String, View> cards = new HashMap<>();
    private final Handler ui = new Handler();
    /**
     * One core thread, one maximum thread and an unbounded queue mean submitted tasks run one at a
     * time in submission order, and none are rejected for lack of room.
     *
     * One worker thread with an unbounded queue, so filter jobs run one at a time in submission
     * order; suspend() drops any still queued.
     *
     * One worker thread with an unbounded queue, so warm jobs run one at a time in the order they
     * were submitted.
     *
     * One worker thread with an unbounded queue, so submitted tasks run one at a time in the order
     * they were queued.
     */
    private final ThreadPoolExecutor filters = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
    );
    private final Map<String, String> normalizedTitles = new ConcurrentHashMap<>();
    // Access-ordered cache that keeps only the 12 most recently used filter results
    /**
     * The third constructor argument, true, orders entries by access, so a get moves an entry to
     * the newest end.
     */
    private final LinkedHashMap<String, ArrayList<JSONObject>> filterCache = new LinkedHashMap<String, ArrayList<JSONObject>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ArrayList<JSONObject>> eldest) {
            // When a put makes the size 13, the least recently accessed entry is dropped,
            // which keeps at most 12 filtered lists.
            // Access order plus this check means a 13th put evicts the entry read or written
            // longest ago.
            return size() > 12;
        }
    };
    private final HashMap<String, ArrayList<JSONObject>> sectionIndex = new HashMap<>();
    /**
     * Both revisions start at -1, which differs from catalogRevision's starting value of 0.
     *
     * Revision the index was built for; -1 forces a rebuild on the next indexedSection call.
     */
    private int sectionIndexRevision = -1;
    /**
     * Paired with defaultFilms; clearFilterCache resets them together to null and -1.
     *
     * Stays -1 until a warm finishes, then holds the catalogRevision that defaultFilms was built
     * from.
     */
    private volatile int defaultFilmsRevision = -1;
    /**
     * Emptied by every Temizle action together with page and focusedId.
     *
     * Every dialog choice clears this, so the next render cannot reuse results filtered under the
     * old selections.
     */
    private String cachedFilterKey = "";
    /**
     * Key that ties the index and caches to the current data; incremented by updateCatalog and
     * refreshHistory.
     *
     * Bumped whenever a follow is toggled, together with clearing the filter cache, before the
     * catalog is rendered again.
     */
    private int catalogRevision = 0;

    private final Actions actions;
    private String server;
    private String deviceKey;
    private JSONArray catalog = new JSONArray();
    private Set<String> favorites = new HashSet<>();
    private final PosterLoader posterLoader;
    /**
     * These are plain booleans, unlike generation, so they give no cross-thread visibility
     * guarantee.
     *
     * Set when Canlı TV opens with a recent channel to return to, and cleared when a live mode tab
     * is picked.
     *
     * One-shot request flags consumed by drawLive. A restore request takes priority over focusing
     * the first row.
     */
    private boolean suspended = false, restoreRequested = false, focusFirstRequested = false;
    /**
     * Cleared together with restoreRequested when a live mode tab is picked.
     */
    private boolean returnFocusPending = false;
    /**
     * The return* fields are captured in suspend() and consumed once by restoreFocus, which clears
     * returnFocusPending.
     */
    private String returnFocusedId = "";
    private int returnScrollY = 0;
    private int returnLiveSelectionTop = 0;
    private boolean closed = false;
    private boolean loading = false;
    /**
     * volatile makes each written value visible to other threads, but an increment is still a
     * separate read and write.
     *
     * Incremented on suspend; posted callbacks compare the value they captured against it and do
     * nothing if it has moved on.
     *
     * Compared against the frame captured by each render's posted runnable; a mismatch means a
     * newer render happened, and the deferred scroll and focus are skipped.
     *
     * Captured by restoreLive's deferred callback, which acts only if the value is unchanged when
     * it runs.
     *
     * close increments this; it is volatile so other threads read the new value.
     */
    private volatile int generation = 0;
    private int scrollY = 0;
    private Button profileButton;
    private Button guideButton;
    private Button refreshButton;
    private TextView clock;

    private int BG = Color.rgb(9, 14, 25), PANEL = Color.rgb(17, 25, 40), CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249), MUTED = Color.rgb(145, 161, 184), MINT = Color.rgb(70, 222, 197);
    /**
     * View ids are handed out sequentially above this value, so the first id() call yields 1001.
     */
    private int lastId = 1000;

    /**
     * The order of steps matters: colours first, then the recent-channel list, then views, then
     * focus wiring that needs the ids of buttons already built, then the clock, and last the first
     * render and initial focus.
     */
    public LibraryScreen(Activity activity, final Actions actions, String server, String deviceKey) {
        this.activity = activity;
        posterDelta = DisplaySettings.posterDelta(activity);
        // Must run before any view is created, since each view copies the colour value once when
        // it is built.
        if (DisplaySettings.highContrast(activity)) {
            BG = Color.BLACK;
            PANEL = Color.rgb(5, 12, 20);
            CARD = Color.rgb(10, 22, 35);
            TEXT = Color.WHITE;
            MUTED = Color.rgb(205, 218, 232);
            MINT = Color.rgb(75, 255, 215);
        }
        follows = new SeriesFollowStore(activity);
        // An empty preference splits to a single "" and the length check drops it, so the list
        // starts empty. "a,,b" gives a and b.
        for (String id : activity.getSharedPreferences("mara_live", Activity.MODE_PRIVATE).getString("recent", "").split(",")) if (id.length() > 0) liveRecent.add(id);
        this.actions = actions;
        this.server = server;
        this.deviceKey = deviceKey;
        // The same server and device key go to the poster loader. The Yenile button clears its
        // failures before a refresh.
        posterLoader = new PosterLoader(activity, server, deviceKey);

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);

        LinearLayout sidebar = vertical();
        sidebar.setPadding(dp(16), dp(26), dp(14), dp(18));
        sidebar.setBackgroundColor(PANEL);
        root.addView(sidebar, new LinearLayout.LayoutParams(dp(172), LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(activity);
        logo.setContentDescription("Mara v3");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A sample size of 4 decodes the icon at a quarter of its width and height, one sixteenth
        // of the pixels. A 512×512 icon decodes to 128×128, which is enough for a 96dp-tall logo.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap launcherIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon, options);
        logo.setImageBitmap(launcherIcon);
        logo.setPadding(0, 0, 0, dp(12));
        sidebar.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(96)));

        // Parallel arrays: navValues[i] is the key passed to state.select and used in navigation,
        // and navLabels[i] is the text the user sees.
        String[] navValues = {"Tümü", "Film", "Yerli Diziler", "Dizi", "Canlı TV"};
        String[] navLabels = {"Keşfet", "Filmler", "Yerli Dizi", "Yabancı Dizi", "Canlı TV"};
        for (int i = 0; i < navValues.length; i++) {
            final String value = navValues[i];
            final Button button = action(navLabels[i], new Runnable() { public void run() {
                actions.navigate();
                state.select(value);
                // focusedId is set after state.select, so the most recent channel is the value
                // render sees. restoreRequested marks that this focus should be restored.
                if (value.equals("Canlı TV") && !liveRecent.isEmpty()) {
                    state.focusedId = liveRecent.get(0);
                    restoreRequested = true;
                }
                scrollY = 0;
                render(true);
            }});
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setTextSize(15);
            button.setContentDescription(navLabels[i] + " bölümünü aç");
            // Repaints the button on every focus change, passing its section value so paintNav can
            // style it.
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { paintNav(button, value, focused); }});
            sidebar.addView(button, margin(LinearLayout.LayoutParams.MATCH_PARENT, dp(44), 0, 8));
            navigation.put(value, button);
        }
        // Reselects whichever list tab was used last (listSection), not a fixed sub-tab.
        final Button listButton = action("Listem", new Runnable() { public void run() {
            actions.navigate();
            state.select(listSection);
            scrollY = 0;
            render(true);
        }});
        listButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        listButton.setTextSize(15);
        listButton.setContentDescription("Listem: Devam Et, Favoriler, Sonra İzle, Takip");
        listButton.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { paintNav(listButton, "Listem", focused); }});
        sidebar.addView(listButton, margin(LinearLayout.LayoutParams.MATCH_PARENT, dp(44), 0, 8));
        navigation.put("Listem", listButton);
        navigation.get("Tümü").setNextFocusDownId(navigation.get("Film").getId());
        navigation.get("Film").setNextFocusDownId(navigation.get("Yerli Diziler").getId());
        navigation.get("Yerli Diziler").setNextFocusDownId(navigation.get("Dizi").getId());
        navigation.get("Dizi").setNextFocusDownId(navigation.get("Canlı TV").getId());
        navigation.get("Canlı TV").setNextFocusDownId(navigation.get("Listem").getId());
        // A zero-height spacer with weight 1 takes the free space and pushes the status, profile
        // and settings controls to the bottom of the sidebar.
        sidebar.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));

        status = label("", 11, MUTED);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        sidebar.addView(status, margin(-1, -2, 0, 8));
        profileButton = action(new ProfileStore(activity).name(), new Runnable() { public void run() { actions.profiles(); } });
        profileButton.setContentDescription("İzleme profilini değiştir");
        // Color.parseColor throws on a malformed colour string. The catch then leaves the button's
        // default text colour in place.
        try { profileButton.setTextColor(Color.parseColor(new ProfileStore(activity).color())); } catch (Exception ignored) {}
        sidebar.addView(profileButton, margin(-1, dp(40), 0, 6));
        navigation.get("Listem").setNextFocusDownId(profileButton.getId());
        profileButton.setNextFocusUpId(navigation.get("Listem").getId());
        final Button settingsButton = action("Ayarlar", new Runnable() { public void run() { actions.settings(); } });
        sidebar.addView(settingsButton, new LinearLayout.LayoutParams(-1, dp(40)));
        profileButton.setNextFocusDownId(settingsButton.getId());
        settingsButton.setNextFocusUpId(profileButton.getId());

        LinearLayout main = vertical();
        main.setPadding(dp(26), dp(24), dp(26), dp(14));
        root.addView(main, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titlePanel = vertical();
        title = label("Keşfet", 27, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        titlePanel.addView(title);
        count = label("", 16, Color.rgb(198, 214, 230));
        titlePanel.addView(count);
        header.addView(titlePanel, new LinearLayout.LayoutParams(0, -2, 1));
        historyFilter = action("Filtre: Tümü", new Runnable() { public void run() { historyFilterDialog(); } });
        header.addView(historyFilter, margin(dp(125), dp(42), 8, 0));
        historyWatched = action("Tümünü izlendi", new Runnable() { public void run() { markAllHistoryWatched(); } });
        header.addView(historyWatched, margin(dp(150), dp(42), 8, 0));
        historyClear = action("Listeyi temizle", new Runnable() { public void run() { clearHistory(); } });
        historyClear.setContentDescription("İzlemeye devam et listesindeki tüm kayıtları sil");
        header.addView(historyClear, margin(dp(145), dp(42), 8, 0));
        clear = action("Aramayı temizle", new Runnable() { public void run() {
            actions.navigate();
            state.clearSearch();
            scrollY = 0;
            render(true);
        }});
        header.addView(clear, margin(-2, dp(42), 8, 0));
        // Finds the live item whose id matches focusedId; if several match, the last one wins.
        // Otherwise it falls back to the first channel. With no live items, null is passed to
        // actions.guide.
        guideButton = action("Yayın akışı", new Runnable() { public void run() {
            JSONObject selected = null;
            for (JSONObject item : liveItems) if (item.optString("id").equals(state.focusedId)) selected = item;
            if (selected == null && !liveItems.isEmpty()) selected = liveItems.get(0);
            actions.guide(selected);
        }});
        header.addView(guideButton, margin(-2, dp(42), 8, 0));
        search = action("Ara", new Runnable() { public void run() { searchDialog(); } });
        search.setContentDescription("Film veya dizi ara");
        search.setGravity(Gravity.CENTER);
        header.addView(search, margin(dp(90), dp(42), 10, 0));
        // Poster failures are cleared before the host refresh begins.
        refreshButton = action("Yenile", new Runnable() { public void run() { posterLoader.clearFailures(); actions.refresh(); } });
        header.addView(refreshButton, margin(dp(90), dp(42), 12, 0));
        clock = label("", 19, Color.rgb(234, 240, 247));
        clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD); clock.setGravity(Gravity.CENTER);
        header.addView(clock, margin(dp(92), dp(42), 0, 0));
        main.addView(header, margin(LinearLayout.LayoutParams.MATCH_PARENT, dp(90), 0, 12));

        localTabs = new LinearLayout(activity);
        // Local mode keys differ from their labels. "Tümü" is shown as "Son bölümler".
        String[] localValues = {"Tümü", "Arşiv", "Güncel", "Final", "Dijital"};
        String[] localLabels = {"Son bölümler", "Diziler", "Güncel", "Final", "Dijital"};
        for (int i = 0; i < localValues.length; i++) {
            final String mode = localValues[i];
            final Button button = action(localLabels[i], new Runnable() { public void run() {
                actions.navigate();
                // Changing local mode restarts at page 0 with no focused item.
                state.localMode = mode; state.page = 0; state.focusedId = "";
                scrollY = 0; render(true);
            }});
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { paintMode(button, mode, focused); }});
            localNavigation.put(mode, button);
            localTabs.addView(button, margin(-2, dp(38), 10, 10));
        }
        main.addView(localTabs);
        digitalPlatformButton = action("Platform: Tüm platformlar  ⌄", new Runnable() { public void run() { digitalPlatformDialog(); } });
        // Links the Dijital tab and the platform button in both directions, so up and down move
        // between them.
        digitalPlatformButton.setNextFocusUpId(localNavigation.get("Dijital").getId());
        localNavigation.get("Dijital").setNextFocusDownId(digitalPlatformButton.getId());
        main.addView(digitalPlatformButton, margin(-2, dp(42), 0, 8));

        seriesFilters = new LinearLayout(activity); seriesFilters.setGravity(Gravity.CENTER_VERTICAL);
        seriesPlatformButton = action("Platform: Tümü  ⌄", new Runnable() { public void run() { seriesPlatformDialog(); } });
        seriesYearButton = action("Yıl: Tümü  ⌄", new Runnable() { public void run() { seriesYearDialog(); } });
        // Resets both series filters and the cache key. After render it puts focus back on the
        // first filter so the user stays in the row.
        seriesClearButton = action("Temizle", new Runnable() { public void run() { actions.navigate(); platformMode = "Tümü"; seriesYear = "Tümü"; state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true); seriesPlatformButton.requestFocus(); } });
        // Width 0 with weight 1 splits the row evenly between the two filters. Temizle gets a
        // fixed 100dp after them. Up from each filter goes to Yenile.
        for (Button button : new Button[]{seriesPlatformButton, seriesYearButton}) {
            button.setTextSize(15); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1); lp.setMargins(0, 0, dp(10), 0); seriesFilters.addView(button, lp);
            button.setNextFocusUpId(refreshButton.getId());
        }
        seriesFilters.addView(seriesClearButton, new LinearLayout.LayoutParams(dp(100), dp(46)));
        seriesPlatformButton.setNextFocusLeftId(navigation.get("Dizi").getId());
        seriesPlatformButton.setNextFocusRightId(seriesYearButton.getId());
        seriesYearButton.setNextFocusLeftId(seriesPlatformButton.getId());
        seriesYearButton.setNextFocusRightId(seriesClearButton.getId());
        seriesClearButton.setNextFocusLeftId(seriesYearButton.getId());
        seriesClearButton.setNextFocusUpId(refreshButton.getId());
        main.addView(seriesFilters, margin(-1, dp(58), 0, 6));

        // Hidden at first. It only appears once rendering shows it.
        listTabs = new LinearLayout(activity); listTabs.setGravity(Gravity.CENTER_VERTICAL); listTabs.setVisibility(View.GONE); listTabs.setBackgroundColor(PANEL); listTabs.setPadding(dp(6), dp(6), dp(6), dp(6));
        String[] values = {"Devam et", "Favoriler", "Sonra izle", "Takip"};
        String[] labels = {"Devam Et", "Favoriler", "Sonra İzle", "Takip"};
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            final Button button = action(labels[i], new Runnable() { public void run() { actions.navigate(); listSection = value; navigation.get("Listem").setNextFocusRightId(navigation.get(value).getId()); state.select(value); scrollY = 0; render(true); }});
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { paintTab(button, value, focused); }});
            button.setNextFocusUpId(refreshButton.getId());
            button.setNextFocusLeftId(navigation.get("Listem").getId());
            // List tab keys do not clash with the sidebar keys, so both can share one map.
            navigation.put(value, button);
            listTabs.addView(button, margin(-2, dp(40), 10, 0));
        }
        main.addView(listTabs, margin(-1, -2, 0, 2));
        // Runs after the loop because only then does navigation hold the button for listSection.
        navigation.get("Listem").setNextFocusRightId(navigation.get(listSection).getId());
        platformCredit = label("Platform / ilk yayıncı bilgisi: TVmaze", 10, MUTED);
        // The plain text is replaced with HTML holding a link. LinkMovementMethod makes that link
        // clickable.
        platformCredit.setText(Html.fromHtml("Platform / ilk yayıncı bilgisi: <a href='https://www.tvmaze.com/'>TVmaze</a>"));
        platformCredit.setMovementMethod(LinkMovementMethod.getInstance());
        main.addView(platformCredit);

        movieFilters = new LinearLayout(activity); movieFilters.setGravity(Gravity.CENTER_VERTICAL);
        // movieFilterDialog(true) edits the genre and false edits the platform.
        movieGenreButton = action("Tür: Tümü  ⌄", new Runnable() { public void run() { movieFilterDialog(true); } });
        moviePlatformButton = action("Platform: Tümü  ⌄", new Runnable() { public void run() { movieFilterDialog(false); } });
        movieYearButton = action("Yıl: Tümü  ⌄", new Runnable() { public void run() { movieYearDialog(); } });
        movieClearButton = action("Temizle", new Runnable() { public void run() { actions.navigate(); movieGenre = "Tümü"; moviePlatform = "Tümü"; movieYear = "Tümü"; state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true); movieGenreButton.requestFocus(); } });
        // Same layout as the series row: three filters share the width by weight, Temizle is
        // 100dp, and every filter's up goes to Yenile.
        for (Button button : new Button[]{movieGenreButton, moviePlatformButton, movieYearButton}) {
            button.setTextSize(15); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1); lp.setMargins(0, 0, dp(10), 0); movieFilters.addView(button, lp);
            button.setNextFocusUpId(refreshButton.getId());
        }
        movieFilters.addView(movieClearButton, new LinearLayout.LayoutParams(dp(100), dp(46)));
        movieGenreButton.setNextFocusLeftId(navigation.get("Film").getId());
        movieGenreButton.setNextFocusRightId(moviePlatformButton.getId());
        moviePlatformButton.setNextFocusLeftId(movieGenreButton.getId());
        moviePlatformButton.setNextFocusRightId(movieYearButton.getId());
        movieYearButton.setNextFocusLeftId(moviePlatformButton.getId());
        movieYearButton.setNextFocusRightId(movieClearButton.getId());
        movieClearButton.setNextFocusLeftId(movieYearButton.getId());
        movieClearButton.setNextFocusUpId(refreshButton.getId());
        main.addView(movieFilters, margin(-1, dp(58), 0, 6));

        searchFilters = new LinearLayout(activity);
        searchFilters.setGravity(Gravity.CENTER_VERTICAL);
        searchFilters.setVisibility(View.GONE);
        Button[] searchButtons = {
                action("Tür: Tümü", new Runnable() { public void run() { searchTypeDialog(); } }),
                action("Yıl: Tümü", new Runnable() { public void run() { searchYearDialog(); } }),
                action("Platform: Tümü", new Runnable() { public void run() { searchPlatformDialog(); } }),
                action("Temizle", new Runnable() { public void run() {
                    // Resets all three search filters, page, focus and cache key, without calling
                    // actions.navigate().
                    searchType = "Tümü"; searchYear = "Tümü"; searchPlatform = "Tümü";
                    state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true);
                }})
        };
        // The three filter buttons share the row; the clear button gets a fixed width below.
        for (int i = 0; i < 3; i++) {
            Button button = searchButtons[i];
            button.setTextSize(15); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1);
            lp.setMargins(0, 0, dp(10), 0); searchFilters.addView(button, lp);
        }
        searchFilters.addView(searchButtons[3], new LinearLayout.LayoutParams(dp(100), dp(46)));
        main.addView(searchFilters, margin(-1, dp(58), 0, 6));

        // Live mode tabs go in a horizontal scroll view, so any number of modes fits on one line.
        liveTabsScroll = new HorizontalScrollView(activity); liveTabsScroll.setHorizontalScrollBarEnabled(false); liveTabsScroll.setFillViewport(false);
        liveTabs = new LinearLayout(activity); liveTabsScroll.addView(liveTabs);
        main.addView(liveTabsScroll, margin(-1, dp(51), 0, 5));
        for (final String value : liveModes) {
            // Picking a mode drops any pending focus restore and resets the live position, then
            // re-renders and refocuses this tab's button.
            final Button button = action(value, new Runnable() { public void run() { actions.navigate(); liveMode = value; state.focusedId = ""; liveFirst = liveTop = 0; returnFocusPending = restoreRequested = false; render(true); liveNavigation.get(value).requestFocusFromTouch(); }});
            button.setTextSize(12); button.setPadding(dp(12), dp(6), dp(12), dp(6));
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { paintLiveMode(button, value, focused); }});
            // DPAD_DOWN is consumed on both key down and key up, so the default focus search never
            // runs. Only the down event calls focusFirst.
            button.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View view, int key, KeyEvent event) {
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) focusFirst();
                    return true;
                }
                return false;
            }});
            button.setNextFocusUpId(refreshButton.getId());
            liveNavigation.put(value, button); liveTabs.addView(button, margin(-2, dp(38), 8, 0));
        }

        // fillViewport stretches the grid to the scroll view's height even when it has few rows.
        scroll = new ScrollView(activity); id(scroll); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        grid = vertical(); grid.setPadding(dp(4), dp(14), dp(4), dp(4)); scroll.addView(grid);
        main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Hidden at first. Both the grid's scroll view and this list take weight 1 in the same
        // column.
        liveList = new ListView(activity); id(liveList); liveList.setVisibility(View.GONE); liveList.setCacheColorHint(Color.TRANSPARENT); liveList.setScrollingCacheEnabled(false); liveList.setFastScrollEnabled(true);
        liveList.setDivider(new ColorDrawable(0xff203045)); liveList.setDividerHeight(dp(1));
        liveList.setSelector(shape(0xff244c4b, MINT, 8));
        liveList.setAdapter(liveAdapter);
        // Left from the list goes to the Canlı TV sidebar button and right from that button comes
        // back, so the two link both ways.
        liveList.setNextFocusLeftId(navigation.get("Canlı TV").getId());
        navigation.get("Canlı TV").setNextFocusRightId(liveList.getId());
        liveList.setNextFocusUpId(refreshButton.getId());
        liveList.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Records the channel as focused and calls remember() before opening it.
            JSONObject item = liveItems.get(position); state.focusedId = item.optString("id"); remember(); openItem(item);
        }});
        liveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so the item click does not also fire.
            JSONObject item = liveItems.get(position); state.focusedId = item.optString("id"); remember(); actions.favorite(item); return true;
        }});
        liveList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selections made while focus is still being restored do not change the focused channel.
            if (!returnFocusPending && position >= 0 && position < liveItems.size()) state.focusedId = liveItems.get(position).optString("id");
        } public void onNothingSelected(AdapterView<?> parent) {}});
        liveList.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View view, int key, KeyEvent event) {
            // Every digit key is consumed. Only the first ACTION_DOWN of a press, with repeat
            // count 0, adds a digit. Each digit cancels and reposts numberJump, so presses at 0 ms
            // and 800 ms make it run at 2000 ms.
            if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    liveDigits = LiveGuideState.appendNumber(liveDigits, key - KeyEvent.KEYCODE_0);
                    Log.i("MaraGuide", "digits=" + liveDigits);
                    Toast.makeText(activity, "Kanal " + liveDigits, Toast.LENGTH_SHORT).show();
                    ui.removeCallbacks(numberJump); ui.postDelayed(numberJump, 1200);
                }
                return true;
            }
            // At the top row, up jumps to the current mode's tab instead of the default focus
            // search. Both key events are consumed.
            if (key == KeyEvent.KEYCODE_DPAD_UP && liveList.getSelectedItemPosition() == 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) liveNavigation.get(liveMode).requestFocus();
                return true;
            }
            // Menu marks the selected channel as a favorite on key release and consumes both
            // events. Out-of-range positions, such as -1 with no selection, are ignored.
            if (key != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int position = liveList.getSelectedItemPosition();
                if (position >= 0 && position < liveItems.size()) { remember(); actions.favorite(liveItems.get(position)); }
            }
            return true;
        }});
        main.addView(liveList, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout pager = new LinearLayout(activity); pager.setGravity(Gravity.CENTER_VERTICAL); pager.setPadding(0, dp(10), 0, 0);
        // Previous does nothing on page 0. Next has no upper bound check here.
        previous = action("← Önceki", new Runnable() { public void run() { if (state.page > 0) { state.page--; state.focusedId = ""; scrollY = 0; render(true); focusFirst(); } }});
        pager.addView(previous, margin(dp(116), dp(36), 12, 0));
        pageInfo = label("", 11, MUTED); pageInfo.setGravity(Gravity.CENTER); pager.addView(pageInfo, new LinearLayout.LayoutParams(0, -2, 1));
        next = action("Sonraki →", new Runnable() { public void run() { state.page++; state.focusedId = ""; scrollY = 0; render(true); focusFirst(); } });
        pager.addView(next, new LinearLayout.LayoutParams(dp(116), dp(36)));
        main.addView(pager);
        for (Button button : new Button[]{previous, next}) {
            button.setSingleLine(true);
            button.setIncludeFontPadding(false);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(8), dp(3), dp(8), dp(3));
            button.setTextSize(14);
            // Changes the height after the buttons were added with 36dp params. Both buttons end
            // up 40dp tall, with width 116dp unchanged.
            button.getLayoutParams().height = dp(40);
        }

        updateClock();
        ui.postDelayed(new Runnable() { public void run() { updateClock(); ui.postDelayed(this, 30000); }}, 30000);
        syncClock();

        render(true);
        // The first render runs before focus is given to Keşfet, so that button is set up when it
        // takes focus.
        navigation.get("Tümü").requestFocus();
    }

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
    private void syncClock() { final String url = server + "/api/healthz"; new Thread(new Runnable() { public void run() { long next = 0; try { HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(); connection.setConnectTimeout(6000); connection.setReadTimeout(6000); connection.setRequestMethod("HEAD"); connection.connect(); long serverTime = connection.getHeaderFieldDate("Date", 0); if (serverTime > 0) next = serverTime - System.currentTimeMillis(); connection.disconnect(); } catch (Exception ignored) {} final long value = next; ui.post(new Runnable() { public void run() { clockOffset = value; updateClock(); } }); } }).start(); }

    /**
     * A color string that Color.parseColor rejects is ignored, leaving the previous text color.
     */
    public void updateProfileLabel() { if (profileButton != null) { profileButton.setText(new ProfileStore(activity).name()); try { profileButton.setTextColor(Color.parseColor(new ProfileStore(activity).color())); } catch (Exception ignored) {} } }

    /**
     * Rebuilds resumeRows from WatchHistory and the followed series of the current profile and
     * invalidates the caches; while suspended it skips rendering, and because the history ids are
     * part of the suspend snapshot, resume() will see the change and render then.
     */
    public void refreshHistory() { follows = new SeriesFollowStore(activity); resumeRows.clear(); JSONArray rows = new WatchHistory(activity).list(); for (int i=0;i<rows.length();i++) { JSONObject item = rows.optJSONObject(i); resumeRows.put(item.optString("id"), item); } catalogRevision++; clearFilterCache(); if (!suspended) render(false); }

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
     * resume() may render; restore() then applies focus at once if cards or the live list are
     * shown, or leaves restoreRequested set.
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
        activity.getSharedPreferences("mara_live", Context.MODE_PRIVATE).edit().putString("recent", joined.toString()).apply();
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) warmDefaultFilms(catalog, catalogRevision);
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
        if (!cards.isEmpty() || state.section.equals("Canlı TV") && liveList.getVisibility() == View.VISIBLE) restoreFocus();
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
            final int frame = generation;
            ui.post(new Runnable() { public void run() { if (!suspended && frame == generation) { scroll.scrollTo(0, offset); scrollY = offset; } } });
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
                String yearPrefix = year.substring(0,4);
                if (!years.contains(yearPrefix)) years.add(yearPrefix);
            }
        }
        String[] labels = new String[years.size()];
        for (int i=0;i<years.size();i++) labels[i] = (searchYear.equals(years.get(i))?"✓  ":"") + years.get(i);
        ChoiceDialog.show(activity, "Yıl", "Arama sonuçlarını yıla göre daralt", labels, new ChoiceDialog.Selected() {
            // Same reset as the type dialog, so the year filter applies from the first page.
            public void choose(int choice) { searchYear = years.get(choice); state.page = 0; state.focusedId = ""; cachedFilterKey = ""; render(true); }
        });
    }

    /**
     * Collects distinct platformGroup values (falling back to platform) in catalog order after
     * "Tümü". The loop stops once the list passes 12 entries, so at most 13 options appear. The
     * current choice gets a check-mark prefix, and picking one resets page, focusedId and
     * cachedFilterKey before re-rendering.
     */
    private void searchPlatformDialog(){
        final ArrayList<String> values=new ArrayList<String>(); values.add("Tümü");
        for(int i=0;i<catalog.length();i++){JSONObject item=catalog.optJSONObject(i); if(item==null)continue; String platform=item.optString("platformGroup",item.optString("platform")); if(platform.length()>0&&!values.contains(platform))values.add(platform); if(values.size()>12)break;}
        String[] labels=new String[values.size()]; for(int i=0;i<values.size();i++)labels[i]=(searchPlatform.equals(values.get(i))?"\u2713  ":"")+values.get(i);
        ChoiceDialog.show(activity,"Platform","Arama sonuçlarını platforma göre daralt",labels,new ChoiceDialog.Selected(){public void choose(int i){searchPlatform=values.get(i);state.page=0;state.focusedId="";cachedFilterKey="";render(true);}});
    }
    private void searchDialog() {
        final boolean channels=state.section.equals("Canlı TV");
        // API 24 and later use SearchDialog with suggestions from searchSuggestions, while older
        // devices get the AlertDialog built below. Both paths run the same steps: navigate,
        // state.search, keep a channel search on the live section with liveMode reset, zero
        // scrollY, render, then focusFirst.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            SearchDialog.show(activity,channels,state.query,new SearchDialog.Submit(){public void search(String q){actions.navigate();state.search(q);if(channels){state.section="Canlı TV";liveMode="Tümü";}scrollY=0;render(true);focusFirst();}},new SearchDialog.Lookup(){public List<String> suggestions(String q){return searchSuggestions(q);}});
            return;
        }
        final EditText input=new EditText(activity); input.setSingleLine(true); input.setText(state.query); input.setSelectAllOnFocus(true); input.setHint(channels?"Kanal adı":"Film, dizi veya bölüm adı"); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH); input.setPadding(dp(18),dp(14),dp(18),dp(14));
        // The positive button gets a null listener here so the default click does not dismiss the
        // dialog. The real handler is attached in the show listener, because getButton returns the
        // button only once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(channels?"Kanal ara":"Kütüphanede ara").setMessage(channels?"Yalnızca canlı"+" "+"TV kanalları aranır.":"Arama tüm film ve dizilerde yapılır.").setView(input).setPositiveButton("Ara", null).setNegativeButton("Vazgeç", null).create();
        // The same submit runnable serves the Ara button and the keyboard search action. It hides
        // the soft keyboard before navigating and dismisses the dialog before render, so
        // focusFirst acts on the refreshed screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface shown) { final Runnable submit = new Runnable() { public void run() { ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); actions.navigate(); state.search(input.getText().toString()); if(channels){state.section="Canlı TV"; liveMode="Tümü";} scrollY=0; dialog.dismiss(); render(true); focusFirst(); } }; dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View view) { submit.run(); } }); input.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { if(actionId == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; } }); input.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); } });
        dialog.show();
    }
    /**
     * On the live section with a visible list, row 0 is selected. When no cards exist yet, the
     * request is recorded in focusFirstRequested instead of focusing. Otherwise the view tagged
     * "first-card" receives focus if the grid holds it.
     */
    private void focusFirst(){ if(state.section.equals("Canlı TV")&&liveList.getVisibility()==View.VISIBLE){liveList.requestFocus();liveList.setSelection(0);return;} if(cards.isEmpty()){focusFirstRequested=true;return;} focusFirstRequested=false; View first=grid.findViewWithTag("first-card"); if(first!=null)first.requestFocus(); }
    /**
     * Focus overrides selection and gives mint fill with BG text. A selected mode gets
     * mint text, a dark teal fill and a mint border. Other modes get muted text on CARD with a
     * grey border, all with corner radius 10.
     */
    private void paintMode(Button b,String v,boolean focused){ boolean selected=state.localMode.equals(v); b.setTextColor(focused?BG:selected?MINT:MUTED); b.setBackgroundDrawable(shape(focused?MINT:selected?Color.rgb(24,58,59):CARD,!focused&&!selected?Color.rgb(42,56,76):MINT,10)); }

    /**
     * Any status other than "current" or "ended", including a missing one, ranks 1, so it sorts
     * between those two.
     */
    private int statusRank(JSONObject item){
        String status=item.optString("seriesStatus");
        if(status.equals("current"))return 0;
        if(status.equals("ended"))return 2;
        return 1;
    }
    /**
     * Sorts by ascending status rank, then by publishedAtMs, newest first. A missing timestamp
     * reads as 0 and sinks to the end of its rank. For example, "current" items at 200 and 100
     * come out 200 then 100, and an "ended" item at 300 still follows both.
     */
    private void sortEpisodes(ArrayList<JSONObject> items){
        Collections.sort(items, new Comparator<JSONObject>(){
            public int compare(JSONObject a,JSONObject b){
                int sa=statusRank(a), sb=statusRank(b); if(sa!=sb)return sa-sb;
                long da=a.optLong("publishedAtMs"), db=b.optLong("publishedAtMs");
                if(db>da)return 1; if(db<da)return -1; return 0;
            }
        });
    }
    private boolean isDigital(){ return state.section.equals("Yerli Diziler") && state.localMode.equals("Dijital"); }
    /**
     * Trims, normalizes and strips spaces, so platform names that differ only in spacing share one
     * key.
     */
    private static String digitalPlatformKey(JSONObject item){ return LibraryState.normalize(item.optString("platform").trim()).replace(" ",""); }
    /**
     * Only items flagged digitalSeries count, and the first display name seen for a key wins.
     * Empty keys are never stored, so a missing selection falls back to the empty all-platforms
     * value.
     */
    private void updateDigitalPlatforms(JSONArray source){
        digitalPlatforms.clear();
        for(int i=0;i<source.length();i++){
            JSONObject item=source.optJSONObject(i);
            if(item==null||!item.optBoolean("digitalSeries"))continue;
            String key=digitalPlatformKey(item);
            if(key.length()>0&&!digitalPlatforms.containsKey(key))digitalPlatforms.put(key,item.optString("platform").trim());
        }
        if(!digitalPlatforms.containsKey(digitalPlatform))digitalPlatform="";
    }
    private void digitalPlatformDialog(){
        final ArrayList<String> keys=new ArrayList<String>(digitalPlatforms.keySet());
        keys.add(0,"");
        String[] labels=new String[keys.size()];
        // Index 0 is the empty key added above and shows as the all-platforms row, and each later
        // index maps straight back to keys.get(i) in choose.
        for(int i=0;i<keys.size();i++){String key=keys.get(i); labels[i]=(digitalPlatform.equals(key)?"✓  ":"")+(key.length()==0?"Tüm platformlar":digitalPlatforms.get(key));}
        ChoiceDialog.show(activity,"Dijital dizi platformu","Yerli diziler · En yeni yayınlar önce",labels,new ChoiceDialog.Selected(){public void choose(int i){actions.navigate();digitalPlatform=keys.get(i);state.page=0;state.focusedId="";scrollY=0;render(true);digitalPlatformButton.requestFocus();}});
    }
    /**
     * Returns a day as year*10000 + month*100 + day. Month 3, day 5 yields a value ending in 0305.
     * Sources are tried in order, and the first usable one wins.
     */
    private static int digitalDay(JSONObject item,int today){
        int day=LibraryState.digitalReleaseDay(item.optString("episodeDate"),item.optString("premiereDate"),today);
        if(day>0)return day;
        long publishedMs=item.optLong("publishedAtMs");
        // Calendar.MONTH is zero-based, hence the +1. A timestamp that falls after today is
        // ignored, and the next source is tried.
        if(publishedMs>0){ Calendar c=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")); c.setTimeInMillis(publishedMs); day=c.get(Calendar.YEAR)*10000+(c.get(Calendar.MONTH)+1)*100+c.get(Calendar.DAY_OF_MONTH); if(day<=today)return day; }
        // publishedAt is parsed only when it has at least 10 characters, and like the timestamp it
        // is capped at today.
        String publishedAt=item.optString("publishedAt"); day=publishedAt.length()>=10?LibraryState.releaseDay(publishedAt):0; if(day>0&&day<=today)return day;
        // A year-only fallback ends in 0000, so it sorts before any full date in the same year. No
        // usable year gives 0.
        int year=MovieFilters.yearValue(item.optString("year")); return year>0?year*10000:0;
    }

    /**
     * A non-empty query wins over every section. The digital check must precede the generic Yerli
     * Diziler branch, and an unknown section is shown as its raw name.
     */
    private String heading(){ if(state.query.length()>0)return "“"+state.query+"” için sonuçlar"; if(state.section.equals("Tümü"))return "Keşfet"; if(state.section.equals("Takip"))return "Takip ettiğin diziler"; if(state.section.equals("Devam et"))return "İzlemeye devam et"; if(isDigital())return "Yerli diziler · Dijital"; if(state.section.equals("Yerli Diziler")){ if(state.localMode.equals("Güncel"))return "Güncel diziler"; if(state.localMode.equals("Final"))return "Final yapan diziler"; return "Yerli diziler"; } if(state.section.equals("Film"))return "Filmler"; if(state.section.equals("Dizi"))return "Yabancı Diziler"+(platformMode.equals("Tümü")?"":" · "+platformMode); if(state.section.equals("Sonra izle"))return "Sonra İzle"; if(state.section.equals("Favoriler"))return "Favorilerim"; return state.section; }
    /**
     * Genres split on comma, semicolon, pipe or slash. Tokens are prefixed g:, p: or c:, and
     * tokens under two characters after normalizing are dropped. Here platform falls back to
     * platformGroup, the reverse of the search-platform dialog.
     */
    private static void addPreferenceTokens(Set<String> tokens,JSONObject item){ if(item==null)return; for(String raw:item.optString("genres").split("[,;|/]")){ String token=LibraryState.normalize(raw.trim()); if(token.length()>1)tokens.add("g:"+token); }
        String platform=LibraryState.normalize(item.optString("platform",item.optString("platformGroup"))); if(platform.length()>1)tokens.add("p:"+platform); String collection=LibraryState.normalize(item.optString("collection")); if(collection.length()>1)tokens.add("c:"+collection);}
    /**
     * Each matching token adds 4 for a genre, 3 for a platform or 2 for a collection, and the set
     * counts each token once. For example, two matching genres plus a matching platform give 4+4+3
     * = 11.
     */
    private static int preferenceScore(JSONObject item,Set<String> preferences){ if(preferences.isEmpty())return 0; int score=0; HashSet<String> itemTokens=new HashSet<String>(); addPreferenceTokens(itemTokens,item); for(String token:itemTokens)if(preferences.contains(token))score+=token.startsWith("g:")?4:token.startsWith("p:")?3:2; return score; }
    // The leading items with a full publish date (at most six) keep their place; the rest are re-ranked.
    private static void sortRecommendations(ArrayList<JSONObject> items,final IdentityHashMap<JSONObject,Integer> preferenceScores,final Map<String,JSONObject> continueIds,final Set<String> watchedIds,final long utcDay,final int currentYear){ if(items.size()<=6)return; int freshPrefix=0; for(JSONObject item:items){ if(item.optString("publishedAt").length()<10)break; freshPrefix++; if(freshPrefix>=6)break; }
        // The score is preference*12, plus 14, 10 or 5 for ratings of 8, 7 or 6 and up, plus 9 for
        // the current year or 4 for the previous one, plus 4 if published within 30 days. It is
        // reduced by 18 for continue-watching items and by 14 for watched ones, and a divided-down
        // DiscoveryOrder term varies it by day. For example, preference 11, rating 7.5 and last
        // year's release give 132+10+4 = 146 before that term.
        final IdentityHashMap<JSONObject,Long> scores=new IdentityHashMap<JSONObject,Long>(); for(JSONObject item:items){ long score=preferenceScores.containsKey(item)?preferenceScores.get(item)*12L:0; double rating=item.optDouble("rating",0); if(rating>=8)score+=14; else if(rating>=7)score+=10; else if(rating>=6)score+=5; int releaseYear=DiscoveryOrder.year(item.optString("year")); if(releaseYear>=currentYear)score+=9; else if(releaseYear==currentYear-1)score+=4; long published=item.optLong("publishedAtMs"); if(published>0&&System.currentTimeMillis()-published<30L*24*3600*1000)score+=4; String id=item.optString("id"); if(continueIds.containsKey(id))score-=18; if(watchedIds.contains(id))score-=14; score+=DiscoveryOrder.score(id,utcDay)/200000000L; scores.put(item,score); }
        // Sorts the tail by descending score with ties broken by ascending id, then writes it back
        // after the prefix.
        ArrayList<JSONObject> ordered=new ArrayList<JSONObject>(items.subList(freshPrefix,items.size())); Collections.sort(ordered,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){ long av=scores.get(a),bv=scores.get(b); if(av<bv)return 1; if(av>bv)return -1; return a.optString("id").compareTo(b.optString("id")); }});
        for(int i=0;i<ordered.size();i++) items.set(freshPrefix+i,ordered.get(i)); }

    private static ArrayList<JSONObject> discoveryCandidates(JSONArray source){
        // utcDay counts whole UTC days since the epoch, while currentYear comes from the Istanbul
        // calendar.
        final long utcDay=System.currentTimeMillis()/86400000L;
        final int currentYear=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")).get(Calendar.YEAR);
        ArrayList<ArrayList<JSONObject>> groups=new ArrayList<ArrayList<JSONObject>>();
        for(int i=0;i<4;i++)groups.add(new ArrayList<JSONObject>());
        for(int i=0;i<source.length();i++){
            JSONObject item=source.optJSONObject(i); if(item==null)continue;
            String category=item.optString("category");
            // Group 0 holds Yerli Diziler, 1 Film, 2 Dizi, and 3 every other category.
            int group=category.equals("Yerli Diziler")?0:category.equals("Film")?1:category.equals("Dizi")?2:3;
            groups.get(group).add(item);
        }
        final IdentityHashMap<JSONObject,Long> scores=new IdentityHashMap<JSONObject,Long>();
        final IdentityHashMap<JSONObject,Integer> groupForScore=new IdentityHashMap<JSONObject,Integer>();
        final IdentityHashMap<JSONObject,String> ids=new IdentityHashMap<JSONObject,String>();
        final IdentityHashMap<JSONObject,String> publishedAt=new IdentityHashMap<JSONObject,String>();
        // Items with a publishedAt string come before those without, compared as strings newest
        // first. Ties fall to items from the current or previous year, then to ascending
        // DiscoveryOrder score, then to id.
        Comparator<JSONObject> discoveryOrder=new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){
            String pa=publishedAt.get(a), pb=publishedAt.get(b);
            boolean hasA=pa!=null&&pa.length()>0, hasB=pb!=null&&pb.length()>0;
            if(hasA&&hasB){int dateOrder=pb.compareTo(pa); if(dateOrder!=0)return dateOrder;}
            else if(hasA)return -1;
            else if(hasB)return 1;
            int ga=groupForScore.get(a), gb=groupForScore.get(b); if(ga!=gb)return ga-gb;
            long sa=scores.get(a),sb=scores.get(b); if(sa<sb)return -1; if(sa>sb)return 1; return ids.get(a).compareTo(ids.get(b));
        }};
        for(ArrayList<JSONObject> group:groups)for(JSONObject item:group){
            String id=item.optString("id");
            int year=DiscoveryOrder.year(item.optString("year"));
            // The values are computed once per item so the comparator never re-reads JSON. The
            // maps are identity-based, so equal-looking objects stay distinct.
            ids.put(item,id); scores.put(item,DiscoveryOrder.score(id,utcDay)); publishedAt.put(item,item.optString("publishedAt")); groupForScore.put(item,(year>=currentYear-1&&year<=currentYear)?0:1);
        }
        for(ArrayList<JSONObject> group:groups)Collections.sort(group,discoveryOrder);
        // Dated series come first, newest first, with at most one entry per series title (up to six).
        Comparator<JSONObject> latestFirst=new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){
            // Positive, differing timestamps decide the order, larger first. Otherwise the
            // publishedAt strings are compared in descending order.
            long ma=a.optLong("publishedAtMs"), mb=b.optLong("publishedAtMs");
            if(ma>0&&mb>0&&ma!=mb)return ma>mb?-1:1;
            return publishedAt.get(b).compareTo(publishedAt.get(a));
        }};
        ArrayList<JSONObject> latestLocal=new ArrayList<JSONObject>();
        for(ArrayList<JSONObject> group:groups)for(JSONObject item:group){
            String date=publishedAt.get(item); if(date==null||date.length()==0)continue;
            String category=item.optString("category");
            if(category.equals("Dizi")||category.equals("Yerli Diziler"))latestLocal.add(item);
        }
        Collections.sort(latestLocal,latestFirst);
        HashSet<String> latestIds=new HashSet<String>();
        LinkedHashMap<String,JSONObject> latestSeries=new LinkedHashMap<String,JSONObject>();
        for(JSONObject item:latestLocal){
            // The key comes from seriesTitle, or else the title text before the first "•",
            // normalized and stripped to a-z0-9. An empty or already-seen key is skipped, which
            // keeps one entry per series.
            String seriesTitle=item.optString("seriesTitle"); if(seriesTitle.length()==0)seriesTitle=item.optString("title").split("•")[0].trim();
            String key=LibraryState.normalize(seriesTitle).replaceAll("[^a-z0-9]",""); if(key.length()==0||latestSeries.containsKey(key))continue;
            latestSeries.put(key,item); latestIds.add(item.optString("id")); if(latestSeries.size()>=6)break;
        }
        // At most 60 items per group plus the six latest series, so the list never exceeds 246
        // entries.
        int perGroup=DISCOVERY_PER_GROUP;
        ArrayList<JSONObject> candidates=new ArrayList<JSONObject>(groups.size()*perGroup+6); int[] groupIndex=new int[groups.size()], yielded=new int[groups.size()];
        int roundYield=1;
        // The loop after this line takes at most one new item per group per round. Items already
        // among the latest series are skipped without counting toward perGroup, and it stops after
        // a round that adds nothing. With groups of 100, 5, 0 and 60 items, each round adds up to
        // three items until the second group runs dry, then two until 60 are taken from each
        // remaining group.
        candidates.addAll(latestSeries.values());
        // Round-robin: one new item per group per round, up to perGroup items from each group.
        while(roundYield>0){ roundYield=0; for(int g=0;g<groups.size();g++){ ArrayList<JSONObject> src=groups.get(g); while(yielded[g]<perGroup&&groupIndex[g]<src.size()){ JSONObject item=src.get(groupIndex[g]++); String id=item.optString("id"); if(latestIds.contains(id))continue; candidates.add(item); yielded[g]++; roundYield=1; break; } } }
        return candidates;
    }

    private final void render(final boolean reset) {
        if (closed||suspended) return;
        final boolean gridFocused = cards.containsKey(state.focusedId)
                && cards.get(state.focusedId).hasFocus();
        final String focused = state.focusedId;
        ui.removeCallbacks(numberJump); liveDigits="";
        guideButton.setVisibility(state.section.equals("Canlı TV")?View.VISIBLE:View.GONE);
        search.getLayoutParams().width=dp(90);
        liveTabsScroll.setVisibility(state.section.equals("Canlı TV")?View.VISIBLE:View.GONE);
        search.setText(state.section.equals("Canlı TV")?"Kanal ara":"Ara");
        search.setContentDescription(state.section.equals("Canlı TV")?"Kanal adı ara":"Film veya dizi ara");
        final boolean digital=isDigital(); digitalPlatformButton.setVisibility(digital?View.VISIBLE:View.GONE); digitalPlatformButton.setText("Platform: "+(digitalPlatform.length()==0?"Tüm platformlar":digitalPlatforms.get(digitalPlatform))+"  ⌄"); if(navigation.get("Takip")!=null){ int fresh=follows.freshCount(catalog); navigation.get("Takip").setText(fresh>0?"Takip · "+fresh:"Takip"); } filters.getQueue().clear(); posterLoader.beginFrame(); final int generation=++this.generation; grid.removeAllViews(); cards.clear(); archiveActions.clear(); title.setText(heading());
        searchFilters.setVisibility(state.query.length()>0?View.VISIBLE:View.GONE); if(searchFilters.getChildCount()>=4){((Button)searchFilters.getChildAt(0)).setText("Tür: "+searchType); ((Button)searchFilters.getChildAt(1)).setText("Yıl: "+searchYear); ((Button)searchFilters.getChildAt(2)).setText("Platform: "+searchPlatform);}
        listTabs.setVisibility(isListSection(state.section)?View.VISIBLE:View.GONE); localTabs.setVisibility(state.section.equals("Yerli Diziler")?View.VISIBLE:View.GONE); seriesFilters.setVisibility(state.section.equals("Dizi")?View.VISIBLE:View.GONE); seriesPlatformButton.setText("Platform: "+(platformMode.equals("Tümü")?"Tüm platformlar":platformMode)+"  ⌄"); seriesYearButton.setText("Yıl: "+(seriesYear.equals("Tümü")?"Tüm yıllar":seriesYear)+"  ⌄"); seriesClearButton.setEnabled(!platformMode.equals("Tümü")||!seriesYear.equals("Tümü")); seriesClearButton.setAlpha(seriesClearButton.isEnabled()?1f:.45f); platformCredit.setVisibility(state.section.equals("Dizi")?View.VISIBLE:View.GONE); movieFilters.setVisibility(state.section.equals("Film")?View.VISIBLE:View.GONE); movieGenreButton.setText("Tür: "+(movieGenre.equals("Tümü")?"Tüm türler":movieGenre)+"  ⌄"); moviePlatformButton.setText("Platform: "+(moviePlatform.equals("Tümü")?"Tüm platformlar":moviePlatform)+"  ⌄"); movieYearButton.setText("Yıl: "+(movieYear.equals("Tümü")?"Tüm yıllar":movieYear)+"  ⌄"); movieClearButton.setEnabled(!movieGenre.equals("Tümü")||!moviePlatform.equals("Tümü")||!movieYear.equals("Tümü")); movieClearButton.setAlpha(movieClearButton.isEnabled()?1f:.45f); for(HashMap.Entry<String,Button>entry:localNavigation.entrySet()) paintMode(entry.getValue(),entry.getKey(),entry.getValue().hasFocus()); clear.setVisibility(state.query.length()>0?View.VISIBLE:View.GONE); boolean progress=state.section.equals("Devam et")&&!resumeRows.isEmpty(); historyClear.setVisibility(progress?View.VISIBLE:View.GONE); historyWatched.setVisibility(progress?View.VISIBLE:View.GONE); historyFilter.setVisibility(state.section.equals("Devam et")?View.VISIBLE:View.GONE); historyFilter.setText("Filtre: "+historyMode); if(!state.section.equals("Canlı TV")){liveList.setVisibility(View.GONE); scroll.setVisibility(View.VISIBLE);}

        for(final HashMap.Entry<String,Button>entry:navigation.entrySet())paintNav(entry.getValue(),entry.getKey(),entry.getValue().hasFocus());

        final LibraryState selection=new LibraryState(); selection.section=state.section; selection.query=state.query; selection.localMode=state.localMode; final String filmGenre=movieGenre; final String filmPlatform=moviePlatform; final String filmYear=movieYear; final String filmHistory=historyMode; final String currentPlatform=platformMode; final String seriesYearFilter=seriesYear; final String currentDigitalPlatform=digitalPlatform; final String typeFilter=searchType; final String yearFilter=searchYear; final String platformFilter=searchPlatform; final Set<String> watchlistSnapshot=watchlist;
        final Calendar istanbul=Calendar.getInstance(TimeZone.getTimeZone("Europe/Istanbul")); final int todayKey=istanbul.get(Calendar.YEAR)*10000+(istanbul.get(Calendar.MONTH)+1)*100+istanbul.get(Calendar.DAY_OF_MONTH);
        // Arka plan işi UI durumunun bu andaki kopyalarıyla çalışır.
        final int revisionSnapshot=catalogRevision; final JSONArray snapshot=catalog; final HashSet<String> favoriteSnapshot=new HashSet<>(favorites); final Set<String> followedSnapshot=follows.keys(); final HashMap<String,JSONObject> historySnapshot=new HashMap<>(resumeRows);
        // Önbellek anahtarı tüm seçimleri, günün tarihini ve kişisel listeleri içerir.
        final String localSearch=LibraryState.normalize(selection.query); final String categoryKey=selection.section+"|"+selection.localMode+"|"+filmGenre+"|"+filmPlatform+"|"+filmYear+"|"+filmHistory+"|"+currentPlatform+"|"+seriesYearFilter+"|"+currentDigitalPlatform+"|"+localSearch+"|"+typeFilter+"|"+yearFilter+"|"+platformFilter+"|"+todayKey+"|"+new TreeSet<>(favorites).toString()+"|"+new TreeSet<>(resumeRows.keySet()).toString()+"|"+new TreeSet<>(watchlistSnapshot).toString(); final String filterKey=catalogRevision+"|"+categoryKey; count.setText("İçerikler hazırlanıyor…");
        if(state.section.equals("Tümü")&&selection.query.length()==0&&cached(filterKey)==null){
            if(loadingView==null){loadingView=label("Keşfet hazırlanıyor…\nKatalog yükleniyor…",20,MUTED); loadingView.setGravity(Gravity.CENTER);}
            if(loadingView.getParent()!=null)((ViewGroup)loadingView.getParent()).removeView(loadingView); grid.addView(loadingView,new LinearLayout.LayoutParams(-1,-1));
        }
        filters.execute(new Runnable(){public void run(){Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); if(generation!=LibraryScreen.this.generation||closed||suspended)return; final long started=SystemClock.elapsedRealtime();
            final boolean discovery=selection.section.equals("Tümü")&&selection.query.length()==0;
            final ArrayList<JSONObject> discoveryItems=discovery?discoveryCandidates(snapshot):null;
            final HashSet<String> favoriteTokens=new HashSet<>(); if(discovery){for(JSONObject item:historySnapshot.values())addPreferenceTokens(favoriteTokens,item.optJSONObject("content")); for(JSONObject item:discoveryItems)if(favoriteSnapshot.contains(item.optString("id")))addPreferenceTokens(favoriteTokens,item);}
            final IdentityHashMap<JSONObject,Integer> preferenceScores=new IdentityHashMap<>();
            if(discovery&&!favoriteTokens.isEmpty()){
                // Aynı tür/platform/koleksiyon imzası için skor yalnızca bir kez hesaplanır.
                final HashMap<String,Integer>scoreBySignal=new HashMap<>();
                for(JSONObject item:discoveryItems){
                    String signal=item.optString("genres")+'\u0001'+item.optString("platform",item.optString("platformGroup"))+'\u0001'+item.optString("collection");
                    Integer score=scoreBySignal.get(signal);
                    if(score==null){score=preferenceScore(item,favoriteTokens);scoreBySignal.put(signal,score);}
                    preferenceScores.put(item,score);
                }
            }
            long preferencesFinished=SystemClock.elapsedRealtime();
            ArrayList<JSONObject> items=cached(filterKey); if(items==null&&selection.section.equals("Film")&&selection.query.length()==0&&filmGenre.equals("Tümü")&&filmPlatform.equals("Tümü")&&filmYear.equals("Tümü")&&defaultFilmsRevision==revisionSnapshot)items=defaultFilms;
            final long filtersFinished;
            if(items==null){
            final ArrayList<JSONObject> storedSection=discovery||localSearch.length()>0||(!selection.section.equals("Film")&&!selection.section.equals("Yerli Diziler")&&!selection.section.equals("Dizi")&&!selection.section.equals("Canlı TV")&&!selection.section.equals("Takip"))?null:indexedSection(snapshot,revisionSnapshot,selection.section);
            final int sourceCount=discovery?discoveryItems.size():(storedSection==null?snapshot.length():storedSection.size());
            final ArrayList<JSONObject> gathered=new ArrayList<>(Math.min(sourceCount,512));
            for(int index=0;index<sourceCount;index++){if((index&127)==0){if(generation!=LibraryScreen.this.generation||closed||suspended)return;} final JSONObject current=discovery?discoveryItems.get(index):(storedSection==null?snapshot.optJSONObject(index):storedSection.get(index)); final boolean followed=current!=null&&current.optString("category").equals("Dizi")&&followedSnapshot.contains(SeriesFollowStore.key(current));
                if(current==null)continue;
                if(selection.section.equals("Takip")){if(!followed)continue;}
                else if(selection.section.equals("Devam et")){if(!historySnapshot.containsKey(current.optString("id")))continue;}
                else if(selection.section.equals("Sonra izle")){if(!watchlistSnapshot.contains(current.optString("id")))continue;}
                else if(!selection.matchesPrepared("", current.optString("category"), current.optString("collection"), favoriteSnapshot.contains(current.optString("id")), current.optString("seriesStatus"),"")||(localSearch.length()>0&&!selection.searchable(normalizedTitle(current.optString("title")),current,localSearch))
                        ||(!typeFilter.equals("Tümü")&&!current.optString("category").equals(typeFilter))||(!yearFilter.equals("Tümü")&&!current.optString("year").startsWith(yearFilter))||(!platformFilter.equals("Tümü")&&!current.optString("platformGroup",current.optString("platform")).equals(platformFilter)))continue;
                if(!digital||(current.optBoolean("digitalSeries")&&(currentDigitalPlatform.length()==0||currentDigitalPlatform.equals(digitalPlatformKey(current))))){
                if(!selection.section.equals("Dizi")||(currentPlatform.equals("Tümü")||currentPlatform.equals(current.optString("platformGroup","Diğer"))))if(!selection.section.equals("Dizi")||SeriesFilters.matches(seriesYearFilter,current.optString("year")))if(!selection.section.equals("Yerli Diziler")||(!selection.localMode.equals("Tümü")||current.optString("provider").equals("broadcaster"))){
                // Gelecek yıllara ait filmler listelenmez.
                if(selection.section.equals("Film")&&MovieFilters.yearValue(current.optString("year"))>todayKey/10000)continue;
                if(!selection.section.equals("Film")||MovieFilters.matches(filmGenre,filmPlatform,filmYear,current.optString("genres"),current.optJSONArray("filmPlatforms")==null?"Diğer / bilgisi yok":current.optJSONArray("filmPlatforms").toString(),current.optString("year")))gathered.add(current);}}}
            filtersFinished=SystemClock.elapsedRealtime();
            items=gathered; if(selection.section.equals("Devam et")){final HashSet<String> seen=new HashSet<>(); for(JSONObject listed:items)seen.add(listed.optString("id")); for(JSONObject saved:historySnapshot.values()){JSONObject content=saved.optJSONObject("content"); if(content!=null&&!seen.contains(content.optString("id")))items.add(content);} if(!filmHistory.equals("Tümü"))for(int index=items.size()-1;index>=0;index--)if(!items.get(index).optString("category").equals(filmHistory))items.remove(index);}
            if(selection.section.equals("Film")){items=distinctFilms(items); sortFilms(items);} if(selection.section.equals("Dizi"))sortSeries(items,todayKey/10000); if(digital){final Map<JSONObject,Integer>digitalDates=new HashMap<>(); for(int index=items.size()-1;index>=0;index--){final JSONObject current=items.get(index); final int day=digitalDay(current,todayKey); if(day<0)items.remove(index); else digitalDates.put(current,day);} Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject left,JSONObject right){return digitalDates.get(right)-digitalDates.get(left);}});}
            // Yerli dizilerde bölümler dizi başına tek karta indirgenir.
            if(selection.section.equals("Yerli Diziler")&&!selection.localMode.equals("Tümü")){if(!digital)sortEpisodes(items); final LinkedHashMap<String,JSONObject> seriesCards=new LinkedHashMap<>(); for(JSONObject episode:items){final String rawSeries=episode.optString("seriesTitle",episode.optString("title").split("•")[0].trim()); String seriesKey=LibraryState.normalize(rawSeries).replaceAll("[^a-z0-9]",""); if(!seriesCards.containsKey(seriesKey))try{final JSONObject series=new JSONObject(episode.toString()); series.put("title",rawSeries); seriesCards.put(seriesKey,series);}catch(Exception ignored){}}items=new ArrayList<>(seriesCards.values());}
            // Takip: her dizinin en yeni bölümü tutulur; yeni bölümü olanlar öne alınır.
            if(selection.section.equals("Takip")){final LinkedHashMap<String,JSONObject> series=new LinkedHashMap<>(); for(JSONObject item:items){final String seriesKey=SeriesFollowStore.key(item); final JSONObject old=series.get(seriesKey); if(old==null||item.optLong("publishedAtMs")>old.optLong("publishedAtMs"))series.put(seriesKey,item);} items=new ArrayList<>(series.values()); final IdentityHashMap<JSONObject,String> itemKeys=new IdentityHashMap<>(); final IdentityHashMap<JSONObject,Boolean> fresh=new IdentityHashMap<>(); for(JSONObject item:items){itemKeys.put(item,SeriesFollowStore.key(item)); fresh.put(item,follows.hasNew(item));}
            Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){boolean firstFresh=Boolean.TRUE.equals(fresh.get(first)); boolean secondFresh=Boolean.TRUE.equals(fresh.get(second)); if(firstFresh!=secondFresh)return firstFresh?-1:1; long left=first.optLong("publishedAtMs"),right=second.optLong("publishedAtMs"); if(left!=right)return left>right?-1:1; return first.optString("title").compareToIgnoreCase(second.optString("title"));}});}
            if(selection.section.equals("Devam et")){Collections.sort(items,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){long a=historySnapshot.get(first.optString("id")).optLong("updated"),b=historySnapshot.get(second.optString("id")).optLong("updated"); return a>b?-1:a<b?1:0;}});}
            // Keşfet listesinin başına en yeni altı dizi bölümü alınır.
            if(selection.section.equals("Yerli Diziler")&&!digital)sortEpisodes(items); if(discovery)sortRecommendations(items,preferenceScores,historySnapshot,favoriteSnapshot,System.currentTimeMillis()/86_400_000L,todayKey/10000); if(discovery&&items.size()>6){final ArrayList<JSONObject> episodes=new ArrayList<>(); for(Iterator<JSONObject> iterator=items.iterator();iterator.hasNext()&&episodes.size()<6;){JSONObject item=iterator.next(); String category=item.optString("category"); if((category.equals("Dizi")||category.equals("Yerli Diziler"))&&(item.optLong("publishedAtMs")>0||item.optString("publishedAt").length()>=10)){episodes.add(item); iterator.remove();}} Collections.sort(episodes,new Comparator<JSONObject>(){public int compare(JSONObject first,JSONObject second){final long left=first.optLong("publishedAtMs"),right=second.optLong("publishedAtMs"); return left>right?-1:left<right?1:0;}}); items.addAll(0,episodes);}
            cache(filterKey,items);
            } else filtersFinished=preferencesFinished;
            if(selection.section.equals("Film")&&selection.query.length()==0&&filmGenre.equals("Tümü")&&filmPlatform.equals("Tümü")&&filmYear.equals("Tümü")){if(!filmRailsRevision.equals(String.valueOf(revisionSnapshot))){prepareFilmRails(items,todayKey/10000);filmRailsRevision=String.valueOf(revisionSnapshot);}}
            else {currentYearFilms=new ArrayList<>(); recentFilms=new ArrayList<>(); filmRailsRevision="";}
            final long finished=SystemClock.elapsedRealtime(),filtersDuration=filtersFinished-preferencesFinished,orderingDuration=finished-filtersFinished;
            if(finished-started>500)Log.i(
"MaraLibrary","prepare "+selection.section+" prefMs="+(preferencesFinished-started)+" filterMs="+filtersDuration+" orderMs="+orderingDuration+" totalMs="+(finished-started));
            final ArrayList<JSONObject> ready=items;ui.post(new Runnable(){public void run(){if(generation!=LibraryScreen.this.generation||closed||suspended)return; drawGrid(ready,reset,gridFocused,focused,generation,todayKey);Log.i("MaraLibrary",
"render "+state.section+" items="+ready.size()+" elapsedMs="+(SystemClock.elapsedRealtime()-started));}});
            }});

    }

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
        currentYearFilms = new ArrayList<>(byYear.subList(0, Math.min(12, byYear.size())));
        recentFilms = new ArrayList<>(recentOnly.subList(0, Math.min(12, recentOnly.size())));
    }

    /**
     * Adds nothing when films is empty; otherwise it adds a header and then one horizontal row.
     * Every card added is appended to firstCards, so when callers share that list across rails,
     * only the very first card overall gets the "first-card" tag, and only when collectCards is
     * true.
     */
    private void addFilmRail(String title, ArrayList<JSONObject> films, int limit, int mediaHeight, int today, ArrayList<View> firstCards, boolean collectCards) {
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
            View card = card(item, mediaHeight, today);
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

    /**
     * Draws one page of items; freshRender scrolls to the top, while restore re-focuses the card
     * whose id is focusId and reapplies scrollY.
     */
    private void drawGrid(final ArrayList<JSONObject> items, final boolean freshRender, final boolean restore, final String focusId, final int frame, final int today) {
        if (state.section.equals("Canlı TV")) {
            drawLive(items, freshRender);
            return;
        }
        liveList.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        previous.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
        // "Hazırlanıyor" yükleme ekranı hâlâ grid'deyse onu kaldır.
        if (loadingView != null && loadingView.getParent() == grid) grid.removeView(loadingView);
        boolean home = state.section.equals("Tümü") && state.query.length() == 0;
        // LITE pages hold 6 items on home and 8 elsewhere.
        int pageSize = LITE ? (home ? 6 : 8) : 12;
        // While the film rails show on the first page, the grid's pages hold only the films that no
        // rail shows.
        ArrayList<JSONObject> gridItems = items;
        if (state.section.equals("Film") && state.query.length() == 0 && !currentYearFilms.isEmpty() && movieGenre.equals("Tümü") && moviePlatform.equals("Tümü") && movieYear.equals("Tümü")) {
            HashSet<String> railIds = new HashSet<>();
            for (JSONObject movie : currentYearFilms) railIds.add(movie.optString("id"));
            for (JSONObject movie : recentFilms) railIds.add(movie.optString("id"));
            gridItems = new ArrayList<>();
            for (JSONObject movie : items) if (!railIds.contains(movie.optString("id"))) gridItems.add(movie);
        }
        // Ceiling division with a floor of 1: 25 items at 12 per page give 3 pages, and an empty
        // list still gives 1.
        int pages = Math.max(1, (gridItems.size() + pageSize - 1) / pageSize);
        // Clamps a page left over from a longer list, e.g. page 4 of a list that now has 3 pages
        // becomes page 2 (zero-based).
        state.page = Math.max(0, Math.min(state.page, pages - 1));
        // On the home view the count shows the whole catalog size, not the number of items on this
        // list.
        count.setText(number(home ? catalog.length() : items.size()) + " içerik" + (state.query.length() > 0 ? "  ·  Tüm kütüphanede arandı" : state.section.equals("Yerli Diziler") ? "  ·  En yeni yayın tarihi önce" : ""));
        previous.setEnabled(state.page > 0);
        previous.setAlpha(state.page > 0 ? 1f : .6f);
        next.setEnabled(state.page + 1 < pages);
        next.setAlpha(state.page + 1 < pages ? 1f : .6f);
        pageInfo.setText("Sayfa " + (state.page + 1) + " / " + pages + "   ·   OK: İzle   ·   OK Basılı Tutarak Favoriye Ekle   ·   Geri/Exit: Geri Dön");
        int screenDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        boolean wide = state.section.equals("Canlı TV");
        // Columns come from the width in dp: 960 dp gives 5, 1200 dp gives 6, and below 850 dp
        // gives 4.
        int baseColumns = wide ? (screenDp >= 1150 ? 6 : 4) : (screenDp >= 1150 ? 6 : screenDp >= 850 ? 5 : 4);
        int columns = Math.max(2, baseColumns + posterDelta);
        // Example at 960 dp with 5 columns: (960 − 224) / 5 − 16 = 131 dp wide, and the portrait
        // height is 131 × 3 / 2 = 196.
        int cardWidth = Math.max(110, (screenDp - 224) / columns - 16);
        int cardHeight = wide ? cardWidth * 9 / 16 : cardWidth * 3 / 2;
        int start = state.page * pageSize;
        int end = Math.min(start + pageSize, gridItems.size());
        // On the first home page with more than 6 items, the first 6 go under the local-series
        // header and the rest under "Sana Göre İçerikler".
        int yerliStart = home && start == 0 && items.size() > 6 ? 6 : 0;
        ArrayList<View> focusables = new ArrayList<>();
        final boolean movieHome = state.section.equals("Film") && state.query.length() == 0 && start == 0 && !currentYearFilms.isEmpty() && movieGenre.equals("Tümü") && moviePlatform.equals("Tümü") && movieYear.equals("Tümü");
        HashSet<String> movieRailIds = new HashSet<>();
        if (movieHome) {
            addFilmRail("2026 Filmleri", currentYearFilms, columns, cardHeight, today, focusables, true);
            addFilmRail("Son Eklenen Filmler", recentFilms, columns, cardHeight, today, focusables, false);
            for (JSONObject movie : currentYearFilms) movieRailIds.add(movie.optString("id"));
            for (JSONObject movie : recentFilms) movieRailIds.add(movie.optString("id"));
            grid.addView(sectionHeader("Tüm Filmler"), headerParams());
        }
        // With rails shown, the loop scans the whole list, skips items already in a rail, and
        // stops after pageSize drawn cards, so the grid still gets a full page.
        int loopEnd = movieHome ? gridItems.size() : end;
        LinearLayout row = null;
        int viewIndex = 0;
        for (int itemIndex = start, already = 0; itemIndex < loopEnd; itemIndex++) {
            if (movieHome && already >= pageSize) break;
            // Header for the first home block, added before the first card.
            if (home && start == 0 && yerliStart > 0 && itemIndex == start) grid.addView(sectionHeader("En Son Yayınlanan Yerli Dizi Bölümleri"), headerParams());
            if (home && start == 0 && yerliStart > 0 && itemIndex == yerliStart) {
                // Önceki satırı boş görünümlerle tamamla ki başlık yeni bir satırda başlasın.
                if (viewIndex > 0) while (viewIndex < columns) { View spacer = new View(activity); row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1)); focusables.add(spacer); viewIndex++; }
                grid.addView(sectionHeader("Sana Göre İçerikler"), headerParams());
                viewIndex = 0;
                row = null;
            }
            JSONObject item = gridItems.get(itemIndex);
            if (movieHome && movieRailIds.contains(item.optString("id"))) continue;
            // A new horizontal row starts whenever viewIndex wraps back to 0.
            if (viewIndex == 0) {
                row = new LinearLayout(activity);
                row.setClipChildren(false);
                grid.addView(row, margin(-1, -2, 0, 14));
            }
            View view = card(item, cardHeight, today);
            // Tags the first grid card, but not when rails precede the grid.
            if (itemIndex == start && !movieHome) view.setTag("first-card");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(5), 0, dp(5), 0);
            row.addView(view, params);
            focusables.add(view);
            cards.put(item.optString("id"), view);
            viewIndex++;
            viewIndex %= columns;
            // Only counts drawn cards, because skipped rail items `continue` before reaching this
            // line.
            already++;
        }
        // Trailing spacers keep the last row's cards at full-row width; they are not focusable
        // because nothing follows them.
        if (viewIndex > 0) while (viewIndex < columns) { View spacer = new View(activity); row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1)); viewIndex++; }
        // Treats focusables as a row-major grid that is `columns` wide, so neighbours are index ±
        // 1 and index ± columns.
        for (int index = 0; index < focusables.size(); index++) {
            View view = focusables.get(index);
            int column = index % columns;
            // First-column cards move left to the current section's navigation button.
            view.setNextFocusLeftId(column == 0 ? navigation.get(state.section).getId() : focusables.get(index - 1).getId());
            // The last column and the last view point right at themselves, so focus stays put
            // instead of wrapping.
            view.setNextFocusRightId(column == columns - 1 || index == focusables.size() - 1 ? view.getId() : focusables.get(index + 1).getId());
            // First-row cards move up to a filter button by column third; with 6 columns, indexes
            // 0–1 go to genre, 2–3 to platform and 4–5 to year in Film.
            view.setNextFocusUpId(index < columns ? (state.section.equals("Film") ? (index < columns / 3 ? movieGenreButton : index < columns * 2 / 3 ? moviePlatformButton : movieYearButton).getId() : state.section.equals("Dizi") ? (index < columns / 3 ? seriesPlatformButton : index < columns * 2 / 3 ? seriesYearButton : seriesClearButton).getId() : state.section.equals("Yerli Diziler") ? (isDigital() ? digitalPlatformButton : localNavigation.get(state.localMode)).getId() : isListSection(state.section) ? navigation.get(state.section).getId() : refreshButton.getId()) : focusables.get(index - columns).getId());
            // Bottom-row cards go down to Next if enabled, else Previous, else stay put.
            view.setNextFocusDownId(index + columns < focusables.size() ? focusables.get(index + columns).getId() : next.isEnabled() ? next.getId() : previous.isEnabled() ? previous.getId() : view.getId());
            View action = archiveActions.get(view.getId());
            // The action view takes over the card's old down, left and right targets, and the
            // card's down now leads to the action.
            if (action != null) { action.setNextFocusDownId(view.getNextFocusDownId()); action.setNextFocusLeftId(view.getNextFocusLeftId()); action.setNextFocusRightId(view.getNextFocusRightId()); view.setNextFocusDownId(action.getId()); }
        }
        if (isDigital()) digitalPlatformButton.setNextFocusDownId(focusables.isEmpty() ? digitalPlatformButton.getId() : focusables.get(0).getId());
        // Mirror of the up wiring: each filter button points down to the card in its column third,
        // clamped to the last card, e.g. with 6 columns and 2 cards, platform goes to card 1.
        if (state.section.equals("Film") && !focusables.isEmpty()) { movieGenreButton.setNextFocusDownId(focusables.get(0).getId()); moviePlatformButton.setNextFocusDownId(focusables.get(Math.min(focusables.size() - 1, columns / 3)).getId()); movieYearButton.setNextFocusDownId(focusables.get(Math.min(focusables.size() - 1, columns * 2 / 3)).getId()); movieClearButton.setNextFocusDownId(focusables.get(Math.min(focusables.size() - 1, columns - 1)).getId()); }
        if (state.section.equals("Dizi") && !focusables.isEmpty()) { seriesPlatformButton.setNextFocusDownId(focusables.get(0).getId()); seriesYearButton.setNextFocusDownId(focusables.get(Math.min(focusables.size() - 1, columns / 3)).getId()); seriesClearButton.setNextFocusDownId(focusables.get(Math.min(focusables.size() - 1, columns * 2 / 3)).getId()); }
        if (items.isEmpty()) {
            // Katalog henüz yüklenirken sade bir "Hazırlanıyor" ekranı göster.
            if (loading && catalog.length() == 0 && state.section.equals("Tümü")) {
                if (loadingView == null) { loadingView = label("Keşfet hazırlanıyor…\nKatalog yükleniyor…", 20, MUTED); loadingView.setGravity(Gravity.CENTER); }
                grid.addView(loadingView, new LinearLayout.LayoutParams(-1, -1));
                return;
            }
            LinearLayout empty = vertical();
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(30), dp(70), dp(30), dp(40));
            // The title is picked in priority order: loading, empty catalog, search with no
            // results, then a per-section message.
            TextView title = label(catalog.length() == 0 && loading ? "Keşfet hazırlanıyor…" : catalog.length() == 0 ? "Henüz içerik görüntülenemiyor" : state.query.length() > 0 ? "Bu aramada sonuç bulunamadı" : state.section.equals("Favoriler") ? "Favorilerin burada görünecek" : state.section.equals("Sonra izle") ? "Sonra izle listen boş" : state.section.equals("Takip") ? "Henüz dizi takip etmiyorsun" : state.section.equals("Devam et") ? "Devam et listen boş" : "Bu bölümde henüz içerik yok", 23, TEXT);
            title.setGravity(Gravity.CENTER);
            empty.addView(title);
            TextView hint = label(catalog.length() == 0 && loading ? "Katalog yükleniyor; içerikler birazdan görünecek." : state.query.length() > 0 ? "Başka bir ad deneyebilir veya aramayı temizleyebilirsin." : state.section.equals("Favoriler") ? "Bir içeriğin ayrıntısından favorilerine ekleyebilirsin." : state.section.equals("Sonra izle") ? "Bir içeriğin ayrıntısından Sonra İzle listesine ekleyebilirsin; oynatınca listeden çıkar." : state.section.equals("Takip") ? "Bir dizinin ayrıntısından Diziyi takip et seçeneğiyle takibe alabilirsin." : state.section.equals("Devam et") ? "İzlemeye başladığın içerikler burada görünecek." : "Kaynakları yönetim panelinden kontrol edebilir, Yenile ile tekrar deneyebilirsin.", 14, MUTED);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, dp(14), 0, 0);
            empty.addView(hint);
            grid.addView(empty, new LinearLayout.LayoutParams(-1, -1));
        }
        // Posted so that scrolling and focus run after the new views have been laid out.
        ui.post(new Runnable() {
            public void run() {
                // Skips the work if another render has started since or the screen is suspended.
                if (frame != generation || suspended) return;
                if (freshRender) scroll.scrollTo(0, 0);
                else if (restore && cards.containsKey(focusId)) {
                    cards.get(focusId).requestFocus();
                    scroll.scrollTo(0, scrollY);
                }
                // A pending restore wins over focusing the first card.
                if (restoreRequested || returnFocusPending) restoreFocus();
                else if (focusFirstRequested) focusFirst();
            }
        });
    }

    private void removeHistory(final JSONObject item) {
        // Index 0 is "Kaldır"; any other choice leaves the history unchanged.
        ChoiceDialog.show(activity, "Listeden kaldırılsın mı?", item.optString("title"), new String[] { "Kaldır", "Vazgeç" }, new ChoiceDialog.Selected() { public void choose(int index) {
            // Clears the remembered focus because the removed card no longer exists, then moves
            // focus to the first card.
            if (index == 0) { new WatchHistory(activity).remove(item.optString("id")); state.focusedId = ""; refreshHistory(); focusFirst(); }
        }});
    }

    private void markHistoryWatched(final JSONObject item) {
        ChoiceDialog.show(activity, "İzlendi olarak işaretlensin mi?", item.optString("title") + " devam listesinden kaldırılır.", new String[] { "İzlendi", "Vazgeç" }, new ChoiceDialog.Selected() { public void choose(int index) {
            if (index == 0) { new WatchHistory(activity).markWatched(item.optString("id")); state.focusedId = ""; refreshHistory(); focusFirst(); }
        }});
    }

    private void clearHistory() {
        ChoiceDialog.show(activity, "Devam et listesi temizlensin mi?", "Bu cihazdaki tüm kaldığın yer kayıtları silinecek. Favorilerin korunur.", new String[] { "Tümünü sil", "Vazgeç" }, new ChoiceDialog.Selected() { public void choose(int index) {
            // After clearing, the grid is empty, so focus goes to the section's navigation button
            // instead of a card.
            if (index == 0) { new WatchHistory(activity).clear(); state.page = 0; state.focusedId = ""; refreshHistory(); navigation.get("Devam et").requestFocus(); }
        }});
    }

    private void markAllHistoryWatched() {
        ChoiceDialog.show(activity, "Tümü izlendi sayılsın mı?", "Bu profildeki Devam Et kayıtları izlenmiş olarak işaretlenecek.", new String[] { "Tümünü izlendi say", "Vazgeç" }, new ChoiceDialog.Selected() { public void choose(int index) {
            if (index == 0) { new WatchHistory(activity).markAllWatched(); state.page = 0; state.focusedId = ""; refreshHistory(); navigation.get("Devam et").requestFocus(); }
        }});
    }

    private void historyFilterDialog() {
        final String[] values = new String[] { "Tümü", "Film", "Dizi" };
        String[] labels = new String[values.length];
        // Prefixes a check mark to the label of the mode currently in effect.
        for (int index = 0; index < labels.length; index++) labels[index] = (historyMode.equals(values[index]) ? "✓  " : "") + values[index];
        ChoiceDialog.show(activity, "Devam Et filtresi", "İçerik türünü seç", labels, new ChoiceDialog.Selected() { public void choose(int index) {
            // The chosen index maps back to values, because labels may carry the check mark.
            historyMode = values[index]; state.page = 0; state.focusedId = ""; cachedFilterKey = "";
            render(true); historyFilter.requestFocus();
        }});
    }

    private void openItem(final JSONObject item) {
        // Opening a series records it as seen in the follow store before it is opened.
        if (item.optString("category").equals("Dizi")) follows.markSeen(item);
        JSONObject resume = item.optJSONObject("_resume");
        // When an item has no `_resume`, the "Devam et" section falls back to the stored resume
        // row for the same id.
        if (resume == null && state.section.equals("Devam et")) resume = resumeRows.get(item.optString("id"));
        if (resume != null) {
            try {
                // Round-trips through JSON to build a copy, so adding `_resume` does not modify
                // the catalog item; if that fails, the original item is opened without resume
                // data.
                JSONObject copy = new JSONObject(item.toString());
                copy.put("_resume", resume);
                actions.open(copy);
                return;
            } catch (Exception ignored) { }
        }
        actions.open(item);
    }

    /**
     * Bold mint label placed above each block of cards.
     */
    private TextView sectionHeader(String text) {
        TextView label = label(text, 17, MINT);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setPadding(dp(7), dp(2), dp(7), dp(2));
        return label;
    }

    private LinearLayout.LayoutParams headerParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(8));
        return params;
    }

    /**
     * Builds one catalog card. An art frame holds a category placeholder, the poster drawn over it
     * and corner badges; the title and subtitle sit below, with optional overlay buttons. Every
     * listener records the item id as state.focusedId so focus can be found again later.
     */
    private View card(final JSONObject item, int mediaHeight, int today) {
        final LinearLayout card = vertical();
        // card.getId() is used below as the archiveActions key and as the next-focus-up target of
        // the overlay buttons, so it has to be set before those are added.
        id(card);
        card.setPadding(dp(3), dp(3), dp(3), dp(5));
        card.setBackgroundDrawable(shape(CARD, CARD, 12));
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(item.optString("title") + ". " + item.optString("category") + ". Kaynakları aç. Favori için OK tuşuna basılı tut.");
        
        FrameLayout art = new FrameLayout(activity);
        art.setBackgroundColor(Color.rgb(29, 44, 61));
        card.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(mediaHeight)));
        // The placeholder label is added to the frame first, so the poster added after it is drawn
        // on top once it loads.
        final TextView icon = label("MARA\n" + item.optString("category").toUpperCase(new Locale("tr")), 19,
                Color.rgb(86, 124, 137));
        icon.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        art.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView poster = new ImageView(activity);
        final boolean portrait = item.optBoolean("portraitPoster");
        poster.setScaleType(portrait ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (item.optString("category").equals("Canlı TV")) poster.setPadding(dp(12), dp(12), dp(12), dp(12));
        art.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final String posterUrl = item.optString("posterUrl");
        // A poster is requested only when the item has a posterUrl or is portrait; otherwise an
        // empty string is passed. The v parameter is the hex hashCode of the source URL plus a
        // "|portre" marker, so a change of source or orientation changes the request URL. For
        // example, portrait id 42 gives server + "/api/poster?id=42&p=1&v=" + hex.
        posterLoader.load(posterUrl.length() > 0 || portrait
                ? server + "/api/poster?id=" + item.optString("id") + (portrait ? "&p=1" : "") + "&v=" + Integer.toHexString((posterUrl + (portrait ? "|portre" : "")).hashCode()) : "", poster, icon);
        
        TextView category = label(item.optString("category"), 10, Color.WHITE);
        category.setPadding(dp(7), dp(4), dp(7), dp(4));
        category.setBackgroundDrawable(shape(0xDC0C1825, 0xFF26384C, 6));
        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        categoryParams.setMargins(dp(7), dp(7), dp(7), 0);
        art.addView(category, categoryParams);
        // The star reflects the favorites set at build time, so a favorite change shows only after
        // the cards are rebuilt.
        if (favorites.contains(item.optString("id"))) {
            TextView favorite = label("★", 17, MINT);
            FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            favoriteParams.setMargins(0, 0, dp(9), dp(5));
            art.addView(favorite, favoriteParams);
        }
        if (item.optString("category").equals("Dizi") && follows.hasNew(item)) {
            TextView fresh = label("YENİ BÖLÜM", 10, Color.WHITE);
            fresh.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            fresh.setPadding(dp(7), dp(4), dp(7), dp(4));
            fresh.setBackgroundDrawable(shape(0xFFD43F6A, 0xFFFF7198, 6));
            FrameLayout.LayoutParams freshParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            freshParams.setMargins(0, dp(7), dp(7), 0);
            art.addView(fresh, freshParams);
        }
        
        TextView name = label(item.optString("title"), 15, TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Fixing titles at exactly two lines inside a 50dp row gives every card the same text
        // height.
        name.setMaxLines(2);
        name.setMinLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(9), dp(9), dp(9), 0);
        card.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        
        String year = item.optString("year");
        // Keeps the leading four characters, so "2019-05-01" becomes "2019".
        if (year.length() >= 4) year = year.substring(0, 4);
        String published = LibraryState.publishedDate(item.optLong("publishedAtMs"), item.optString("publishedAt"));
        // The digital day is treated as yyyymmdd. 20240315 prints "15.03.2024", while a value
        // whose last four digits are zero, such as 20240000, prints only "2024". Zero or below
        // gives no date.
        int selectedDigitalDate = isDigital() ? digitalDay(item, today) : 0;
        String selectedDigitalDateText = selectedDigitalDate <= 0 ? ""
                : selectedDigitalDate % 10000 == 0 ? String.valueOf(selectedDigitalDate / 10000)
                : String.format(Locale.US, "%02d.%02d.%04d", selectedDigitalDate % 100,
                        (selectedDigitalDate / 100) % 100, selectedDigitalDate / 10000);
        String subtitle;
        // Digital series show platform, date and a Final marker. Items without channelName show
        // year and IMDb rating. Channel items show the published date and the Final marker.
        if (item.optBoolean("digitalSeries")) {
            String date = isDigital() && !selectedDigitalDateText.isEmpty()
                    ? " · " + selectedDigitalDateText : "";
            subtitle = item.optString("platform") + date
                    + (item.optString("seriesStatus").equals("ended") ? " · Final" : "");
        } else if (!item.has("channelName")) {
            subtitle = year
                    + (item.optString("rating").length() > 0 ? "  ·  IMDb " + item.optString("rating") : "");
        } else {
            subtitle = published + (item.optString("seriesStatus").equals("ended") ? "  ·  Final" : "");
        }
        // In "Tümü" the publish date is put in front whenever the item has one, unless the
        // subtitle already contains it.
        if ((item.optLong("publishedAtMs") > 0 || item.optString("publishedAt").length() >= 10)
                && state.section.equals("Tümü") && !subtitle.contains(published)) {
            subtitle = published + "  ·  " + subtitle;
        }
        // A resume entry replaces the whole subtitle. Season 2, episode 5 at position 754000 ms
        // gives "S2 E5 · 12. dakikadan devam", because 754000 / 60000 truncates to 12.
        JSONObject resume = item.optJSONObject("_resume");
        if (resume == null && state.section.equals("Devam et")) resume = resumeRows.get(item.optString("id"));
        if (resume != null) subtitle = (resume.optString("episode").length() > 0
                ? "S" + resume.optString("season") + " E" + resume.optString("episode") + " · " : "")
                + (resume.optInt("position") / 60000) + ". dakikadan devam";
        if (state.section.equals("Sonra izle")) subtitle = "SONRA  ·  " + subtitle;
        final boolean episodeList = state.section.equals("Takip");
        TextView date = label(episodeList ? "TAKİP  ·  " + subtitle : subtitle, 11, MUTED);
        date.setSingleLine(true);
        date.setEllipsize(TextUtils.TruncateAt.END);
        date.setPadding(dp(9), 0, dp(9), dp(7));
        card.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(25)));
        // The episode-archive button appears only on broadcaster series and never in "Devam et",
        // which uses its own buttons in the same archiveActions slot.
        if (!state.section.equals("Devam et") && item.optString("category").equals("Dizi")
                && item.optString("provider").equals("broadcaster")) {
            final Button archive = action("≡", new Runnable() {
                // The focused id is stored and remember() called before leaving, so the screen can
                // return to this card.
                public void run() { state.focusedId = item.optString("id"); remember(); actions.episodes(item); }
            });
            archive.setContentDescription(item.optString("seriesTitle", item.optString("title")) + " · Tüm bölümler");
            archive.setTextSize(22);
            archive.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams archiveParams = new FrameLayout.LayoutParams(dp(34), dp(32), Gravity.TOP | Gravity.RIGHT);
            archiveParams.setMargins(0, dp(7), dp(7), 0);
            art.addView(archive, archiveParams);
            archiveActions.put(card.getId(), archive);
            // Pressing up from the overlay button goes back to its own card.
            archive.setNextFocusUpId(card.getId());
            archive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean focus) {
                    archive.setTextColor(focus ? BG : MINT);
                    archive.setBackgroundDrawable(shape(focus ? MINT : 0xDD162031, focus ? MINT : 0xFF2A384C, 8));
                    if (focus) { state.focusedId = item.optString("id"); scrollY = scroll.getScrollY(); }
                }
            });
        }
        
        // Only the remove button is recorded in archiveActions; the watched button is not.
        if (state.section.equals("Devam et")) {
            Button watched = action("✓ İzlendi", new Runnable() { public void run() { markHistoryWatched(item); } });
            watched.setContentDescription(item.optString("title") + " · İzlendi olarak işaretle");
            watched.setTextSize(11); watched.setPadding(dp(4), 0, dp(4), 0);
            FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(dp(82), dp(32), Gravity.BOTTOM | Gravity.LEFT);
            wp.setMargins(dp(7), 0, 0, dp(7)); art.addView(watched, wp);
            Button remove = action("Kaldır", new Runnable() { public void run() { removeHistory(item); } });
            remove.setContentDescription(item.optString("title") + " · Devam et listesinden kaldır");
            remove.setTextSize(12);
            remove.setPadding(dp(6), 0, dp(6), 0);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(68), dp(32), Gravity.BOTTOM | Gravity.RIGHT);
            rp.setMargins(0, 0, dp(7), dp(7));
            art.addView(remove, rp);
            archiveActions.put(card.getId(), remove);
            remove.setNextFocusUpId(card.getId());
        }
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean f) {
                // The saved scrollY lets the scroll position be recorded whenever focus lands on a
                // card.
                card.setBackgroundDrawable(f ? neon() : shape(CARD, CARD, 12));
                if (f) {
                    state.focusedId = item.optString("id");
                    scrollY = scroll.getScrollY();
                }
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { state.focusedId = item.optString("id"); remember(); openItem(item); }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                state.focusedId = item.optString("id");
                remember();
                contentActions(item);
                return true;
            }
        });
        card.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Both key-down and key-up of Menu are consumed, but the dialog opens only on up,
                // so one press opens it once.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        remember();
                        contentActions(item);
                    }
                    return true;
                }
                return false;
            }
        });
        return card;
    }

    /**
     * Offers favorite and watch-later toggles. For series a follow toggle is added as option 0,
     * shifting the other indices by one. The last option, "Vazgeç", has no branch and just closes
     * the dialog.
     */
    private void contentActions(final JSONObject item) {
        final String watchLabel = watchlist.contains(item.optString("id"))
                ? "Sonra izle listesinden çıkar" : "Sonra izle listesine ekle";
        if (!item.optString("category").equals("Dizi")) {
            ChoiceDialog.show(activity, item.optString("title"), "İçerik işlemleri",
                    new String[]{"Favorilere ekle / çıkar", watchLabel, "Vazgeç"},
                    new ChoiceDialog.Selected() {
                public void choose(int which) {
                    if (which == 0) actions.favorite(item);
                    else if (which == 1) actions.watchlist(item);
                }
            });
            return;
        }
        String displayTitle = item.optString("seriesTitle", item.optString("title"));
        boolean followed = follows.isFollowed(item);
        ChoiceDialog.show(activity, displayTitle, "İçerik işlemleri",
                new String[]{followed ? "Takipten çıkar" : "Diziyi takip et",
                "Favorilere ekle / çıkar", watchLabel, "Vazgeç"}, new ChoiceDialog.Selected() {
            public void choose(int which) {
                if (which == 0) {
                    boolean now = follows.toggle(item);
                    Toast.makeText(activity, now ? "Dizi takip ediliyor" : "Dizi takipten çıkarıldı", Toast.LENGTH_SHORT).show();
                    // Following changes the new-episode badge and the "Takip" contents, so the
                    // revision is bumped and the filter cache dropped before rendering again.
                    catalogRevision++;
                    clearFilterCache();
                    render(false);
                } else if (which == 1) actions.favorite(item);
                else if (which == 2) actions.watchlist(item);
            }
        });
    }

    /**
     * Focus wins over active. A focused button is mint with dark text, the active mode gets a dark
     * teal fill with mint text and border, and the rest are muted.
     */
    private void paintLiveMode(Button button, String mode, boolean focused) {
        boolean active = liveMode.equals(mode);
        button.setTextColor(focused ? BG : active ? MINT : MUTED);
        button.setBackgroundDrawable(shape(focused ? MINT : active ? 0xFF183A3B : CARD,
                focused || active ? MINT : 0xFF2A384C, 8));
    }

    /**
     * Switches the screen into list mode: the scroll grid and paging buttons are hidden (GONE = 8)
     * and the channel list is shown (VISIBLE = 0). liveItems is then rebuilt from all channels
     * through the current mode filter.
     */
    private void drawLive(ArrayList<JSONObject> all, boolean reset) {
        scroll.setVisibility(View.GONE);
        liveList.setVisibility(View.VISIBLE);
        previous.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        liveItems = new ArrayList<>();
        HashMap<String, JSONObject> byId = new HashMap<>();
        for (JSONObject item : all) {
            byId.put(item.optString("id"), item);
            if (LiveGuideState.matches(liveMode, item.optString("liveGroup"),
                    favorites.contains(item.optString("id")), liveRecent.contains(item.optString("id"))))
                liveItems.add(item);
        }
        // Recent mode ignores the filter result and lists liveRecent in its own order, skipping
        // ids that are no longer among the channels.
        if (liveMode.equals("Son açılanlar")) {
            liveItems.clear();
            for (String channelId : liveRecent)
                if (byId.containsKey(channelId)) liveItems.add(byId.get(channelId));
        }
        // Each mode button is relabelled with its match count over the full channel list, for
        // example "Favoriler  3", and repainted keeping its current focus state.
        for (Map.Entry<String, Button> entry : liveNavigation.entrySet()) {
            int matchCount = 0;
            for (JSONObject item : all)
                if (LiveGuideState.matches(entry.getKey(), item.optString("liveGroup"),
                        favorites.contains(item.optString("id")), liveRecent.contains(item.optString("id"))))
                    matchCount++;
            entry.getValue().setText(entry.getKey() + "  " + matchCount);
            paintLiveMode(entry.getValue(), entry.getKey(),
                    entry.getValue().hasFocus());
        }
        title.setText(state.query.length() > 0 ? "Kanal arama: " + state.query
                : liveMode.equals("Tümü") ? "Canlı TV" : "Canlı TV · " + liveMode);
        count.setText(liveItems.isEmpty() ? (liveMode.equals("Favoriler")
                ? "Henüz favori kanal yok · Kanalda Menü veya basılı OK ile ekle"
                : liveMode.equals("Son açılanlar") ? "Açtığın son kanallar burada görünecek"
                : "Bu seçimde kanal bulunamadı") : liveItems.size() + " kanal · Numara tuşlarıyla bul, OK ile izle");
        pageInfo.setText("↑ ↓ Kanal   ·   OK İzle   ·   Menü / basılı OK: favori   ·   0–9: kanala git");
        // Pressing up from the list goes to the button of the active mode.
        liveList.setNextFocusUpId(liveNavigation.get(liveMode).getId());
        liveAdapter.notifyDataSetChanged();
        if (reset) {
            liveFirst = 0;
            liveTop = 0;
            liveList.setSelectionFromTop(0, 0);
        }
        // The restore is posted so the list can lay out the new adapter data first. It is skipped
        // if the screen was suspended or the section changed in the meantime. restoreRequested is
        // cleared here, but returnFocusPending stays set until restoreLive confirms.
        if (restoreRequested || returnFocusPending) {
            restoreRequested = false;
            ui.post(new Runnable() { public void run() {
                if (!suspended && state.section.equals("Canlı TV")) restoreLive();
            }});
        } else if (focusFirstRequested) {
            focusFirstRequested = false;
            focusFirst();
        }
    }

    /**
     * Selects the target channel, chosen from the pending return id or else state.focusedId, at
     * the remembered pixel offset.
     */
    private void restoreLive() {
        if (liveItems.isEmpty()) return;
        final String targetId = returnFocusPending ? returnFocusedId : state.focusedId;
        // Fall back to the last remembered row when the target channel is no longer listed.
        int position = Math.min(liveFirst, liveItems.size() - 1);
        for (int i = 0; i < liveItems.size(); i++) {
            if (liveItems.get(i).optString("id").equals(targetId)) {
                position = i;
                break;
            }
        }
        int top = returnFocusPending ? returnLiveSelectionTop : liveTop;
        state.focusedId = targetId;
        // The list takes focus in touch mode before the selection is set, so the chosen row is the
        // one that ends up selected.
        liveList.requestFocusFromTouch();
        liveList.setSelectionFromTop(position, top);
        final String restored = liveItems.get(position).optString("id");
        // A second post checks the result after layout. If the screen was suspended or generation
        // changed, returnFocusPending stays set for a later restore.
        final int frame = generation;
        ui.post(new Runnable() { public void run() {
            if (!suspended && frame == generation) {
                returnFocusPending = false;
                state.focusedId = restored;
                Log.i("MaraNavigation", "focus restored section=Canlı TV id=" + restored
                        + " selected=" + liveList.getSelectedItemPosition());
            }
        }});
    }

    private final class LiveAdapter extends BaseAdapter {
        public int getCount() { return liveItems.size(); }
        public Object getItem(int i) { return liveItems.get(i); }
        /**
         * Rows whose "id" strings are equal get the same id, which hasStableIds promises stays
         * fixed for an item.
         */
        public long getItemId(int i) { return liveItems.get(i).optString("id").hashCode(); }
        public boolean hasStableIds() { return true; }
        public View getView(int i, View v, ViewGroup parent) {
            LiveRow row;
            // A new row is built only when there is no view to recycle; its LiveRow holder is kept
            // in the view's tag so reused views skip the layout work.
            if (v == null) {
                row = new LiveRow();
                row.root = new LinearLayout(activity);
                row.root.setGravity(Gravity.CENTER_VERTICAL);
                row.root.setPadding(dp(14), dp(5), dp(16), dp(5));
                row.root.setLayoutParams(new AbsListView.LayoutParams(-1, dp(64)));
                // The row itself takes focus, not its child views.
                row.root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                row.number = label("", 16, MINT); row.number.setTypeface(Typeface.DEFAULT, Typeface.BOLD); row.root.addView(row.number, new LinearLayout.LayoutParams(dp(55), -2));
                FrameLayout logoFrame = new FrameLayout(activity); logoFrame.setBackgroundDrawable(shape(CARD, CARD, 6)); row.root.addView(logoFrame, margin(dp(82), dp(48), 18, 0));
                row.placeholder = label("TV", 14, MUTED); row.placeholder.setGravity(Gravity.CENTER); logoFrame.addView(row.placeholder, new FrameLayout.LayoutParams(-1, -1));
                row.logo = new ImageView(activity); row.logo.setScaleType(ImageView.ScaleType.FIT_CENTER); row.logo.setPadding(dp(5), dp(4), dp(5), dp(4)); logoFrame.addView(row.logo, new FrameLayout.LayoutParams(-1, -1));
                LinearLayout txt = vertical(); row.name = label("", 19, TEXT); row.name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); row.name.setSingleLine(true); row.name.setEllipsize(TextUtils.TruncateAt.END); txt.addView(row.name); row.group = label("", 11, MUTED); row.group.setSingleLine(true); txt.addView(row.group); row.root.addView(txt, new LinearLayout.LayoutParams(0, -2, 1)); TextView badge = label("OK  İzle", 12, MUTED);
                row.root.addView(badge, new LinearLayout.LayoutParams(-2, -2));
                row.root.setTag(row);
                v = row.root;
            } else row = (LiveRow) v.getTag();
            // Channel number falls back to position + 1 and pads to two digits: an item at
            // position 4 with no channelNumber shows "05", while 123 stays "123". The subtitle
            // prefers the EPG "now" title, then liveGroup, then the fixed "Canlı yayın" text.
            JSONObject item = liveItems.get(i); row.number.setText(String.format(Locale.US, "%02d", item.optInt("channelNumber", i + 1))); row.name.setText(item.optString("title") + (favorites.contains(item.optString("id")) ? "  ★" : "")); JSONObject epg = item.optJSONObject("epg"); JSONObject now = epg == null ? null : epg.optJSONObject("now"); row.group.setText(now != null ? "Şimdi: " + now.optString("title") : item.optString("liveGroup").length() > 0 ? item.optString("liveGroup") : "Canlı yayın");
            // Clearing the logo and showing the placeholder first keeps a recycled row from
            // showing the previous channel's logo. The poster URL carries the hex hash of
            // posterUrl, so a changed posterUrl yields a new URL. With no posterUrl an empty path
            // is passed.
            row.logo.setImageDrawable(null); row.placeholder.setVisibility(View.VISIBLE); String p = item.optString("posterUrl").length() > 0 ? server + "/api/poster?id=" + item.optString("id") + "&v=" + Integer.toHexString(item.optString("posterUrl").hashCode()) : ""; posterLoader.load(p, row.logo, row.placeholder); row.root.setContentDescription(item.optString("title") + ". OK ile izle. Basılı OK ile favori."); return v;
        }
    }
    /**
     * View holder for one row, so getView can fill it in without looking up child views.
     */
    private final class LiveRow { LinearLayout root; TextView number, name, group, placeholder; ImageView logo; }
    /**
     * shutdownNow interrupts a running filter task and drops queued ones. Passing null to
     * removeCallbacksAndMessages removes every pending runnable and message on ui.
     */
    public void close(){ closed=true; generation++; filters.shutdownNow(); posterLoader.close(); ui.removeCallbacksAndMessages(null); }
}
