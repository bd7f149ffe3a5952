/*
 * Checks CatalogStore, MovieFilters and WatchHistory with the Robolectric application context.
 * CatalogStore is exercised across separate instances to show that saves persist, and WatchHistory
 * is checked together with the position_ keys it clears from the mara preferences.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that catalog caching, film filters and the continue list rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void catalogStoreKeepsTheLastSaveWholeAndReportsNothingStored() throws Exception {
        CatalogStore store = new CatalogStore(context);
        // Before any save, both the catalog and the preview load as null.
        assertNull(store.load());
        assertNull(store.loadPreview());

        JSONArray first = new JSONArray().put(new JSONObject().put("id", "a"));
        JSONArray second = new JSONArray();
        // Five more items than PREVIEW_ITEMS, so the preview has to cut the list.
        for (int i = 0; i < CatalogStore.PREVIEW_ITEMS + 5; i++) second.put(new JSONObject().put("id", "f" + i));
        store.save("r1", first);
        // A new instance saves over the first save and another one loads it, so the stored catalog
        // does not live in one object.
        new CatalogStore(context).save("r2", second);
        JSONObject loaded = new CatalogStore(context).load();
        assertEquals("r2", loaded.getString("revision"));
        assertEquals(second.length(), loaded.getJSONArray("contents").length());
        // save does not write a preview; only savePreview does.
        assertNull("the preview is stored apart", store.loadPreview());

        store.savePreview("r2", second);
        JSONObject preview = store.loadPreview();
        assertEquals("r2", preview.getString("revision"));
        // savePreview keeps the first PREVIEW_ITEMS items in order, starting with f0.
        assertEquals(CatalogStore.PREVIEW_ITEMS, preview.getJSONArray("contents").length());
        assertEquals("f0", preview.getJSONArray("contents").getJSONObject(0).getString("id"));
    }

    @Test public void yearValueFindsTheYearInDatesAndTitles() {
        assertEquals(2021, MovieFilters.yearValue("2021"));
        assertEquals(2021, MovieFilters.yearValue("2021-05-01"));
        assertEquals(1999, MovieFilters.yearValue("Matrix (1999)"));
        // A five-digit run is not taken as a year, so this title gives 0.
        assertEquals(0, MovieFilters.yearValue("Bölüm 12345"));
        assertEquals(0, MovieFilters.yearValue(""));
        // Empty and null input both give 0 rather than throwing.
        assertEquals(0, MovieFilters.yearValue(null));
    }

    @Test public void filmFiltersNeedGenrePlatformAndYearTogether() {
        String netflix = new JSONArray().put("Netflix").put("HBO Max").toString();
        // Tümü in the first three arguments accepts any genre, platform and year, even missing
        // ones.
        assertTrue(MovieFilters.matches("Tümü", "Tümü", "Tümü", "", "Diğer / bilgisi yok", ""));
        // The genre choice Bilim kurgu matches the item genre Sci-Fi.
        assertTrue(MovieFilters.matches("Bilim kurgu", "Netflix", "2021", "Sci-Fi, Drama", netflix, "2021-03-04"));
        // The choice HBO / Max matches the listed platform HBO Max.
        assertTrue(MovieFilters.matches("Tümü", "HBO / Max", "Tümü", "", netflix, "2021"));
        assertTrue(MovieFilters.matches("Tümü", "Diğer / bilgisi yok", "Tümü", "", "Diğer / bilgisi yok", ""));
        assertFalse("genre", MovieFilters.matches("Korku", "Netflix", "2021", "Sci-Fi, Drama", netflix, "2021"));
        assertFalse("platform", MovieFilters.matches("Tümü", "Prime Video", "Tümü", "", netflix, "2021"));
        // An item without platform data matches the Diğer / bilgisi yok choice but not a named
        // platform such as Netflix.
        assertFalse("no platform info", MovieFilters.matches("Tümü", "Netflix", "Tümü", "", "Diğer / bilgisi yok", "2021"));
        assertFalse("year", MovieFilters.matches("Tümü", "Tümü", "2020", "", netflix, "2021"));
        // A year filter rejects an item whose year is unknown.
        assertFalse("unknown year", MovieFilters.matches("Tümü", "Tümü", "2020", "", netflix, ""));
    }

    @Test public void markingWatchedLeavesTheContinueListAndDropsPositions() throws Exception {
        WatchHistory history = new WatchHistory(context);
        for (String id : new String[] {"a", "b", "c"}) {
            // Each item is saved at 60 000 of 600 000 ms, so all three sit in the continue list.
            history.save(new JSONObject().put("id", id).put("category", "Film"), "", "", 60_000, 600_000, false);
        }
        // commit writes synchronously, so the keys exist before markWatched runs.
        context.getSharedPreferences("mara", Context.MODE_PRIVATE).edit()
                .putInt("position_a", 60_000).putInt("position_a_s1e2", 5).putInt("position_b", 7).commit();

        history.markWatched("a");
        assertNull(history.find("a"));
        assertEquals(2, history.list().length());
        assertFalse(context.getSharedPreferences("mara", Context.MODE_PRIVATE).contains("position_a"));
        // Keys made of the item's id plus an episode suffix are dropped as well.
        assertFalse(context.getSharedPreferences("mara", Context.MODE_PRIVATE).contains("position_a_s1e2"));

        // markAllWatched empties the list and removes the remaining position keys.
        history.markAllWatched();
        assertEquals(0, history.list().length());
        assertFalse(context.getSharedPreferences("mara", Context.MODE_PRIVATE).contains("position_b"));
    }
}
