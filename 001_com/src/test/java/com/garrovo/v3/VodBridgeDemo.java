package com.garrovo.v3;

import android.view.accessibility.AccessibilityEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the companion app with Robolectric as its Android host and does the host's part only:
 * launches the launcher activity, presses the remote keys named in -Dkeys (KeyEvent names without
 * KEYCODE_, comma separated; NAME:long holds the key), then delivers a window-state event of -Dwindow (default
 * com.atlanta.mara) to VodBridgeService as the system would. After each step it prints the
 * window's visible texts and the activities started, and writes a screenshot under target/.
 * -Dinstalled=com.garrovo.v3 marks packages installed on the device; -Dsystem=accessibility turns
 * on its service when the accessibility settings open (see Tv.user).
 * Run: mvn -q -pl 001_com test -Dtest=VodBridgeDemo -Dkeys=DPAD_CENTER -Dinstalled=com.garrovo.v3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class VodBridgeDemo {
    private int step;

    @Test public void run() throws Exception {
        Tv tv = new Tv();
        for (String name : System.getProperty("installed", "").split(",")) if (!name.isEmpty()) Tv.install(name);
        tv.launch();
        show(tv, "launch");
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            tv.key(key);
            show(tv, "key " + key);
        }
        VodBridgeService service = Robolectric.setupService(VodBridgeService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(System.getProperty("window", "com.atlanta.mara"));
        service.onAccessibilityEvent(event);
        show(tv, "window " + event.getPackageName());
    }

    private void show(Tv tv, String title) throws Exception {
        tv.show(title, new File("target/screens/vodbridge-" + (++step) + ".png"));
    }
}
