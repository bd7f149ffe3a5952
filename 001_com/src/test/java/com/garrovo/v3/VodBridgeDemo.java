package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the companion app with Robolectric as its Android host and does the host's part only:
 * launches the launcher activity, presses the remote keys named in -Dkeys (KeyEvent names without
 * KEYCODE_, comma separated), then delivers a window-state event of -Dwindow (default
 * com.atlanta.mara) to VodBridgeService as the system would. After each step it prints the
 * window's visible texts and the activities started, and writes a screenshot under target/.
 * -Dinstalled=com.garrovo.v3 marks packages installed on the device.
 * Run: mvn -q -pl 001_com test -Dtest=VodBridgeDemo -Dkeys=DPAD_CENTER -Dinstalled=com.garrovo.v3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class VodBridgeDemo {
    private final Application app = RuntimeEnvironment.getApplication();
    private int step;

    @Test public void run() throws Exception {
        // A TV has no touch screen: the window starts out of touch mode, so focus shows.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        for (String name : System.getProperty("installed", "").split(",")) if (!name.isEmpty()) install(name);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show("launch", activity);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + key));
            show("key " + key, activity);
        }
        VodBridgeService service = Robolectric.setupService(VodBridgeService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(System.getProperty("window", "com.atlanta.mara"));
        service.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        show("window " + event.getPackageName(), activity);
    }

    private void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Delivers the key to the window; unhandled arrows move focus as the view system would. */
    private static void press(Activity activity, int code) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void show(String title, Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + title + (activity.isFinishing() ? " (activity finished)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/vodbridge-" + (++step) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view.isFocused() ? "[focus] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
