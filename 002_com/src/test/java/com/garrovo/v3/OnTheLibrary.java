package com.garrovo.v3;

import com.garrovo.stub.StubServer;

import org.junit.After;
import org.junit.Before;

/** Job tests that start on an approved device's library, its daily notices closed with OK. */
abstract class OnTheLibrary {
    StubServer server;
    final Host host = new Host("02:1A:11:00:00:03");

    @Before public void library() throws Exception {
        server = host.library(null);
        host.key("DPAD_CENTER");
    }

    @After public void stop() { Host.stop(server); }

    /** Moves to the entry with the remote and presses OK. */
    void choose(String text) {
        host.select(text);
        host.key("DPAD_CENTER");
    }

    /** Whether the stand-in received the playback event for the content. */
    boolean received(String content, String event) {
        for (String e : server.events()) if (e.contains("\"contentId\":\"" + content + "\"") && e.contains("\"event\":\"" + event + "\"")) return true;
        return false;
    }
}
