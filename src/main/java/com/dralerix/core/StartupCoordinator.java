/*
 * Coordinates one launch's startup optimizations. A lazy, once-only initialize loads the config,
 * checks two marker files under the game's cache directory to decide whether this run is
 * recovering from an unfinished launch, and builds the resource index cache. The query methods run
 * initialize when needed and combine config flags with the recovery state and the completed flag.
 * Timing hooks store the first construction and reload timestamps through compare-and-set.
 * startupCompleted runs once, from the title screen or the memory settings error screen: it
 * persists the cache, deletes the markers, may log a summary and releases network requests held by
 * StartupNetworkGuard.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.config.DralerixConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.loading.FMLPaths;

public final class StartupCoordinator {

    /**
     * startupScreenShown compares the reported class name with this one, and a match ends startup
     * the same way the title screen does.
     */
    private static final String MEMORY_SETTINGS_ERROR_SCREEN = "com.memorysettings.MemoryErrorScreen";

    /**
     * INITIALIZED guards initialize, COMPLETED guards startupCompleted, and RELOAD_RECORDED lets
     * only the first resource reload record a start time.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean COMPLETED = new AtomicBoolean();
    private static final AtomicBoolean RELOAD_RECORDED = new AtomicBoolean();

    /**
     * These four hold System.nanoTime values, with zero meaning not yet recorded, and
     * elapsedMillis turns a start and end pair into milliseconds.
     */
    private static final AtomicLong MINECRAFT_STARTED = new AtomicLong();
    private static final AtomicLong MINECRAFT_FINISHED = new AtomicLong();
    private static final AtomicLong RELOAD_STARTED = new AtomicLong();
    private static final AtomicLong RELOAD_FINISHED = new AtomicLong();
    /**
     * Unlike the fields above, this holds JVM uptime in milliseconds; it stays zero until
     * freezeStartupTimer or completedStartupTimeText sets it.
     */
    private static final AtomicLong STARTUP_FINISHED = new AtomicLong();

    /**
     * Readers see this fixed value until initialize replaces it with the config loaded from the
     * config directory.
     */
    private static volatile DralerixConfig config = new DralerixConfig(false, false, false, false,
            false, 0L);
    /**
     * Stays null when initialize returns early because of a disabled or recovery run, so
     * startupCompleted and logSummary check for null.
     */
    private static volatile ResourceIndexCache cache;
    /**
     * Both marker paths stay null until initialize resolves them, and every delete checks for null
     * first.
     */
    private static volatile Path startupLock;
    private static volatile Path warmupLock;
    /**
     * recoveryMode means startup.lock survived the last launch. aggressiveRecoveryMode means only
     * warmup.lock survived, so the last run reached startupCompleted but its cache persistence
     * never finished.
     */
    private static volatile boolean recoveryMode;
    private static volatile boolean aggressiveRecoveryMode;
    /**
     * Set true only when initialize reaches cache construction and the cache reports itself
     * usable, and most of the should* checks require it.
     */
    private static volatile boolean optimizationsActive;

    private StartupCoordinator() {
    }

    public static void initialize() {
        // The plain get is a fast path. The compareAndSet below lets only one thread run the body,
        // even if two threads pass this check together.
        if (INITIALIZED.get()) {
            return;
        }
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        var gameDirectory = FMLPaths.GAMEDIR.get();
        var cacheDirectory = gameDirectory.resolve("cache").resolve("dralerix");
        startupLock = cacheDirectory.resolve("startup.lock");
        warmupLock = cacheDirectory.resolve("warmup.lock");
        config = DralerixConfig.load(FMLPaths.CONFIGDIR.get());

        var systemDisabled = Boolean.getBoolean("dralerix.disable");
        // Example: a launch that crashed after writing startup.lock leaves the file behind, so
        // this run sets recoveryMode. If both files exist, only recoveryMode is set, because the
        // aggressive flag requires recoveryMode to be false.
        recoveryMode = Files.isRegularFile(startupLock);
        aggressiveRecoveryMode = !recoveryMode && Files.isRegularFile(warmupLock);

        // Either the dralerix.disable system property or the config's enabled flag stops
        // everything here. The recovery flags are already computed, but the markers are left
        // untouched.
        if (systemDisabled || !config.enabled()) {
            DralerixMod.LOGGER.info("[Dralerix] Startup optimizations are disabled");
            return;
        }

        // A recovery run deletes both markers and returns without writing new ones or building the
        // cache. optimizationsActive therefore stays false, and the next launch starts normally.
        if (recoveryMode) {
            DralerixMod.LOGGER.warn("[Dralerix] Previous startup did not complete; cache optimizations are disabled for this run");
            consumeRecoveryMarkers();
            return;
        }
        // The old warmup marker is removed here, and the condition below keeps this run from
        // writing a new one. The following launch is therefore not in aggressive recovery because
        // of this run.
        if (aggressiveRecoveryMode) {
            DralerixMod.LOGGER.warn("[Dralerix] Previous background warmup did not finish; aggressive optimizations are disabled for this run");
            try {
                Files.deleteIfExists(warmupLock);
            } catch (IOException ignored) {
            }
        }

        // startup.lock is rewritten each run with the current epoch milliseconds and deleted only
        // in startupCompleted, so if it survives, startup never finished.
        try {
            Files.createDirectories(cacheDirectory);
            Files.writeString(startupLock, Long.toString(System.currentTimeMillis()), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            if (config.aggressiveStartup() && !aggressiveRecoveryMode) {
                Files.writeString(warmupLock, Long.toString(System.currentTimeMillis()), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            }
        } catch (IOException exception) {
            // A failed marker write is only logged. Optimizations still go ahead, but a crash in
            // this run will not put the next launch into recovery.
            DralerixMod.LOGGER.warn("[Dralerix] Could not create startup recovery marker; continuing without it", exception);
        }

        // The cache is built only on this normal path, and whether optimizations are active
        // follows its isUsable result.
        cache = new ResourceIndexCache(config, cacheDirectory);
        optimizationsActive = cache.isUsable();
        // An inactive early agent only produces a warning and does not change optimizationsActive.
        if (config.earlyAgent() && !Boolean.getBoolean("dralerix.agent.active")) {
            DralerixMod.LOGGER.warn("[Dralerix] Embedded early bootstrap is inactive; early class caching is unavailable for this launch");
        }
        DralerixMod.LOGGER.info("[Dralerix] Adaptive startup optimizations are enabled");
    }

    /**
     * This variant runs initialize first, while optimizationsActive below returns the field as it
     * is, which is false before initialize.
     */
    public static boolean optimizationsEnabled() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return optimizationsActive;
    }

    public static boolean optimizationsActive() {
        return optimizationsActive;
    }

    public static ResourceIndexCache cache() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return cache;
    }

    public static boolean shouldShowLoadingTime() {
        initialize();
        // The loading-time display is suppressed whenever CompatibilityManager reports lightspeed
        // present, whatever the config says.
        return config.showLoadingTime() && !CompatibilityManager.lightspeedPresent();
    }

    public static boolean shouldUseDetailedReloadProfiling() {
        return false;
    }

    public static boolean shouldIsolateModdedReloadFailures() {
        initialize();
        // This also requires the isolate option. It is switched off only when connector
        // compatibility mode is on and Connector is present, so with that mode off, Connector's
        // presence does not matter.
        return optimizationsActive && config.isolateModdedResourceReloadFailures()
                && (!config.connectorCompatibilityMode() || !CompatibilityManager.connectorPresent());
    }

    public static DralerixConfig config() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return config;
    }

    public static boolean aggressiveOptimizationsEnabled() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        // This is false for a whole run after an unfinished warmup, even when aggressive startup
        // is configured.
        return optimizationsActive && config.aggressiveStartup() && !aggressiveRecoveryMode;
    }

    public static String loadingTimeText() {
        var finishedMillis = STARTUP_FINISHED.get();
        // Until the timer is frozen this shows live uptime, and afterwards the frozen value. For
        // example, 12,345 ms gives "Dralerix 12s".
        return "Dralerix " + formatDuration(finishedMillis == 0L ? uptimeMillis() : finishedMillis);
    }

    public static String completedStartupTimeText() {
        var finished = STARTUP_FINISHED.get();
        if (finished == 0L) {
            // Unlike loadingTimeText, this call freezes the timer itself. compareAndSet keeps any
            // value another thread stored first, and the reread returns whichever value won.
            // Freezing here skips the "Launch took" log line.
            STARTUP_FINISHED.compareAndSet(0L, uptimeMillis());
            finished = STARTUP_FINISHED.get();
        }
        return formatDuration(finished);
    }

    public static void minecraftConstructionStarted() {
        initialize();
        // Runs initialize so the coordinator is ready from construction onward, and only the first
        // call stores a timestamp.
        MINECRAFT_STARTED.compareAndSet(0L, System.nanoTime());
    }

    public static void minecraftConstructionFinished() {
        MINECRAFT_FINISHED.compareAndSet(0L, System.nanoTime());
    }

    public static void resourceReloadStarted() {
        // Only the first reload records a start. A finish is recorded only after a start exists,
        // and only the first time, so a second reload cannot overwrite the first reload's
        // duration.
        if (RELOAD_RECORDED.compareAndSet(false, true)) {
            RELOAD_STARTED.set(System.nanoTime());
        }
    }

    public static void resourceReloadFinished() {
        if (RELOAD_STARTED.get() != 0L) {
            RELOAD_FINISHED.compareAndSet(0L, System.nanoTime());
        }
    }

    public static void startupCompleted() {
        initialize();
        // The title screen and the memory error screen can both lead here, and this flag lets only
        // the first call do the work.
        if (!COMPLETED.compareAndSet(false, true)) {
            return;
        }
        var currentCache = cache;
        // The warmup marker is cleared only once the background cache work started here has
        // finished, so a launch that stops before then turns aggressive recovery on next time.
        if (currentCache != null) {
            // thenRun is skipped if the persistence future completes exceptionally, so the warmup
            // marker then survives into the next launch.
            currentCache.persistAsync().thenRun(StartupCoordinator::aggressiveWarmupCompleted);
        } else {
            aggressiveWarmupCompleted();
        }
        // The early agent's class cache is finished before the markers are deleted.
        finishEarlyAgentClassCache();
        try {
            if (startupLock != null) {
                Files.deleteIfExists(startupLock);
            }
            // The agent's directory comes from dralerix.agent.gameDir, falling back to Forge's
            // game directory. This delete shares a try block with the startup.lock delete, so an
            // IOException there skips it.
            var agentGameDirectory = Path.of(System.getProperty("dralerix.agent.gameDir",
                    FMLPaths.GAMEDIR.get().toString()));
            Files.deleteIfExists(agentGameDirectory.resolve("cache").resolve("dralerix")
                    .resolve("early").resolve("early-agent.lock"));
        } catch (IOException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not clear startup recovery marker", exception);
        }
        if (config.profiling()) {
            logSummary(currentCache);
        }
        // Network requests are released last. By then COMPLETED is already true, so
        // shouldDeferRemoteConfigDownloads turns false and new requests are no longer queued after
        // the queue is drained.
        VoxelShapeStartupCache.finishStartup();
        StartupNetworkGuard.releaseDeferredRequests();
    }

    /**
     * This is the persistence callback and also the direct path when no cache exists. A failed
     * delete is logged only at debug level.
     */
    public static void aggressiveWarmupCompleted() {
        try {
            if (warmupLock != null) {
                Files.deleteIfExists(warmupLock);
            }
        } catch (IOException exception) {
            DralerixMod.LOGGER.debug("[Dralerix] Could not clear warmup marker", exception);
        }
    }

    /**
     * Every reflective failure is ignored, including a missing agent class or an exception thrown
     * inside finishClassByteCache, which arrives wrapped in InvocationTargetException.
     */
    private static void finishEarlyAgentClassCache() {
        try {
            // The agent hooks are looked up through the bootstrap class loader.
            var hooks = Class.forName("com.dralerix.agent.RuntimeTransformationHooks", true, null);
            hooks.getMethod("finishClassByteCache").invoke(null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Both deletes share one try block, so if deleting startup.lock fails, warmup.lock is left in
     * place.
     */
    private static void consumeRecoveryMarkers() {
        try {
            if (startupLock != null) {
                Files.deleteIfExists(startupLock);
            }
            if (warmupLock != null) {
                Files.deleteIfExists(warmupLock);
            }
        } catch (IOException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not consume startup recovery marker", exception);
        }
    }

    public static void startupScreenShown(String screenClassName) {
        // Only the memory settings error screen counts as the end of startup here.
        if (isStartupCompletionScreen(screenClassName)) {
            // The timer is frozen before startupCompleted, so the summary's observed time is the
            // moment the screen appeared and excludes the completion work.
            freezeStartupTimer();
            startupCompleted();
        }
    }

    public static void titleScreenInitialized() {
        // Freezing first makes logSummary report the frozen time rather than live uptime.
        freezeStartupTimer();
        startupCompleted();
    }

    public static boolean startupIsComplete() {
        return COMPLETED.get();
    }

    public static boolean shouldDeferRemoteConfigDownloads() {
        initialize();
        // This requires optimizationsActive, unlike shouldGuardOptionalStartupNetwork below, which
        // checks only the property and the config flag. The guard can therefore be on during a
        // recovery run.
        return optimizationsActive
                && config.deferRemoteConfigDownloads()
                && !COMPLETED.get();
    }

    public static boolean shouldGuardOptionalStartupNetwork() {
        initialize();
        return optionalNetworkGuardEnabled(
                Boolean.getBoolean("dralerix.disable"),
                config.deferRemoteConfigDownloads(),
                COMPLETED.get());
    }

    /**
     * Reads no static state and takes every input as a parameter. Example: (false, true, false)
     * gives true, and flipping any one argument gives false.
     */
    static boolean optionalNetworkGuardEnabled(boolean systemDisabled, boolean configured,
                                               boolean startupComplete) {
        return !systemDisabled && configured && !startupComplete;
    }

    public static boolean shouldDeferYaclImagePreload() {
        initialize();
        // Preloading is deferred only until startup completes, while lazyYaclImagesEnabled below
        // stays true after completion.
        return optimizationsActive
                && config.deferYaclImagePreload()
                && !COMPLETED.get();
    }

    public static boolean lazyYaclImagesEnabled() {
        initialize();
        return optimizationsActive && config.deferYaclImagePreload();
    }

    private static void freezeStartupTimer() {
        // compareAndSet lets only the first freeze log "Launch took", so later screens neither
        // move the time nor log again.
        if (STARTUP_FINISHED.compareAndSet(0L, uptimeMillis())) {
            DralerixMod.LOGGER.info("[Dralerix] Launch took {}", formatDuration(STARTUP_FINISHED.get()));
        }
    }

    static boolean isStartupCompletionScreen(String screenClassName) {
        // Exact class-name match, and a null name gives false.
        return MEMORY_SETTINGS_ERROR_SCREEN.equals(screenClassName);
    }

    private static void logSummary(ResourceIndexCache currentCache) {
        // Construction and reload print -1 when their pair was never fully recorded, and an
        // all-zero Stats fills in when there is no cache. Integer division truncates, so 1,572,864
        // bytes shows as 1 MiB.
        var total = STARTUP_FINISHED.get() == 0L ? uptimeMillis() : STARTUP_FINISHED.get();
        var construction = elapsedMillis(MINECRAFT_STARTED.get(), MINECRAFT_FINISHED.get());
        var reload = elapsedMillis(RELOAD_STARTED.get(), RELOAD_FINISHED.get());
        var stats = currentCache == null ? new ResourceIndexCache.Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0) : currentCache.stats();
        DralerixMod.LOGGER.info(
                "[Dralerix] Startup summary: observed={} ms, minecraft={} ms, firstReload={} ms, existenceHits={}, existenceMisses={}, cachePacksLoaded={}, pathPacksLoaded={}, cachePacksPersisted={}, existenceEntries={}, cacheDisk={} KiB, contentHits={}, contentMisses={}, contentCaptures={}, contentServed={} KiB, contentMemory={} MiB, contentDisk={} MiB, routeHits={}, routeMisses={}, routeRepairs={}, routeLayouts={}, routeEntries={}, routeDisk={} KiB, pathIndexHits={}, pathIndexMisses={}, asyncPathScans={}, aggressive={}, modernFix={}, optimizationProfile={}, recovery={}, earlyAgent={}, agentCache={}, agentCacheReason={}, agentCacheRecordReason={}, runtimeAgent={}, runtimePatch={}, forgeLazy={}, classBytes={}, classArchive={}, classArchiveEntries={}, classArchiveBytes={}, classArchiveHits={}, classArchiveMisses={}, objectHolders={}, objectHolderIndexed={}, objectHolderGeneric={}, objectHolderCandidates={}, objectHolderTotal={}, mixinOpcodeCache={}, mixinTargetIndex={}, oculusPathPatch={}, mixinTargetConfigs={}, mixinTargetClasses={}, modulePackageIndex={}, modulePackages={}, modulePackageHits={}, modulePackageMisses={}, moduleClosure={}, moduleClosureSkips={}, moduleClosureFallbacks={}, moduleClosureGraphSize={}, lazyBlockStateCache={}, deferredBlockStateCaches={}, generatedBlockStateCaches={}, deferRemoteDownloads={}, deferredRemoteDownloads={}, forgeRegistryCache={}, registryCacheHits={}, registryCacheMisses={}, registryCacheEntries={}, shapeCacheHits={}, shapeCacheMisses={}, shapeCacheEntries={}, shapeCacheRejected={}, routeCache={}, packExistenceCache={}, existenceCache={}, existenceIndex={}, contentCache={}, parallelResourceLookup={}, parallelLookups={}, lightspeedInterop={}",
                total,
                construction,
                reload,
                stats.hits(),
                stats.misses(),
                stats.loadedPacks(),
                stats.pathPacksLoaded(),
                stats.persistedPacks(),
                stats.entries(),
                stats.diskBytes() / 1024L,
                stats.contentHits(),
                stats.contentMisses(),
                stats.contentCaptures(),
                stats.contentBytesServed() / 1024L,
                stats.retainedContentBytes() / 1024L / 1024L,
                stats.contentDiskBytes() / 1024L / 1024L,
                stats.routeHits(),
                stats.routeMisses(),
                stats.routeRepairs(),
                stats.routeLayouts(),
                stats.routeEntries(),
                stats.routeDiskBytes() / 1024L,
                stats.pathIndexHits(),
                stats.pathIndexMisses(),
                stats.asyncScans(),
                aggressiveOptimizationsEnabled(),
                CompatibilityManager.modernFixPresent(),
                CompatibilityManager.optimizationProfile(config),
                recoveryMode,
                Boolean.getBoolean("dralerix.agent.active"),
                System.getProperty("dralerix.agent.cache", "inactive"),
                System.getProperty("dralerix.agent.cache.reason", "none"),
                System.getProperty("dralerix.agent.cache.recordReason", "none"),
                Boolean.getBoolean("dralerix.runtimeAgent.active"),
                System.getProperty("dralerix.runtimeAgent.status", "inactive"),
                System.getProperty("dralerix.compat.forgeLazy", "inactive"),
                System.getProperty("dralerix.runtimePatch.classBytes", "inactive"),
                System.getProperty("dralerix.runtimePatch.classArchive", "inactive"),
                System.getProperty("dralerix.runtimePatch.classArchiveEntries", "0"),
                System.getProperty("dralerix.runtimePatch.classArchiveBytes", "0"),
                System.getProperty("dralerix.runtimePatch.classArchiveHits", "0"),
                System.getProperty("dralerix.runtimePatch.classArchiveMisses", "0"),
                System.getProperty("dralerix.runtimePatch.objectHolders", "inactive"),
                System.getProperty("dralerix.runtimePatch.objectHolderIndexed", "0"),
                System.getProperty("dralerix.runtimePatch.objectHolderGeneric", "0"),
                System.getProperty("dralerix.runtimePatch.objectHolderCandidates", "0"),
                System.getProperty("dralerix.runtimePatch.objectHolderTotal", "0"),
                System.getProperty("dralerix.runtimePatch.mixinOpcode", "inactive"),
                System.getProperty("dralerix.runtimePatch.mixinTargets", "inactive"),
                System.getProperty("dralerix.runtimePatch.oculusPath", "inactive"),
                System.getProperty("dralerix.runtimePatch.mixinTargetConfigs", "0"),
                System.getProperty("dralerix.runtimePatch.mixinTargetClasses", "0"),
                System.getProperty("dralerix.runtimePatch.modulePackageIndex", "inactive"),
                System.getProperty("dralerix.runtimePatch.modulePackages", "inactive"),
                System.getProperty("dralerix.runtimePatch.modulePackageHits", "0"),
                System.getProperty("dralerix.runtimePatch.modulePackageMisses", "0"),
                System.getProperty("dralerix.runtimePatch.moduleClosure", "inactive"),
                System.getProperty("dralerix.runtimePatch.moduleClosureSkips", "0"),
                System.getProperty("dralerix.runtimePatch.moduleClosureFallbacks", "0"),
                System.getProperty("dralerix.runtimePatch.moduleClosureGraphSize", "0"),
                LazyBlockStateCache.enabled(),
                LazyBlockStateCache.deferredCaches(),
                LazyBlockStateCache.generatedCaches(),
                config.deferRemoteConfigDownloads(),
                StartupNetworkGuard.deferredRequests(),
                ForgeRegistryExistenceCache.enabled(),
                ForgeRegistryExistenceCache.hits(),
                ForgeRegistryExistenceCache.misses(),
                ForgeRegistryExistenceCache.entries(),
                VoxelShapeStartupCache.hits(),
                VoxelShapeStartupCache.misses(),
                VoxelShapeStartupCache.entries(),
                VoxelShapeStartupCache.rejected(),
                currentCache != null && currentCache.routeCacheEnabled(),
                currentCache != null && currentCache.packExistenceCacheEnabled(),
                currentCache != null && currentCache.existenceCacheEnabled(),
                System.getProperty("dralerix.resourceExistenceIndex", "inactive"),
                currentCache != null && currentCache.contentCacheEnabled(),
                ResourceLookupOptimizer.enabled(),
                ResourceLookupOptimizer.parallelLookups(),
                CompatibilityManager.lightspeedModernFixInteropEnabled(config)
        );
    }

    private static long elapsedMillis(long start, long end) {
        // Example: a start of 1,000,000,000 ns and an end of 3,500,000,000 ns give 2500 ms. The
        // result is -1 if either value is unset or the end comes before the start.
        return start == 0L || end == 0L || end < start ? -1L : (end - start) / 1_000_000L;
    }

    private static String formatDuration(long elapsedMillis) {
        // Truncates to whole seconds and clamps negatives to zero, so 59,999 ms prints "59s".
        return (Math.max(0L, elapsedMillis) / 1000L) + "s";
    }

    static long uptimeMillis() {
        // JVM uptime counts from process start, so the reported launch time includes everything
        // before mod loading.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }
}
