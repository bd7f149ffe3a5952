package com.garrovo.v3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrovo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Films and series played from the library (J12–J17, J25) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private StubServer server;
    private final Host host = new Host("02:1A:11:00:00:03");

    @Before public void server() throws Exception {
        server = Host.server();
        server.setNewDevices("approved");
        host.start(new Intent(Host.app, MainActivity.class));
        assertTrue(host.waitFor("Mara bildirimleri"));
        host.click("Tamam");
    }

    @After public void stop() {
        server.stop();
        System.clearProperty("mara.server");
    }

    /** Opens the card showing the title with the remote. */
    private void play(String title) {
        host.select(title);
        host.key("DPAD_CENTER");
    }

    /** The first shown text that matches the pattern, or null. */
    private String shown(String pattern) {
        for (String text : host.texts()) if (text.replace("[focus] ", "").matches(pattern)) return text;
        return null;
    }

    private boolean received(String content, String event) {
        for (String e : server.events()) if (e.contains("\"contentId\":\"" + content + "\"") && e.contains("\"event\":\"" + event + "\"")) return true;
        return false;
    }

    @Test public void aFilmShowsItsPicturePlaysPastAMinuteAndResumesWhereItWasLeft() throws Exception {
        play("Kuzey Işığı");
        assertTrue(host.waitFor("720p  •  1.0×  •  Oynatılıyor"));
        assertTrue(host.shows("Kuzey Işığı"));
        Host.pass(2_000);
        assertTrue("the first frame was shown", received("film-101", "started"));
        Host.pass(63_000);
        host.key("DPAD_RIGHT");
        assertNotNull(String.join("|", host.texts()), shown("Sarılıyor → 01:[12]\\d .*"));
        host.key("BACK");
        assertTrue(host.waitFor("Sana Göre İçerikler"));

        play("Kuzey Işığı");
        assertTrue(host.waitFor("Oynatılıyor"));
        host.key("DPAD_RIGHT");
        assertNotNull("resumed: " + String.join("|", host.texts()), shown("Sarılıyor → 01:\\d\\d .*"));
    }
}
