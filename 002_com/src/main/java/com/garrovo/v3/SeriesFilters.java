/*
 * Year filter: null or "Tümü" passes everything; otherwise both yearValue results must match and
 * be positive.
 */
package com.garrovo.v3;

public final class SeriesFilters {
    public static boolean matches(String requested,String itemYear) {
        if(requested==null||requested.equals("Tümü"))return true;
        int selected=MovieFilters.yearValue(requested);
        return selected>0&&MovieFilters.yearValue(itemYear)==selected;
    }
}
