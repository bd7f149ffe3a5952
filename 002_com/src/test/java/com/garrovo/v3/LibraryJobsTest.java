/*
 * Robolectric tests that drive the library only by remote keys, on a 960x540 landscape television
 * configuration. Navigation is built from focus(), which reads the focused view's text or content
 * description. moveTo presses one key until that text starts with a label. choose opens a dialog
 * and walks down to an entry. section walks left to the sidebar before moving to a section. Most
 * checks wait for an item count through counts, or for a title to be shown. Several tests restart
 * MainActivity through open() to check what lasts across a restart.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library's jobs (J6–J11) by the remote, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LibraryJobsTest extends OnTheLibrary {
    /**
     * Short names for the remote keys the tests press most.
     */
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    private void open() throws Exception {
        // Restarts MainActivity and waits until a known catalog title is shown, so the next step
        // acts on a loaded library.
        host.start(new Intent(Host.app, MainActivity.class));
        assertTrue(host.waitFor("Kuzey Işığı"));
    }

    /** The focused view's text, or what it reads out (a card: its title first). */
    private static String focus() {
        View view = Host.top().findFocus();
        // A TextView with text wins. Otherwise the content description is read. A missing focus or
        // description yields an empty string, so moveTo with an empty label is satisfied at once.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view == null || view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** Presses the key until the focused view starts with the text. */
    private void moveTo(String text, int key) {
        // At most 12 presses, all in one direction, so the target must lie that way from the
        // current focus. If it is not reached, the assertion reports the focus and all visible
        // texts.
        for (int i = 0; i < 12 && !focus().startsWith(text); i++) host.press(key);
        assertTrue(focus() + " in " + host.texts(), focus().startsWith(text));
    }

    /** Opens a dialog with the button shown and picks an entry by the remote. */
    private void choose(String button, String entry) {
        host.click(button);
        // The entry is reached by moving down from the dialog's initial focus, so an entry above
        // that focus cannot be picked this way.
        moveTo(entry, DOWN);
        host.press(OK);
    }

    /**
     * The leading newline ties the number to the start of its line. For example, counts("3") is
     * not met by a line reading 13 içerik.
     */
    private boolean counts(String count) { return host.waitFor("\n" + count + " içerik"); }

    /** Opens the card, lets it play, skips on twice and leaves it part-way with Back. */
    private void playPartWay(String title, int key) {
        // Back is pressed mid-play, which leaves the title part-way watched. The Devam et and
        // profile tests rely on this. Waiting for Listem confirms the player has closed and the
        // library is back.
        moveTo(title, key);
        host.press(OK);
        assertTrue(host.waitFor("Oynatılıyor"));
        Host.pass(4_000);
        host.press(RIGHT);
        host.press(RIGHT);
        Host.pass(1_000);
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.waitFor("Listem"));
    }

    @Test public void sectionsShowTheirItemsPagesPostersAndTheServersClock() throws Exception {
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.US);
        minute.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        long now = System.currentTimeMillis();
        // The clock is checked in the Europe/Istanbul zone. Either the current or the previous
        // minute is accepted, since the minute can roll over between rendering and this check.
        assertTrue(host.shows(minute.format(new Date(now))) || host.shows(minute.format(new Date(now - 60_000))));
        assertTrue(host.shows("30 içerik") && host.shows("Sayfa 1 / 2"));
        // RIGHT leaves the sidebar for the grid, then DOWN walks to the next-page button.
        host.press(RIGHT);
        moveTo("Sonraki", DOWN);
        host.press(OK);
        assertTrue(host.waitFor("Sayfa 2 / 2"));

        host.click("Filmler");
        assertTrue(counts("6"));
        // Polls up to 100 times at 50 ms (about 5 s) while more than one placeholder shows. This
        // gives posters time to load before exactly one placeholder is asserted.
        for (int i = 0; i < 100 && Collections.frequency(host.texts(), "MARA\nFİLM") > 1; i++) Host.pass(50);
        assertEquals("only the film without a poster shows the placeholder", 1, Collections.frequency(host.texts(), "MARA\nFİLM"));
        host.click("Yerli Dizi");
        assertTrue(counts("3") && host.shows("Kuşlar Göç Etmez • 2. Sezon 12. Bölüm"));
        host.click("Diziler");
        assertTrue(counts("5") && host.shows("Sahil Kasabası"));
        host.click("Güncel");
        assertTrue(host.waitFor("Güncel diziler") && counts("2"));
        host.click("Final");
        assertTrue(host.waitFor("Final yapan diziler") && counts("2"));
        host.click("Dijital");
        assertTrue(host.waitFor("Yerli diziler · Dijital") && counts("3"));
        host.click("Yabancı Dizi");
        assertTrue(counts("5"));
        host.click("Canlı TV");
        assertTrue(host.waitFor("11 kanal"));
        host.click("Listem");
        assertTrue(host.waitFor("Devam et listen boş"));
    }

    @Test public void filtersNarrowAndClearRestoresTheList() throws Exception {
        host.click("Filmler");
        // A filter button's label carries its current value and the ⌄ mark. After Exxen is chosen,
        // for example, the button is found as Platform: Exxen rather than Tüm platformlar.
        choose("Tür: Tüm türler  ⌄", "Dram");
        assertTrue(counts("1") && host.shows("Kuzey Işığı"));
        host.click("Temizle");
        choose("Platform: Tüm platformlar  ⌄", "Prime Video");
        assertTrue(counts("2"));
        choose("Yıl: Tüm yıllar  ⌄", "2024");
        assertTrue(counts("1") && host.shows("Yörünge"));
        host.click("Temizle");
        assertTrue(counts("6"));

        host.click("Yabancı Dizi");
        choose("Platform: Tüm platformlar  ⌄", "HBO / Max");
        assertTrue(counts("1") && host.shows("Sis Vadisi"));
        host.click("Temizle");
        choose("Yıl: Tüm yıllar  ⌄", "2018");
        assertTrue(counts("1") && host.shows("Liman Günleri"));
        host.click("Temizle");
        assertTrue(counts("5"));

        host.click("Yerli Dizi");
        host.click("Dijital");
        choose("Platform: Tüm platformlar  ⌄", "Exxen");
        assertTrue(counts("1") && host.shows("Sahil Kasabası"));
        choose("Platform: Exxen  ⌄", "Tüm platformlar");
        assertTrue(counts("3"));

        host.click("Ara");
        host.type("dram");
        // DOWN reaches Vazgeç, then RIGHT reaches the dialog's Ara button beside it. This is the
        // same path the search helper takes.
        moveTo("Vazgeç", DOWN);
        host.press(RIGHT);
        host.press(OK);
        assertTrue(counts("7"));
        // Search results have their own filter buttons, labelled Tür: Tümü and so on without the ⌄
        // mark. They narrow the seven matches for dram.
        choose("Tür: Tümü", "Film");
        assertTrue(counts("1") && host.shows("Kuzey Işığı"));
        choose("Tür: Film", "Tümü");
        choose("Yıl: Tümü", "2023");
        assertTrue(counts("1") && host.shows("Eski Konak"));
        choose("Yıl: 2023", "Tümü");
        choose("Platform: Tümü", "Netflix");
        assertTrue(counts("2"));
        host.click("Temizle");
        assertTrue(counts("7"));
    }

    /** Types the query into the focused search field and presses the dialog's Ara. */
    private void search(String query) {
        host.type(query);
        moveTo("Vazgeç", DOWN);
        host.press(RIGHT);
        host.press(OK);
    }

    @Test public void searchFindsAcrossTheCatalogRemembersQueriesAndSearchesChannelsFromLiveTv() throws Exception {
        host.click("Ara");
        host.type("gece");
        assertTrue(host.waitFor("ÖNERİLER") && host.shows("Gece Yarısı Evi"));
        // Typing an empty string leaves the already typed gece in the field, so gece is what gets
        // submitted.
        search("");
        assertTrue(host.waitFor("“gece” için sonuçlar") && host.shows("Gece Yarısı Evi") && host.shows("Gece Vardiyası • 1. Sezon 8. Bölüm"));
        host.click("Ara");
        // Reopening search lists the previous query under recent searches.
        assertTrue(host.shows("SON ARAMALAR") && host.shows("↺  gece"));
        search("lena");
        assertTrue(host.waitFor("“lena” için sonuçlar") && counts("1") && host.shows("Kayıp Şehir"));
        host.click("Ara");
        search("zzz");
        assertTrue(host.waitFor("Bu aramada sonuç bulunamadı"));
        host.click("Aramayı temizle");
        assertTrue(host.waitFor("Keşfet") && host.shows("30 içerik"));

        host.click("Canlı TV");
        host.click("Kanal ara");
        assertTrue(host.shows("Kanalını bul"));
        search("haber");
        assertTrue(host.waitFor("Kanal arama: haber") && host.shows("1 kanal") && host.shows("Haber Merkez"));
    }

    @Test public void cardActionsFillTheListsAndANewEpisodeOfAFollowedSeriesLeadsToTakip() throws Exception {
        moveTo("Yabancı Dizi", DOWN);
        host.press(OK);
        assertTrue(counts("5"));
        moveTo("Kayıp Şehir • 2. Sezon 5. Bölüm", RIGHT);
        // Holding OK opens the card's action menu with the follow entry focused, and OK follows
        // the series.
        host.hold(OK);
        assertTrue(host.shows("Diziyi takip et"));
        host.press(OK);
        assertTrue("the newer episode", host.waitFor("YENİ BÖLÜM"));
        // LEFT returns from the newer episode to the card. MENU opens the same menu, where the
        // favourites and watch-later entries are picked.
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        host.press(KeyEvent.KEYCODE_MENU);
        moveTo("Favorilere ekle / çıkar", DOWN);
        host.press(OK);
        host.press(KeyEvent.KEYCODE_MENU);
        moveTo("Sonra izle listesine ekle", DOWN);
        host.press(OK);

        // Refreshing finds a newer episode of the followed series. The resulting notice's dialog
        // leads straight to the follow list.
        host.click("Yenile");
        assertTrue(host.waitFor("1 takip ettiğin dizide yeni bölüm var."));
        choose("Yeni bölümler", "Takip listesine git");
        assertTrue(host.waitFor("Takip ettiğin diziler") && counts("1") && host.shows("YENİ BÖLÜM") && host.shows("Takip · 1"));
        host.click("Favoriler");
        assertTrue(host.waitFor("Favorilerim") && counts("1") && host.shows("Kayıp Şehir"));
        host.click("Sonra İzle");
        // The card's line carries the current year, so the expected text swaps the literal year
        // for the one formatted from today.
        assertTrue(counts("1") && host.shows("SONRA  ·  2026  ·  IMDb 8.1".replace("2026", new SimpleDateFormat("yyyy", Locale.US).format(new Date()))));
        host.click("Takip · 1");
        moveTo("Listem", DOWN);
        host.press(RIGHT);
        moveTo("Kayıp Şehir", DOWN);
        host.press(KeyEvent.KEYCODE_MENU);
        moveTo("Takipten çıkar", DOWN);
        host.press(OK);
        assertTrue(host.waitFor("Henüz dizi takip etmiyorsun"));
    }

    /** From the section's sidebar button to another one, by the remote. */
    private void section(String label, int key) {
        // Presses LEFT until one press leaves the focused text unchanged, which is taken as having
        // reached the sidebar. Then it moves to the label in the given direction and opens it.
        for (String last = ""; !last.equals(focus()); ) {
            last = focus();
            host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        moveTo(label, key);
        host.press(OK);
    }

    @Test public void devamEtListsWhatWasLeftPartWayAndItsActionsLastAcrossARestart() throws Exception {
        // Leaves two films and one episode part-way, so Devam et starts with three items.
        section("Filmler", DOWN);
        host.press(RIGHT);
        playPartWay("Kuzey Işığı", DOWN);
        playPartWay("Gece Yarısı Evi", DOWN);
        section("Yerli Dizi", DOWN);
        playPartWay("Kuşlar Göç Etmez • 2. Sezon 13. Bölüm", RIGHT);
        section("Listem", DOWN);
        assertTrue(String.join("|", host.texts()), host.waitFor("İzlemeye devam et") && counts("3") && host.shows("dakikadan devam"));
        choose("Filtre: Tümü", "Dizi");
        assertTrue(counts("1") && host.shows("Kuşlar Göç Etmez • 2. Sezon 13. Bölüm"));
        choose("Filtre: Dizi", "Tümü");
        assertTrue(counts("3"));
        host.click("✓ İzlendi");
        assertTrue(host.shows("İzlendi olarak işaretlensin mi?"));
        // After the confirmation the watched episode leaves the list. Kaldır then removes Gece
        // Yarısı Evi the same way.
        host.press(OK);
        assertTrue(counts("2") && !host.shows("Kuşlar Göç Etmez"));
        host.click("Kaldır");
        host.press(OK);
        assertTrue(counts("1") && !host.shows("Gece Yarısı Evi"));

        host.close();
        // After a restart only Kuzey Işığı remains, which shows that both removals were kept.
        open();
        moveTo("Listem", DOWN);
        host.press(OK);
        assertTrue(counts("1") && host.shows("Kuzey Işığı"));
        host.click("Tümünü izlendi");
        host.press(OK);
        assertTrue(host.waitFor("Devam et listen boş"));

        // Filmler lies above Listem in the sidebar, so this move goes up.
        section("Filmler", KeyEvent.KEYCODE_DPAD_UP);
        host.press(RIGHT);
        playPartWay("Kuzey Işığı", DOWN);
        section("Listem", DOWN);
        assertTrue(counts("1"));
        host.click("Listeyi temizle");
        host.press(OK);
        assertTrue(host.waitFor("Devam et listen boş"));
    }

    @Test public void profilesAreCreatedRenamedSwitchedAndDeletedEachWithItsOwnDevamEtAndFollows() throws Exception {
        section("Filmler", DOWN);
        host.press(RIGHT);
        playPartWay("Kuzey Işığı", DOWN);
        section("Yabancı Dizi", DOWN);
        moveTo("Kayıp Şehir • 2. Sezon 5. Bölüm", RIGHT);
        host.press(KeyEvent.KEYCODE_MENU);
        host.press(OK);
        section("Listem", DOWN);
        assertTrue(counts("1") && host.shows("Takip · 1"));

        // The sidebar's profile button opens the profile dialog. A newly created profile starts
        // with an empty Devam et and no follows.
        moveTo("Profil 1", DOWN);
        host.press(OK);
        moveTo("＋ Yeni profil oluştur", DOWN);
        host.press(OK);
        host.type("Ayşe");
        moveTo("Oluştur", DOWN);
        host.press(OK);
        assertTrue(host.waitFor("Devam et listen boş") && host.shows("Ayşe") && !host.shows("Takip · 1"));

        // Focus is still on the profile button, so OK reopens the dialog, now with rename and
        // delete entries for Ayşe.
        host.press(OK);
        moveTo("✎  Yeniden adlandır: Ayşe", DOWN);
        host.press(OK);
        // The typed text is appended to the current name, which gives Ayşe Kaya.
        host.type(" Kaya");
        moveTo("Kaydet", DOWN);
        host.press(OK);
        assertTrue(host.waitFor("Ayşe Kaya"));

        // Switching back to Profil 1 brings back its own part-way film and followed series.
        host.press(OK);
        moveTo("Profil 1", DOWN);
        host.press(OK);
        assertTrue(counts("1") && host.shows("Kuzey Işığı") && host.shows("Takip · 1"));

        host.press(OK);
        moveTo("Ayşe Kaya", DOWN);
        host.press(OK);
        assertTrue(host.waitFor("Devam et listen boş"));
        host.press(OK);
        moveTo("✕  Profili sil: Ayşe Kaya", DOWN);
        host.press(OK);
        moveTo("Sil", DOWN);
        host.press(OK);
        // Deleting the active profile returns to Profil 1's list, and the sidebar no longer shows
        // the deleted name.
        assertTrue("the sidebar's profile and its list", counts("1") && host.shows("Kuzey Işığı") && !host.shows("Ayşe Kaya"));
    }
}
