/*
 * Builds the device registration screen in code as a centered vertical column: a logo, a title,
 * the device MAC, an explanatory message, a status line and a set of buttons. The eligibility JSON
 * decides which message appears and whether the register button is shown. Every button only
 * forwards to the caller's Actions, and the caller reports request progress back through
 * sending().
 */
package com.garrovo.v3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class RegistrationScreen extends LinearLayout {
    public interface Actions { void register(); void support(); void refresh(); }
    private final TextView status;
    private final Button register;

    public RegistrationScreen(Activity activity, String mac, JSONObject eligibility, final Actions actions) {
        super(activity);
        // A null eligibility object counts as not allowed, with the default label and an empty
        // reason. The screen then falls through to the generic access-closed message.
        boolean allowed = eligibility != null && eligibility.optBoolean("allowed");
        String label = eligibility == null ? "1 ay" : eligibility.optString("label", "1 ay");
        String reason = eligibility == null ? "" : eligibility.optString("reason");
        setOrientation(VERTICAL); setGravity(Gravity.CENTER); setPadding(dp(48), dp(24), dp(48), dp(24));
        setBackgroundColor(0xFF09121F);
        ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A sample size of 4 decodes the icon at a quarter of its width and height, which is 1/16
        // of the pixels, enough for the 100dp slot.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
        logo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon, options));
        addView(logo, new LayoutParams(dp(100), dp(100)));
        TextView title = text(activity, "Mara v3’e hoş geldiniz", 28, 0xFFEEF4FC); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); addView(title);
        addView(text(activity, "Cihaz MAC: " + mac, 15, 0xFFA9BED5));
        // When allowed, the message names the granted period. Otherwise the reason picks between
        // the expired text, the MAC-already-registered text, and a generic fallback for any other
        // value.
        String body = allowed ? "Bu cihaz için " + label + " kullanım hakkı tanımlanacak.\nSüre, aşağıdan kaydı tamamladığınızda başlar.\nYeniden kurulum kullanım süresini sıfırlamaz." :
            reason.equals("expired") ? "Kullanım süreniz doldu. Yenileme için destekle iletişime geçebilirsiniz." :
            reason.equals("device-change") ? "Bu MAC daha önce kaydedilmiş. Yeniden kurulum veya cihaz değişimi için yönetici onayı gerekiyor." :
            "Cihaz erişiminiz kapalı. Kayıt desteğinden yardım alabilirsiniz.";
        TextView info = text(activity, body, 18, 0xFFC2D0E1); info.setPadding(0, dp(16), 0, dp(18)); addView(info);
        status = text(activity, "", 15, 0xFF46DEC5); addView(status);
        register = button(activity, "Kaydı tamamla · " + label, new OnClickListener() { public void onClick(View v) { actions.register(); } });
        // The register button is still created when not allowed, only hidden, so sending() can
        // always reference it.
        register.setVisibility(allowed ? VISIBLE : GONE); addView(register, new LayoutParams(dp(400), dp(52)));
        Button support = button(activity, "Kayıt desteği / Mesaj gönder", new OnClickListener() { public void onClick(View v) { actions.support(); } });
        LayoutParams p = new LayoutParams(dp(400), dp(48)); p.topMargin = dp(12); addView(support, p);
        Button renew = button(activity, "Durumu yenile", new OnClickListener() { public void onClick(View v) { actions.refresh(); } });
        p = new LayoutParams(dp(400), dp(48)); p.topMargin = dp(10); addView(renew, p);
        // The VOD shortcut setup button appears only on API 21 and above, and only when the app
        // runs under a package name other than the one checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !"com.atlanta.mara".equals(activity.getPackageName())) {
            Button vod = button(activity, "VOD kısayolunu ayarla", new OnClickListener() { public void onClick(View v) { activity.startActivity(new Intent(activity, VodBridgeSetupActivity.class)); } });
            p = new LayoutParams(dp(400), dp(48)); p.topMargin = dp(10); addView(vod, p);
        }
        // Initial focus goes to the primary action: register when allowed, otherwise support.
        if (allowed) register.requestFocus(); else support.requestFocus();
    }
    /**
     * While a request is in flight the register button is disabled to block repeat submissions,
     * and the status line shows the caller's text.
     */
    public void sending(boolean visible, String text) { register.setEnabled(!visible); status.setText(text); }
    /**
     * Converts dp to pixels, rounding to the nearest value. At density 1.5, 13dp gives 19.5 + 0.5,
     * which is 20px.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    private TextView text(Activity activity, String value, int sp, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setGravity(Gravity.CENTER); return view; }
    private Button button(Activity activity, String value, OnClickListener click) {
        Button button = new Button(activity); button.setText(value); button.setTextSize(17); button.setAllCaps(false); button.setTextColor(0xFFEEF4FC); button.setPadding(dp(12), 0, dp(12), 0); button.setBackgroundDrawable(shape(false)); button.setOnClickListener(click);
        // On focus the button swaps to the teal fill with dark text, so the focused button stands
        // out in remote-control navigation. A fresh drawable is built on every change.
        button.setOnFocusChangeListener(new OnFocusChangeListener() { public void onFocusChange(View v, boolean focused) { button.setTextColor(focused ? 0xFF09121F : 0xFFEEF4FC); button.setBackgroundDrawable(shape(focused)); } });
        return button;
    }
    private GradientDrawable shape(boolean focused) { GradientDrawable box = new GradientDrawable(); box.setColor(focused ? 0xFF46DEC5 : 0xFF17283A); box.setCornerRadius(dp(12)); box.setStroke(dp(1), focused ? 0xFF46DEC5 : 0xFF344B67); return box; }
}
