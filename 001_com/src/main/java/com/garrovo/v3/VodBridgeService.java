/*
 * Watches window-state-change accessibility events and, when VodBridgePolicy.redirect approves the
 * event's package, brings this app's launch activity to the front, then tries twice to kill the
 * background processes of com.atlanta.mara. The launch and both kill steps reread the "enabled"
 * flag in the "vod_bridge" preferences, so turning it off stops work already queued. One Handler
 * schedules everything, and the time of the last approved redirect is fed back into the policy.
 */
package com.garrovo.v3;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

public final class VodBridgeService extends AccessibilityService {
    private final Handler handler = new Handler();
    /**
     * Elapsed-realtime of the last approved redirect; it starts 10 s before zero so even the first
     * event sees it as far in the past.
     */
    private long last = -10_000L;

    /**
     * Exceptions are swallowed because killBackgroundProcesses throws SecurityException when the
     * permission is not held.
     */
    private final Runnable stopLegacy = new Runnable() {
        @Override public void run() {
            if (!getSharedPreferences("vod_bridge", MODE_PRIVATE).getBoolean("enabled", false)) return;
            try {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                        .killBackgroundProcesses("com.atlanta.mara");
            } catch (Exception ignored) {}
        }
    };

    private final Runnable open = new Runnable() {
        @Override public void run() {
            if (!getSharedPreferences("vod_bridge", MODE_PRIVATE).getBoolean("enabled", false)) return;
            Intent launch = getPackageManager().getLaunchIntentForPackage("com.garrovo.v3");
            if (launch == null) return;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(launch);
                // Clearing queued kills first leaves exactly two pending, at 1.2 s and 3 s,
                // however many launches came before.
                handler.removeCallbacks(stopLegacy);
                handler.postDelayed(stopLegacy, 1_200L);
                handler.postDelayed(stopLegacy, 3_000L);
            } catch (Exception ignored) {}
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // A null package name becomes "", so the policy never receives null.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        long now = SystemClock.elapsedRealtime();
        SharedPreferences prefs = getSharedPreferences("vod_bridge", MODE_PRIVATE);
        if (!VodBridgePolicy.redirect(packageName, getPackageName(),
                prefs.getBoolean("enabled", false), now, last)) return;
        // Only approved redirects update the timestamp.
        last = now;
        // A burst of events collapses into one launch, since each approved event replaces the
        // pending one.
        handler.removeCallbacks(open);
        handler.postDelayed(open, 10L);
    }

    /**
     * Only the pending launch is cancelled; queued kill callbacks still run.
     */
    @Override public void onInterrupt() { handler.removeCallbacks(open); }
    /**
     * Drops every queued Runnable so none runs after the service is gone.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
