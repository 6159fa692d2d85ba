/*
 * Holds statistics counters for a registry lookup cache and decides once whether that cache is on.
 */
package com.dralerix.core;

public final class ForgeRegistryExistenceCache {
    private static long hits;
    private static long misses;
    private static int entries;
    private static volatile Boolean enabled;

    private ForgeRegistryExistenceCache() {
    }

    public static void recordHit() {
        hits++;
    }

    /**
     * Every miss counts, but entries grows only for valid ones: three misses with one valid give
     * misses 3 and entries 1.
     */
    public static void recordMiss(boolean valid) {
        misses++;
        if (valid) {
            entries++;
        }
    }

    public static boolean enabled() {
        Boolean value = enabled;
        if (value != null) {
            return value;
        }
        // The first result, true or false, is stored, so later config changes are not seen.
        boolean computed = StartupCoordinator.aggressiveOptimizationsEnabled()
                && StartupCoordinator.config().forgeRegistryLookupCache();
        enabled = computed;
        return computed;
    }

    public static long hits() {
        return hits;
    }

    public static long misses() {
        return misses;
    }

    public static int entries() {
        return entries;
    }
}
