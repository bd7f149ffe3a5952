/*
 * Shows a first-run setup screen, or goes straight to MainActivity when the setup conditions do
 * not hold. The setup flow installs a helper APK that is bundled as an asset, then waits until the
 * user enables that helper's accessibility service. onResume re-checks both conditions each time
 * the user returns from the installer or Settings, updates the step text and opens MainActivity
 * once the service is enabled. A second flow, started through playerSetup, does the same for the
 * player app through PlayerInstaller. The shared opened flag makes sure MainActivity is launched
 * only once.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class StartupActivity extends Activity {
    /**
     * Used in two ways: as the package whose install state is checked, and as the package half of
     * the accessibility component that ready() looks for.
     */
    private static final String HELPER = "com.garrovo.vodbridge";

    private SharedPreferences prefs;
    private TextView status;
    private Button action;
    /**
     * opened makes openMara run only once. playerMode makes onResume check the player install
     * instead of the helper and accessibility steps.
     */
    private boolean opened, playerMode;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("mara", MODE_PRIVATE);
        // This flag is reset to false on every creation of the activity, whichever branch runs
        // next.
        prefs.edit().putBoolean("update_relaunch", false).apply();
        // The setup screen appears only when all three checks hold. Any other case falls through
        // to the direct openMara at the end.
        if (Build.VERSION.SDK_INT >= 21 && getPackageName().equals("com.garrovo.v3")
                && installed("com.atlanta.mara")) {
            // First-run screen: offer to install and enable the bundled VOD helper.
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
            box.setPadding(64, 32, 64, 32); box.setBackgroundColor(0xFF09121F);
            setContentView(box);
            box.addView(label("Mara v3 · İlk kurulum", 28));
            box.addView(label("VOD kısayolunu bağlamak için yardımcı uygulama bu paketin içinde hazır.\n"
                    + "Önce yardımcıyı yükleyin, ardından Android ayarlarında\n"
                    + "Mara VOD yardımcı bağlantı hizmetini açıp onaylayın.", 19));
            status = label("", 18); box.addView(status);
            // The action button starts with no label. onResume always runs after onCreate and sets
            // the text for the current step.
            action = new Button(this); action.setAllCaps(false); box.addView(action, new LinearLayout.LayoutParams(-1, 80));
            action.setOnClickListener(v -> {
                // One button moves through the steps: install the helper if it is missing, open
                // Mara once the service is enabled, and otherwise open the helper's own launcher
                // screen so the user can grant access.
                if (!installed(HELPER)) installHelper();
                else if (ready()) openMara();
                else {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(HELPER);
                    if (launch != null) startActivity(launch);
                }
            });
            Button skip = new Button(this);
            skip.setText("Şimdilik VOD bağlantısı olmadan aç"); skip.setAllCaps(false);
            box.addView(skip, new LinearLayout.LayoutParams(-1, 80));
            skip.setOnClickListener(v -> openMara());
            action.requestFocus();
            // Without this return, the openMara call below would close the setup screen at once.
            return;
        }
        openMara();
    }

    // Setup screen offering to install the bundled Mara Player.
    private void playerSetup() {
        // From this point on, onResume only checks whether the player is installed.
        playerMode = true;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.setPadding(64, 32, 64, 32); box.setBackgroundColor(0xFF09121F);
        setContentView(box);
        box.addView(label("Mara v3 · Oynatıcı kurulumu", 28));
        box.addView(label("Mara Player bu paketin içinde hazır.\n"
                + "Filmleri ve dizileri cihaz oynatıcısında açmak için yükleyin.\n"
                + "Kurulum ekranında Yükle / Onayla seçeneğine basmanız gerekir.", 18));
        status = label("", 17); box.addView(status);
        action = new Button(this); action.setAllCaps(false);
        box.addView(action, new LinearLayout.LayoutParams(-1, 80));
        action.setOnClickListener(v -> {
            if (PlayerInstaller.installed(this)) {
                openMara();
            } else if (!PlayerInstaller.install(this)) {
                status.setText("Kurulum ekranı açılamadı. Yeniden deneyin.");
            }
        });
        Button skip = new Button(this);
        skip.setText("Oynatıcı olmadan devam et");
        skip.setAllCaps(false);
        box.addView(skip, new LinearLayout.LayoutParams(-1, 80));
        skip.setOnClickListener(v -> {
            prefs.edit().putBoolean("player_setup_skipped", true).apply();
            openMara();
        });
        action.requestFocus();
    }

    @Override protected void onResume() {
        super.onResume();
        // status stays null when no setup screen was built, and opened means the hand-off already
        // happened. In both cases there is nothing to refresh.
        if (status == null || opened) return;
        if (playerMode) {
            if (PlayerInstaller.installed(this)) openMara();
            else {
                status.setText("Mara Player henüz kurulu değil");
                action.setText("Mara Player'ı yükle");
            }
            return;
        }
        // Both checks are repeated on every resume, because the user may have installed the app or
        // toggled the service while away. For example, helper installed but service off gives the
        // "2 / 2" text.
        boolean helper = installed(HELPER), accessibility = ready();
        status.setText(!helper ? "1 / 2 · Yardımcı uygulamayı yükleyin"
                : !accessibility ? "2 / 2 · Yardımcı bağlantı iznini açın"
                : "Kurulum tamamlandı · VOD bağlantısı hazır");
        action.setText(!helper ? "Yardımcıyı yükle"
                : !accessibility ? "Yardımcıyı aç ve izinleri ayarla" : "Mara v3’ü aç");
        // Once the service is enabled, Mara opens without waiting for a button press.
        if (accessibility) openMara();
    }

    private boolean installed(String pkg) {
        // getPackageInfo throws when the package is missing, and any exception counts as not
        // installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    private boolean ready() {
        // The setting holds the enabled services as flattened component names separated by colons.
        // It is null when none were ever set.
        String raw = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (raw == null) return false;
        ComponentName mine = new ComponentName(HELPER, "com.garrovo.v3.VodBridgeService");
        // Malformed entries unflatten to null and never match. For example,
        // "com.garrovo.vodbridge/com.garrovo.v3.VodBridgeService" matches.
        for (String id : raw.split(":")) if (mine.equals(ComponentName.unflattenFromString(id))) return true;
        return false;
    }

    private void installHelper() {
        try {
            // On API 26 and later, installing from this app needs per-app permission. Without it,
            // only the settings page is opened, and the user presses the button again after
            // returning.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            File out = new File(getCacheDir(), "vod-helper.apk");
            // The asset is copied into the cache directory in 16 KiB chunks. try-with-resources
            // closes both streams even when a read or write fails.
            try (InputStream in = getAssets().open("vod-helper.apk"); FileOutputStream fs = new FileOutputStream(out)) {
                byte[] tmp = new byte[16384]; int n; while ((n = in.read(tmp)) != -1) fs.write(tmp, 0, n);
            }
            Uri uri = Uri.parse("content://" + getPackageName() + ".updates/helper.apk");
            // The APK is offered to the system installer through this app's ".updates" content
            // authority. The read grant lets the installer open that URI.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            // A missing asset, a write error or no activity able to handle the intent all end here
            // with a retry message.
            status.setText("Yardımcı yüklenemedi. Yeniden deneyin veya cihazın uygulama yükleme iznini kontrol edin.");
        }
    }

    private void openMara() {
        // onResume and the button handlers can both reach this method, so the flag prevents a
        // second launch.
        if (opened) return;
        opened = true;
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
        // finish() removes this screen from the back stack.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private TextView label(String s, int size) {
        TextView v = new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(0xFFEAF1FC);
        v.setGravity(Gravity.CENTER); v.setPadding(0, 16, 0, 16); return v;
    }
}
