package com.garrovo.v3;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class MovieFilters {
    private static final Pattern NONWORD = Pattern.compile("[^a-z0-9]");
    private static final Pattern SEPARATOR = Pattern.compile("[,;|]");
    /**
     * Maps every alias, including the canonical first entry of each group, to that first entry.
     */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();
    private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();
    static {
        String[][] groups={{"aksiyon","action"},{"komedi","comedy"},{"dram","drama"},
        {"gerilim","thriller"},{"bilimkurgu","scifi","sciencefiction"},{"korku","horror"},
        {"animasyon","animation"},{"aile","family"},{"belgesel","documentary"},
        {"suc","crime"},{"macera","adventure"},{"romantik","romance"},
        {"fantastik","fantasy"},{"savas","war"},{"tarih","history"}};
        // A key listed in two groups would keep the group that comes last.
        for(String[] group:groups)for(String key:group)ALIASES.put(key,group[0]);
    }

    /**
     * Results are cached by the raw input string, so differently spelled inputs each get their own
     * entry.
     */
    private static String genre(String value){
        String cached=CACHE.get(value); if(cached!=null)return cached;
        // Non-alphanumerics are stripped after normalizing, so "Sci-Fi" and "sci fi" both become
        // "scifi".
        String key=NONWORD.matcher(LibraryState.normalize(value)).replaceAll("");
        String result=ALIASES.containsKey(key)?ALIASES.get(key):key;
        // Once the cache holds more than 512 entries it is emptied whole rather than trimmed one
        // entry at a time.
        if(CACHE.size()>512)CACHE.clear();
        CACHE.put(value,result);
        return result;
    }

    /**
     * Genre and year must both match; "Tümü" disables either test. The year is matched as a
     * substring of the title, not a field.
     */
    public static boolean matches(String selectedGenre,String selectedYear,String itemGenres,String title){
        boolean genre=selectedGenre.equals("Tümü");
        if(!genre){
            String wanted=genre(selectedGenre);
            // Item genres may be separated by comma, semicolon or pipe; an empty string yields one
            // empty token.
            for(String item:SEPARATOR.split(itemGenres))if(genre(item).equals(wanted)){genre=true;break;}
        }
        boolean year=selectedYear.equals("Tümü")||LibraryState.normalize(title).contains(LibraryState.normalize(selectedYear));
        return genre&&year;
    }
}
