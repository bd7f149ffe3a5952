/*
 * Decides whether an item passes the genre, platform and year filters picked in the UI. Genres are
 * normalized, stripped to letters and digits, and mapped through an alias table, so spellings in
 * either language compare equal. Platforms are compared by substring, and years are taken from
 * free text.
 */
package com.garrovo.v3;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class MovieFilters {
    private static final Pattern NONWORD = Pattern.compile("[^a-z0-9]");
    private static final Pattern SEPARATOR = Pattern.compile("[,;|]");
    private static final Pattern YEAR = Pattern.compile("(?<![0-9])(1[89]|20)[0-9]{2}(?![0-9])");
    /**
     * Every name in a group maps to that group's first entry: "action" gives "aksiyon", and
     * "scifi" and "sciencefiction" give "bilimkurgu".
     */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();
    /**
     * Keyed by the raw input and emptied all at once past 512 entries. ConcurrentHashMap rejects
     * null keys, so genre must never get null.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();
    static {
        String[][] groups={{"aksiyon","action"},{"komedi","comedy"},{"dram","drama"},
        {"gerilim","thriller"},{"bilimkurgu","scifi","sciencefiction"},{"korku","horror"},
        {"animasyon","animation"},{"aile","family"},{"belgesel","documentary"},
        {"suc","crime"},{"macera","adventure"},{"romantik","romance"},
        {"fantastik","fantasy"},{"savas","war"},{"tarih","history"}};
        for(String[] group:groups)for(String key:group)ALIASES.put(key,group[0]);
    }

    private static String genre(String value){
        String cached=CACHE.get(value); if(cached!=null)return cached;
        String key=NONWORD.matcher(LibraryState.normalize(value)).replaceAll("");
        String result=ALIASES.containsKey(key)?ALIASES.get(key):key;
        if(CACHE.size()>512)CACHE.clear();
        CACHE.put(value,result);
        return result;
    }

    public static boolean matches(String selectedGenre,String selectedYear,String itemGenres,String title){
        boolean genre=selectedGenre.equals("Tümü");
        if(!genre){
            String wanted=genre(selectedGenre);
            // One matching entry among the item's comma-, semicolon- or pipe-separated genres is
            // enough.
            for(String item:SEPARATOR.split(itemGenres))if(genre(item).equals(wanted)){genre=true;break;}
        }
        // A plain substring test on the title, not a numeric comparison.
        boolean year=selectedYear.equals("Tümü")||LibraryState.normalize(title).contains(LibraryState.normalize(selectedYear));
        return genre&&year;
    }

    private static String compact(String value){
        return NONWORD.matcher(LibraryState.normalize(value)).replaceAll("");
    }

    /**
     * The first four-digit year (1800 to 2099) that the text holds, else 0. "2021",
     * "2021-05-01" and "Film Adı (2021)" all give 2021.
     */
    public static int yearValue(String text){
        if(text==null)return 0;
        java.util.regex.Matcher matcher=YEAR.matcher(text);
        return matcher.find()?Integer.parseInt(matcher.group()):0;
    }

    /**
     * Genre, platform and year must all match; "Tümü" disables a test. itemPlatforms is the
     * item's platform list as text; a selection such as "HBO / Max" matches any of its parts. The
     * year is compared as a number with the item's year.
     */
    public static boolean matches(String selectedGenre,String selectedPlatform,String selectedYear,String itemGenres,String itemPlatforms,String itemYear){
        // Runs only the genre test: the year is fixed to "Tümü" and the title is empty.
        if(!matches(selectedGenre,"Tümü",itemGenres,""))return false;
        boolean platform=selectedPlatform.equals("Tümü");
        // Brackets and quotes are dropped first, so ["A","B"] splits into A and B.
        String[] items=SEPARATOR.split(itemPlatforms.replaceAll("[\\[\\]\"]",""));
        for(String wanted:selectedPlatform.split(" / "))for(String item:items)
            if(!platform&&compact(item).contains(compact(wanted)))platform=true;
        int year=yearValue(selectedYear);
        // A selected year containing no year gives 0, so no item passes.
        return platform&&(selectedYear.equals("Tümü")||(year>0&&yearValue(itemYear)==year));
    }
}
