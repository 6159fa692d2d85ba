package com.dralerix.compat;

import com.dralerix.DralerixMod;
import com.dralerix.core.CompatibilityManager;
import com.dralerix.core.StartupCoordinator;

import java.util.ArrayList;
import java.util.List;

/**
 * With ModernFix and Lightspeed both loaded, switches off the Lightspeed caches whose work
 * ModernFix already does. Lightspeed is optional, so its flags are reached by reflection.
 */
public final class LightspeedInterop {
    private static final String GLOBAL_CACHE = "com.ccr4ft3r.lightspeed.cache.GlobalCache";
    /**
     * Path-pack lookups (walked paths, empty namespaces, resource existence), model materials and
     * the dedicated reload executor.
     */
    private static final List<String> OVERLAPPING_FLAGS = List.of(
            "shouldCacheWalkedPaths",
            "shouldCacheEmptyNamespaces",
            "shouldCacheResourceExistence",
            "shouldCacheMaterials",
            "shouldUseDedicatedResourceReloadExecutor");

    private LightspeedInterop() {
    }

    /**
     * Runs after every Lightspeed flag refresh. A flag missing from this Lightspeed version is
     * skipped; the others are still switched off.
     */
    public static void applyModernFixMode() {
        if (!CompatibilityManager.lightspeedModernFixInteropEnabled(StartupCoordinator.config())) {
            return;
        }
        Class<?> cache;
        try {
            // Loading with initialization means a missing or broken Lightspeed, including one
            // whose static setup throws, ends here before any flag is touched.
            cache = Class.forName(GLOBAL_CACHE, true, LightspeedInterop.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError exception) {
            DralerixMod.LOGGER.debug("[Dralerix] Lightspeed cache flags not found", exception);
            return;
        }
        // Holds only the flags actually written, so the log shows which ones this Lightspeed
        // version has.
        List<String> switchedOff = new ArrayList<>();
        for (String flag : OVERLAPPING_FLAGS) {
            try {
                // The target is null because the flags are static. getField sees public fields
                // only. A missing, final or non-boolean field throws and is logged, and the
                // remaining flags are still tried.
                cache.getField(flag).setBoolean(null, false);
                switchedOff.add(flag);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                DralerixMod.LOGGER.debug("[Dralerix] Lightspeed flag {} not switched off", flag, exception);
            }
        }
        DralerixMod.LOGGER.info("[Dralerix] ModernFix interop: Lightspeed caches switched off: {}", switchedOff);
    }
}
