/*
 * Holds two pure subtitle helpers and a mutable timing holder. language reduces a free-form
 * language tag or name to "tr", "en", a plain lowercase code, or "" when nothing usable remains.
 * decide uses that result plus three track flags to pick an integer outcome. Timing maps a time
 * around an origin using a delay and a scale factor that other threads may change.
 */
package com.garrovo.v3;

import java.util.Locale;

public final class SubtitlePolicy {
    public static final class Timing {
        /**
         * Both fields are volatile, so writes from one thread are seen by readers calling position
         * on another.
         */
        public volatile long delayMs;
        public volatile double scale = 1.0;

        public long position(long time, long origin) {
            double shifted = time - origin - delayMs * 1000L;
            // The delay times 1000 is subtracted from the offset before dividing by scale. For
            // example, time 5000, origin 1000, delayMs 2 and scale 2 give (5000-1000-2000)/2 =
            // 1000, so the result is 2000.
            return origin + Math.round(shifted / scale);
        }
    }

    private SubtitlePolicy() {}

    public static String language(String raw) {
        final String normalized = raw == null
                ? ""
                : raw.replace('\u0130', 'i').toLowerCase(Locale.US)
                    .replace('\u0131', 'i')
                    .replace('\u00fc', 'u')
                    .replace('\u00e7', 'c')
                    .trim();
        // The Turkish checks run before the English ones. For example, "TR-tr" lowercases to
        // "tr-tr" and returns "tr".
        if (normalized.equals("tr") || normalized.equals("tur")
                || normalized.startsWith("tr-")
                || normalized.contains("turkish")
                || normalized.contains("turkce")) return "tr";
        if (normalized.equals("en") || normalized.equals("eng")
                || normalized.startsWith("en-")
                || normalized.contains("english")
                || normalized.contains("ingilizce")) return "en";
        // Anything that is not a 2–3 letter code with optional dash suffixes, or that is one of
        // the undetermined, no-content or multiple codes, becomes "". For example, "fra" is kept
        // and "deutsch" gives "".
        if (!normalized.matches("[a-z]{2,3}(-[a-z0-9]+)*")
                || normalized.equals("und") || normalized.equals("zxx")
                || normalized.equals("mul")) return "";
        return normalized;
    }

    public static int decide(String language, boolean hearingImpaired,
            boolean defaultTrack, boolean disabledByUser) {
        // A user-disabled track or a Turkish track returns 0 before the hearing-impaired flag is
        // looked at. 1 and 2 are reached only for other languages.
        if (disabledByUser || language(language).equals("tr")) return 0;
        if (hearingImpaired) return 1;
        return defaultTrack ? 0 : 2;
    }
}
