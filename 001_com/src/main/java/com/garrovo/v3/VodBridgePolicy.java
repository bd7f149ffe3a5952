package com.garrovo.v3;

/**
 * Decides whether a window-state event of the old app hands over to Mara v3: only while the
 * redirect is enabled, only for com.atlanta.mara (never this app's own package), and at most once
 * inside the debounce window, so the old app's burst of window changes opens v3 one time.
 */
public final class VodBridgePolicy {
    static final String LEGACY_PACKAGE = "com.atlanta.mara";
    static final long DEBOUNCE_MS = 2_000L;

    private VodBridgePolicy() {}

    public static boolean redirect(String eventPackage, String ownPackage, boolean enabled, long now, long last) {
        if (!enabled || !LEGACY_PACKAGE.equals(eventPackage) || LEGACY_PACKAGE.equals(ownPackage)) return false;
        return now - last >= DEBOUNCE_MS;
    }
}
