/*
 * Decides whether a licence expiry warning is due and shows it at most once per day for each
 * bucket. The show method gets the bucket from threshold, checks a per-bucket day stamp in
 * SharedPreferences, and records today's stamp before opening ChoiceDialog.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public final class LicenseExpiryNotifier {
    private LicenseExpiryNotifier() {
    }

    // Remaining days are rounded up and bucketed into 1, 3 or 7; 0 once expired, -1 when no warning is due.
    public static int threshold(long expiresAt, long now) {
        if (expiresAt <= now) {
            return 0;
        }
        // Ceiling division: 1.5 days left gives (1.5d + 1d − 1ms) / 1d = 2, which falls in the 3
        // bucket.
        long daysRemaining = Math.max(
                1,
                (expiresAt - now + TimeUnit.DAYS.toMillis(1) - 1)
                        / TimeUnit.DAYS.toMillis(1)
        );
        if (daysRemaining <= 1) {
            return 1;
        }
        if (daysRemaining <= 3) {
            return 3;
        }
        if (daysRemaining <= 7) {
            return 7;
        }
        return -1;
    }

    public static void show(Activity activity, long expiresAt, Runnable support) {
        int threshold = threshold(expiresAt, System.currentTimeMillis());
        // An expired licence gives 0, which is not negative, so the dialog is still shown.
        if (threshold < 0) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("mara", Activity.MODE_PRIVATE);
        // Whole days since the epoch, so the day boundary is midnight UTC.
        long day = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1);
        String key = "license_warning_" + threshold;
        if (preferences.getLong(key, -1) == day) {
            return;
        }
        // Written before the dialog opens, so a dismissed warning still counts for today. Each
        // bucket has its own key, so moving from 7 to 3 warns again on the same day.
        preferences.edit().putLong(key, day).apply();
        ChoiceDialog.show(
                activity,
                "Kullanım süresi yaklaşıyor",
                "Lisans sürenizin bitmesine " + threshold + " gün veya daha az kaldı.",
                new String[] { "Kayıt desteği", "Daha sonra" },
                new ChoiceDialog.Selected() {
                    @Override
                    public void choose(int index) {
                        // Only the first button acts, and a null support callback is allowed.
                        if (index == 0 && support != null) {
                            support.run();
                        }
                    }
                }
        );
    }
}
