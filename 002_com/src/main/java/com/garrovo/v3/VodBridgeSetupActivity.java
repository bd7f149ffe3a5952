/*
 * Setup screen for a VOD redirect. It stores the user's on/off choice as "enabled" in the
 * "vod_bridge" preferences and sends the user to the system accessibility settings. A status line
 * combines that choice with whether the system's list of enabled accessibility services contains
 * VodBridgeService. The status is recomputed after each button press and on every resume, so
 * coming back from the settings screen refreshes it.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class VodBridgeSetupActivity extends Activity {

    /**
     * Status line. It stays null when onCreate hands off to the other package and returns before
     * building views.
     */
    private TextView state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the "com.garrovo.vodbridge" package is installed, its launcher takes over and this
        // screen closes at once, so none of the views below are created.
        Intent oldVod = getPackageManager().getLaunchIntentForPackage("com.garrovo.vodbridge");
        if (oldVod != null) {
            startActivity(oldVod);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 24, 48, 24);
        root.setBackgroundColor(0xFF09121F);
        setContentView(root);

        root.addView(text("Sabit VOD kısayolu · Mara v3", 25));
        TextView information = text("Bu seçenek v2’yi kaldırmaz. Ana ekrandaki VOD v2’yi açtığında v3’e geçiş yapar.\nYalnız eski Mara paketinin açılma olayı izlenir; ekran içeriği okunmaz.\nBir defa Android erişilebilirlik ayarından Mara VOD bağlantısını açmalısınız.\nGeçiş sırasında kısa bir ana ekran görüntüsü görülebilir.", 17);
        information.setPadding(0, 20, 0, 20);
        root.addView(information);

        state = text("", 16);
        root.addView(state);

        // The choice is saved before settings open, so the status reads as waiting for permission
        // until the service is granted. On success this screen finishes; the toast shows only if
        // the settings screen cannot be opened.
        Button enable = button("VOD bağlantısını aç / İzin ayarlarına git", view -> {
            getSharedPreferences("vod_bridge", MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
            try {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, "Cihaz ayarlarından Erişilebilirlik → Mara VOD bağlantısı seçeneğini açın.", Toast.LENGTH_LONG).show();
            }
            update();
        });
        // The button is disabled when this build shares the package id that the status message
        // calls the same as v2.
        enable.setEnabled(!"com.atlanta.mara".equals(getPackageName()));
        // -1 is MATCH_PARENT, so the button fills the width at a fixed 70-pixel height.
        root.addView(enable, new LinearLayout.LayoutParams(-1, 70));

        Button disable = button("VOD bağlantısını kapat", view -> {
            getSharedPreferences("vod_bridge", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            update();
        });
        root.addView(disable, new LinearLayout.LayoutParams(-1, 70));

        Button back = button("Mara v3’e dön", view -> {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in this task and
            // drops the activities above it, instead of stacking a new copy.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        root.addView(back, new LinearLayout.LayoutParams(-1, 70));
        enable.requestFocus();
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    private void update() {
        // onResume also calls this after onCreate returned early, when no views exist.
        if (state == null) return;
        boolean intended = getSharedPreferences("vod_bridge", MODE_PRIVATE).getBoolean("enabled", false);
        String enabledServices = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean granted = false;
        // The setting is a colon-separated list of enabled service components.
        if (enabledServices != null) {
            for (String component : enabledServices.split(":")) {
                // Entries are parsed into component names rather than compared as raw strings. An
                // entry that fails to parse gives null and never matches.
                if (new ComponentName(this, VodBridgeService.class).equals(ComponentName.unflattenFromString(component))) {
                    granted = true;
                }
            }
        }
        // The checks run in order: the same-package case first, then the saved choice, then the
        // permission. For example, enabled=true with the service missing from the list shows the
        // waiting message.
        state.setText("com.atlanta.mara".equals(getPackageName())
                ? "Bu paket v2 ile aynı; birlikte kurulum APK’sını kullanın."
                : !intended ? "VOD yönlendirmesi kapalı"
                : !granted ? "Yönlendirme seçildi; Android erişilebilirlik izni bekleniyor"
                : "VOD yönlendirmesi açık");
    }

    /**
     * setTextSize(float) takes scaled pixels, so the size values passed in follow the user's font
     * scale.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFEAF1FC);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setOnClickListener(listener);
        return button;
    }
}
