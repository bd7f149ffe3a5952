/*
 * Picks the best N items without sorting the whole input, and supplies a comparison that puts
 * titles from this year or last year first. The rest are ordered by a hash that stays fixed for
 * one dayKey and reshuffles when it changes. best() keeps a bounded heap of the wanted items and
 * sorts only those at the end.
 */
package com.garrovo.v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/** Sağlayıcı sonuçlarından tam sıralamadan daha az iş ile ilk N öğeyi üretir. */
public final class DiscoveryOrder {
    public static <T> ArrayList<T> best(List<T> input, Comparator<T> order, int wanted) {
        if (wanted <= 0 || input.isEmpty()) return new ArrayList<T>();
        if (input.size() <= wanted) {
            ArrayList<T> all = new ArrayList<T>(input);
            Collections.sort(all, order);
            return all;
        }
        // The reversed order makes peek() the worst kept item, which is replaced only by a
        // strictly better one, so ties keep earlier items. The cost is O(n log wanted).
        PriorityQueue<T> worst = new PriorityQueue<T>(wanted, Collections.reverseOrder(order));
        for (T item : input) {
            if (worst.size() < wanted) worst.add(item);
            else if (order.compare(item, worst.peek()) < 0) { worst.poll(); worst.add(item); }
        }
        ArrayList<T> result = new ArrayList<T>(worst);
        Collections.sort(result, order);
        return result;
    }

    public static int year(String value) {
        // Parses the first four characters, so null, short or non-numeric values yield 0.
        try { return Integer.parseInt(value.substring(0, 4)); } catch (Exception ignored) { return 0; }
    }

    public static long score(String seed, long dayKey) {
        // Mixes the string hash with xor-shifts and a multiply, then keeps the low 31 bits so
        // scores are never negative.
        long value = (seed + ":" + dayKey).hashCode();
        value = (value ^ (value >>> 16)) * 0x45d9f3bL;
        value = (value ^ (value >>> 16));
        return value & 0x7fffffffL;
    }

    public static int compare(String left, String leftYear, String right, String rightYear, long dayKey, int currentYear) {
        int leftYearValue = year(leftYear), rightYearValue = year(rightYear);
        boolean leftRecent = leftYearValue >= currentYear - 1 && leftYearValue <= currentYear;
        boolean rightRecent = rightYearValue >= currentYear - 1 && rightYearValue <= currentYear;
        // A recent item sorts before a non-recent one, where recent means a year equal to
        // currentYear or currentYear − 1.
        if (leftRecent != rightRecent) return (leftRecent ? 0 : 1) - (rightRecent ? 0 : 1);
        long leftScore = score(left, dayKey), rightScore = score(right, dayKey);
        if (leftScore < rightScore) return -1;
        if (leftScore > rightScore) return 1;
        // Equal scores fall back to a name comparison, so distinct names always get a fixed
        // relative order.
        return left.compareTo(right);
    }
}
