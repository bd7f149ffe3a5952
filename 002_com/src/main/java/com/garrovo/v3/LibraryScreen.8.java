/*
 * Builds the library screen's views: poster cards for catalog items and a filtered, numbered list
 * of live TV channels. Cards pick their subtitle, badges and overlay buttons from the current
 * section in the shared LibraryState, and their listeners write the focused item id and scroll
 * position back into it. Long press or Menu on a card opens contentActions, whose follow toggle
 * redraws the catalog through render. drawLive filters channels by liveMode, relabels the mode
 * buttons with counts and, when a restore is pending, posts restoreLive. restoreLive then
 * reselects the remembered channel and clears the pending flag only if generation has not moved
 * on.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class LibraryScreen {
    private final Activity activity;
    private final Actions actions;
    private final SeriesFollowStore follows;
    private final LibraryState state = new LibraryState();
    /**
     * Only read for membership here, to word the add or remove option in contentActions.
     */
    private volatile Set<String> watchlist = new HashSet<>();
    private final TextView title;
    private final Button clear;
    private final ScrollView scroll;
    /**
     * Maps each live mode name to its navigation button, in insertion order. liveMode must always
     * be one of these keys, because drawLive looks up that mode's button id with no null check.
     */
    private final LinkedHashMap<String, Button> liveNavigation = new LinkedHashMap<>();
    private String liveMode = "Tümü";
    /**
     * Ids of recently opened channels; drawLive uses this order as-is to build the "Son açılanlar"
     * list.
     */
    private final ArrayList<String> liveRecent = new ArrayList<>();
    private final LiveAdapter liveAdapter = new LiveAdapter();
    private ArrayList<JSONObject> liveItems = new ArrayList<>();
    private final ListView liveList;
    private final Button previous;
    private final TextView pageInfo;
    private final Button next;
    private final TextView count;
    private String server;
    private final PosterLoader posterLoader;
    /**
     * First visible row and its pixel offset for the live list. drawLive zeroes them on a reset,
     * and restoreLive falls back to them when it has no better target.
     */
    private int liveFirst = 0;
    private int liveTop = 0;
    /**
     * Resume rows keyed by item id, consulted in the "Devam et" section only when an item carries
     * no "_resume" object of its own.
     */
    private final HashMap<String, JSONObject> resumeRows = new HashMap<>();
    /**
     * Card view id mapped to the overlay button placed on that card: the archive button, or the
     * remove button in "Devam et". Only one of the two is ever added to a given card.
     */
    private final HashMap<Integer, View> archiveActions = new HashMap<>();
    private Set<String> favorites = new HashSet<>();
    private final Handler ui = new Handler();
    /**
     * Bumped whenever a follow is toggled, together with clearing the filter cache, before the
     * catalog is rendered again.
     */
    private int catalogRevision = 0;
    private boolean suspended = false;
    /**
     * One-shot request flags consumed by drawLive. A restore request takes priority over focusing
     * the first row.
     */
    private boolean restoreRequested = false;
    private boolean focusFirstRequested = false;
    private boolean returnFocusPending = false;
    private String returnFocusedId = "";
    private int returnLiveSelectionTop = 0;
    /**
     * Captured by restoreLive's deferred callback, which acts only if the value is unchanged when
     * it runs.
     */
    private volatile int generation = 0;
    private int scrollY = 0;
    private int BG = Color.rgb(9, 14, 25);
    private int CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249);
    private int MUTED = Color.rgb(145, 161, 184);
    private int MINT = Color.rgb(70, 222, 197);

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
    private View card(final JSONObject item, int mediaHeight, int columns) {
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
        int selectedDigitalDate = isDigital() ? digitalDay(item, columns) : 0;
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
        scroll.setVisibility(8);
        liveList.setVisibility(0);
        previous.setVisibility(8);
        next.setVisibility(8);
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
            int englishCount = 0;
            for (JSONObject item : all)
                if (LiveGuideState.matches(entry.getKey(), item.optString("liveGroup"),
                        favorites.contains(item.optString("id")), liveRecent.contains(item.optString("id"))))
                    englishCount++;
            entry.getValue().setText(entry.getKey() + "  " + englishCount);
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
}
