/*
 * Builds the registration-support chat view: a header with device and diagnostic details, a
 * scrollable message thread, a text composer and a row of five action buttons. Every user action
 * goes to the Actions callbacks. The owner then pushes messages back through show and controls the
 * send button with setSending and clearDraft. Hardware back keys are caught both before and after
 * the input method, and they trigger back only once. View ids are assigned from a counter so that
 * D-pad focus links between the composer, the thread and the buttons can point at each other.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportScreen extends LinearLayout {
    public interface Actions {
        void send(String text); void refresh(); void telegram(); void back();
    }

    private final Activity activity;
    private final Actions actions;
    private final String diagnosticText;
    private final TextView status;
    private final ScrollView scroll;
    private final LinearLayout thread;
    private final EditText composer;
    private final Button send;
    /**
     * Holds the serialized form of the last message list shown. It starts as "", so the first show
     * always builds the thread, even for an empty array.
     */
    private String lastThread = "";
    /**
     * Each view that needs an id takes the next value in creation order: scroll, composer, then
     * the five buttons.
     */
    private int nextId = 434432;
    /**
     * Once this is set it is never cleared in this class. Later back presses are still consumed
     * but trigger nothing.
     */
    private boolean hardwareBackHandled;

    public SupportScreen(Activity activity, String mac, String model, String diagnosticSummary, Actions actions) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        this.diagnosticText = diagnosticSummary == null ? "" : diagnosticSummary;
        setOrientation(VERTICAL);
        setBackgroundColor(0xff09121f);
        setPadding(dp(28), dp(18), dp(28), dp(16));

        TextView eyebrow = text("MARA  /  CİHAZ KAYDI VE DESTEK", 13, 0xff46dec5);
        addView(eyebrow);
        TextView title = text("Kayıt desteği", 25, 0xffffffff);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, dp(5), 0, dp(7));
        addView(title);
        addView(text("MAC: " + safe(mac) + "   •   Model: " + safe(model), 14, 0xffb6c6da));
        TextView note = text("Kayıt veya süre onayı tamamlanana kadar içerikler açılamaz. Aşağıdan bize yazabilir, yanıtları bu ekrandan okuyabilirsiniz.", 14, 0xffb6c6da);
        note.setPadding(0, dp(5), 0, dp(6));
        addView(note);
        TextView diagnosticTitle = text("TANILAMA", 11, 0xff46dec5);
        diagnosticTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        diagnosticTitle.setPadding(0, dp(4), 0, dp(1));
        addView(diagnosticTitle);
        TextView diagnostic = text(diagnosticText, 12, 0xff8ea4bf);
        diagnostic.setMaxLines(4);
        diagnostic.setEllipsize(TextUtils.TruncateAt.END);
        diagnostic.setPadding(0, 0, 0, dp(5));
        addView(diagnostic);
        status = text("Mesajlar yükleniyor…", 13, 0xff46dec5);
        status.setPadding(0, 0, 0, dp(6));
        addView(status);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // The scroll and composer need ids before the buttons are wired, because the focus links
        // below refer to them.
        scroll.setId(nextId++);
        thread = new LinearLayout(activity);
        thread.setOrientation(VERTICAL);
        thread.setPadding(dp(12), dp(10), dp(12), dp(10));
        thread.setBackgroundDrawable(shape(0xff111c2d, 0xff263952));
        scroll.addView(thread, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, 0, 1));

        composer = new EditText(activity);
        composer.setId(nextId++);
        composer.setTextColor(0xffffffff);
        composer.setHintTextColor(0xff8398b3);
        composer.setHint("Kayıtla ilgili mesajınızı yazın…");
        composer.setTextSize(16);
        composer.setGravity(Gravity.TOP | Gravity.LEFT);
        composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        composer.setMinLines(2);
        composer.setMaxLines(3);
        // The composer accepts at most 1500 characters.
        composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        composer.setPadding(dp(12), dp(8), dp(12), dp(8));
        composer.setBackgroundDrawable(shape(0xff142338, 0xff425876));
        LayoutParams composerParams = new LayoutParams(-1, -2);
        composerParams.topMargin = dp(10);
        addView(composer, composerParams);

        LinearLayout actionBar = new LinearLayout(activity);
        actionBar.setOrientation(HORIZONTAL);
        LayoutParams actionsParams = new LayoutParams(-1, dp(48));
        actionsParams.topMargin = dp(8);
        addView(actionBar, actionsParams);
        send = button("Gönder", new OnClickListener() { public void onClick(View v) {
            String value = composer.getText().toString().trim();
            // Whitespace-only input shows an error instead of sending. A successful send leaves
            // the text in place until the owner calls clearDraft.
            if (value.length() == 0) { composer.setError("Bir mesaj yazın"); composer.requestFocus(); return; }
            SupportScreen.this.actions.send(value);
        }});
        actionBar.addView(send, buttonParams());
        Button refresh = button("Yanıtları yenile", new OnClickListener() { public void onClick(View v) { SupportScreen.this.actions.refresh(); }});
        actionBar.addView(refresh, buttonParams());
        Button diagnose = button("Tanılama gönder", new OnClickListener() { public void onClick(View v) {
            // The diagnostic summary is sent as a chat message with a fixed prefix. It is "" when
            // no summary was given.
            SupportScreen.this.actions.send("Tanılama bilgisi:\n" + SupportScreen.this.diagnosticText);
        }});
        actionBar.addView(diagnose, buttonParams());
        Button telegram = button("Telegram · @example_support", new OnClickListener() { public void onClick(View v) { SupportScreen.this.actions.telegram(); }});
        actionBar.addView(telegram, buttonParams());
        Button back = button("Geri", new OnClickListener() { public void onClick(View v) { SupportScreen.this.actions.back(); }});
        actionBar.addView(back, buttonParams());

        Button[] actionButtons = new Button[]{send, refresh, diagnose, telegram, back};
        // Each button links left and right to its neighbours. The clamps make the first button's
        // left and the last button's (index 4) right point back to themselves, so focus stays in
        // the row.
        for (int index = 0; index < actionButtons.length; index++) {
            actionButtons[index].setNextFocusUpId(composer.getId());
            actionButtons[index].setNextFocusLeftId(actionButtons[Math.max(0, index - 1)].getId());
            actionButtons[index].setNextFocusRightId(actionButtons[Math.min(4, index + 1)].getId());
        }
        composer.setNextFocusDownId(send.getId());
        composer.setNextFocusUpId(scroll.getId());
        send.requestFocus();
    }

    private boolean hardwareBack(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE
                && code != KeyEvent.KEYCODE_F11 && code != KeyEvent.KEYCODE_BUTTON_B) return false;
        // Both the down and up events are consumed, so the default back handling never runs. The
        // callback fires only on an up event that was not canceled.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && !hardwareBackHandled) {
            hardwareBackHandled = true;
            actions.back();
        }
        return true;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return hardwareBack(event) || super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // This is checked before the input method sees the key, so back still reaches actions.back
        // while the soft keyboard is open.
        return hardwareBack(event) || super.dispatchKeyEventPreIme(event);
    }

    public void show(final JSONArray messages, String message) {
        // The status line is updated on every call, even when the thread itself is unchanged.
        status.setText(message == null ? "" : message);
        final JSONArray safeMessages = messages == null ? new JSONArray() : messages;
        final String serialized = safeMessages.toString();
        // An identical list returns early, so repeated refreshes do not rebuild the views or reset
        // the scroll position.
        if (serialized.equals(lastThread)) return;
        lastThread = serialized;
        thread.removeAllViews();
        if (safeMessages.length() == 0) {
            TextView empty = text("Henüz mesaj yok. Kayıt talebinizi aşağıdan gönderebilirsiniz.", 16, 0xff95aac4);
            empty.setPadding(0, dp(10), 0, dp(10));
            thread.addView(empty);
        }
        for (int i = 0; i < safeMessages.length(); i++) {
            JSONObject item = safeMessages.optJSONObject(i);
            // Entries that are not JSON objects are skipped. Only the author "admin" gets the
            // support styling and label.
            if (item == null) continue;
            boolean operator = "admin".equals(item.optString("author"));
            LinearLayout bubble = new LinearLayout(activity);
            bubble.setOrientation(VERTICAL);
            bubble.setPadding(dp(12), dp(8), dp(12), dp(10));
            bubble.setBackgroundDrawable(shape(operator ? 0xff173d3b : 0xff1a2a40, operator ? 0xff37766c : 0xff304660));
            bubble.addView(text((operator ? "Mara destek" : "Siz") + dateLabel(item.optString("created")), 12, operator ? 0xff67e7ce : 0xff9bb1cc));
            TextView line = text(item.optString("text"), 16, 0xffffffff);
            line.setPadding(0, dp(4), 0, 0);
            bubble.addView(line);
            LayoutParams params = new LayoutParams(-1, -2);
            params.bottomMargin = dp(8);
            thread.addView(bubble, params);
        }
        // The scroll is posted so it runs after layout has measured the new bubbles, which lets
        // fullScroll reach the real bottom.
        scroll.post(new Runnable() { public void run() {
            scroll.fullScroll(FOCUS_DOWN);
        }});
    }

    public void clearDraft() { composer.setText(""); }
    /**
     * Disabling the button and relabeling it shows a send in progress and blocks double sends.
     * Passing false restores the original label.
     */
    public void setSending(boolean sending) { send.setEnabled(!sending); send.setText(sending ? "Gönderiliyor…" : "Gönder"); }
    private String dateLabel(String value) {
        if (value == null || value.length() == 0) return "";
        // An ISO-style "dateTtimeZ" value becomes "date time" after the bullet separator. A null
        // or empty value adds nothing to the header.
        return "  •  " + value.replace('T', ' ').replace("Z", "");
    }
    private String safe(String value) { return value == null || value.length() == 0 ? "Bilinmiyor" : value; }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, at density 1.5, dp(7)
     * is 10.5 + 0.5, which gives 11.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private TextView text(String value, int size, int color) { TextView item = new TextView(activity); item.setText(value); item.setTextSize(size); item.setTextColor(color); return item; }
    private GradientDrawable shape(int fill, int stroke) { GradientDrawable value = new GradientDrawable(); value.setColor(fill); value.setCornerRadius(dp(10)); value.setStroke(dp(1), stroke); return value; }
    /**
     * Zero width with weight 1 makes the five buttons share the row equally, with a 7dp gap after
     * each one.
     */
    private LayoutParams buttonParams() { LayoutParams params = new LayoutParams(0, -1, 1); params.rightMargin = dp(7); return params; }

    private Button button(String value, OnClickListener listener) {
        final Button item = new Button(activity);
        item.setId(nextId++);
        item.setText(value);
        item.setAllCaps(false);
        item.setTextSize(14);
        item.setPadding(dp(8), 0, dp(8), 0);
        item.setTextColor(0xffffffff);
        item.setBackgroundDrawable(shape(0xff1a2a40, 0xff344b67));
        // Swapping text and fill colours gives a visible focus highlight for D-pad navigation. A
        // new drawable is created on every focus change.
        item.setOnFocusChangeListener(new OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) {
            item.setTextColor(focused ? 0xff09121f : 0xffffffff);
            item.setBackgroundDrawable(shape(focused ? 0xff46dec5 : 0xff1a2a40, focused ? 0xff46dec5 : 0xff344b67));
        }});
        item.setOnClickListener(listener);
        return item;
    }
}
