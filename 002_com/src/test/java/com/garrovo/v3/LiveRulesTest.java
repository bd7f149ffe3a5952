/*
 * Checks the pure rules of LiveGuideState and LiveQualityPolicy, then builds LiveInfoBar views
 * from hand-made EPG objects and searches them for texts. Programme times are set around the real
 * current time, so the choice of now and next and the minutes-left text are measured against that
 * time. The expected start time of the next programme is formatted in the Europe/Istanbul zone to
 * match what the bar shows.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules live TV rests on: number entry and modes, live quality, the info bar's now and next. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    @Test public void numberEntryKeepsThreeDigitsAndModesPickTheirChannels() {
        assertEquals("1", LiveGuideState.appendNumber("", 1));
        assertEquals("123", LiveGuideState.appendNumber("12", 3));
        assertEquals("a fourth digit starts a new number", "4", LiveGuideState.appendNumber("123", 4));
        // number reads the typed digits as an integer, with leading zeros dropped, and an empty
        // entry gives -1.
        assertEquals(7, LiveGuideState.number("007"));
        assertEquals(-1, LiveGuideState.number(""));
        // Tümü takes any channel, Favoriler only favourites, Son açılanlar only recent ones (the
        // last flag), and a category name only channels of that category, whatever the flags.
        assertTrue(LiveGuideState.matches("Tümü", "Spor", false, false));
        assertTrue(LiveGuideState.matches("Favoriler", "Spor", true, false));
        assertFalse(LiveGuideState.matches("Favoriler", "Spor", false, true));
        assertTrue(LiveGuideState.matches("Son açılanlar", "Spor", false, true));
        assertTrue(LiveGuideState.matches("Spor", "Spor", false, false));
        assertFalse(LiveGuideState.matches("Haber", "Spor", true, true));
    }

    @Test public void liveQualityDropsOnlyForManyLostFramesAndStepsDown() {
        assertFalse("37.5 is the bar at 25 Hz over 10 s", LiveQualityPolicy.excessiveFrameDrops(37, 10_000, 25f));
        assertTrue(LiveQualityPolicy.excessiveFrameDrops(38, 10_000, 25f));
        // 29 drops over 1.5 s at 10 fps are too few, and 1 499 ms is too short a window however
        // many frames drop.
        assertFalse("too few", LiveQualityPolicy.excessiveFrameDrops(29, 1_500, 10f));
        assertFalse("too short", LiveQualityPolicy.excessiveFrameDrops(100, 1_499, 25f));
        // lower steps to the next height below the current one in the list: from 1080 it gives
        // 720, and from 720 it gives 480.
        assertEquals(720, LiveQualityPolicy.lower(1080, 720, new int[] {1080, 720, 480}));
        assertEquals(480, LiveQualityPolicy.lower(720, 720, new int[] {1080, 720, 480, 0}));
        // When the list has nothing below 360, the current height is kept.
        assertEquals("nothing lower", 360, LiveQualityPolicy.lower(360, 360, new int[] {720, 360}));
        // An argument of 23 caps playback at 720 lines and 2.6 Mbps, while 24 lifts both caps to
        // Integer.MAX_VALUE.
        assertEquals(720, LiveQualityPolicy.ceiling(23));
        assertEquals(2_600_000, LiveQualityPolicy.bitrateCeiling(23));
        assertEquals(Integer.MAX_VALUE, LiveQualityPolicy.ceiling(24));
        assertEquals(Integer.MAX_VALUE, LiveQualityPolicy.bitrateCeiling(24));
    }

    @Test public void infoBarTakesNowAndNextFromEitherEpgForm() throws Exception {
        long now = System.currentTimeMillis(), minute = 60_000;
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        // The current programme started 30 minutes ago and ends 30 minutes from now, so the bar
        // should say 30 minutes are left.
        JSONObject on = program("Öğle Haberleri", now - 30 * minute, now + 30 * minute);
        JSONObject next = program("Akşam Filmi", now + 30 * minute, now + 150 * minute);

        // With explicit now and next entries, the bar shows the current title, its minutes left,
        // and the next start time joined to the next title.
        View bar = bar(new JSONObject().put("now", on).put("next", next));
        assertTrue(shows(bar, "Öğle Haberleri") && shows(bar, "30 dk kaldı"));
        assertTrue(shows(bar, clock.format(new Date(now + 30 * minute)) + "  ·  Akşam Filmi"));

        // The list is out of order and holds a past show and an entry with no times; the bar must
        // pick the programme spanning now and, of the later ones, the one with the earliest start.
        JSONArray programs = new JSONArray().put(program("Gece Kuşağı", now + 150 * minute, now + 240 * minute))
                .put(program("Sabah", now - 120 * minute, now - 30 * minute)).put(on).put(new JSONObject().put("title", "Saatsiz")).put(next);
        bar = bar(new JSONObject().put("programs", programs));
        assertTrue(shows(bar, "Öğle Haberleri"));
        assertTrue("the earliest later one comes next", shows(bar, "Akşam Filmi") && !shows(bar, "Gece Kuşağı"));

        // With only a next entry, the bar shows its no-information text yet still names the next
        // programme.
        bar = bar(new JSONObject().put("next", next));
        assertTrue(shows(bar, "Program bilgisi bulunamadı") && shows(bar, "Akşam Filmi"));
    }

    private static JSONObject program(String title, long start, long stop) throws Exception {
        return new JSONObject().put("title", title).put("start", start).put("stop", stop);
    }

    /** The bar of a channel whose catalog item carries the epg; without a server it fetches nothing. */
    private static View bar(JSONObject epg) throws Exception {
        return new LiveInfoBar(Host.app, new JSONObject().put("id", "tv-1").put("title", "Kanal Bir").put("epg", epg), "", "", null);
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches text that contains the search string,
     * ignoring case, so partial texts such as '30 dk kaldı' are found inside longer labels.
     */
    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
