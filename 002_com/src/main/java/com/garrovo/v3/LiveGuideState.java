/*
 * Holds helpers for the live guide: section filtering and assembling a channel number from typed
 * digits.
 */
package com.garrovo.v3;

public final class LiveGuideState {
    public static boolean matches(String section, String group, boolean isFavorite, boolean isRecent) {
        // The three fixed section names are checked first. Any other section matches only a group
        // with exactly that name.
        if (section.equals("Tümü")) {
            return true;
        }
        if (section.equals("Favoriler")) {
            return isFavorite;
        }
        if (section.equals("Son açılanlar")) {
            return isRecent;
        }
        return section.equals(group);
    }

    // Starts a new entry once three digits have been typed.
    public static String appendNumber(String current, int digit) {
        // For example, "123" followed by 4 gives "4". Digits are clamped to the range 0–9.
        String prefix = current.length() >= 3 ? "" : current;
        return prefix + Math.max(0, Math.min(9, digit));
    }

    public static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            // Any text that is not a number gives −1.
            return -1;
        }
    }
}
