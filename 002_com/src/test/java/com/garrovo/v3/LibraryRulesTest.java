/*
 * Checks the library's selection, search and memory rules by calling LibraryState, SeriesFilters
 * and FilmIdentity directly, and ProfileStore, WatchHistory and SeriesFollowStore over a
 * Robolectric context. The section checks build a fresh LibraryState for each case through in, so
 * no selection or mode carries from one assertion to the next. The profile test expects each new
 * WatchHistory and SeriesFollowStore to read whichever profile is current, so it constructs them
 * anew after every switch instead of keeping one instance.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the library's sections, search, filters, lists and profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    /**
     * The context every store in these tests is built on; Robolectric supplies a fresh application
     * for each test method.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asks whether one item belongs in a section, with the title and query arguments empty so only
     * the section, its optional local mode and the item's category, group, favourite flag and
     * status decide; a null mode leaves localMode as select set it.
     */
    private static boolean in(String section, String mode, String category, String group, boolean favorite, String status) {
        LibraryState state = new LibraryState();
        state.select(section);
        if (mode != null) state.localMode = mode;
        // In the search test the same method takes a title as the first argument and a query as
        // the last.
        return state.matchesPrepared("", category, group, favorite, status, "");
    }

    @Test public void sectionsTakeTheirCategoryAndYerliDiziModesTheirStatus() {
        assertTrue(in("Film", null, "Film", "", false, ""));
        assertFalse(in("Film", null, "Dizi", "", false, ""));
        assertFalse("Yabancı Dizi leaves out Yerli Diziler", in("Dizi", null, "Dizi", "Yerli Diziler", false, ""));
        assertFalse("Keşfet hides live TV", in("Tümü", null, "Canlı TV", "", false, ""));
        assertTrue(in("Favoriler", null, "Canlı TV", "", true, ""));
        assertFalse(in("Favoriler", null, "Film", "", false, ""));
        // With no mode, Yerli Diziler takes an item of group Yerli Diziler even when ended, but
        // refuses a Dizi item with an empty group.
        assertTrue("Son bölümler", in("Yerli Diziler", null, "Dizi", "Yerli Diziler", false, "ended"));
        assertFalse(in("Yerli Diziler", null, "Dizi", "", false, "current"));
        // Güncel keeps current items and drops ended ones, while Final keeps ended ones and drops
        // an empty status.
        assertTrue(in("Yerli Diziler", "Güncel", "Dizi", "Yerli Diziler", false, "current"));
        assertFalse(in("Yerli Diziler", "Güncel", "Dizi", "Yerli Diziler", false, "ended"));
        assertTrue(in("Yerli Diziler", "Final", "Dizi", "Yerli Diziler", false, "ended"));
        assertFalse(in("Yerli Diziler", "Final", "Dizi", "Yerli Diziler", false, ""));
    }

    @Test public void searchWidensToEverySectionAndMatchesTitlesMetadataAndCastWithoutAccents() throws Exception {
        LibraryState state = new LibraryState();
        state.select("Film");
        // Search trims the text and collapses inner runs of spaces to one while keeping case and
        // Turkish letters, and it moves the section to Tümü.
        state.search("  Kayıp   ŞEHİR ");
        assertEquals("Tümü", state.section);
        assertEquals("Kayıp ŞEHİR", state.query);
        // Unlike browsing Tümü, where Canlı TV is hidden, a search reaches live TV, here through
        // 'haber' occurring in the title.
        assertTrue("live TV too", state.matchesPrepared("haber merkez", "Canlı TV", "", false, "", "haber"));
        JSONObject item = new JSONObject().put("genres", "Dram, Gerilim").put("platformGroup", "Netflix").put("cast", new JSONArray().put("Lena Hart"));
        // Both sides are normalized before searchable compares them, so 'Kayıp ŞEHİR' is expected
        // to match the normalized title 'Kayıp Şehir • 2. Sezon'.
        String query = LibraryState.normalize(state.query);
        assertTrue(state.searchable(LibraryState.normalize("Kayıp Şehir • 2. Sezon"), null, query));
        // With an empty title the item's fields are searched: 'gerilim' hits the second genre,
        // 'netflix' the platformGroup and 'Lena' an entry of the cast array.
        assertTrue(state.searchable("", item, "gerilim"));
        assertTrue(state.searchable("", item, "netflix"));
        assertTrue(state.searchable("", item, LibraryState.normalize("Lena")));
        assertFalse("one letter matches titles only", state.searchable("", item, "d"));
        assertFalse(state.searchable("", item, "komedi"));
    }

    @Test public void seriesYearFilterAndDigitalReleaseDays() {
        // Tümü accepts any date, even an empty one, and a year accepts a date within it
        // ('2021-05-01') but not another year or an empty date.
        assertTrue(SeriesFilters.matches("Tümü", ""));
        assertTrue(SeriesFilters.matches("2021", "2021-05-01"));
        assertFalse(SeriesFilters.matches("2021", "2020"));
        assertFalse(SeriesFilters.matches("2021", ""));
        // Days are yyyyMMdd integers; with today at 20240310, an episode date already past
        // (20240305) is returned as it is.
        assertEquals(20240305, LibraryState.digitalReleaseDay("2024-03-05", "2024-01-01", 20240310));
        assertEquals("an aired premiere when the episode is ahead", 20240101, LibraryState.digitalReleaseDay("2024-04-01", "2024-01-01", 20240310));
        // An episode ahead of today with no premiere gives -1, and no dates at all give 0, two
        // distinct results.
        assertEquals(-1, LibraryState.digitalReleaseDay("2024-04-01", "", 20240310));
        assertEquals(0, LibraryState.digitalReleaseDay("", "", 20240310));
    }

    @Test public void filmIdentityCollapsesSpellingsOfOneFilmButKeepsYearsApart() {
        // The test expects keys to ignore case and dotted or dotless i, drop a trailing '(2026)',
        // and take only the year from a full date.
        assertEquals(FilmIdentity.key("Kuzey Işığı", "2026"), FilmIdentity.key("KUZEY ışığı (2026)", "2026-03-01"));
        // A '– Yönetmen Kurgusu' suffix and a hyphenated, unaccented spelling are expected to
        // reach the same key.
        assertEquals(FilmIdentity.key("Kuzey Işığı – Yönetmen Kurgusu", "2026"), FilmIdentity.key("kuzey-isigi", "2026"));
        assertNotEquals(FilmIdentity.key("Kuzey Işığı", "2026"), FilmIdentity.key("Kuzey Işığı", "2019"));
    }

    @Test public void profilesAreCreatedRenamedAndRemovedAndEachKeepsItsOwnHistoryAndFollows() throws Exception {
        ProfileStore profiles = new ProfileStore(context);
        JSONObject film = new JSONObject().put("id", "film-101").put("category", "Film");
        JSONObject episode = new JSONObject().put("id", "dz-201").put("title", "Kayıp Şehir").put("category", "Dizi").put("publishedAtMs", 100L);
        // Before any profile is created, a film point at 20 s of 600 s and one follow are stored
        // on the first profile.
        new WatchHistory(context).save(film, "", "", 20_000, 600_000, false);
        new SeriesFollowStore(context).toggle(episode);

        // A blank name gets the next numbered name, and creating switches to the new profile,
        // whose history and follows start empty.
        profiles.create("  ");
        assertEquals("Profil 2", profiles.name());
        // names() lists the real profiles and then the entry that offers a new one.
        assertArrayEquals(new String[] {"Profil 1", "Profil 2", "＋ Yeni profil oluştur"}, profiles.names());
        assertEquals(0, new WatchHistory(context).list().length());
        assertFalse(new SeriesFollowStore(context).isFollowed(episode));
        // Index 1 is the profile just created; after a blank rename and a padded one, the name
        // read back is the trimmed 'Ayşe'.
        profiles.rename(1, " ");
        profiles.rename(1, " Ayşe ");
        assertEquals("Ayşe", profiles.name());

        // Removing the current profile falls back to the first, whose film point and follow are
        // still there.
        profiles.remove(1);
        assertEquals("the first profile again", "Profil 1", profiles.name());
        assertEquals(1, new WatchHistory(context).list().length());
        assertTrue(new SeriesFollowStore(context).isFollowed(episode));
        profiles.remove(0);
        assertEquals("the last profile stays", 1, profiles.count());
    }

    @Test public void historyKeepsOnlyResumablePointsNewestFirst() throws Exception {
        WatchHistory history = new WatchHistory(context);
        JSONObject film = new JSONObject().put("id", "film-101").put("category", "Film");
        // 14 999 ms is too early to be kept, while the 20 000 ms point in the profile test was
        // kept.
        history.save(film, "", "", 14_999, 600_000, false);
        // A live TV point is not kept, even at 60 s.
        history.save(new JSONObject().put("id", "tv-1").put("category", "Canlı TV"), "", "", 60_000, 0, false);
        assertEquals("too early, and live TV", 0, history.list().length());
        history.save(film, "", "", 60_000, 600_000, false);
        // A series episode with a zero duration is kept and, saved later, comes first.
        history.save(new JSONObject().put("id", "dz-204").put("category", "Dizi"), "1", "4", 60_000, 0, false);
        assertEquals("dz-204", history.list().getJSONObject(0).getString("id"));
        // 580 000 of 600 000 ms is near enough the end that the film is dropped, leaving only the
        // episode.
        history.save(film, "", "", 580_000, 600_000, false);
        assertEquals("near the end it leaves the list", 1, history.list().length());
        // Saving the same episode with the last flag set removes it too.
        history.save(new JSONObject().put("id", "dz-204").put("category", "Dizi"), "1", "4", 60_000, 0, true);
        assertEquals(0, history.list().length());
    }

    @Test public void followedSeriesShowNewEpisodesOncePerSeriesUntilSeen() throws Exception {
        SeriesFollowStore follows = new SeriesFollowStore(context);
        // One item names the series only through a title with a season and episode suffix, the
        // other through seriesTitle with a double space and lower case; both are expected to
        // resolve to one series.
        JSONObject older = new JSONObject().put("title", "Kayıp Şehir • 2. Sezon 5. Bölüm").put("category", "Dizi").put("publishedAtMs", 100L);
        JSONObject newer = new JSONObject().put("seriesTitle", "Kayıp  şehir").put("title", "x").put("category", "Dizi").put("publishedAtMs", 200L);
        // toggle returns true when it starts following; hasNew is false for the item followed
        // from, but true for the later one published at 200.
        assertTrue(follows.toggle(older));
        assertFalse(follows.hasNew(older));
        assertTrue("the same series", follows.isFollowed(newer) && follows.hasNew(newer));
        // Two copies of the newer item plus the older one count once, as one series with news.
        assertEquals(1, follows.freshCount(new JSONArray().put(newer).put(new JSONObject(newer.toString())).put(older)));
        follows.markSeen(newer);
        follows.markSeen(older);
        assertFalse(follows.hasNew(newer));
        // toggle on a followed series returns false and unfollows it, leaving no keys.
        assertFalse(follows.toggle(newer));
        assertEquals(0, follows.keys().size());
    }
}
