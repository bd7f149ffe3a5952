/*
 * Ranks series: the selected year first, then other known years newest first, then unknown years.
 * Ties fall to the higher newest value and then to title order.
 */
package com.garrovo.v3;

/** Selected release year always wins; unknown years remain below known years. */
public final class SeriesOrder {
    public static int group(String yearText, int selectedYear) {
        int year = MovieFilters.yearValue(yearText);
        return year == selectedYear ? 0 : year > 0 ? 1 : 2;
    }

    /** Returns <0 when a should precede b. */
    public static int compare(String titleA, String yearTextA, long newestA,
            String titleB, String yearTextB, long newestB, int selectedYear) {
        int groupA = group(yearTextA, selectedYear), groupB = group(yearTextB, selectedYear);
        if (groupA != groupB) return groupA - groupB;
        if (groupA == 1) {
            int yearA = MovieFilters.yearValue(yearTextA), yearB = MovieFilters.yearValue(yearTextB);
            // Within group 1 the later year comes first, so 2021 precedes 2019.
            if (yearA != yearB) return yearB > yearA ? 1 : -1;
        }
        if (newestA != newestB) return newestA > newestB ? -1 : 1;
        // String.valueOf makes a null title compare as "null".
        return String.valueOf(titleA).compareTo(String.valueOf(titleB));
    }
}
