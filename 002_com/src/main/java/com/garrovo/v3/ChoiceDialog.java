/*
 * Builds and shows a dark, rounded modal list of text buttons for remote-control navigation, and
 * keeps the most recently shown dialog in a static field so other code can ask whether a choice
 * dialog is open. show() stacks an eyebrow line, a title, a height-capped scrolling button list
 * and a hint line. It then styles and shows the window, sizes it to the screen width and moves
 * focus to the first button after layout. A click dismisses the dialog and then passes that
 * button's index to the callback, and message() reuses show() with a single button whose callback
 * does nothing.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * TV destekli basit seçim diyaloğu. Uzaktan kumandayla (D-pad) ve OK tuşuyla çalışır.
 */
public final class ChoiceDialog {
    public interface Selected { void choose(int index); }

    /**
     * Holds the dialog from the last show() call. Its dismiss listener clears it only while it is
     * still the active one, so dismissing an older dialog never clears a newer one.
     */
    private static android.app.Dialog active;
    /**
     * Reads the field once into a local so the null check and isShowing() see the same dialog.
     */
    public static boolean anyShowing() { android.app.Dialog current = active; return current != null && current.isShowing(); }

    /**
     * Converts dp to pixels, rounding to nearest: 12 dp at density 2.0 gives 24 px, and at 1.5
     * gives 18 px.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Every call returns a new drawable, so each button and each focus change gets its own
     * background instance.
     */
    private static GradientDrawable shape(Activity a, int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(a, 12));
        g.setStroke(dp(a, 1), stroke);
        return g;
    }

    public static android.app.Dialog show(final Activity a, String title, String eyebrow, String[] items, final Selected selected) {
        final android.app.Dialog d = new android.app.Dialog(a);
        d.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            public void onDismiss(android.content.DialogInterface x) { if (active == x) active = null; }
        });
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 24), dp(a, 22), dp(a, 24), dp(a, 18));
        root.setBackgroundDrawable(shape(a, 0xff111c2d, 0xff33465f));

        TextView eb = new TextView(a);
        eb.setText("MARA  /  " + eyebrow);
        eb.setTextColor(0xff46dec5);
        eb.setTextSize(12);
        root.addView(eb);

        TextView t = new TextView(a);
        t.setText(title);
        t.setTextColor(0xffffffff);
        t.setTextSize(24);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setMaxLines(2);
        t.setPadding(0, dp(a, 10), 0, dp(a, 18));
        root.addView(t);

        final ScrollView sv = new ScrollView(a);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Screen height in dp, so the list limit below follows the display rather than raw pixels.
        int screenH = (int) (a.getResources().getDisplayMetrics().heightPixels /
                a.getResources().getDisplayMetrics().density);
        // List height in dp is the smaller of the room left on screen (height minus 220, at least
        // 80) and 62 dp for each of up to six items (at least 70). On a 540 dp screen, 10 items
        // give min(320, 372) = 320 and 2 items give min(320, 124) = 124. Lists longer than this
        // scroll.
        int listH = Math.min(Math.max(80, screenH - 220), Math.max(70, Math.min(6, items.length) * 62));
        root.addView(sv, new LinearLayout.LayoutParams(-1, dp(a, listH)));

        Button first = null;
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            final Button b = new Button(a);
            b.setText(items[i]);
            b.setAllCaps(false);
            b.setTextSize(17);
            b.setTextColor(0xffeaf0f7);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            b.setPadding(dp(a, 18), dp(a, 8), dp(a, 18), dp(a, 8));
            // Clearing both minimum heights lets the 54 dp row height set below take effect
            // instead of the default button minimum.
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            b.setBackgroundDrawable(shape(a, 0xff1a2a40, 0xff2c405a));
            // The focused row switches to a filled accent background with dark text, which is the
            // only cue showing the D-pad position.
            b.setOnFocusChangeListener(new Button.OnFocusChangeListener() {
                public void onFocusChange(android.view.View v, boolean hasFocus) {
                    b.setTextColor(hasFocus ? 0xff09121f : 0xffeaf0f7);
                    b.setBackgroundDrawable(shape(a, hasFocus ? 0xff46dec5 : 0xff1a2a40,
                            hasFocus ? 0xff46dec5 : 0xff2c405a));
                }
            });
            b.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    // Dismissing first closes this dialog before the callback runs, so a callback
                    // that opens another dialog does not stack it on top of this one.
                    d.dismiss();
                    selected.choose(index);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(a, 54));
            lp.setMargins(0, 0, 0, dp(a, 8));
            list.addView(b, lp);
            if (first == null) first = b;
        }

        TextView help = new TextView(a);
        help.setText("↑ ↓ Seç   ·   OK Aç");
        help.setTextColor(0xff8ea4bf);
        help.setTextSize(12);
        help.setPadding(0, dp(a, 16), 0, 0);
        root.addView(help);

        d.setContentView(root);
        android.view.Window w = d.getWindow();
        // A transparent window background leaves only the rounded root drawable visible, while the
        // dim flag at 0.78 darkens the activity behind it.
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        android.view.WindowManager.LayoutParams wl = w.getAttributes();
        wl.dimAmount = .78f;
        w.setAttributes(wl);
        // Set just before show() so anyShowing() reports this dialog from the moment it appears.
        active = d;
        d.show();

        // Width is applied after show(): screen width in dp minus 80, capped at 660. A 960 dp
        // screen gives 660 and a 640 dp screen gives 560, while -2 wraps the height.
        int width = (int) (a.getResources().getDisplayMetrics().widthPixels /
                a.getResources().getDisplayMetrics().density);
        w.setLayout(dp(a, Math.min(660, width - 80)), -2);

        if (first != null) {
            final Button target = first;
            // Posting defers the focus request until the view is attached and laid out, and the
            // isShowing() check skips it if the dialog was dismissed in between.
            first.post(new Runnable() {
                public void run() { if (d.isShowing()) target.requestFocus(); }
            });
        }
        return d;
    }

    /**
     * Shows a one-button notice whose callback is empty, so pressing the button only dismisses the
     * dialog.
     */
    public static void message(Activity a, String title, String text) {
        show(a, title, text, new String[]{"Tamam"}, new Selected() {
            public void choose(int index) { }
        });
    }
}
