/*
 * Holds the state and widgets of a screen that shows catalog items in a grid and live channels in
 * a numbered list. It keeps the current filter choice for movies, series, search, history and live
 * modes, along with caches for filtered results, revision counters, and focus and scroll positions
 * for coming back to the screen. It owns a single-thread executor and a Handler tied to the looper
 * of the thread that builds it, and the fields other threads may read are volatile. The numberJump
 * task turns digits typed on the remote into a channel selection in liveItems, and it does nothing
 * once closed or suspended is set.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Library screen; navigation and actions are delegated through {@link Actions} callbacks.
 */
public final class LibraryScreen {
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

    private static final boolean LITE = false;
    /**
     * The first entry, Tümü, is the same value that moviePlatform, platformMode and the other
     * filter fields start with.
     */
    private static final String[] SERIES_PLATFORMS = {"Tümü", "Netflix", "Prime Video", "Disney+", "Apple TV+", "HBO / Max",
            "Paramount+", "Hulu", "Peacock", "TV kanalları", "Diğer platformlar", "Diğer"};
    private static final int DISCOVERY_PER_GROUP = 60;
    private static final int DISCOVERY_GROUP_LIMIT = 60;

    private final Activity activity;
    private final int posterDelta;
    private final LibraryState state = new LibraryState();
    /**
     * Only the reference is volatile, so a newly assigned list or string is seen by every thread,
     * but the ArrayList contents get no such guarantee.
     */
    private volatile ArrayList<JSONObject> film2026 = new ArrayList<>();
    /**
     * There is no initializer, so this stays null until it is assigned, unlike the lists around
     * it.
     */
    private volatile ArrayList<JSONObject> defaultFilms;
    private volatile ArrayList<JSONObject> recentFilms = new ArrayList<>();
    private volatile String filmRailsRevision = "";
    private volatile String suspendState = "";
    private String listSection = "Devam et";
    private volatile Set<String> watchlist = new HashSet<>();
    private final SeriesFollowStore follows;
    private String movieGenre = "Tümü";
    private String moviePlatform = "Tümü";
    private String movieYear = "Tümü";
    private String platformMode = "Tümü";
    private String seriesYear = "Tümü";
    private String digitalPlatform = "";
    private long clockOffset = 0L;
    private TextView loadingView;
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
     */
    private final LinkedHashMap<String, Button> navigation = new LinkedHashMap<>();
    private final LinkedHashMap<String, Button> localNavigation = new LinkedHashMap<>();
    private final LinkedHashMap<String, Button> liveNavigation = new LinkedHashMap<>();
    private String liveMode = "Tümü";
    private String liveDigits = "";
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
                    state.focusedId = liveItems.get(i).optString("id");
                    // requestFocusFromTouch takes focus even in touch mode, so the row chosen next
                    // is highlighted for remote navigation.
                    liveList.requestFocusFromTouch();
                    liveList.setSelection(i);
                    Toast.makeText(activity, target + " · " + liveItems.get(i).optString("title") + " · OK ile izle", Toast.LENGTH_SHORT).show();
                    // The scan stops at the first match, so if two items share a number, the one
                    // earlier in liveItems wins.
                    return;
                }
            }
            Toast.makeText(activity, "Bu listede " + typed + " numaralı kanal yok", Toast.LENGTH_SHORT).show();
        }
    };
    private final LiveAdapter liveAdapter = new LiveAdapter();
    private ArrayList<JSONObject> liveItems = new ArrayList<>();
    private int liveFirst = 0;
    private int liveTop = 0;
    private String historyMode = "Tümü";
    private String searchType = "Tümü";
    private String searchYear = "Tümü";
    private String searchPlatform = "Tümü";
    private final HashMap<String, JSONObject> resumeRows = new HashMap<>();
    private final HashMap<Integer, View> archiveActions = new HashMap<>();
    private final HashMap<String, View> cards = new HashMap<>();
    private final Handler ui = new Handler();
    /**
     * One core thread, one maximum thread and an unbounded queue mean submitted tasks run one at a
     * time in submission order, and none are rejected for lack of room.
     */
    private final ThreadPoolExecutor filters = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
    );
    private final Map<String, String> normalizedTitles = new ConcurrentHashMap<>();
    /**
     * The third constructor argument, true, orders entries by access, so a get moves an entry to
     * the newest end.
     */
    private final LinkedHashMap<String, ArrayList<JSONObject>> filterCache =
            new LinkedHashMap<String, ArrayList<JSONObject>>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, ArrayList<JSONObject>> eldest) {
                    // When a put makes the size 13, the least recently accessed entry is dropped,
                    // which keeps at most 12 filtered lists.
                    return size() > 12;
                }
            };
    private final HashMap<String, ArrayList<JSONObject>> sectionIndex = new HashMap<>();
    /**
     * Both revisions start at -1, which differs from catalogRevision's starting value of 0.
     */
    private int sectionIndexRevision = -1;
    private volatile int defaultFilmsRevision = -1;
    private String cachedFilterKey = "";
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
     */
    private boolean suspended = false, restoreRequested = false, focusFirstRequested = false;
    private boolean returnFocusPending = false;
    private String returnFocusedId = "";
    private int returnScrollY = 0;
    private int returnLiveSelectionTop = 0;
    private boolean closed = false;
    private boolean loading = false;
    /**
     * volatile makes each written value visible to other threads, but an increment is still a
     * separate read and write.
     */
    private volatile int generation = 0;
    private int scrollY = 0;
    private Button profileButton;
    private Button guideButton;
    private Button refreshButton;
    private TextView clock;

    private int BG = Color.rgb(9, 14, 25), PANEL = Color.rgb(17, 25, 40), CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249), MUTED = Color.rgb(145, 161, 184), MINT = Color.rgb(70, 222, 197);
    private int lastId = 1000;

}
