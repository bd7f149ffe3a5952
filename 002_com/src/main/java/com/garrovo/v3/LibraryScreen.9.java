/*
 * Shows a list of live channels, one row per entry in liveItems, built by LiveAdapter from each
 * item's JSON. Each row shows a two-digit channel number, a logo loaded through PosterLoader over
 * a "TV" placeholder, the title with a star for favorites, and a subtitle taken from the programme
 * airing now. Item actions are passed out through the Actions callbacks. close stops the filter
 * executor, the poster loader and any pending UI callbacks together.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class LibraryScreen {
    public interface Actions {
        void episodes(JSONObject item);
        void watchlist(JSONObject item);
        void navigate();
        void favorite(JSONObject item);
        void profiles();
        void settings();
        void refresh();
        void open(JSONObject item);
        void guide(JSONObject item);
    }

    private final Activity activity;
    private String server;
    private final PosterLoader posterLoader;
    private final LinearLayout root;
    private volatile Set<String> watchlist = new HashSet<>();
    private ArrayList<JSONObject> liveItems = new ArrayList<>();
    private Set<String> favorites = new HashSet<>();
    private final Handler ui = new Handler();
    /**
     * One worker thread with an unbounded queue, so submitted tasks run one at a time in the order
     * they were queued.
     */
    private final ThreadPoolExecutor filters = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private boolean closed = false;
    /**
     * close increments this; it is volatile so other threads read the new value.
     */
    private volatile int generation = 0;

    private int CARD = Color.rgb(22, 32, 49);
    private int TEXT = Color.rgb(241, 245, 249), MUTED = Color.rgb(145, 161, 184), MINT = Color.rgb(70, 222, 197);


    private final class LiveAdapter extends BaseAdapter {
        public int getCount() { return liveItems.size(); }
        public Object getItem(int i) { return liveItems.get(i); }
        /**
         * Rows whose "id" strings are equal get the same id, which hasStableIds promises stays
         * fixed for an item.
         */
        public long getItemId(int i) { return liveItems.get(i).optString("id").hashCode(); }
        public boolean hasStableIds() { return true; }
        public View getView(int i, View v, ViewGroup parent) {
            LiveRow row;
            // A new row is built only when there is no view to recycle; its LiveRow holder is kept
            // in the view's tag so reused views skip the layout work.
            if (v == null) {
                row = new LiveRow();
                row.root = new LinearLayout(activity);
                row.root.setGravity(Gravity.CENTER_VERTICAL);
                row.root.setPadding(dp(14), dp(5), dp(16), dp(5));
                row.root.setLayoutParams(new AbsListView.LayoutParams(-1, dp(64)));
                // The row itself takes focus, not its child views.
                row.root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                row.number = label("", 16, MINT); row.number.setTypeface(Typeface.DEFAULT, Typeface.BOLD); row.root.addView(row.number, new LinearLayout.LayoutParams(dp(55), -2));
                FrameLayout logoFrame = new FrameLayout(activity); logoFrame.setBackgroundDrawable(shape(CARD, CARD, 6)); row.root.addView(logoFrame, margin(dp(82), dp(48), 18, 0));
                row.placeholder = label("TV", 14, MUTED); row.placeholder.setGravity(Gravity.CENTER); logoFrame.addView(row.placeholder, new FrameLayout.LayoutParams(-1, -1));
                row.logo = new ImageView(activity); row.logo.setScaleType(ImageView.ScaleType.FIT_CENTER); row.logo.setPadding(dp(5), dp(4), dp(5), dp(4)); logoFrame.addView(row.logo, new FrameLayout.LayoutParams(-1, -1));
                LinearLayout txt = vertical(); row.name = label("", 19, TEXT); row.name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); row.name.setSingleLine(true); row.name.setEllipsize(TextUtils.TruncateAt.END); txt.addView(row.name); row.group = label("", 11, MUTED); row.group.setSingleLine(true); txt.addView(row.group); row.root.addView(txt, new LinearLayout.LayoutParams(0, -2, 1)); TextView badge = label("OK  İzle", 12, MUTED);
                row.root.addView(badge, new LinearLayout.LayoutParams(-2, -2));
                row.root.setTag(row);
                v = row.root;
            } else row = (LiveRow) v.getTag();
            // Channel number falls back to position + 1 and pads to two digits: an item at
            // position 4 with no channelNumber shows "05", while 123 stays "123". The subtitle
            // prefers the EPG "now" title, then liveGroup, then the fixed "Canlı yayın" text.
            JSONObject item = liveItems.get(i); row.number.setText(String.format(Locale.US, "%02d", item.optInt("channelNumber", i + 1))); row.name.setText(item.optString("title") + (favorites.contains(item.optString("id")) ? "  ★" : "")); JSONObject epg = item.optJSONObject("epg"); JSONObject now = epg == null ? null : epg.optJSONObject("now"); row.group.setText(now != null ? "Şimdi: " + now.optString("title") : item.optString("liveGroup").length() > 0 ? item.optString("liveGroup") : "Canlı yayın");
            // Clearing the logo and showing the placeholder first keeps a recycled row from
            // showing the previous channel's logo. The poster URL carries the hex hash of
            // posterUrl, so a changed posterUrl yields a new URL. With no posterUrl an empty path
            // is passed.
            row.logo.setImageDrawable(null); row.placeholder.setVisibility(View.VISIBLE); String p = item.optString("posterUrl").length() > 0 ? server + "/api/poster?id=" + item.optString("id") + "&v=" + Integer.toHexString(item.optString("posterUrl").hashCode()) : ""; posterLoader.load(p, row.logo, row.placeholder); row.root.setContentDescription(item.optString("title") + ". OK ile izle. Basılı OK ile favori."); return v;
        }
    }
    /**
     * View holder for one row, so getView can fill it in without looking up child views.
     */
    private final class LiveRow { LinearLayout root; TextView number, name, group, placeholder; ImageView logo; }
    /**
     * shutdownNow interrupts a running filter task and drops queued ones. Passing null to
     * removeCallbacksAndMessages removes every pending runnable and message on ui.
     */
    public void close(){ closed=true; generation++; filters.shutdownNow(); posterLoader.close(); ui.removeCallbacksAndMessages(null); }

}
