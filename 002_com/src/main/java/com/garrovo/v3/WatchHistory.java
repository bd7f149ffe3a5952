/*
 * Every write reads the whole array, rebuilds it and stores it back with apply(). Removing an
 * entry also deletes the separate "position_" keys for that id in the same "mara" preferences
 * file.
 */
package com.garrovo.v3;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resume history kept as one JSON array string under "watch_history_<profile id>", newest first,
 * at most 40 entries, one per content id. The profile is read once, so a profile change needs a
 * new instance.
 */
public final class WatchHistory {
    private final SharedPreferences prefs;
    private final String key;

    public WatchHistory(Context context) { this.prefs = context.getSharedPreferences("mara", Context.MODE_PRIVATE); key = "watch_history_" + new ProfileStore(context).id(); }

    public JSONArray list() {
        // A missing, corrupt or non-array stored value yields an empty list instead of an
        // exception.
        try { return new JSONArray(prefs.getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public void save(JSONObject content, String selectedSeason, String selectedEpisode, int position, long duration, boolean completed) {
        // Live TV content is never recorded, and the stored list is left untouched for it.
        if (content == null || content.optString("category").equals("Canlı TV")) return;
        try {
            // Copying through a string keeps the caller's object intact while "_resume" is
            // stripped from the stored copy.
            JSONObject clean = new JSONObject(content.toString());
            clean.remove("_resume");
            JSONArray old = list();
            JSONArray next = new JSONArray();
            // A new entry needs at least 15 s watched and more than 30 s left. With a 60 000 ms
            // duration, 20 000 is kept, but 40 000 fails 40 000 < 30 000. In that case the old
            // entry for the id is still skipped below, so the title drops out. An unknown duration
            // (≤0) keeps any position from 15 s up.
            if (!completed && position >= 15_000 && (duration <= 0 || position < duration - 30_000)) {
                next.put(new JSONObject()
                        .put("id", content.optString("id"))
                        .put("content", clean)
                        .put("season", selectedSeason)
                        .put("episode", selectedEpisode)
                        .put("position", position)
                        .put("duration", duration)
                        .put("updated", System.currentTimeMillis()));
            }
            // The cap of 40 counts the new entry. The old entry with the same id is skipped, so a
            // resumed title moves to the front.
            for (int i = 0; i < old.length() && next.length() < 40; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !item.optString("id").equals(content.optString("id"))) next.put(item);
            }
            prefs.edit().putString(key, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    public JSONObject find(String id) {
        JSONArray items = list();
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("id").equals(id)) return items.optJSONObject(i);
        return null;
    }

    public void remove(String id) {
        JSONArray old = list();
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !item.optString("id").equals(id)) next.put(item);
        }
        SharedPreferences.Editor editor = prefs.edit().putString(key, next.toString());
        // For id "7" this removes "position_7" and "position_7_s…" but not "position_70". The loop
        // variable shadows the key field.
        for (String key : prefs.getAll().keySet()) if (key.equals("position_" + id) || key.startsWith("position_" + id + "_s")) editor.remove(key);
        editor.apply();
    }

    /**
     * A watched title leaves the continue list and its saved positions go, so it starts from the
     * beginning next time.
     */
    public void markWatched(String id) { remove(id); }

    /** Marks every title in the continue list as watched. */
    public void markAllWatched() {
        JSONArray items = list();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Each call re-reads the list, which apply() has already updated in memory. Iteration
            // uses the snapshot taken above.
            if (item != null) markWatched(item.optString("id"));
        }
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit().remove(key);
        // Position keys carry no profile id, so every "position_" key goes while only this
        // profile's history key is removed.
        for (String key : prefs.getAll().keySet()) if (key.startsWith("position_")) editor.remove(key);
        editor.apply();
    }
}
