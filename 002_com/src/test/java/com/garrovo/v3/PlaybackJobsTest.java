/*
 * Plays library items through a Host with remote keys and clicks, then checks the player's texts,
 * its toasts, the MaraPlayback log, and the events and reports the server received. Each test
 * starts on the library from OnTheLibrary. Within the tests, choose opens an entry, setting opens
 * an entry of the player menu, details presses Play until the hidden controls show a text, and
 * toTheEnd skips ahead to the end of a title. Time passes only through Host.pass, so the 10 s
 * next-episode countdown and the event flush are counted in simulated milliseconds.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Films and series played from the library (J12–J17, J25) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends OnTheLibrary {
    /** The first shown text that matches the pattern, or null. */
    private String shown(String pattern) {
        // The '[focus] ' marker is stripped before matching, but the text is returned as shown.
        for (String text : host.texts()) if (text.replace("[focus] ", "").matches(pattern)) return text;
        return null;
    }

    @Test public void aFilmShowsItsPicturePlaysPastAMinuteAndResumesWhereItWasLeft() throws Exception {
        choose("Kuzey Işığı");
        assertTrue(host.waitFor("720p  •  1.0×  •  Oynatılıyor"));
        assertTrue(host.shows("Kuzey Işığı"));
        Host.pass(2_000);
        assertTrue("the first frame was shown", received("film-101", "started"));
        // After about 65 s of play, one right press shows a seek target between 01:10 and 01:29.
        Host.pass(63_000);
        host.key("DPAD_RIGHT");
        assertNotNull(String.join("|", host.texts()), shown("Sarılıyor → 01:[12]\\d .*"));
        host.key("BACK");
        assertTrue(host.waitFor("Sana Göre İçerikler"));

        // Opening the film again resumes it: the first seek target is already past a minute, not
        // near the start.
        choose("Kuzey Işığı");
        assertTrue(host.waitFor("Oynatılıyor"));
        host.key("DPAD_RIGHT");
        assertNotNull("resumed: " + String.join("|", host.texts()), shown("Sarılıyor → 01:\\d\\d .*"));
    }

    /** Holds the right key until the end is near, once the subtitle found at the start is in. */
    private void toTheEnd() {
        Host.pass(4_000);
        for (int i = 0; i < 3; i++) host.key("DPAD_RIGHT:long");
    }

    @Test public void aFilmInPartsGoesOnToItsNextPart() throws Exception {
        choose("Yörünge");
        // The title line gives the part number and the part count; the end of part 1 moves on to
        // part 2 with no key pressed.
        assertTrue(host.waitFor("Yörünge · Parça 1 / 2"));
        toTheEnd();
        assertTrue(host.waitFor("Yörünge · Parça 2 / 2"));
    }

    /** A film played from the Filmler section. */
    private void playFilm(String title) {
        choose("Filmler");
        choose(title);
    }

    /** Opens an entry of the player's settings menu. */
    private void setting(String entry) {
        host.key("MENU");
        host.click(entry);
    }

    /** Whether the details line comes to show the text; Play brings the hidden controls back, as a user does. */
    private boolean details(String text) {
        // Tries up to 20 rounds of Play followed by 1 s, and checks once more after the loop.
        for (int i = 0; i < 20 && !host.shows(text); i++) {
            host.key("MEDIA_PLAY");
            Host.pass(1_000);
        }
        return host.shows(text);
    }

    @Test public void remoteKeysAndTheSettingsMenuControlThePlayer() throws Exception {
        playFilm("Tatlı Kaçamak");
        assertTrue(host.waitFor("Oynatılıyor"));
        host.key("DPAD_RIGHT");
        // From the start, one right press shows a seek target between 00:10 and 00:19.
        assertNotNull(shown("Sarılıyor → 00:1\\d .*"));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("Duraklatıldı"));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("Oynatılıyor"));

        // Each quality choice is confirmed by the height on the details line, and the speed choice
        // by the 1.5× that follows it.
        setting("Görüntü kalitesi");
        host.click("720p  •  2.5 Mbps");
        assertTrue(details("720p  •  1.0×"));
        setting("Görüntü kalitesi");
        host.click("360p  •  0.8 Mbps");
        assertTrue(details("360p  •  1.0×"));
        setting("Oynatma hızı");
        host.click("1,5×");
        assertTrue(details("360p  •  1.5×"));
        // Changing the source shows a source picker before playback starts again.
        setting("Kaynağı değiştir");
        assertTrue(host.shows("Yeni oynatma kaynağı"));
        host.click("Çoklu kalite");
        assertTrue(host.waitFor("Oynatılıyor"));
        setting("Sorun bildir");
        host.click("Ses veya görüntü sorunu");
        Host.pass(1_000);
        // Reports are read back as JSON strings, with the chosen problem text sent as the message.
        assertTrue(server.reports().toString().contains("\"message\":\"Ses veya görüntü sorunu\""));
    }

    private static boolean logged(String text) {
        // Reads Robolectric's captured log for the MaraPlayback tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MaraPlayback")) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test public void turkishSubtitlesAreFoundForAnotherLanguageInTheirVersionsOrSaidToBeMissing() throws Exception {
        choose("Yarının Çocukları");
        assertTrue(host.waitFor("Oynatılıyor"));
        // Switching the audio to English adds a Turkish subtitle; a toast says so and the log
        // shows one WebVTT cue.
        setting("Ses dili / parçası");
        assertTrue(host.shows("Türkçe  •  1 kanal"));
        host.click("İngilizce  •  1 kanal");
        Host.pass(3_000);
        assertEquals("Türkçe altyazı eklendi", ShadowToast.getTextOfLatestToast());
        assertTrue("the WebVTT cues are shown", logged("subtitle cues=1"));

        // The first CAPTIONS press turns the subtitle off, and the second opens a list of Turkish
        // subtitle versions.
        host.key("CAPTIONS");
        assertEquals("Altyazı kapatıldı", ShadowToast.getTextOfLatestToast());
        host.key("CAPTIONS");
        assertTrue(host.shows("Türkçe altyazı sürümü"));
        host.click("Türkçe · BluRay");
        Host.pass(2_000);
        assertEquals("Türkçe altyazı eklendi", ShadowToast.getTextOfLatestToast());
        setting("Altyazı senkronu");
        host.click("0,5 saniye daha geç");
        // A 0.5 s delay is reported as +0.5 sn, together with the 1.000× rate.
        assertEquals("Altyazı: +0.5 sn · 1.000×", ShadowToast.getTextOfLatestToast());

        host.key("BACK");
        playFilm("Gece Yarısı Evi");
        assertTrue(host.waitFor("Oynatılıyor"));
        // For this film the automatic search finds no Turkish subtitle.
        setting("Türkçe altyazı bul · Otomatik");
        assertTrue(host.waitFor("Bu içerik için Türkçe altyazı bulunamadı"));

        host.key("BACK");
        Host.pass(2_000);
        host.key("BACK");
        playFilm("Kuzey Işığı");
        assertTrue(host.waitFor("Oynatılıyor"));
        setting("Altyazı parçası");
        host.click("Kapalı");
        ShadowLog.clear();
        // With the subtitle track set to Kapalı, 12 s of play must log no cue.
        Host.pass(12_000);
        assertFalse("the source's Turkish subtitle stays off", logged("subtitle cues=1"));
    }

    @Test public void aBrokenSourceGivesWayToTheNextAndThreeFailuresOfferRetryAndReport() throws Exception {
        choose("Son Vardiya");
        assertTrue(host.waitFor("Oynatılıyor"));
        // The first source fails and sends a failed event, and the player moves on to Kaynak B.
        assertTrue(received("film-102", "failed"));
        // An event queued while the outbox is sending waits for the next flush (at most 60 s).
        for (int i = 0; i < 1_300 && !server.events().get(server.events().size() - 1).contains("\"sourceName\":\"Kaynak B\""); i++) Host.pass(50);
        assertTrue(server.events().get(server.events().size() - 1).contains("\"sourceName\":\"Kaynak B\""));

        host.key("BACK");
        Host.pass(2_000);
        choose("Mutfak Atölyesi");
        assertTrue(host.waitFor("Yeniden dene"));
        assertEquals("the first try and three retries failed", 4, server.reports().stream().filter(r -> r.contains("pr-301")).count());
        host.click("Sorun bildir");
        host.click("Yayın açılmıyor");
        Host.pass(1_000);
        // The manual report is expected at index 5, after the automatic reports sent so far.
        assertTrue(server.reports().get(5).contains("\"kind\":\"manual\""));
    }

    @Test public void aSeriesOpensItsEpisodesAndAnEpisodesEndOpensTheNext() throws Exception {
        choose("Kayıp Şehir");
        assertTrue(host.waitFor("Toplam 13 bolum"));
        // Season 1 shows estimated dates marked '(tahmini)', while season 2 shows a platform and a
        // count of alternatives with no estimates.
        assertNotNull("season 1 dates are estimated", shown(".*\\(tahmini\\).*İZLE  ›"));
        host.click("2. Sezon");
        assertNotNull(shown(".*Netflix  •  2 alternatif     İZLE  ›"));
        assertNull(shown(".*\\(tahmini\\).*"));

        host.click("1. Sezon");
        // OK plays the focused first episode of season 1.
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("Kayıp Şehir • 1. Sezon 1. Bölüm"));
        toTheEnd();
        // An episode's end starts a 10 s countdown, after which the next episode plays.
        assertTrue(host.waitFor("Bölüm tamamlandı · sonraki bölüm 10 saniye içinde açılacak"));
        Host.pass(10_000);
        assertTrue(host.waitFor("Oynatılıyor"));
        setting("Sorun bildir");
        host.click("Eksik / yanlış bölüm");
        Host.pass(1_000);
        // The report carries season and episode as strings, which shows that episode 2 of season 1
        // is playing.
        assertTrue("the next episode plays", server.reports().get(0).contains("\"season\":\"1\",\"episode\":\"2\""));

        host.key("BACK");
        assertTrue(host.waitFor("Toplam 13 bolum"));
        // With the server stopped, reloading the episodes fails and leaves a retry message.
        server.stop();
        host.click("Bölümleri yeniden yükle");
        assertTrue(host.waitFor("Yeniden yükleyebilirsiniz."));
    }

    @Test public void aBroadcasterEpisodeResumedFromDevamEtGoesOnToItsOwnNextEpisode() throws Exception {
        // A broadcaster episode is started, advanced and left; Kayıp Şehir is opened in between,
        // and resuming from Listem must still move on to the broadcaster series' own next episode.
        choose("Yerli Dizi");
        choose("Kuşlar Göç Etmez • 2. Sezon 12. Bölüm");
        assertTrue(host.waitFor("Oynatılıyor"));
        Host.pass(4_000);
        host.key("DPAD_RIGHT");
        Host.pass(1_000);
        host.key("BACK");
        choose("Yabancı Dizi");
        choose("Kayıp Şehir");
        assertTrue(host.waitFor("Toplam 13 bolum"));
        Host.pass(2_000);
        host.key("BACK");
        choose("Listem");
        choose("Kuşlar Göç Etmez • 2. Sezon 12. Bölüm");
        assertTrue(host.waitFor("Oynatılıyor"));
        toTheEnd();
        assertTrue(host.waitFor("Bölüm tamamlandı · sonraki bölüm 10 saniye içinde açılacak"));
        // 12 s covers the 10 s countdown before the started event for yd-kus_s2e13 is checked.
        Host.pass(12_000);
        assertTrue(received("yd-kus_s2e13", "started"));
    }

    @Test public void aWebPageSourceOpensThePageWithAWayBackToTheLibrary() throws Exception {
        playFilm("Derin Mavi");
        // A web page source shows a hint in place of the player's details.
        assertTrue(host.waitFor("Video otomatik açılmazsa sayfadaki oynat düğmesine basın."));
        host.select("Kütüphaneye dön");
        host.key("DPAD_CENTER");
        // Back on the library, its genre filter label is shown.
        assertTrue(host.waitFor("Tür: Tüm türler  ⌄"));
    }

    @Test public void eventsAndReportsStayQueuedUntilTheServerTakesThemAtTheNextMinute() throws Exception {
        // While the server refuses, neither the started event nor the report reaches it.
        server.setReportsRefused(true);
        choose("Kuzey Işığı");
        assertTrue(host.waitFor("Oynatılıyor"));
        setting("Sorun bildir");
        host.click("Altyazı sorunu");
        Host.pass(2_000);
        host.key("BACK");
        assertTrue(server.events().isEmpty() && server.reports().isEmpty());

        server.setReportsRefused(false);
        // Once refusals stop, a minute of simulated time lets the queued event and report be sent.
        Host.pass(60_000);
        assertTrue(received("film-101", "started"));
        assertTrue(server.reports().get(0).contains("Altyazı sorunu"));
    }
}
