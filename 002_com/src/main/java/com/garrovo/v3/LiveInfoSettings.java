/*
 * Keeps the auto-hide delay of the live info bar in the "mara" shared preferences under
 * "live_infobar_timeout". values and labels are parallel arrays matched by index, and 0 means the
 * bar never hides itself. Reads are checked against values and fall back to 5000 ms. show lists
 * every option, marks the current one and saves the picked value.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/** User-selectable auto-dismiss delay for the live-TV bottom information bar. */
public final class LiveInfoSettings {
  /**
   * 0 is the last option; LiveInfoBar posts no hide when the timeout is not positive.
   */
  private static final int[] values = { 1500, 3000, 5000, 8000, 10000, 15000, 30000, 0 };
  private static final String[] labels = {
    "1,5 saniye",
    "3 saniye",
    "5 saniye",
    "8 saniye",
    "10 saniye",
    "15 saniye",
    "30 saniye",
    "Sürekli açık"
  };

  public static int timeoutMs(Context context) {
    int value = context.getSharedPreferences("mara", Context.MODE_PRIVATE)
      .getInt("live_infobar_timeout", 5000);
    // A stored value that is not in the list reads as 5000, so callers only ever see listed
    // values.
    for (int candidate : values) if (candidate == value) return value;
    return 5000;
  }

  public static String label(Context context) {
    int value = timeoutMs(context);
    for (int index = 0; index < values.length; index++) {
      if (values[index] == value) return labels[index];
    }
    return "5 saniye";
  }

  /**
   * choices keeps the order of labels, so the index returned by ChoiceDialog points straight into
   * values and labels. The new value is written with apply, and changed then runs so the caller
   * can re-read it.
   */
  public static void show(final Activity activity, final Runnable changed) {
    final String[] choices = new String[labels.length];
    int current = timeoutMs(activity);
    for (int index = 0; index < labels.length; index++) {
      choices[index] = labels[index] + (values[index] == current ? "  ✓" : "");
    }
    ChoiceDialog.show(
      activity,
      "Bilgi çubuğu süresi",
      "Canlı TV · Seçim bu cihazda saklanır",
      choices,
      new ChoiceDialog.Selected() {
        public void choose(int index) {
          activity
            .getSharedPreferences("mara", Context.MODE_PRIVATE)
            .edit()
            .putInt("live_infobar_timeout", values[index])
            .apply();
          Toast.makeText(
            activity,
            "Bilgi çubuğu: " + labels[index],
            Toast.LENGTH_SHORT
          ).show();
          if (changed != null) {
            changed.run();
          }
        }
      }
    );
  }
}
