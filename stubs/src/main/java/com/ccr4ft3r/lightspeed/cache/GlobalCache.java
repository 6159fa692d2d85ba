// Stand-in for Lightspeed's GlobalCache (1.20.1): only the cache flags Dralerix switches off.
package com.ccr4ft3r.lightspeed.cache;

public final class GlobalCache {
    public static volatile boolean shouldCacheWalkedPaths;
    public static volatile boolean shouldCacheEmptyNamespaces;
    public static volatile boolean shouldCacheResourceExistence;
    public static volatile boolean shouldCacheMaterials;
    public static volatile boolean shouldUseDedicatedResourceReloadExecutor;

    private GlobalCache() {
    }
}
