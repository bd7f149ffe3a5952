/*
 * Stores a single display mode, 0 to 4, in shared preferences and derives the font scale, the
 * high-contrast flag and a poster size step from it. show() lists the modes in a ChoiceDialog,
 * saves the picked index, applies the font and recreates the activity so every setting is reread.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Context;

/** Sistem yazı boyutunu TV arayüzünde güvenli bir çarpanla kullanan yerel görünüm tercihi. */
public final class DisplaySettings {
    private static final String PREF = "mara_display", MODE = "mode";

    private DisplaySettings() { }

    /**
     * Returns 0 when no mode has been saved yet.
     */
    public static int mode(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(MODE, 0); }
    public static boolean highContrast(Context context) { return mode(context) == 2; }
    /**
     * Mode 3 yields -1, mode 4 yields +1, and every other mode yields 0.
     */
    public static int posterDelta(Context context) {
        int mode = mode(context); return mode == 3 ? -1 : mode == 4 ? 1 : 0;
    }

    public static void applyFont(Context context) {
        android.content.res.Configuration configuration = new android.content.res.Configuration(context.getResources().getConfiguration());
        // Works on a copy of the configuration. Modes 1 and 3 scale text by 1.18, and all other
        // modes reset it to 1, so switching back undoes the enlargement.
        int mode = mode(context); configuration.fontScale = mode == 1 || mode == 3 ? 1.18f : 1f;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static void show(final Activity activity) {
        String[] options = {"Standart", "Büyük yazı", "Yüksek kontrast", "Büyük yazı + büyük poster", "Kompakt poster"};
        final int current = mode(activity);
        // Only the label gets the check mark, and the saved value is still the plain option index.
        for (int i = 0; i < options.length; i++) if (i == current) options[i] = "✓  " + options[i];
        ChoiceDialog.show(activity, "Görünüm ve erişilebilirlik", "Değişiklik uygulama ekranını yeniler.", options, new ChoiceDialog.Selected() {
            public void choose(int selected) {
                // apply() updates the in-memory preferences at once, so applyFont() on the next
                // line already reads the new mode.
                activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(MODE, selected).apply();
                applyFont(activity);
                activity.recreate();
            }
        });
    }
}
