/*
 * Builds a settings screen in code that turns the "vod_bridge" redirect flag on or off, opens
 * Android's accessibility settings so VodBridgeService can be granted, and can return to this
 * app's launcher activity. update() refreshes the status line on create, on resume and after each
 * toggle. It combines the stored flag with whether the service appears in the system list of
 * enabled accessibility services. When the installed package is com.atlanta.mara itself, the
 * enable button is disabled and the status says so.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class VodBridgeSetupActivity extends Activity {
    /**
     * Null until onCreate assigns it, which update() checks.
     */
    private TextView state;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 24, 48, 24);
        root.setBackgroundColor(0xFF09121F);
        setContentView(root);

        root.addView(text("Sabit VOD kısayolu · Mara v3", 25));
        TextView body = text("Bu seçenek v2’yi kaldırmaz. Ana ekrandaki VOD v2’yi açtığında v3’e geçiş yapar.\nYalnız eski Mara paketinin açılma olayı izlenir; ekran içeriği okunmaz.\nBir defa Android erişilebilirlik ayarından Mara VOD bağlantısını açmalısınız.\nGeçiş sırasında kısa bir ana ekran görüntüsü görülebilir.", 17);
        body.setPadding(0, 20, 0, 20);
        root.addView(body);
        state = text("", 16);
        root.addView(state);

        Button open = button("VOD bağlantısını aç / İzin ayarlarına git", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag is stored before settings open, so the status reads "waiting for
                // permission" until the service is granted.
                getSharedPreferences("vod_bridge", MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
                try {
                    // The screen closes only if the settings activity started; if it throws, a
                    // toast gives the manual path and the screen stays open.
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    finish();
                } catch (Exception ignored) {
                    Toast.makeText(VodBridgeSetupActivity.this, "Cihaz ayarlarından Erişilebilirlik → Mara VOD bağlantısı seçeneğini açın.", Toast.LENGTH_LONG).show();
                }
                update();
            }
        });
        // Disabled when this app's own package is com.atlanta.mara, the same case update()
        // reports.
        open.setEnabled(!"com.atlanta.mara".equals(getPackageName()));
        // The height of 70 is in raw pixels, not dp.
        root.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70));
        root.addView(button("VOD bağlantısını kapat", new View.OnClickListener() {
            @Override public void onClick(View v) {
                getSharedPreferences("vod_bridge", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                update();
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70));
        root.addView(button("Mara v3’e dön", new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent home = getPackageManager().getLaunchIntentForPackage("com.garrovo.v3");
                if (home != null) startActivity(home);
                finish();
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70));
        open.requestFocus();
        update();
    }

    /**
     * Coming back from accessibility settings lands here, so a newly granted service shows up
     * without a restart.
     */
    @Override protected void onResume() { super.onResume(); update(); }

    private void update() {
        if (state == null) return;
        boolean enabled = getSharedPreferences("vod_bridge", MODE_PRIVATE).getBoolean("enabled", false);
        // The setting is a colon-separated list of flattened component names, and it is null when
        // no service is enabled.
        String enabledServices = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean granted = false;
        if (enabledServices != null) {
            for (String item : enabledServices.split(":")) {
                // Each entry is parsed and compared with this service's ComponentName; an
                // unparseable entry gives null, which never matches.
                if (new ComponentName(this, VodBridgeService.class).equals(ComponentName.unflattenFromString(item))) granted = true;
            }
        }
        // The checks run in priority order: same package as v2, then flag off, then granted, else
        // waiting for permission.
        state.setText("com.atlanta.mara".equals(getPackageName()) ? "Bu paket v2 ile aynı; birlikte kurulum APK’sını kullanın." :
                !enabled ? "VOD yönlendirmesi kapalı" :
                granted ? "VOD yönlendirmesi açık" :
                "Yönlendirme seçildi; Android erişilebilirlik izni bekleniyor");
    }

    /**
     * setTextSize(int) takes scaled pixels, so 25, 17 and 16 follow the user's font scale.
     */
    private TextView text(String value, int size) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(0xFFEAF1FC); t.setGravity(Gravity.CENTER); return t; }
    private Button button(String label, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setOnClickListener(listener); return b;
    }
}
