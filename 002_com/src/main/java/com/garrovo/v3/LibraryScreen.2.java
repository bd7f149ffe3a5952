/*
 * Builds the whole library screen in code and wires its remote-control focus paths: a sidebar of
 * sections, a header of actions and a clock, filter rows for films, series, search and local
 * series, a horizontally scrolling row of live modes, a scrolling grid, a live channel ListView
 * and a pager. Each click handler changes shared fields or the LibraryState, usually calls
 * actions.navigate() first, resets scrollY, page or focus as needed, and then calls render(true).
 * Host-level work such as opening items, favorites, profiles, settings, the guide and refreshing
 * goes out through the Actions callbacks. The colour fields must be final before any view is
 * created, because each view reads them once when it is built.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.json.JSONObject;

// Library screen: the side navigation, the header with its actions, the filter rows for each section,
// the live channel list and the pager.
public final class LibraryScreen {
    /**
     * Callbacks the screen hands work to. Section, tab and filter handlers call navigate() before
     * they change state and re-render.
     */
    public interface Actions {
        void navigate();
        void open(JSONObject item);
        void episodes(JSONObject item);
        void favorite(JSONObject item);
        void watchlist(JSONObject item);
        void profiles();
        void settings();
        void guide(JSONObject channel);
        void refresh();
    }

    /**
     * Holds the selected section, page, focusedId, localMode and search state that every handler
     * changes before calling render(true).
     */
    private final LibraryState state = new LibraryState();
    private final Actions actions;
    private final LiveAdapter liveAdapter = new LiveAdapter();
    private String listSection = "Devam et";
    /**
     * Filter values start at "Tümü", and each row's Temizle button resets its own values back to
     * it.
     */
    private String movieGenre = "Tümü", moviePlatform = "Tümü", movieYear = "Tümü";
    private String platformMode = "Tümü", seriesYear = "Tümü";
    /**
     * Maps each live mode to its tab button. The live list uses it to move focus back to the
     * active mode's tab.
     */
    private final LinkedHashMap<String, Button> liveNavigation = new LinkedHashMap<String, Button>();
    private String liveMode = "Tümü";
    /**
     * Digits typed on the live list build up here until numberJump runs, 1200 ms after the last
     * digit.
     */
    private String liveDigits = "";
    /**
     * Recently used channel ids, read from preferences in the constructor. Element 0 becomes the
     * focus target when Canlı TV is opened.
     */
    private final ArrayList<String> liveRecent = new ArrayList<String>();
    /**
     * Backs the live ListView. Positions from the click, long-click, selection and key handlers
     * index directly into it.
     */
    private ArrayList<JSONObject> liveItems = new ArrayList<JSONObject>();
    /**
     * Both are set to 0 when a live mode tab is chosen.
     */
    private int liveFirst, liveTop;
    private String searchType = "Tümü", searchYear = "Tümü", searchPlatform = "Tümü";
    private final LinkedHashMap<String, Button> navigation = new LinkedHashMap<String, Button>();
    private final LinkedHashMap<String, Button> localNavigation = new LinkedHashMap<String, Button>();
    private final Handler ui = new Handler();
    /**
     * Emptied by every Temizle action together with page and focusedId.
     */
    private String cachedFilterKey = "";
    /**
     * Set when Canlı TV opens with a recent channel to return to, and cleared when a live mode tab
     * is picked.
     */
    private boolean restoreRequested = false;
    /**
     * Cleared together with restoreRequested when a live mode tab is picked.
     */
    private boolean returnFocusPending = false;
    private int scrollY = 0;
    private int BG = Color.rgb(9, 14, 25);
    private int PANEL = Color.rgb(17, 25, 40);
    private int CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249);
    private int MUTED = Color.rgb(145, 161, 184);
    private int MINT = Color.rgb(70, 222, 197);
    private final Activity activity;
    private final int posterDelta;
    private final SeriesFollowStore follows;
    private String server;
    private String deviceKey;
    private final PosterLoader posterLoader;

    private final LinearLayout root;
    private final LinearLayout grid, movieFilters, searchFilters, listTabs, localTabs;
    private final LinearLayout seriesFilters;
    private final TextView title, count, status;
    private final Button historyFilter, historyWatched, historyClear, clear, search, previous, next;
    private final Button digitalPlatformButton, seriesPlatformButton, seriesYearButton, seriesClearButton;
    private final Button movieGenreButton, moviePlatformButton, movieYearButton, movieClearButton;
    private Button profileButton, guideButton, refreshButton;
    private TextView clock;
    private final HorizontalScrollView liveTabsScroll;
    private final LinearLayout liveTabs;
    private final ScrollView scroll;
    private final ListView liveList;
    private final TextView pageInfo;
    private final TextView platformCredit;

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
            BG = 0xff000000;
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

}
