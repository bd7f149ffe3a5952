/*
 * Quality decisions for live playback that depend only on their arguments.
 */
package com.garrovo.v3;

/** Runtime live-TV decisions kept free of Android objects. */
public final class LiveQualityPolicy {
    private LiveQualityPolicy() {}

    public static boolean excessiveFrameDrops(
            int drops,
            long windowMs,
            float renderRateHz) {
        // Needs at least 30 drops over at least 1.5 s, and drops must reach 15% of the expected
        // frames, with the frame rate taken as at least 25 Hz. For example, at 25 Hz over 10000 ms
        // the bar is 37.5, so 38 drops are needed.
        return drops >= 30 && windowMs >= 1_500L && drops >= Math.max(25f, renderRateHz) * windowMs * 0.15f / 1_000f;
    }

    /**
     * Returns the highest positive choice below current and not above fallback, or fallback when
     * there is none. For example, {1080, 720, 480} with current 1080 and fallback 720 gives 720.
     */
    public static int lower(int current, int fallback, int[] choices) {
        int next = 0;
        for (int value : choices) {
            if (value > 0 && value < current && value <= fallback) {
                next = Math.max(next, value);
            }
        }
        return next > 0 ? next : fallback;
    }

    /**
     * Below SDK 24 the caps are 2,600,000 for bitrate and 720 for the other limit; from 24 on,
     * there is no cap.
     */
    public static int bitrateCeiling(int sdk) {
        return sdk >= 24 ? Integer.MAX_VALUE : 2_600_000;
    }

    public static int ceiling(int sdk) {
        return sdk >= 24 ? Integer.MAX_VALUE : 720;
    }
}
