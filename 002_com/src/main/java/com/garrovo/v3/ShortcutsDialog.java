/*
 * Shows a modal dialog listing remote-control shortcuts as scrollable text lines, with a "Tamam"
 * button that dismisses it. show builds the whole layout, dims the screen behind it, shows the
 * dialog and only then sets its width and focus.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Kumanda kısayollarını listeleyen iletişim kutusu. */
public final class ShortcutsDialog {
    private ShortcutsDialog() {}

    public static void show(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pixel sizes below are dp values times this density, truncated by the int cast rather
        // than rounded.
        final float scale = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (24 * scale), (int) (20 * scale), (int) (24 * scale), (int) (16 * scale));
        root.setBackgroundColor(0xFF111C2D);

        TextView kicker = new TextView(activity);
        kicker.setText("MARA  /  KUMANDALAR");
        kicker.setTextColor(0xFF46DEC5);
        kicker.setTextSize(12f);
        root.addView(kicker);

        TextView title = new TextView(activity);
        title.setText("Kumanda kısayolları");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(22f);
        title.setPadding(0, (int) (8 * scale), 0, (int) (12 * scale));
        root.addView(title);

        // These lines are display text only; no key handling happens here.
        String[] rows = new String[]{
                "OK / ENTER  ·  Oynat / duraklat · kanal listesinde kanalı aç",
                "YUKARI / AŞAĞI  ·  Sonraki / önceki kanal",
                "0 – 9  ·  Kanal numarası yaz, 1 sn sonra geç",
                "GUIDE  ·  Yayın akışı (EPG)",
                "INFO  ·  Bilgi çubuğu",
                "CAPTIONS  ·  Altyazı aç / kapat",
                "SARMA  ·  10 sn geri / 30 sn ileri",
                "MENU  ·  Oynatma ayarları ve uyku zamanlayıcısı",
                "EXIT / F11  ·  Uzun basış: çıkış onayı",
                "GERİ / ESC  ·  Kısa basış: geri dön"};
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int index = 0; index < rows.length; index++) {
            TextView line = new TextView(activity);
            line.setText(rows[index]);
            line.setTextColor(0xFFEAF0F7);
            line.setTextSize(15f);
            line.setPadding((int) (10 * scale), (int) (6 * scale), (int) (10 * scale), (int) (6 * scale));
            list.addView(line);
        }
        scroll.addView(list);
        // Zero height with weight 1 lets the list scroll while the close button stays visible
        // below it.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = new Button(activity);
        close.setText("Tamam");
        close.setAllCaps(false);
        root.addView(close, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (54 * scale)));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dialog.dismiss(); }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the root's own color visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Darkens the content behind the dialog to 78 percent.
        attributes.dimAmount = 0.78f;
        window.setAttributes(attributes);
        dialog.show();
        // Width is the smaller of 660 dp and the screen width in dp minus 80, converted back to
        // pixels: a 1920 px screen at density 2 is 960 dp, minus 80 is 880, so 660 dp or 1320 px
        // is used; setLayout is called after show.
        int width = (int) (Math.min(660, (int) (activity.getResources().getDisplayMetrics().widthPixels / scale) - 80) * scale);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusing the close button lets a single OK press on the remote dismiss the dialog.
        close.requestFocus();
    }
}
