/*
 * Video limits of old Amlogic TV boxes (before Android 7), whose hardware AVC decoder fails above
 * 1080p. Decisions depend only on their arguments.
 */
package com.garrovo.v3;

import java.util.Locale;

public final class VideoCompatibility {
    private VideoCompatibility() {}

    /** An Amlogic device (by manufacturer, or hardware "amlogic"/"meson…") below SDK 24. */
    public static boolean legacyAmlogic(int sdk, String manufacturer, String hardware) {
        if (sdk >= 24) return false;
        String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        String board = hardware == null ? "" : hardware.toLowerCase(Locale.US);
        return maker.contains("amlogic") || board.startsWith("amlogic") || board.startsWith("meson");
    }

    /** False only for AVC tracks above 1920x1080 on a legacy Amlogic device. */
    public static boolean allow(int sdk, String manufacturer, String hardware, String mime, int width, int height) {
        if (!"video/avc".equals(mime) || !legacyAmlogic(sdk, manufacturer, hardware)) return true;
        return width <= 1920 && height <= 1080;
    }
}
