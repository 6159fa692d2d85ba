/*
 * Converts a float through a segmented lookup table, memoising results in a shared 65536-slot
 * cache keyed by the float's bits. Each entry's long is read and written with opaque access, which
 * is atomic, so a reader never pairs one value's bits with another's result.
 */
package com.dralerix.core;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public final class SrgbConversionCache {
    private static final int CACHE_BITS = 16,
            CACHE_MASK = (1 << CACHE_BITS) - 1,
            MIN_BITS = 0x39000000;
    private static final long[] ENTRIES = new long[1 << CACHE_BITS];
    private static final VarHandle ENTRY = MethodHandles.arrayElementVarHandle(long[].class);

    private SrgbConversionCache() {}

    // Stored as (float bits << 32) | packed result. Concurrent misses only duplicate
    // deterministic work.
    public static int convert(float value, int[] table, float min, float max) {
        // NaN fails the comparison, so it is clamped to min.
        if (!(value > min)) value = min;
        if (value > max) value = max;
        int bits = Float.floatToRawIntBits(value), index = bits * 0x9E3779B9 >>> CACHE_BITS;
        long cached = (long) ENTRY.getOpaque(ENTRIES, index);
        if ((int) (cached >>> 32) == bits) return (int) cached;
        // Each segment packs a base in its high 16 bits and a slope in its low 16 bits. The slope
        // is scaled by the next 8 bits of the float to interpolate within the segment.
        int segment = table[(bits - MIN_BITS) >> 20], result =
                ((segment >>> 16) << 9) + ((segment & 0xFFFF) * (bits >>> 12 & 0xFF)) >>> 16;
        ENTRY.setOpaque(ENTRIES, index, ((long) bits << 32) | (result & 0xFFFFFFFFL));
        return result;
    }
}
