/*
 * Shows a full-height panel anchored to the left that lists channels for picking one to watch. The
 * show method builds the header, list and hint, sets up the click, key and dismiss listeners, then
 * displays the dialog and moves the selection to the current channel. Channels are matched by
 * their "id" field against currentId and against favorites. The closed callback runs on every
 * dismissal, whether from a pick, a back key or anything else.
 */
package com.garrovo.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class LiveChannelDrawer {
    public interface Selected {
        void select(JSONObject item);
    }

    public static void show(
            Activity activity,
            List<JSONObject> channels,
            String currentId,
            Selected selected,
            Runnable closed,
            Set<String> favorites
    ) {
        // Returns without showing anything, so closed never runs for an empty list or a finishing
        // activity.
        if (channels.isEmpty() || activity.isFinishing()) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, unlike the window width, which is scaled by density.
        root.setPadding(16, 16, 16, 12);
        root.setBackgroundColor(Color.rgb(12, 20, 34));

        TextView header = new TextView(activity);
        header.setText("TÜM KANALLAR  ·  " + channels.size());
        header.setTextColor(Color.WHITE);
        header.setTextSize(23f);
        header.setPadding(12, 12, 12, 16);
        root.addView(header);

        ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(Color.rgb(35, 49, 66)));
        list.setDividerHeight(1);
        list.setSelector(new ColorDrawable(Color.rgb(24, 103, 139)));
        list.setDrawSelectorOnTop(false);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return channels.size();
            }

            @Override
            public Object getItem(int position) {
                return channels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so every call builds a fresh row.
                JSONObject item = channels.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(14, 10, 10, 10);
                TextView title = new TextView(activity);
                // Uses position + 1 when channelNumber is absent. A null favorites set simply
                // means no stars are shown.
                title.setText(
                        item.optInt("channelNumber", position + 1) + "   "
                                + (favorites != null && favorites.contains(item.optString("id")) ? "★ " : "")
                                + item.optString("title")
                );
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextSize(19f);
                title.setTextColor(Color.WHITE);
                row.addView(title);
                TextView meta = new TextView(activity);
                // The row for the current channel shows a watching marker in place of its group.
                meta.setText(item.optString("id").equals(currentId)
                        ? "● İzleniyor"
                        : item.optString("liveGroup"));
                meta.setTextColor(Color.rgb(115, 205, 228));
                meta.setTextSize(12f);
                row.addView(meta);
                return row;
            }
        });
        // A height of 0 with weight 1 lets the list take all the space between the header and the
        // hint.
        root.addView(
                list,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        );

        TextView hint = new TextView(activity);
        hint.setText("↑ ↓ Seç    OK İzle    Geri Kapat");
        hint.setTextSize(12f);
        hint.setTextColor(Color.LTGRAY);
        hint.setPadding(12, 14, 0, 8);
        root.addView(hint);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // A colour of 0 is fully transparent, so only the root's dark background is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.18f;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // 360 dp converted to pixels. For example, density 2 gives 720 px.
        params.width = (int) (360 * density);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                JSONObject item = channels.get(position);
                // Picking the channel that is already playing only closes the drawer.
                if (!item.optString("id").equals(currentId)) {
                    selected.select(item);
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface iface, int key, KeyEvent event) {
                // Back, Escape and gamepad B are consumed on both down and up so nothing else
                // handles them. The dialog is dismissed only on up.
                if (key == KeyEvent.KEYCODE_BACK
                        || key == KeyEvent.KEYCODE_ESCAPE
                        || key == KeyEvent.KEYCODE_BUTTON_B) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dialog.dismiss();
                    }
                    return true;
                }
                // Arrow and OK keys pass through to the list for navigation and clicks.
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface iface) {
                // closed must be non-null. It runs after a pick as well as after a back key.
                closed.run();
            }
        });
        dialog.show();
        // Focus is requested after show so that D-pad input starts in the list.
        list.requestFocus();
        // Selects the first row whose id matches. If none matches, the list stays at the top.
        for (int index = 0; index < channels.size(); index++) {
            if (channels.get(index).optString("id").equals(currentId)) {
                list.setSelection(index);
                break;
            }
        }
    }
}
