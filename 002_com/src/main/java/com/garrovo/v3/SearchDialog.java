/*
 * Builds a search dialog entirely in code: a text field, optional debounced suggestions, a
 * recent-search list and cancel and search buttons, each button recoloring itself on focus. The
 * channel flag swaps the texts and turns off both suggestions and history. Either the "Ara" button
 * or the keyboard search action runs go. go records the query under "recent_searches" in the
 * "mara" preferences for non-channel searches, closes the dialog and hands the trimmed query to
 * Submit.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SearchDialog {
    public interface Submit { void search(String query); }
    public interface Lookup { List<String> suggestions(String prefix); }

    /**
     * Converts dp to pixels rounded to nearest: 15 dp at density 1.33 gives 19.95, plus .5 is
     * 20.45, truncated to 20.
     */
    private static int dp(Activity a, int value) {
        return (int) (value * a.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The 2 passed as border width is raw pixels, while callers pass radius already converted with
     * dp.
     */
    private static GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(radius); d.setStroke(2, stroke);
        return d;
    }

    private static TextView label(Activity a, String text, int sp, int color) {
        TextView t = new TextView(a);
        t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        return t;
    }

    public static void show(final Activity a, final boolean channel, String initial, final Submit submit, final Lookup lookup) {
        final SharedPreferences prefs = a.getSharedPreferences("mara", Activity.MODE_PRIVATE);
        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a,30),dp(a,26),dp(a,30),dp(a,26));
        root.setBackgroundDrawable(shape(0xFF111C2D,0xFF33465F,dp(a,18)));
        root.addView(label(a, "MARA  /  ARAMA", 12, 0xFF46DEC5));
        TextView title = label(a, channel ? "Kanalını bul" : "Ne izlemek istersin?", 26, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0,dp(a,10),0,dp(a,18));
        root.addView(title);

        // The preset text is selected when the field takes focus, so typing replaces it.
        final EditText input = new EditText(a); input.setSingleLine(true); input.setText(initial);
        input.setSelectAllOnFocus(true); input.setTextSize(20); input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF96ABC2); input.setHint(channel ? "Kanal adı" : "Film, dizi, tür, yıl veya oyuncu");
        input.setPadding(dp(a,18),dp(a,12),dp(a,18),dp(a,12));
        input.setBackgroundDrawable(shape(0xFF09121F,0xFF46DEC5,dp(a,14)));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // -1 is MATCH_PARENT, so the field spans the dialog at a fixed 60 dp height.
        root.addView(input, new LinearLayout.LayoutParams(-1,dp(a,60)));

        TextView hint = label(a, channel ? "Canlı TV kanallarında ara" : "Tüm film ve dizilerde ara", 13, 0xFF96ABC2);
        hint.setPadding(0,dp(a,10),0,dp(a,16));
        root.addView(hint);

        final LinearLayout suggestions = new LinearLayout(a);
        suggestions.setOrientation(LinearLayout.VERTICAL);
        root.addView(suggestions);
        if (!channel && lookup != null) {
            // A Handler built with no argument uses the calling thread's Looper, so
            // lookup.suggestions runs on the thread that called show.
            final Handler handler = new Handler();
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(final Editable s) {
                    final String typed = s.toString().trim();
                    // Dropping every pending callback cancels the runnable from the previous
                    // keystroke, so only the text left after a 300 ms pause reaches lookup.
                    handler.removeCallbacksAndMessages(null);
                    // Debounce lookups while the user is typing
                    handler.postDelayed(new Runnable() { public void run() {
                        // Rows are cleared before any check, so text under 2 characters or a null
                        // or empty result leaves the list empty.
                        suggestions.removeAllViews();
                        if (typed.length() < 2) return;
                        final List<String> values = lookup.suggestions(typed);
                        if (values == null || values.isEmpty()) return;
                        suggestions.addView(label(a,"ÖNERİLER",11,0xFF8EA4BF));
                        // Each suggestion is a full-width 44 dp button 6 dp below the one above
                        // it.
                        for (final String value : values) {
                            final Button row = new Button(a);
                            row.setText(value); row.setAllCaps(false); row.setTextSize(15);
                            row.setTextColor(0xFFEAF0F7); row.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                            row.setPadding(dp(a,16),0,dp(a,16),0);
                            row.setBackgroundDrawable(shape(0xFF1A2A40,0xFF2C405A,dp(a,10)));
                            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v,boolean has) {
                                    // A focused row switches to dark text on the accent fill;
                                    // shape builds a new drawable on each change.
                                    row.setTextColor(has?0xFF09121F:0xFFEAF0F7);
                                    row.setBackgroundDrawable(shape(has?0xFF46DEC5:0xFF1A2A40,has?0xFF46DEC5:0xFF2C405A,dp(a,10)));
                                }
                            });
                            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                                // Picking a suggestion only fills the field and puts the cursor at
                                // the end; searching still needs go.
                                input.setText(value); input.setSelection(input.getText().length());
                            }});
                            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(a,44));
                            lp.setMargins(0,dp(a,6),0,0); suggestions.addView(row,lp);
                        }
                    }}, 300);
                }
            });
        }

        // The keyboard is hidden before the dialog closes, and an empty query still closes it and
        // reaches submit.search.
        final Runnable go = new Runnable() { public void run() {
            String q = input.getText().toString().trim();
            ((InputMethodManager)a.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(input.getWindowToken(),0);
            if (q.length() > 0 && !channel) {
                String current=prefs.getString("recent_searches","");
                // An empty stored value is turned into an empty list directly, because splitting
                // "" gives one empty element.
                ArrayList<String> terms=new ArrayList<String>(Arrays.asList(current.length()>0?current.split(","):new String[0]));
                // Moves the query to the front without duplicates and keeps five: with "a,b,c,d,e"
                // stored, "c" gives "c,a,b,d,e" and "f" gives "f,a,b,c,d".
                terms.remove(q); terms.add(0,q); while(terms.size()>5)terms.remove(terms.size()-1);
                StringBuilder sb=new StringBuilder(); for(String term:terms){if(sb.length()>0)sb.append(',');sb.append(term);}
                prefs.edit().putString("recent_searches",sb.toString()).apply();
            }
            dialog.dismiss(); submit.search(q);
        }};
        String recent=prefs.getString("recent_searches","");
        // History appears only for non-channel dialogs that have stored searches.
        if(!channel&&recent.length()>0){
            LinearLayout recentBox=new LinearLayout(a); recentBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header=new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(label(a,"SON ARAMALAR",11,0xFF8EA4BF),new LinearLayout.LayoutParams(0,-2,1));
            Button clear=new Button(a); clear.setText("Temizle"); clear.setAllCaps(false); clear.setTextSize(12);
            clear.setTextColor(0xFF8EA4BF); clear.setPadding(dp(a,12),0,dp(a,12),0);
            clear.setBackgroundDrawable(shape(0xFF152238,0xFF2C405A,dp(a,8)));
            clear.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean has){clear.setTextColor(has?0xFF09121F:0xFF8EA4BF);clear.setBackgroundDrawable(shape(has?0xFF46DEC5:0xFF152238,has?0xFF46DEC5:0xFF2C405A,dp(a,8)));}});
            // Clearing deletes the key, closes this dialog and opens a new non-channel one with
            // empty text; with the key gone, that one shows no history section.
            clear.setOnClickListener(new View.OnClickListener(){public void onClick(View v){prefs.edit().remove("recent_searches").apply();dialog.dismiss();show(a,false,"",submit,lookup);}});
            header.addView(clear,new LinearLayout.LayoutParams(-2,dp(a,28))); recentBox.addView(header);
            // At most five entries are shown; shown is counted only for non-empty entries, because
            // the length check short-circuits first.
            int shown=0; for(String old:recent.split(",")){ if(old.length()==0||shown++>=5)continue;
                final Button r=new Button(a); final String value=old; r.setText("↺  "+old); r.setAllCaps(false); r.setTextSize(15);
                r.setTextColor(0xFFEAF0F7); r.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); r.setPadding(dp(a,16),0,dp(a,16),0);
                r.setBackgroundDrawable(shape(0xFF1A2A40,0xFF2C405A,dp(a,10)));
                r.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean has){r.setTextColor(has?0xFF09121F:0xFFEAF0F7);r.setBackgroundDrawable(shape(has?0xFF46DEC5:0xFF1A2A40,has?0xFF46DEC5:0xFF2C405A,dp(a,10)));}});
                // As with suggestions, choosing an entry only fills the field.
                r.setOnClickListener(new View.OnClickListener(){public void onClick(View v){input.setText(value);input.setSelection(input.getText().length());}});
                LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,dp(a,46));rp.setMargins(0,dp(a,6),0,0);recentBox.addView(r,rp); }
            root.addView(recentBox);
        }
        LinearLayout actions = new LinearLayout(a); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0,dp(a,18),0,0);
        Button cancel = new Button(a); cancel.setText("Vazgeç"); cancel.setAllCaps(false); cancel.setTextSize(17);
        cancel.setTextColor(0xFFEAF0F7); cancel.setBackgroundDrawable(shape(0xFF1A2A40,0xFF2C405A,dp(a,12)));
        cancel.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean has){cancel.setTextColor(has?0xFF09121F:0xFFEAF0F7);cancel.setBackgroundDrawable(shape(has?0xFF46DEC5:0xFF1A2A40,has?0xFF46DEC5:0xFF2C405A,dp(a,12)));}});
        cancel.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}});
        Button search = new Button(a); search.setText("Ara"); search.setAllCaps(false); search.setTextSize(17);
        search.setTextColor(0xFF09121F); search.setBackgroundDrawable(shape(0xFF46DEC5,0xFF46DEC5,dp(a,12)));
        search.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean has){search.setBackgroundDrawable(shape(has?0xFF9FFBE6:0xFF46DEC5,has?0xFF9FFBE6:0xFF46DEC5,dp(a,12)));}});
        search.setOnClickListener(new View.OnClickListener(){public void onClick(View v){go.run();}});
        // Zero width with weight 1 splits the row evenly between cancel and search, with a 12 dp
        // gap after cancel.
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(a,54),1); cp.setMargins(0,0,dp(a,12),0);
        actions.addView(cancel,cp); actions.addView(search,new LinearLayout.LayoutParams(0,dp(a,54),1));
        root.addView(actions);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes the search action; any other action falls through to default
            // handling.
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){ if(actionId==EditorInfo.IME_ACTION_SEARCH){go.run();return true;} return false; }
        });

        dialog.setContentView(root);
        // The transparent window background lets the rounded root drawable show its corners, and
        // the dim flag darkens the activity behind.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // Width is the smaller of 760 dp and the screen width minus 64 dp: at density 2 on a
        // 1920-pixel screen, min(1520, 1792) gives 1520.
        int width=Math.min(dp(a,760),a.getResources().getDisplayMetrics().widthPixels-dp(a,64));
        dialog.getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
        // Focuses the field and asks for the soft keyboard to be visible while the dialog is open.
        input.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
