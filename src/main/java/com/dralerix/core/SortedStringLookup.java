/*
 * Binary search for the first index whose string is not less than the key under compareTo. The
 * list must be sorted ascending; for example, [a, c, e] with key d gives 2.
 */
package com.dralerix.core;

import java.util.List;

public final class SortedStringLookup {
    private SortedStringLookup() {}

    public static int lowerBound(List<String> sorted, String key) {
        int low = 0;
        int high = sorted.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sorted.get(middle).compareTo(key) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }
}
