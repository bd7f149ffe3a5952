/*
 * Builds the paged library grid for a TV-style screen and handles the Continue Watching dialogs.
 * drawGrid turns a filtered item list into rows of cards, optionally preceded by two movie rails
 * or section headers. It then wires D-pad focus between cards, filter buttons, section navigation
 * and the paging buttons, and shows an empty or loading message when there is nothing to draw.
 * Scrolling and focus are deferred to a posted runnable that only acts if `generation` still
 * equals the frame it was drawn for. The history dialogs change WatchHistory, then call
 * refreshHistory and move focus.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryScreen {
    /**
     * When true, pages are smaller: 6 items on the home view and 8 elsewhere, instead of 12.
     */
    private static final boolean LITE;
    private final Activity activity;
    /**
     * Added to the screen-width column count; the result is never below 2 columns.
     */
    private final int posterDelta;
    private final LibraryState state = new LibraryState();
    private final SeriesFollowStore follows;
    /**
     * Keyed by section name; a section's button is the left focus target for first-column cards
     * and the up target for list sections.
     */
    private final LinkedHashMap<String, Button> navigation = new LinkedHashMap<>();
    private final LinkedHashMap<String, Button> localNavigation = new LinkedHashMap<>();
    /**
     * Keyed by card view id; a card with an entry here has its down focus routed through that
     * action view.
     */
    private final HashMap<Integer, View> archiveActions = new HashMap<>();
    /**
     * Maps item id to the card view last drawn for it, so focus can be restored by id after a
     * redraw.
     */
    private final HashMap<String, View> cards = new HashMap<>();
    private final TextView count;
    private final Button historyFilter;
    private final Button clear;
    private Button refreshButton;
    private final Button digitalPlatformButton;
    private final Button seriesPlatformButton;
    private final Button seriesYearButton;
    private final Button seriesClearButton;
    private final Button movieGenreButton;
    private final Button moviePlatformButton;
    private final Button movieYearButton;
    private final Button movieClearButton;
    private final ScrollView scroll;
    private final LinearLayout grid;
    private final ListView liveList;
    private final Button previous;
    private final TextView pageInfo;
    private final Button next;
    private TextView loadingView;
    private final Actions actions;

    private JSONArray catalog = new JSONArray();
    /**
     * Feed the two rails shown above the grid on the unfiltered first page of the Film section.
     */
    private volatile ArrayList<JSONObject> film2026 = new ArrayList<>();
    private volatile ArrayList<JSONObject> recentFilms = new ArrayList<>();
    private String cachedFilterKey = "";
    /**
     * "Tümü" means no filter; the movie rails appear only while all three are "Tümü".
     */
    private String movieGenre = "Tümü", moviePlatform = "Tümü", movieYear = "Tümü";
    private String historyMode = "Tümü";
    /**
     * Fallback resume records by item id, consulted only in the "Devam et" section when an item
     * carries no `_resume` of its own.
     */
    private final HashMap<String, JSONObject> resumeRows = new HashMap<>();
    private final Handler ui = new Handler();
    private boolean suspended;
    private boolean restoreRequested, focusFirstRequested, returnFocusPending;
    private boolean loading;
    /**
     * Compared against the frame captured by each render's posted runnable; a mismatch means a
     * newer render happened, and the deferred scroll and focus are skipped.
     */
    private volatile int generation;
    private int scrollY;
    private int TEXT = Color.rgb(241, 245, 249);
    private int MUTED = Color.rgb(145, 161, 184);
    private int MINT = Color.rgb(70, 222, 197);

    /**
     * Draws one page of items; freshRender scrolls to the top, while restore re-focuses the card
     * whose id is focusId and reapplies scrollY.
     */
    private void drawGrid(final ArrayList<JSONObject> items, final boolean freshRender, final boolean restore, final String focusId, final int frame, final int sourceSafety) {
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
        // Math.min(8, 12) always yields 8, so LITE pages hold 6 items on home and 8 elsewhere.
        int pageSize = LITE ? (home ? 6 : Math.min(8, 12)) : 12;
        // Ceiling division with a floor of 1: 25 items at 12 per page give 3 pages, and an empty
        // list still gives 1.
        int pages = Math.max(1, (items.size() + pageSize - 1) / pageSize);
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
        int cardWidth = Math.max(wide ? 110 : 110, (screenDp - 224) / columns - 16);
        int cardHeight = wide ? cardWidth * 9 / 16 : cardWidth * 3 / 2;
        int start = state.page * pageSize;
        int end = Math.min(start + pageSize, items.size());
        // On the first home page with more than 6 items, the first 6 go under the local-series
        // header and the rest under "Sana Göre İçerikler".
        int yerliStart = home && start == 0 && items.size() > 6 ? 6 : 0;
        ArrayList<View> focusables = new ArrayList<>();
        final boolean movieHome = state.section.equals("Film") && state.query.length() == 0 && start == 0 && !film2026.isEmpty() && movieGenre.equals("Tümü") && moviePlatform.equals("Tümü") && movieYear.equals("Tümü");
        HashSet<String> movieRailIds = new HashSet<>();
        if (movieHome) {
            addFilmRail("2026 Filmleri", film2026, columns, cardHeight, sourceSafety, focusables, true);
            addFilmRail("Son Eklenen Filmler", recentFilms, columns, cardHeight, sourceSafety, focusables, false);
            for (JSONObject movie : film2026) movieRailIds.add(movie.optString("id"));
            for (JSONObject movie : recentFilms) movieRailIds.add(movie.optString("id"));
            grid.addView(sectionHeader("Tüm Filmler"), headerParams());
        }
        // With rails shown, the loop scans the whole list, skips items already in a rail, and
        // stops after pageSize drawn cards, so the grid still gets a full page.
        int loopEnd = movieHome ? items.size() : end;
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
            JSONObject item = items.get(itemIndex);
            if (movieHome && movieRailIds.contains(item.optString("id"))) continue;
            // A new horizontal row starts whenever viewIndex wraps back to 0.
            if (viewIndex == 0) {
                row = new LinearLayout(activity);
                row.setClipChildren(false);
                grid.addView(row, margin(-1, -2, 0, 14));
            }
            View view = card(item, cardHeight, sourceSafety);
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
}
