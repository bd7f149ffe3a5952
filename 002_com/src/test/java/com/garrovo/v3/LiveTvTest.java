/*
 * Drives live TV through a Host with remote keys against the library's test server. The tests
 * check tuning by number and by channel keys, how long the info bar stays up, the favourite and
 * recent lists, and the programme guide's layout and playback. Each test starts on the library
 * that OnTheLibrary prepares. Within the tests, watch opens the live list and tunes by number,
 * pictureShown polls the server's playback events, and furthestProgrammeEnd measures how far the
 * guide's boxes reach after navigation.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live TV and the programme guide (J18, J19) by the remote, against the stand-in's channels. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest extends OnTheLibrary {
    /** Opens Canlı TV and plays the channel with the number typed on the list. */
    private void watch(String number) {
        choose("Canlı TV");
        // DPAD_RIGHT moves the focus into the channel list before the number is typed, and 1.5 s
        // then pass before OK.
        host.key("DPAD_RIGHT");
        host.key(number);
        Host.pass(1_500);
        host.key("DPAD_CENTER");
    }

    /** Waits for the stand-in to hear that the channel showed its first frame. */
    private boolean pictureShown(String channel) {
        // Polls up to 200 times, 50 ms apart, so it gives up after about 10 s of simulated time.
        for (int i = 0; i < 200; i++, Host.pass(50)) {
            if (received(channel, "started")) return true;
        }
        return false;
    }

    /** How far the guide's programme boxes reach across their rows, as a share of a row's width (0 with none shown). */
    private static float furthestProgrammeEnd(View view) {
        // A programme box is recognised by its 'HH:mm  title' text; its right edge is divided by
        // its parent's width, so 1 would mean the box reaches the end of its row.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d\\d:\\d\\d  \\S.*"))
            return view.getRight() / (float) ((View) view.getParent()).getWidth();
        float end = 0;
        // Otherwise the largest value from any child is taken recursively, and 0 remains when no
        // box is found.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) end = Math.max(end, furthestProgrammeEnd(((ViewGroup) view).getChildAt(i)));
        return end;
    }

    @Test public void aChannelPlaysByNumberZapsShowsItsProgrammeAndIsRemembered() {
        // The info bar's display time is set to 1.5 s first, which the later hide check relies on.
        choose("Ayarlar");
        choose("Canlı TV bilgi çubuğu süresi");
        choose("1,5 saniye");

        watch("4");
        assertTrue(host.waitFor("04  /  SPOR"));
        assertTrue(pictureShown("tv-4"));
        assertTrue(host.shows("ŞİMDİ") && host.shows("dk kaldı") && host.shows("SONRA") && host.shows("  ·  "));
        assertFalse(host.shows("Program bilgisi bulunamadı"));
        // Pressing right during playback brings the info bar back; it is still shown after 1 s and
        // gone after 2 s in all.
        host.key("DPAD_RIGHT");
        Host.pass(1_000);
        assertTrue("the info bar shows again", host.shows("ŞİMDİ"));
        Host.pass(1_000);
        assertFalse("and hides after 1,5 s", host.shows("ŞİMDİ"));

        // CHANNEL_UP goes from 4 to 5, and typing 1 and then 1 in the player tunes to 11.
        host.key("CHANNEL_UP");
        assertTrue(host.waitFor("05  /  ÇOCUK"));
        host.key("1");
        host.key("1");
        assertTrue(host.waitFor("11  /  ULUSLARARASI"));
        // OK during playback shows a channel list that marks the playing channel; moving up one
        // and pressing OK plays 10.
        host.key("DPAD_CENTER");
        assertTrue(host.shows("● İzleniyor"));
        host.key("DPAD_UP");
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("10  /  KKTC"));

        host.key("BACK");
        assertTrue(host.waitFor("Numara tuşlarıyla bul"));
        // After 7 is typed on the live list, the menu switches the list to Favoriler, which then
        // holds one starred channel.
        host.key("7");
        Host.pass(1_500);
        host.key("MENU");
        choose("Favoriler");
        assertTrue(host.waitFor("Ritim TV  ★"));
        assertTrue(host.shows("1 kanal"));
        // Son açılanlar holds the four channels tuned in this test.
        choose("Son açılanlar");
        assertTrue(host.waitFor("4 kanal"));
        assertTrue(host.shows("Ada TV") && host.shows("World Report") && host.shows("Minik Ekran") && host.shows("Spor Arena"));
    }

    @Test public void theGuideOpensFromThePlayerAndItsKeyAndPlaysAChannelsDay() {
        watch("1");
        assertTrue(host.waitFor("01  /  ULUSAL"));
        host.key("MENU");
        choose("Yayın akışı");
        assertTrue(host.waitFor("MARA  /  YAYIN AKIŞI"));
        boolean laidOut = false;
        // Waits up to 40 polls, 50 ms apart, for any text in the 'HH:mm  title' form that marks a
        // laid-out programme.
        for (int i = 0; i < 40 && !laidOut; i++, Host.pass(50)) for (String text : host.texts()) laidOut |= text.matches("\\d\\d:\\d\\d  \\S.*");
        assertTrue("programmes from /api/epg", laidOut);
        host.key("BACK");
        assertFalse(host.shows("YAYIN AKIŞI"));

        // The GUIDE key opens the same guide directly from the player.
        host.key("GUIDE");
        assertTrue(host.waitFor("MARA  /  YAYIN AKIŞI"));
        // Down, down and up leave the focus one row below where it started, the row that is later
        // played as channel 2.
        host.key("DPAD_DOWN");
        host.key("DPAD_DOWN");
        host.key("DPAD_UP");
        // Three pages on, the stand-in's listings (twelve hours ahead) end within the window.
        for (int i = 0; i < 3; i++) host.key("DPAD_RIGHT");
        float end = 0;
        // The end must be above 0 and under 0.8 of the row, so the boxes did not stretch to fill
        // the window.
        for (int i = 0; i < 40 && end == 0; i++, Host.pass(50)) end = furthestProgrammeEnd(Host.top());
        assertTrue("programmes keep their place on the time axis: " + end, end > 0 && end < .8f);
        // OK on a programme opens its details, headed in Turkish time, and a second OK plays that
        // channel.
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("Yayın akışı · Türkiye saati"));
        assertTrue(host.shows("Atlas TV"));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor("02  /  ULUSAL"));
    }
}
