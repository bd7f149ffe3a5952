package com.garrovo.v3;

import com.garrovo.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Mara v3 with Robolectric as its Android host, doing the host's part only. Without
 * -Dmara.server it first starts the stand-in server in-process and points the app at it;
 * -Ddevice=approved lets a device the stand-in does not know start approved; -Dmedia.delay=<ms>
 * makes it answer media that much later, as a slow connection would.
 * -Dinstalled=com.atlanta.mara,... marks packages installed. The app is launched from the
 * launcher and each activity it starts is brought up. -Dkeys presses remote keys (KeyEvent names
 * without KEYCODE_; NAME:long holds the key; "wait" lets 2 s pass; type=<text> enters text into the
 * focused field as the on-screen keyboard does), then -Dwait ms pass. After each step the window's
 * visible texts and the activities started are printed and a screenshot is written under
 * target/screens/.
 * Run: mvn -q test -pl 002_com -am -Dtest=MaraDemo -Dsurefire.failIfNoSpecifiedTests=false -Dkeys=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MaraDemo {
    private int step;

    @Test public void run() throws Exception {
        StubServer server = null;
        if (System.getProperty("mara.server") == null) {
            server = Host.server();
            server.setNewDevices(System.getProperty("device", "pending"));
            server.setMediaDelay(Long.getLong("media.delay", 0L));
        }
        Host host = new Host(System.getProperty("mac", "02:1A:11:00:00:03"));
        for (String name : System.getProperty("installed", "").split(",")) if (!name.isEmpty()) Host.install(name);
        host.launch();
        show(host, "launch");
        Host.pass(3_000);
        show(host, "after 3 s");
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            if (key.equals("wait")) Host.pass(2_000);
            else if (key.startsWith("type=")) host.type(key.substring(5));
            else host.key(key);
            show(host, key);
        }
        Host.pass(Long.getLong("wait", 0L));
        show(host, "end");
        if (server != null) server.stop();
    }

    private void show(Host host, String title) throws Exception {
        host.show(title, new File("target/screens/mara-" + (++step) + ".png"));
    }
}
