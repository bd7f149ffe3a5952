/*
 * Turns a title and a year into a key of the form "lettersdigits|year". Entries that differ only
 * in case, spacing, punctuation, Turkish letters, a trailing year or a dash-separated suffix
 * collapse to the same key, while different years stay apart. key() cuts at the first en or em
 * dash, strips a trailing year, folds letters and keeps only lowercase ASCII letters and digits.
 * Results are memoized in a shared concurrent map that is emptied once it passes 8192 entries.
 */
package com.garrovo.v3;

/**
 * Aynı medyayı farklı adlarla veren kategoriler için bir kimlik anahtarı üretir.
 * Yalnızca boşluk ve biçimlendirme değil, aynı asıl adla bildirilmiş yıl da aynı olmak zorundadır.
 */
public final class FilmIdentity {
    private static final java.util.concurrent.ConcurrentHashMap<String, String> CACHE =
            new java.util.concurrent.ConcurrentHashMap<String, String>();

    private FilmIdentity() { }

    /**
     * Folds the Turkish letters first and calls LibraryState.normalize only if a non-ASCII
     * character remains, so pure ASCII input skips it.
     */
    private static String foldAll(String value) {
        StringBuilder output = new StringBuilder(value.length());
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            char character = fold(value.charAt(i));
            if (character > 127) ascii = false;
            output.append(character);
        }
        String folded = output.toString();
        return ascii ? folded : LibraryState.normalize(folded);
    }

    /** Adın sonundaki yılı, parantez ya da köşeli parantez içindeyse onlarla birlikte kırpar. */
    private static String trimTrailingYear(String value) {
        // Examples: "Dune (2021)" and "Dune 2021" both become "Dune", and "Blade Runner 2049"
        // becomes "Blade Runner" because 2049 falls in 1900–2099. "Room 237" is left unchanged
        // because it has only three digits.
        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) end--;
        boolean bracket = false;
        if (end > 0 && (value.charAt(end - 1) == ')' || value.charAt(end - 1) == ']')) {
            bracket = true; end--;
        }
        int start = end, digits = 0;
        while (start > 0 && Character.isDigit(value.charAt(start - 1)) && digits < 4) { start--; digits++; }
        if (digits != 4) return value;
        int year = Integer.parseInt(value.substring(start, end));
        if (year < 1900 || year > 2099) return value;
        while (start > 0 && Character.isWhitespace(value.charAt(start - 1))) start--;
        if (!bracket) return value.substring(0, start);
        while (start > 0 && Character.isWhitespace(value.charAt(start - 1))) start--;
        // A closing bracket without a matching opening bracket leaves the name unchanged, as in
        // "Title 2020)".
        if (start <= 0 || (value.charAt(start - 1) != '(' && value.charAt(start - 1) != '[')) return value;
        start--;
        while (start > 0 && Character.isWhitespace(value.charAt(start - 1))) start--;
        return value.substring(0, start);
    }

    public static String key(String name, String year) {
        String source = name == null ? "" : name.trim();
        // Joins the trimmed name and the raw year with a NUL separator, so a null year becomes the
        // text "null" in the cache key.
        String cacheKey = source + '\0' + year;
        String cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        int dash = source.indexOf('\u2013');
        if (dash < 0) dash = source.indexOf('\u2014');
        String title = dash >= 0 ? source.substring(0, dash).trim() : source;
        // Takes the year from the year argument, otherwise from the full name, and uses 0 when
        // neither yields one.
        int releaseYear = MovieFilters.yearValue(year);
        if (releaseYear == 0) releaseYear = MovieFilters.yearValue(source);
        String folded = foldAll(trimTrailingYear(title));
        StringBuilder compact = new StringBuilder(folded.length());
        for (int i = 0; i < folded.length(); i++) {
            char c = folded.charAt(i);
            // Lowers ASCII capitals and drops everything else, so "Spider-Man: No Way Home"
            // becomes "spidermannowayhome".
            if (c >= 'A' && c <= 'Z') c = (char) (c + ('a' - 'A'));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) compact.append(c);
        }
        String result = compact.toString() + "|" + releaseYear;
        // Clearing the whole map bounds its memory, and concurrent callers at worst recompute a
        // key.
        if (CACHE.size() > 8192) CACHE.clear();
        CACHE.put(cacheKey, result);
        return result;
    }

    /**
     * Maps both cases of each Turkish letter to its ASCII base, with both dotted İ and dotless ı
     * becoming i.
     */
    private static char fold(char character) {
        switch (character) {
            case 'ç': case 'Ç': return 'c';
            case 'ğ': case 'Ğ': return 'g';
            case 'ı': case 'İ': return 'i';
            case 'ö': case 'Ö': return 'o';
            case 'ş': case 'Ş': return 's';
            case 'ü': case 'Ü': return 'u';
            default: return character;
        }
    }
}
