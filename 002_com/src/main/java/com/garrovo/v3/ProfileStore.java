/*
 * Keeps user profiles as a JSON array string under "profiles" in private SharedPreferences, with
 * the selected profile's id under "history_profile". Every accessor re-parses the stored array, so
 * no state is held in memory. A selection whose id is missing from the list reads as "default",
 * and index and color then fall back to the first entry and palette color.
 */
package com.garrovo.v3;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileStore {
    private static final String[] PALETTE = {"#4BFFD7", "#FFB454", "#7FB2FF", "#FF7FA8", "#B48CFF", "#8CFF9E"};
    private final SharedPreferences preferences;

    public ProfileStore(Context context) {
        preferences = context.getSharedPreferences("mara", Context.MODE_PRIVATE);
        ensure();
    }

    /**
     * On first use this seeds one "default" profile and selects it. Any non-empty stored string,
     * even one that does not parse, is left as it is.
     */
    private void ensure() {
        if (preferences.getString("profiles", "").length() > 0) return;
        JSONArray profiles = new JSONArray();
        try { profiles.put(new JSONObject().put("id", "default").put("name", "Profil 1").put("color", PALETTE[0])); }
        catch (Exception ignored) { return; }
        preferences.edit().putString("profiles", profiles.toString()).putString("history_profile", "default").apply();
    }

    private JSONArray list() {
        // Unparseable stored data reads as an empty list instead of throwing. A later save() then
        // overwrites it.
        try { return new JSONArray(preferences.getString("profiles", "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }
    private void save(JSONArray profiles) { preferences.edit().putString("profiles", profiles.toString()).apply(); }

    public String id() {
        // The stored id is returned only if a profile still carries it. Otherwise the result is
        // "default", whether or not such a profile exists.
        String selected = preferences.getString("history_profile", "default");
        JSONArray profiles = list();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && selected.equals(profile.optString("id"))) return selected;
        }
        return "default";
    }

    public String name() {
        JSONArray profiles = list(); String selected = id();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && selected.equals(profile.optString("id"))) return profile.optString("name", "Profil " + (i + 1));
        }
        return "Profil 1";
    }

    public String[] names() {
        // The array has one extra slot. The last entry is the "create new profile" label, so a
        // chosen index equal to count() means create rather than select.
        JSONArray profiles = list(); String[] result = new String[profiles.length() + 1];
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            // Entries that are not objects, or that have no name, get a numbered label. The third
            // entry, for example, becomes "Profil 3".
            result[i] = profile == null ? "Profil " + (i + 1) : profile.optString("name", "Profil " + (i + 1));
        }
        result[result.length - 1] = "＋ Yeni profil oluştur";
        return result;
    }

    public int count() { return list().length(); }
    public String color() {
        JSONArray profiles = list(); String selected = id();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && selected.equals(profile.optString("id"))) return profile.optString("color", PALETTE[0]);
        }
        return PALETTE[0];
    }

    public void select(int index) {
        JSONArray profiles = list(); if (index < 0 || index >= profiles.length()) return;
        // A profile with no id stores an empty string, which id() then treats as unknown and maps
        // to "default".
        JSONObject profile = profiles.optJSONObject(index); if (profile != null) preferences.edit().putString("history_profile", profile.optString("id")).apply();
    }

    public int index() {
        JSONArray profiles = list(); String selected = id();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile != null && selected.equals(profile.optString("id"))) return i;
        }
        return 0;
    }

    public void create(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.length() == 0) clean = "Profil " + (count() + 1);
        JSONArray profiles = list();
        // Colors cycle through the six-entry palette by position. The seventh profile, with five
        // existing entries plus the default, takes PALETTE[6 % 6] = PALETTE[0].
        try { JSONObject profile = new JSONObject().put("id", "p" + System.currentTimeMillis()).put("name", clean); profiles.put(profile.put("color", PALETTE[profiles.length() % PALETTE.length])); }
        catch (Exception ignored) { return; }
        // The new profile is saved before select() re-reads the list, so its last index points at
        // the profile just added.
        save(profiles); select(profiles.length() - 1);
    }

    public void rename(int index, String name) {
        JSONArray profiles = list(); if (index < 0 || index >= profiles.length()) return;
        JSONObject profile = profiles.optJSONObject(index); if (profile == null) return;
        String clean = name == null ? "" : name.trim(); if (clean.length() == 0) return;
        try { profile.put("name", clean); profiles.put(index, profile); } catch (Exception ignored) { return; }
        save(profiles);
    }

    public void remove(int index) {
        // Removal is refused when it would leave no profiles, so the list always keeps at least
        // one entry.
        JSONArray profiles = list(); if (index < 0 || index >= profiles.length() || profiles.length() < 2) return;
        String current = id();
        JSONObject profile = profiles.optJSONObject(index); String id = profile == null ? "" : profile.optString("id"); profiles.remove(index); save(profiles);
        // If the removed profile was the selected one, the selection moves to the first remaining
        // profile. Otherwise the stored id still matches and is kept.
        if (id.equals(current)) select(0);
    }
}
