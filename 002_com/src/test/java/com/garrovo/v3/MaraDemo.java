package com.garrovo.v3;

import android.content.Intent;
import android.view.KeyEvent;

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
 * -Ddevice=approved lets a device the stand-in does not know start approved.
 * -Dinstalled=com.atlanta.mara,... marks packages installed. The app is launched from the
 * launcher and each activity it starts is brought up. -Dkeys presses remote keys (KeyEvent names
 * without KEYCODE_; "wait" lets 2 s pass), then -Dwait ms pass. After each step the window's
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
            else host.press(KeyEvent.keyCodeFromString("KEYCODE_" + key));
            show(host, key);
        }
        Host.pass(Long.getLong("wait", 0L));
        show(host, "end");
        if (server != null) server.stop();
    }

    private void show(Host host, String title) throws Exception {
        Host.pass(100);
        System.out.println("== " + title + " · " + host.activity.getClass().getSimpleName());
        print(host);
        Object shown = host.activity;
        for (Intent intent : host.started()) System.out.println("  started: " + intent);
        if (host.activity != shown) {
            System.out.println("== started · " + host.activity.getClass().getSimpleName());
            print(host);
        }
    }

    private void print(Host host) throws Exception {
        for (String text : host.texts()) System.out.println("  " + text.replace("\n", "\n  "));
        File file = new File("target/screens/mara-" + (++step) + ".png");
        Host.screenshot(file);
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }
}
