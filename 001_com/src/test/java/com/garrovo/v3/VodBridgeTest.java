package com.garrovo.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VodBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean enabled() {
        return context.getSharedPreferences("vod_bridge", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    private static Button button(VodBridgeSetupActivity activity, String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button && label.equals(((Button) root.getChildAt(i)).getText().toString())) return (Button) root.getChildAt(i);
        }
        throw new AssertionError("no button " + label);
    }

    private static String status(VodBridgeSetupActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(2)).getText().toString();
    }

    @Test public void setupEnablesOpensAccessibilitySettingsAndShowsEachStatus() {
        ActivityController<VodBridgeSetupActivity> controller = Robolectric.buildActivity(VodBridgeSetupActivity.class).setup();
        VodBridgeSetupActivity activity = controller.get();
        assertEquals("VOD yönlendirmesi kapalı", status(activity));

        button(activity, "VOD bağlantısını aç / İzin ayarlarına git").performClick();
        assertTrue(enabled());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        assertEquals("Yönlendirme seçildi; Android erişilebilirlik izni bekleniyor", status(activity));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + new ComponentName(context, VodBridgeService.class).flattenToString());
        VodBridgeSetupActivity again = Robolectric.buildActivity(VodBridgeSetupActivity.class).setup().get();
        assertEquals("VOD yönlendirmesi açık", status(again));

        button(again, "VOD bağlantısını kapat").performClick();
        assertFalse(enabled());
        assertEquals("VOD yönlendirmesi kapalı", status(again));
    }

    @Test public void returnOpensMaraV3() {
        installMaraV3();
        VodBridgeSetupActivity activity = Robolectric.buildActivity(VodBridgeSetupActivity.class).setup().get();
        button(activity, "Mara v3’e dön").performClick();
        assertEquals("com.garrovo.v3", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private void installMaraV3() {
        ComponentName main = new ComponentName("com.garrovo.v3", "com.garrovo.v3.StartupActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static void windowOpened(VodBridgeService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test public void legacyWindowOpensMaraV3OnceWhileEnabled() {
        installMaraV3();
        VodBridgeService service = Robolectric.setupService(VodBridgeService.class);

        windowOpened(service, "com.atlanta.mara");
        assertNull("disabled: nothing opens", shadowOf(service).getNextStartedActivity());

        context.getSharedPreferences("vod_bridge", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        windowOpened(service, "com.example.other");
        assertNull("another package: nothing opens", shadowOf(service).getNextStartedActivity());

        windowOpened(service, "com.atlanta.mara");
        Intent launch = shadowOf(service).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals("com.garrovo.v3", launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        windowOpened(service, "com.atlanta.mara");
        assertNull("a repeat inside the window does nothing", shadowOf(service).getNextStartedActivity());

        ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
        windowOpened(service, "com.atlanta.mara");
        assertNotNull("after the window it opens again", shadowOf(service).getNextStartedActivity());
    }

    @Test public void policyRedirectsOnlyTheLegacyPackageOutsideTheWindow() {
        assertTrue(VodBridgePolicy.redirect("com.atlanta.mara", "com.garrovo.vodbridge", true, 0L, -10_000L));
        assertFalse(VodBridgePolicy.redirect("com.atlanta.mara", "com.garrovo.vodbridge", false, 0L, -10_000L));
        assertFalse(VodBridgePolicy.redirect("com.atlanta.mara", "com.atlanta.mara", true, 0L, -10_000L));
        assertFalse(VodBridgePolicy.redirect("", "com.garrovo.vodbridge", true, 0L, -10_000L));
        assertFalse(VodBridgePolicy.redirect("com.atlanta.mara", "com.garrovo.vodbridge", true, 5_000L, 4_000L));
        assertTrue(VodBridgePolicy.redirect("com.atlanta.mara", "com.garrovo.vodbridge", true, 9_000L, 4_000L));
    }
}
