/*
 * Builds and shows a full-screen TV programme guide dialog: one row per channel, with a time axis
 * above and each channel's programmes drawn as boxes sized by their minutes within a four-hour
 * window. The window start lives in a one-element array that the buttons, the left and right keys
 * and the row adapter all share; shifting it relabels the axis ticks and redraws the rows.
 * Programme lists come from the caller's Loader and are fetched lazily as rows scroll into view,
 * then stored in a per-dialog cache that the adapter reads. Picking a row closes the dialog and
 * hands that channel to Schedule.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder whose only entry point is show; all dialog state lives in locals captured by
 * the listeners it creates.
 */
public final class GuideDialog {
    /**
     * Loader fetches one channel's programmes and reports them through ProgramCallback, possibly
     * later; Schedule receives the channel the user picked.
     */
    public interface Loader { void load(String channelId, ProgramCallback callback); }
    public interface Schedule { void show(JSONObject channel); }
    public interface ProgramCallback { void ready(JSONArray items); }

    /**
     * Converts dp to pixels with rounding, e.g. 22 dp at density 2.0 gives (int)(44 + 0.5) = 44.
     */
    private static int dp(Activity activity, int value) {
        return (int)(value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Makes a rounded rectangle with a 1-pixel border of colour stroke; radius is already in
     * pixels.
     */
    private static GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        d.setStroke(1, stroke);
        return d;
    }

    /**
     * Must run on the UI thread, because it creates views and shows the dialog directly.
     */
    public static void show(final Activity activity,
                            final ArrayList<JSONObject> channels,
                            final String currentId,
                            final Loader loader,
                            final Schedule schedule) {
        // A null or empty channel list shows nothing and never calls loader or schedule.
        if (channels == null || channels.isEmpty()) return;
        final long now = System.currentTimeMillis();
        // Visible time window starts half an hour before now and spans four hours.
        final long[] window = new long[] { now - 30 * 60 * 1000L };
        final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        // Axis ticks and programme start times are formatted in this fixed zone, whatever the
        // device zone is.
        clock.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 16));
        root.setBackgroundDrawable(shape(0xff111c2d, 0xff33465f, dp(activity, 16)));
        TextView brand = new TextView(activity);
        brand.setText("MARA  /  YAYIN AKIŞI");
        brand.setTextColor(0xff46dec5);
        brand.setTextSize(12);
        root.addView(brand);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Tüm kanallar · " + channels.size());
        title.setTextColor(0xffffffff);
        title.setTextSize(23);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button prev = new Button(activity);
        prev.setText("◀");
        prev.setTextSize(14);
        prev.setTextColor(0xffeaf0f7);
        prev.setBackgroundDrawable(shape(0xff1a2a40, 0xff2c405a, dp(activity, 8)));
        prev.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 30));
        prevParams.setMargins(0, 0, dp(activity, 8), 0);
        header.addView(prev, prevParams);
        Button next = new Button(activity);
        next.setText("▶");
        next.setTextSize(14);
        next.setTextColor(0xffeaf0f7);
        next.setBackgroundDrawable(shape(0xff1a2a40, 0xff2c405a, dp(activity, 8)));
        next.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 30));
        nextParams.setMargins(0, 0, dp(activity, 12), 0);
        header.addView(next, nextParams);
        TextView hint = new TextView(activity);
        hint.setText("↑ ↓ kanal   ·   OK günlük akış   ·   Geri kapat");
        hint.setTextColor(0xff8ea4bf);
        hint.setTextSize(12);
        header.addView(hint);
        header.setPadding(0, dp(activity, 6), 0, dp(activity, 8));
        root.addView(header);
        // Label column width, shared by the axis spacer and every row's label box so the ticks
        // start where the programme area starts.
        final int left = dp(activity, 210);
        final TextView[] ticks = new TextView[5];
        LinearLayout axis = new LinearLayout(activity);
        axis.setOrientation(LinearLayout.HORIZONTAL);
        View pad = new View(activity);
        axis.addView(pad, new LinearLayout.LayoutParams(left, dp(activity, 22)));
        // Five labels for offsets 0 to 4 hours: the first four get equal weights, so each starts
        // at its hour across the programme width, and the last ends at the right edge.
        for (int i = 0; i <= 4; i++) {
            TextView t = new TextView(activity);
            t.setText(clock.format(new Date(window[0] + i * 60L * 60L * 1000L)));
            t.setTextColor(0xff8ea4bf);
            t.setTextSize(11);
            ticks[i] = t;
            LinearLayout.LayoutParams tickParams = i < 4 ? new LinearLayout.LayoutParams(0, dp(activity, 22), 1) : new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 22));
            // A negative margin as wide as the last label keeps it from taking room from the others.
            if (i == 4) { tickParams.leftMargin = -dp(activity, 44); t.setGravity(Gravity.RIGHT); }
            axis.addView(t, tickParams);
        }
        root.addView(axis);
        // cache maps channel id to its programme array once loaded; loading records ids already
        // requested, so a channel is requested at most once per dialog, whether or not its answer
        // ever arrives.
        final HashMap<String, JSONArray> cache = new HashMap<String, JSONArray>();
        final HashSet<String> loading = new HashSet<String>();
        final ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(0xff203045));
        list.setDividerHeight(dp(activity, 1));
        list.setSelector(shape(0xff244c4b, 0xff46dec5, dp(activity, 8)));
        list.setCacheColorHint(0);
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return channels.size(); }
            public Object getItem(int position) { return channels.get(position); }
            public long getItemId(int position) { return position; }
            // Builds a new row on every call without reusing convertView, so each redraw reflects
            // the current window and cache.
            public View getView(int position, View convertView, ViewGroup parent) {
                long start = window[0];
                // End of the window, 240 minutes after the start that was read at draw time.
                long end = start + 240L * 60L * 1000L;
                JSONObject ch = channels.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(activity, 52));
                LinearLayout labelBox = new LinearLayout(activity);
                labelBox.setOrientation(LinearLayout.VERTICAL);
                labelBox.setPadding(dp(activity, 6), 0, dp(activity, 6), 0);
                TextView label = new TextView(activity);
                label.setText((position + 1) + "  " + ch.optString("title"));
                label.setTextSize(14);
                // The channel whose id equals currentId gets the accent colour.
                label.setTextColor(ch.optString("id").equals(currentId) ? 0xff46dec5 : 0xffeaf0f7);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                labelBox.addView(label);
                row.addView(labelBox, new LinearLayout.LayoutParams(left, LinearLayout.LayoutParams.MATCH_PARENT));
                LinearLayout rowLine = new LinearLayout(activity);
                rowLine.setOrientation(LinearLayout.HORIZONTAL);
                rowLine.setGravity(Gravity.CENTER_VERTICAL);
                JSONArray all = cache.get(ch.optString("id"));
                // A channel not yet loaded gets an empty weighted placeholder so the row keeps its
                // layout.
                if (all == null) {
                    TextView loadingText = new TextView(activity);
                    rowLine.addView(loadingText, new LinearLayout.LayoutParams(0, 1, 1));
                } else {
                    // Programs are laid out by weight in minutes, with spacers for gaps.
                    long cursor = start;
                    // Walks the items in array order while cursor tracks where the last box ended.
                    // With a window of 10:00–14:00, an item from 09:30 to 11:00 is clipped to
                    // 10:00–11:00 and given weight 60. A following 11:30–12:00 item first adds a
                    // 30-minute spacer and then a box of weight 30.
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject item = all.optJSONObject(i);
                        // Entries that are not objects are skipped; missing start or stop read as
                        // 0.
                        if (item == null) continue;
                        long itemStart = item.optLong("start");
                        long itemStop = item.optLong("stop");
                        // Drops programmes that end at or before the window start, or that begin
                        // at or after its end.
                        if (itemStop <= start || itemStart >= end) continue;
                        long s = Math.max(itemStart, start);
                        long e = Math.min(itemStop, end);
                        // A spacer is added only when the clipped start is later than cursor;
                        // overlapping items get no spacer and are simply placed after the previous
                        // box.
                        if (s > cursor) {
                            View gap = new View(activity);
                            rowLine.addView(gap, new LinearLayout.LayoutParams(0, dp(activity, 40), (s - cursor) / 60000f));
                        }
                        // Live means airing at the moment the dialog opened, because now is never
                        // updated.
                        boolean live = itemStart <= now && itemStop > now;
                        TextView box = new TextView(activity);
                        // The label shows the real start time, even when the box was clipped at
                        // the window's left edge.
                        box.setText(clock.format(new Date(itemStart)) + "  " + item.optString("title"));
                        box.setTextSize(10);
                        box.setTextColor(live ? 0xff09121f : 0xffeaf0f7);
                        box.setSingleLine(true);
                        box.setEllipsize(TextUtils.TruncateAt.END);
                        box.setPadding(dp(activity, 5), 0, dp(activity, 5), 0);
                        box.setGravity(Gravity.CENTER_VERTICAL);
                        box.setBackgroundDrawable(shape(live ? 0xff46dec5 : 0xff1a2a40, live ? 0xff46dec5 : 0xff2c405a, dp(activity, 6)));
                        // Minutes clipped to the window, with a floor of 1 so a programme shorter
                        // than a minute still gets a visible box.
                        float weight = Math.max(1, (e - s) / 60000f);
                        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, dp(activity, 40), weight);
                        cell.setMargins(dp(activity, 1), 0, dp(activity, 1), 0);
                        rowLine.addView(box, cell);
                        cursor = e;
                    }
                    // A trailing spacer fills the window after the last programme, so the boxes
                    // keep their place on the time axis.
                    if (cursor < end) rowLine.addView(new View(activity), new LinearLayout.LayoutParams(0, dp(activity, 40), (end - cursor) / 60000f));
                }
                row.addView(rowLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                return row;
            }
        };
        list.setAdapter(adapter);
        // Reformats the five ticks from the new window start and redraws every row from the cache;
        // no new loads are needed, because the cache holds each channel's full array.
        final Runnable shiftWindow = new Runnable() { public void run() {
            for (int i = 0; i <= 4; i++) ticks[i].setText(clock.format(new Date(window[0] + i * 60L * 60L * 1000L)));
            adapter.notifyDataSetChanged();
        } };
        // Each button moves the window by a whole four-hour page.
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { window[0] -= 4L * 60L * 60L * 1000L; shiftWindow.run(); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { window[0] += 4L * 60L * 60L * 1000L; shiftWindow.run(); } });
        prev.setFocusable(true);
        next.setFocusable(true);
        // Only key-down events for left and right are consumed; everything else returns false, so
        // the list still handles up, down and OK itself.
        list.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View view, int code, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { window[0] -= 4L * 60L * 60L * 1000L; shiftWindow.run(); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { window[0] += 4L * 60L * 60L * 1000L; shiftWindow.run(); return true; }
            return false;
        } });
        // Requests programs once per channel for the visible rows and a few rows ahead.
        final Runnable lazyLoad = new Runnable() { public void run() {
            // Without a loader, rows stay as empty placeholders.
            if (loader == null) return;
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();
            // Covers the visible rows plus three below, clamped to the list bounds; when nothing
            // is laid out yet, the first and last positions the list reports keep this range
            // small.
            for (int i = Math.max(0, first); i <= Math.min(channels.size() - 1, last + 3); i++) {
                JSONObject item = channels.get(i);
                final String id = item.optString("id");
                // Skips channels with an empty id, and skips ids already in loading, since add
                // returns false for a duplicate.
                if (id.length() == 0 || !loading.add(id)) continue;
                loader.load(id, new ProgramCallback() { public void ready(final JSONArray items) {
                    // Posting to the list performs the cache write and the redraw on the list's UI
                    // thread, whichever thread calls ready.
                    list.post(new Runnable() { public void run() { cache.put(id, items); adapter.notifyDataSetChanged(); } });
                } });
            }
        } };
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) { }
            // Scrolling posts a new pass instead of loading inline, so positions are read after
            // the list settles.
            public void onScroll(AbsListView view, int first, int visible, int total) { list.post(lazyLoad); }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog closes before the schedule callback runs, so the two never show at once.
            dialog.dismiss();
            if (schedule != null) schedule.show(channels.get(position));
        } });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        // A transparent window background lets the root's rounded shape show, while the dim flag
        // darkens the activity behind to 72 percent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.72f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
        // The size is set after show, filling the screen minus 48 dp horizontally and 80 dp
        // vertically.
        dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48), activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 80));
        list.requestFocus();
        // Starts the first load pass once the list has been laid out and has visible positions.
        list.post(lazyLoad);
    }
}
