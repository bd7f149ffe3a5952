/*
 * Tracks followed series per profile as one JSON object in the "mara" preferences, mapping a
 * series key to its title and a "seen" marker. hasNew and freshCount compare an item's marker with
 * "seen", while toggle and markSeen update the entry. Every call re-reads the stored JSON, and
 * every writer saves the whole object back.
 */
package com.garrovo.v3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeriesFollowStore {
    private final SharedPreferences prefs;
    private final String activeProfile;

    public SeriesFollowStore(Context context) {
        prefs = context.getSharedPreferences("mara", Context.MODE_PRIVATE);
        // The profile id is read once here, so a later profile change needs a new instance.
        activeProfile = new ProfileStore(context).id();
    }

    // Followed series are stored per profile.
    private String profile() { return activeProfile; }
    private String storageKey() { return "series_following_" + profile(); }

    public static String key(JSONObject item) {
        String title=item.optString("seriesTitle",item.optString("title"));
        int bullet=title.indexOf('•');
        title=bullet>=0?title.substring(0,bullet):title;
        // Text from the first '•' onward is dropped, then everything except a-z and 0-9 is
        // removed, so titles that differ only in spacing or punctuation share a key.
        return LibraryState.normalize(title.trim()).replaceAll("[^a-z0-9]","");
    }

    public static long marker(JSONObject item) {
        long published=item.optLong("publishedAtMs");
        // Without a publish time the marker is season*100000+episode: season 2 episode 5 gives
        // 200005.
        return published>0?published:(long)item.optInt("season")*100000+item.optInt("episode");
    }

    private JSONObject all() { try { return new JSONObject(prefs.getString(storageKey(),"{}"));}catch(Exception ignored){return new JSONObject();}}

    public Set<String> keys() {
        JSONObject followed=all(); HashSet<String> values=new HashSet<String>();
        Iterator<String> iter=followed.keys(); while(iter.hasNext())values.add(iter.next()); return values;
    }

    public boolean isFollowed(JSONObject item){return all().has(key(item));}
    public boolean hasNew(JSONObject item){JSONObject state=all().optJSONObject(key(item));return state!=null&&marker(item)>state.optLong("seen");}

    public int freshCount(JSONArray items){
        JSONObject followed=all(); HashSet<String> seen=new HashSet<String>(); int result=0;
        for(int i=0;items!=null&&i<items.length();i++){
            JSONObject item=items.optJSONObject(i); if(item==null||!item.optString("category").equals("Dizi"))continue;
            // Only the first item of each series in the array is checked; later items of that
            // series are skipped.
            String series=key(item); if(seen.add(series)){JSONObject state=followed.optJSONObject(series);
                if(state!=null&&marker(item)>state.optLong("seen"))result++;}
        }
        return result;
    }

    public boolean toggle(JSONObject item) {
        try {JSONObject followed=all();String series=key(item);boolean on=!followed.has(series);
            // Following sets "seen" to this item's marker, so the item itself does not count as
            // new.
            if(on)followed.put(series,new JSONObject().put("title",item.optString("seriesTitle",item.optString("title"))).put("seen",marker(item)));
            else followed.remove(series); prefs.edit().putString(storageKey(),followed.toString()).apply(); return on;
        } catch(Exception ignored){return false;}
    }

    public void markSeen(JSONObject item) {
        try {JSONObject followed=all();String series=key(item);JSONObject state=followed.optJSONObject(series);
            // Series that are not followed are left alone, and "seen" never decreases.
            if(state!=null){state.put("title",item.optString("seriesTitle",item.optString("title"))).put("seen",Math.max(state.optLong("seen"),marker(item)));
                followed.put(series,state); prefs.edit().putString(storageKey(),followed.toString()).apply();}
        } catch(Exception ignored){}
    }
}
