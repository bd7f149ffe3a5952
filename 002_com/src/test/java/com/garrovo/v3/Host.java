package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.garrovo.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Android host's part for tests and the start example: the device's Wi-Fi MAC and installed
 * packages, launching activities the app starts, remote keys, the passing of time and what the
 * window shows.
 */
final class Host {
    static final Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    private ActivityController<? extends Activity> controller;

    /** Points the app at an in-process stand-in server. */
    static StubServer server() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("mara.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** A TV's Wi-Fi MAC (Robolectric's placeholder is rejected by the app); no touch screen. */
    Host(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    static void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Launches the app from the launcher, as the home screen does. */
    Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity of this app; one that finished meanwhile is destroyed first. */
    Activity start(Intent intent) throws Exception {
        if (controller != null && activity.isFinishing()) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Closes the current activity, as leaving the app does. */
    void close() {
        controller.pause().stop().destroy();
        pass(100);
    }

    /** Activities started since the last call; one of this app's own is brought up as the system would. */
    List<Intent> started() throws Exception {
        List<Intent> all = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) all.add(intent);
        for (Intent intent : all) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
                break;
            }
        }
        return all;
    }

    /** Lets ms of device time pass, giving background threads real time to answer. */
    static void pass(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.interrupted(); }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Whether the window or a dialog shows the text. */
    boolean shows(String text) { return String.join("\n", texts()).contains(text); }

    /** Waits (up to 20 s of device time) until the window shows the text. */
    boolean waitFor(String text) {
        for (int i = 0; i < 400; i++) {
            if (shows(text)) return true;
            pass(50);
        }
        return false;
    }

    /** Delivers a remote key; unhandled arrows move focus as the view system would. */
    void press(int code) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        pass(100);
    }

    /** The visible texts of the window and of any dialog on top, in view order; focus marked. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) roots.add(global.getRootView(name));
        return roots;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((view.isFocused() ? "[focus] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the visible view (on the window or a dialog) whose text is the given one. */
    void click(String text) {
        View view = null;
        for (View root : roots()) if (view == null) view = find(root, text);
        if (view == null) throw new AssertionError("not shown: " + text + " in " + texts());
        view.performClick();
        pass(100);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Writes what the screen shows (the window and dialogs over it) as a PNG. */
    static void screenshot(File file) throws Exception {
        List<View> roots = roots();
        View first = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            // Windows over the activity (dialogs) are placed by their gravity, as the window manager does.
            Rect at = new Rect();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Gravity.apply(root == first ? Gravity.TOP | Gravity.LEFT : params.gravity == 0 ? Gravity.CENTER : params.gravity,
                    root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
