package com.garrovo.v3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The part an Android TV plays for the apps, in tests and the start examples: installed packages,
 * launching the activities an app starts, its remote (keys go to the window that has focus, as the
 * view root delivers them), its on-screen keyboard, the passing of time and what the screen shows.
 */
class Tv {
    static final Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    private ActivityController<? extends Activity> controller;
    /** Activities of the app under the one shown, newest first. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /**
     * The user's part on the system screens an app opens (the start examples take it from
     * -Dsystem): "allow-installs" allows app installs on the "install unknown apps" screen, "install"
     * confirms the package installer, "accessibility" turns on the VOD helper's service.
     */
    final Set<String> user = new HashSet<>(Arrays.asList(System.getProperty("system", "").split(",")));
    /** Whether the user came back to the app from another screen (show prints it again). */
    private boolean returned;
    /** Toasts shown before the last key or click. */
    private int toasts = ShadowToast.shownToastCount();

    /** A TV has no touch screen: windows start out of touch mode. Apps may not install others yet. */
    Tv() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it between tests
    }

    /**
     * A TV's framework says config_defaultInTouchMode is false, so a view asks for focus before it
     * is attached as on the device; registered in robolectric.properties.
     */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject private Resources real;

        @Implementation protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class) interface Real { @Direct boolean getBoolean(int id); }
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

    /**
     * Starts an activity of this app; one that finished meanwhile is destroyed first, one that did
     * not stays below. With CLEAR_TOP an activity of the class below is brought back instead.
     */
    Activity start(Intent intent) throws Exception {
        if (controller != null && activity.isFinishing()) controller.pause().stop().destroy();
        else if (controller != null) below.push(hide(controller));
        for (ActivityController<? extends Activity> under : below) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 || !under.get().getClass().getName().equals(intent.getComponent().getClassName())) continue;
            while (below.peek() != under) below.pop().destroy();
            controller = below.pop().newIntent(intent);
            activity = controller.get();
            back();
            return activity;
        }
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Closes the current activity, as leaving the app does. */
    void close() {
        controller.pause().stop().destroy();
        controller = null;
        pass(100);
    }

    /**
     * Activities started since the last call; one of this app's own is brought up as the system
     * would, the system screens are played (see system), and when the activity shown finished the
     * one below comes back.
     */
    List<Intent> started() throws Exception {
        activity = controller.get(); // a recreated activity is a new one
        List<Intent> all = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) all.add(intent);
        for (Intent intent : all) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
                break;
            }
            system(intent);
        }
        if (activity.isFinishing() && !below.isEmpty()) {
            hide(controller);
            back();
        }
        if (!all.isEmpty()) all.addAll(started());
        return all;
    }

    static final String HELPER = "com.garrovo.vodbridge";

    /**
     * The screens the user passes through and comes back from: "install unknown apps", the
     * package installer, the accessibility settings, and the VOD helper, whose own example shows
     * that its screen leads there. What the user does on them is the user set's part.
     */
    private void system(Intent intent) throws Exception {
        if (intent.hasCategory(Intent.CATEGORY_HOME)) hide(controller); // the launcher covers the app
        String action = String.valueOf(intent.getAction());
        String other = intent.getComponent() == null ? "" : intent.getComponent().getPackageName();
        boolean installer = "application/vnd.android.package-archive".equals(intent.getType());
        boolean accessibility = action.equals(Settings.ACTION_ACCESSIBILITY_SETTINGS) || other.equals(HELPER);
        if (!installer && !accessibility && !action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) return;
        hide(controller);
        if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) && user.contains("allow-installs")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        if (installer && user.contains("install")) installer(intent.getData());
        if (accessibility && user.contains("accessibility")) {
            String service = new ComponentName(other.equals(HELPER) ? HELPER : app.getPackageName(), VodBridgeService.class.getName()).flattenToString();
            String on = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on == null || on.isEmpty() ? service : on + ":" + service);
        }
        back();
    }

    /** The package installer: reads the APK through the URI it is handed and installs the package it names. */
    private static void installer(Uri uri) throws Exception {
        File apk = File.createTempFile("install", ".apk");
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        apk.delete();
        if (info == null) {
            System.out.println("  installer: not an APK: " + uri);
            return;
        }
        System.out.println("  installer: " + uri + " installs " + info.packageName + " " + info.versionName);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(info.packageName);
        if (installed == null) install(info.packageName);
        else {
            installed.setLongVersionCode(info.getLongVersionCode());
            installed.versionName = info.versionName;
        }
    }

    /** Another screen covers the activity: it stops, and its window is hidden as the view root does. */
    private static ActivityController<? extends Activity> hide(ActivityController<? extends Activity> shown) {
        shown.pause().stop();
        shown.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        return shown;
    }

    /** The user comes back: the activity shown starts again, or the one below when it finished (none: the launcher). */
    private void back() {
        if (activity.isFinishing() && !below.isEmpty()) {
            controller.destroy();
            controller = below.pop();
            activity = controller.get();
        }
        if (activity.isFinishing()) return;
        activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
        controller.restart().resume();
        returned = true;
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

    /** Presses a remote key: "NAME" (KeyEvent name without KEYCODE_) or "NAME:long" to hold it. */
    void key(String name) {
        String[] parts = name.split(":");
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]);
        if (parts.length > 1 && parts[1].equals("long")) hold(code); else press(code);
    }

    /** A press or a click: toasts shown before it have gone. */
    private void act() { toasts = ShadowToast.shownToastCount(); }

    /** A short press: down and up. */
    void press(int code) {
        act();
        long down = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0);
        send(event);
        send(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
        pass(100);
    }

    /**
     * A held key as a remote sends it: the down event, after the repeat timeout repeats with rising
     * counts and the long-press flag until about a second has passed, then the up event.
     */
    void hold(int code) {
        act();
        long down = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0);
        send(event);
        pass(ViewConfiguration.getKeyRepeatTimeout());
        for (int repeat = 1; SystemClock.uptimeMillis() - down < 1000; repeat++) {
            send(KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), repeat, KeyEvent.FLAG_LONG_PRESS));
            pass(ViewConfiguration.getKeyRepeatDelay());
        }
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pass(100);
    }

    /** Enters text into the focused field, as the on-screen keyboard commits it. */
    void type(String text) {
        View focused = top().findFocus();
        if (focused == null || !focused.onCheckIsTextEditor()) throw new AssertionError("no text field has focus: " + texts());
        focused.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        pass(100);
    }

    /**
     * Delivers the event to the focused window; an arrow that nothing handles moves focus as the
     * view root does, and with nothing focused gives focus to the window's default view.
     */
    private static void send(KeyEvent event) {
        View root = top();
        if (root.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) return;
        int code = event.getKeyCode();
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction == 0) return;
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            Rect rect = new Rect();
            focused.getFocusedRect(rect);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, rect);
            ((ViewGroup) root).offsetRectIntoDescendantCoords(next, rect);
            if (next.requestFocus(direction, rect)) return;
        }
        root.dispatchUnhandledMove(focused, direction);
    }

    /** The window that has focus: the newest shown window that can take keys. */
    static View top() {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root.getVisibility() == View.VISIBLE && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return root;
        }
        throw new AssertionError("no window has focus");
    }

    /** The visible texts of the window and of any dialog on top, in view order; focus marked; a toast since the last key. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        if (ShadowToast.shownToastCount() > toasts) out.add("[toast] " + ShadowToast.getTextOfLatestToast());
        return out;
    }

    static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) roots.add(global.getRootView(name));
        return roots;
    }

    /** A focused view marks its first text (a card's title). */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        int first = out.size();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        if (view.isFocused() && out.size() > first) out.set(first, "[focus] " + out.get(first));
    }

    /** Clicks the visible view (on the window or a dialog) whose text is the given one. */
    void click(String text) {
        View view = null;
        for (View root : roots()) if (view == null) view = find(root, text);
        if (view == null) throw new AssertionError("not shown: " + text + " in " + texts());
        act();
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
            if (root.getVisibility() != View.VISIBLE) continue;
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

    /** Prints what the screen shows and the activities started, and writes a screenshot. */
    void show(String title, File file) throws Exception {
        pass(100);
        System.out.println("== " + title + " · " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(file);
        Object shown = activity;
        returned = false;
        for (Intent intent : started()) System.out.println("  started: " + intent);
        if (activity != shown || returned) {
            System.out.println("== " + (activity != shown ? "started" : "back") + " · " + activity.getClass().getSimpleName());
            print(new File(file.getParent(), "started-" + file.getName()));
        }
    }

    private void print(File file) throws Exception {
        for (String text : texts()) System.out.println("  " + text.replace("\n", "\n  "));
        screenshot(file);
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }
}
