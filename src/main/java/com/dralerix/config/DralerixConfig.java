/*
 * Turns an optional properties file in the given config directory into an immutable record of
 * switches, byte budgets and a few strings. load reads the file once, then resolves each key on
 * its own through flag or number, so a missing or malformed value falls back to that key's default
 * alone. An unreadable file makes every key take its default. The shorter constructor builds a
 * narrow configuration from six values and fixes the rest.
 */
package com.dralerix.config;

import com.dralerix.DralerixMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The settings, read from config/dralerix.properties (plain key=value lines). A missing file or key
 * takes its default; the defaults turn the optimizations on.
 */
public record DralerixConfig(
        boolean enabled,
        boolean memoryCache,
        boolean persistentCache,
        boolean cacheResourceExistence,
        boolean cacheResourceContent,
        boolean cacheResourceRoutes,
        long maxExistenceCacheBytes,
        long maxContentCacheBytes,
        long maxCachedResourceBytes,
        boolean parallelResourceLookup,
        int parallelLookupMinPacks,
        boolean aggressiveStartup,
        boolean lazyBlockStateCache,
        boolean forgeRegistryLookupCache,
        boolean deferRemoteConfigDownloads,
        boolean deferYaclImagePreload,
        boolean isolateModdedResourceReloadFailures,
        String isolatedResourceReloadListenerPatterns,
        boolean connectorCompatibilityMode,
        boolean showLoadingTime,
        boolean profiling,
        boolean earlyAgent,
        String optimizationProfile,
        boolean lightspeedModernFixInterop) {

    public static final String FILE_NAME = "dralerix.properties";

    /**
     * The given switches and existence budget, with every other feature off.
     */
    public DralerixConfig(boolean enabled, boolean memoryCache, boolean persistentCache,
                          boolean cacheResourceExistence, boolean showLoadingTime,
                          long maxExistenceCacheBytes) {
        // Unlike load, this leaves content and route caching, parallel lookup, the startup tweaks,
        // isolation, profiling and interop off. It gives both content budgets 0, uses an empty
        // pattern string rather than "*", and sets parallelLookupMinPacks to Integer.MAX_VALUE.
        this(enabled, memoryCache, persistentCache, cacheResourceExistence, false, false,
                maxExistenceCacheBytes, 0L, 0L, false, Integer.MAX_VALUE, false, false, false, false,
                false, false, "", false, showLoadingTime, false, false, "auto", false);
    }

    /**
     * Never throws for a missing or unreadable file; both end with an empty Properties, so every
     * key below takes its default.
     */
    public static DralerixConfig load(Path configDir) {
        Properties values = new Properties();
        Path file = configDir.resolve(FILE_NAME);
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            } catch (IOException | IllegalArgumentException exception) {
                DralerixMod.LOGGER.warn("[Dralerix] Could not read {}; using defaults", file, exception);
                // load may have stored some keys before failing; clearing them keeps a half-read
                // file from mixing with defaults.
                values.clear();
            }
        }
        // Default budgets are 64 * 1024 * 1024 = 67,108,864 bytes for existence, 134,217,728 for
        // content and 256 * 1024 = 262,144 per cached resource. parallelLookupMinPacks is narrowed
        // by an int cast that keeps only the low 32 bits, so 4294967300 becomes 4. Strings are
        // trimmed, and an absent pattern key gives "*".
        return new DralerixConfig(
                flag(values, "enabled", true),
                flag(values, "memoryCache", true),
                flag(values, "persistentCache", true),
                flag(values, "cacheResourceExistence", true),
                flag(values, "cacheResourceContent", true),
                flag(values, "cacheResourceRoutes", true),
                number(values, "maxExistenceCacheBytes", 64L * 1024L * 1024L),
                number(values, "maxContentCacheBytes", 128L * 1024L * 1024L),
                number(values, "maxCachedResourceBytes", 256L * 1024L),
                flag(values, "parallelResourceLookup", true),
                (int) number(values, "parallelLookupMinPacks", 4L),
                flag(values, "aggressiveStartup", true),
                flag(values, "lazyBlockStateCache", true),
                flag(values, "forgeRegistryLookupCache", true),
                flag(values, "deferRemoteConfigDownloads", true),
                flag(values, "deferYaclImagePreload", true),
                flag(values, "isolateModdedResourceReloadFailures", true),
                values.getProperty("isolatedResourceReloadListenerPatterns", "*").trim(),
                flag(values, "connectorCompatibilityMode", true),
                flag(values, "showLoadingTime", true),
                flag(values, "profiling", false),
                flag(values, "earlyAgent", false),
                values.getProperty("optimizationProfile", "auto").trim(),
                flag(values, "lightspeedModernFixInterop", true));
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case. A present value such as "yes"
     * or "1" gives false, not the default.
     */
    private static boolean flag(Properties values, String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * A value that does not parse, such as "64MB", is logged and replaced by the default. Negative
     * numbers parse and are returned as they are.
     */
    private static long number(Properties values, String key, long defaultValue) {
        String value = values.getProperty(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Ignoring invalid {}={}", key, value);
            return defaultValue;
        }
    }
}
