/*
 * Covers StartupActivity's first run under Robolectric, with a Host server started before and
 * stopped after each test. Without com.atlanta.mara installed it passes straight on to
 * MainActivity and finishes; with it, a two-step setup installs the helper and turns on its
 * service before MainActivity opens.
 */
package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.garrovo.stub.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First-run setup (J1). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Host host = new Host("02:1A:11:00:00:03");
    private StubServer server;

    @Before public void server() throws Exception { server = Host.server(); }

    @After public void stop() { server.stop(); }

    @Test public void withoutTheOldAppStartupOpensMainActivity() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The activity started during setup is read back from the startup activity's shadow.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test public void setupInstallsTheBundledHelperAndOpensMaraOnceItsServiceIsOn() throws Exception {
        Host.install("com.atlanta.mara");
        host.user.addAll(Arrays.asList("allow-installs", "install", "accessibility"));
        host.launch();
        assertTrue(host.shows("1 / 2 · Yardımcı uygulamayı yükleyin"));
        // The first press only opens unknown-sources settings; the screen stays on step 1 until
        // the next press installs.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started().get(0).getAction());
        assertTrue(host.shows("1 / 2"));

        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The helper APK is handed over through the app's content URI, and setup moves on to step
        // 2.
        assertEquals("content://com.garrovo.v3.updates/helper.apk", host.started().get(0).getData().toString());
        assertTrue(host.shows("2 / 2 · Yardımcı bağlantı iznini açın"));

        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        List<Intent> opened = host.started();
        assertEquals(Host.HELPER, opened.get(0).getComponent().getPackageName());
        // Two intents in all, the helper and MainActivity, so MainActivity is not opened twice.
        assertEquals("Mara opens once", 2, opened.size());
        assertEquals(MainActivity.class, host.activity.getClass());
    }

    @Test public void skipOpensMaraAtTheSecondStep() throws Exception {
        Host.install("com.atlanta.mara");
        Host.install(Host.HELPER);
        host.launch();
        assertTrue(host.shows("[focus] Yardımcıyı aç ve izinleri ayarla"));
        // Focus starts on the open-helper button; one step down reaches the next button.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        host.started();
        assertEquals(MainActivity.class, host.activity.getClass());
    }
}
