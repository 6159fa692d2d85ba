/*
 * Caches the results of resource lookups over path-based packs so that repeated filesystem work
 * can be skipped. It covers four layers: per-pack existence answers, directory listings
 * (namespaces and resource paths), the bytes of small text-like files, and per-layout route
 * winners, plus separate existence maps for the built-in client and server packs. Each pack gets a
 * RuntimePack on first use, and that pack's persisted layers load in the background on the loader
 * pool. Until a layer's load future finishes, lookups for that layer report a miss rather than
 * block. Values recorded during the session go into override maps over the persisted data and mark
 * the pack dirty. persistAsync runs on the single writer thread, waits for pending scans,
 * snapshots every layer and writes back the dirty ones.
 */
package com.dralerix.cache;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;
import com.dralerix.core.CompatibilityManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.resource.PathPackResources;

public final class ResourceIndexCache {

    /**
     * findRoute returns this when the route cache is off or has no entry for the key; using
     * Integer.MIN_VALUE keeps it distinct from MISSING_ROUTE.
     */
    public static final int UNKNOWN_ROUTE = Integer.MIN_VALUE;
    public static final int MISSING_ROUTE = -1;

    private final DralerixConfig config;
    /**
     * The four effective flags are fixed once in the constructor, so later changes to the config
     * do not switch a layer on or off; isUsable, by contrast, reads the config on every call.
     */
    private final boolean effectiveExistenceCache;
    private final boolean effectiveContentCache;
    private final boolean effectiveRouteCache;
    private final boolean effectivePathIndex;
    private final ResourceIndexShardStore store;
    private final Path contentFile;
    private final Path routeFile;
    /**
     * Started once by the constructor and shared by every pack; each RuntimePack's content and
     * path loads chain off these futures, and routeTable joins persistedRoutes on first use of a
     * layout.
     */
    private final CompletableFuture<Map<String, ResourceContentStore.PackContent>> persistedContents;
    private final CompletableFuture<Map<String, Map<String, Integer>>> persistedRoutes;
    private final CompletableFuture<Map<String, ResourcePathStore.PersistedPaths>> persistedPaths;

    /**
     * Holds an empty Optional for a pack that could not be fingerprinted, so that failure is also
     * cached; bindModFile removes the entry so the next lookup rebuilds it with the new binding.
     */
    private final ConcurrentHashMap<PathPackResources, Optional<RuntimePack>> runtimePacks =
            new ConcurrentHashMap<>();
    /**
     * Filled by bindModFile; createRuntimePack takes the cache id and fingerprint from here in
     * preference to fingerprinting the pack itself.
     */
    private final ConcurrentHashMap<PathPackResources, PackBinding> bindings =
            new ConcurrentHashMap<>();

    /**
     * Layout string to a map of "TYPE|location" keys to winner values; each layout's table is
     * seeded lazily from persistedRoutes.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> routeTables =
            new ConcurrentHashMap<>();
    /**
     * Keyed by location.toString() without a type prefix, because the client and server answers
     * live in separate maps chosen by vanilla(type).
     */
    private final ConcurrentHashMap<String, Boolean> vanillaClient = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> vanillaServer = new ConcurrentHashMap<>();
    /**
     * Futures of scanAsync calls still running; each removes itself on completion, so persistAsync
     * waits only for scans in flight when it starts.
     */
    private final Set<CompletableFuture<Void>> pendingPathScans = ConcurrentHashMap.newKeySet();
    /**
     * Dirty flags for the shared layers; per-pack existence and path dirtiness live on each
     * RuntimePack instead.
     */
    private final AtomicBoolean vanillaClientDirty = new AtomicBoolean();
    private final AtomicBoolean vanillaServerDirty = new AtomicBoolean();
    private final AtomicBoolean contentDirty = new AtomicBoolean();
    private final AtomicBoolean routesDirty = new AtomicBoolean();

    private final PackFingerprint vanillaClientFingerprint;
    private final PackFingerprint vanillaServerFingerprint;

    /**
     * Counters only ever incremented and read back by stats(); none of them affects caching
     * decisions.
     */
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong loadedPacks = new AtomicLong();
    private final AtomicLong pathPacksLoaded = new AtomicLong();
    private final AtomicLong persistedPacks = new AtomicLong();
    private final AtomicLong contentHits = new AtomicLong();
    private final AtomicLong contentMisses = new AtomicLong();
    private final AtomicLong contentCaptures = new AtomicLong();
    private final AtomicLong contentBytesServed = new AtomicLong();
    private final AtomicLong retainedContentBytes = new AtomicLong();
    private final AtomicLong routeHits = new AtomicLong();
    private final AtomicLong routeMisses = new AtomicLong();
    private final AtomicLong routeRepairs = new AtomicLong();
    private final AtomicLong routeLayouts = new AtomicLong();
    private final AtomicLong pathIndexHits = new AtomicLong();
    private final AtomicLong pathIndexMisses = new AtomicLong();
    private final AtomicLong asyncScans = new AtomicLong();
    /**
     * Pool size is a quarter of the available processors clamped to 1..4: for example 2 cores
     * gives 1 thread, 8 gives 2, and 32 gives 4. The threads are daemons, so a pending load never
     * keeps the JVM alive.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4)),
            runnable -> {
                Thread thread = new Thread(runnable, "dralerix-cache-loader");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    /**
     * A single thread, so persistAsync writes run one at a time in submission order and never
     * overlap on the same files.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dralerix-cache-writer");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    public ResourceIndexCache(DralerixConfig config, Path cacheDirectory) {
        this.config = config;
        // The store is created first because the existence budget check below needs its current
        // size on disk.
        this.store = new ResourceIndexShardStore(
                cacheDirectory,
                mcVersion(),
                forgeVersion(),
                config.cacheResourceExistence());
        boolean optiFine = CompatibilityManager.optiFinePresent();
        long existenceDiskBytes = store.existenceDiskBytes();
        // For example, 300 MiB already on disk against a 256 MiB limit switches the existence
        // layer off for this run and logs the skip below.
        boolean existenceCacheWithinBudget =
                existenceDiskBytes <= config.maxExistenceCacheBytes();
        // Every layer requires isUsable and is switched off when Lightspeed or OptiFine is
        // present; only the existence layer also depends on the disk budget.
        this.effectiveExistenceCache = isUsable()
                && config.cacheResourceExistence()
                && existenceCacheWithinBudget
                && !CompatibilityManager.lightspeedPresent()
                && !optiFine;
        if (isUsable()
                && config.cacheResourceExistence()
                && !existenceCacheWithinBudget) {
            // Sizes are shown in whole MiB by integer division, so 1.5 MiB is logged as 1.
            DralerixMod.LOGGER.info(
                    "[Dralerix] Skipping {} MiB resource existence cache; configured limit is {} MiB",
                    existenceDiskBytes / 1024L / 1024L,
                    config.maxExistenceCacheBytes() / 1024L / 1024L);
        }
        this.effectiveContentCache = isUsable()
                && config.cacheResourceContent()
                && !CompatibilityManager.lightspeedPresent()
                && !optiFine;
        this.effectiveRouteCache = isUsable()
                && config.cacheResourceRoutes()
                && !CompatibilityManager.lightspeedPresent()
                && !optiFine;
        // The path index has no config switch of its own here; it depends on isUsable and the
        // compatibility checks alone.
        this.effectivePathIndex = isUsable()
                && !CompatibilityManager.resourcePathCompatibilityRiskPresent()
                && !CompatibilityManager.lightspeedPresent()
                && !optiFine;
        this.contentFile = cacheDirectory.resolve("resource-content-v3.bin");
        this.routeFile = cacheDirectory.resolve("resource-routes-v1.bin");
        // With persistence off each future completes at once with an empty map. The path map is a
        // mutable ConcurrentHashMap because loadPaths removes entries from it; the other two can
        // be immutable.
        this.persistedPaths = config.persistentCache() && effectivePathIndex
                ? CompletableFuture.supplyAsync(store::loadAllPaths, loader)
                : CompletableFuture.completedFuture(new ConcurrentHashMap<>());
        this.persistedContents = config.persistentCache() && effectiveContentCache
                ? CompletableFuture.supplyAsync(this::loadContents, loader)
                : CompletableFuture.completedFuture(Map.of());
        this.persistedRoutes = config.persistentCache() && effectiveRouteCache
                ? CompletableFuture.supplyAsync(this::loadRoutes, loader)
                : CompletableFuture.completedFuture(Map.of());
        // Vanilla fingerprints are built from the id and the game version alone, with both numeric
        // arguments zero.
        this.vanillaClientFingerprint = new PackFingerprint(
                "minecraft-client", mcVersion(), 0L, 0L);
        this.vanillaServerFingerprint = new PackFingerprint(
                "minecraft-server", mcVersion(), 0L, 0L);
        // Unlike the per-pack layers, vanilla existence maps load synchronously in the
        // constructor.
        loadVanilla("minecraft-client", vanillaClientFingerprint, vanillaClient);
        loadVanilla("minecraft-server", vanillaServerFingerprint, vanillaServer);
    }

    public boolean isUsable() {
        return config.enabled() && config.memoryCache();
    }

    public boolean existenceCacheEnabled() {
        return effectiveExistenceCache;
    }

    public boolean packExistenceCacheEnabled() {
        return existenceCacheEnabled();
    }

    public boolean routeCacheEnabled() {
        return effectiveRouteCache;
    }

    public boolean contentCacheEnabled() {
        return effectiveContentCache;
    }

    public boolean pathIndexEnabled() {
        return effectivePathIndex;
    }

    /**
     * Builds a cache id from the module name, version, file base name and the hex hash of the
     * fingerprint's source. For example, module "examplemod", version "1.2.0", file
     * "examplemod-1.2.0.jar" and hash "3f2a9c1" give "examplemod1.2.0-examplemod-1.2.0-3f2a9c1";
     * module and version are joined without a separator.
     */
    public void bindModFile(PathPackResources pack, IModFile modFile) {
        Optional<PackFingerprint> fingerprint = PackFingerprint.create(
                pack.m_5542_(), modFile.getFilePath());
        // Without a fingerprint no binding is stored, and createRuntimePack later tries its own
        // fingerprint from the pack.
        if (fingerprint.isEmpty()) {
            return;
        }
        String module = modFile.getModFileInfo().moduleName();
        String version = modFile.getModFileInfo().versionString();
        String baseName = fileBaseName(modFile.getFilePath());
        String pathHash = Integer.toUnsignedString(fingerprint.get().source().hashCode(), 16);
        bindings.put(pack, new PackBinding(
                sanitize(module + version + "-" + baseName + "-" + pathHash),
                fingerprint.get()));
        // Dropping any existing runtime state forces the next lookup to rebuild it with this
        // binding's id and fingerprint.
        runtimePacks.remove(pack);
    }

    /**
     * Calling runtimePack creates the RuntimePack and starts its background loads early. Routes
     * are left out of the condition because they are kept per layout, not per pack.
     */
    public void startCachePreload(PathPackResources pack) {
        if ((packExistenceCacheEnabled() || contentCacheEnabled() || pathIndexEnabled())
                && config.persistentCache()) {
            runtimePack(pack);
        }
    }

    /**
     * Returns null when the pack cannot be fingerprinted. The view holds the RuntimePack directly,
     * so its calls skip the runtimePacks lookup.
     */
    public PackView packView(PathPackResources pack) {
        RuntimePack runtime = runtimePack(pack);
        return runtime == null ? null : new PackView(this, runtime);
    }

    /**
     * Namespaces and resource paths share one per-pack map through key prefixes; for example,
     * CLIENT_RESOURCES with namespace "minecraft" uses "P|CLIENT_RESOURCES|minecraft", and
     * namespaces use "N|CLIENT_RESOURCES".
     */
    public Optional<Set<String>> findNamespaces(PathPackResources pack, PackType type) {
        return findPathGroup(pack, "N|" + type.name()).map(Set::copyOf);
    }

    /**
     * Sorting first makes equal sets with different iteration orders compare equal in
     * recordPathGroup, so they do not mark the pack dirty.
     */
    public void recordNamespaces(PathPackResources pack, PackType type, Set<String> namespaces) {
        recordPathGroup(pack, "N|" + type.name(),
                namespaces.stream().sorted().toList());
    }

    public Optional<List<String>> findResourcePaths(
            PathPackResources pack, PackType type, String namespace) {
        return findPathGroup(pack, "P|" + type.name() + "|" + namespace);
    }

    public void recordResourcePaths(
            PathPackResources pack, PackType type, String namespace, List<String> paths) {
        // Stored as an unmodifiable copy in the caller's order, so later changes to the caller's
        // list do not reach the cache.
        recordPathGroup(pack, "P|" + type.name() + "|" + namespace, List.copyOf(paths));
    }

    /**
     * When the path index is off the scan is not run at all. The future leaves pendingPathScans
     * whether it succeeds or fails.
     */
    public void scanAsync(Runnable scan) {
        if (!pathIndexEnabled()) {
            return;
        }
        asyncScans.incrementAndGet();
        CompletableFuture<Void> future = CompletableFuture.runAsync(scan, loader);
        pendingPathScans.add(future);
        future.whenComplete((ignored, throwable) -> pendingPathScans.remove(future));
    }

    /**
     * Key is "TYPE|location", for example "CLIENT_RESOURCES|minecraft:textures/a.png"; content
     * uses the same format but in a separate map, so the two cannot clash.
     */
    public Optional<Boolean> findCachedExistence(
            PathPackResources pack, PackType type, ResourceLocation location) {
        return find(pack, type.name() + "|" + location);
    }

    public void recordExistence(
            PathPackResources pack, PackType type, ResourceLocation location, boolean exists) {
        record(pack, type.name() + "|" + location, exists);
    }

    /**
     * The key depends on array order: {"pack.mcmeta"} gives "ROOT|[pack.mcmeta]", while reordering
     * a multi-element array gives a different entry.
     */
    public Optional<Boolean> findCachedRootExistence(PathPackResources pack, String[] paths) {
        return find(pack, "ROOT|" + Arrays.toString(paths));
    }

    public void recordRootExistence(PathPackResources pack, String[] paths, boolean exists) {
        record(pack, "ROOT|" + Arrays.toString(paths), exists);
    }

    /**
     * Serves only bytes already captured and counts no miss; wrapContent does the miss counting
     * and capturing.
     */
    public Optional<IoSupplier<InputStream>> findCachedContent(
            PathPackResources pack, PackType type, ResourceLocation location) {
        if (!contentCacheEnabled() || !cacheable(location)) {
            return Optional.empty();
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return Optional.empty();
        }
        ContentSlot slot = runtime.contents.get(contentKey(type, location));
        // If the persisted contents have finished loading, wait once for the load to be marked and
        // retry. If they are still loading, report empty instead of blocking.
        if (slot == null && runtime.contentLoad.isDone()) {
            awaitContentLoaded(runtime);
            slot = runtime.contents.get(contentKey(type, location));
        }
        byte[] bytes = slot == null ? null : slot.bytes;
        if (bytes == null) {
            return Optional.empty();
        }
        contentHits.incrementAndGet();
        // Each open of the returned supplier adds the array length to contentBytesServed.
        return Optional.of(new CachedContentSupplier(bytes, contentBytesServed));
    }

    public IoSupplier<InputStream> wrapContent(
            PathPackResources pack,
            PackType type,
            ResourceLocation location,
            IoSupplier<InputStream> original) {
        // The original is returned unchanged when the cache is off, when there is nothing to wrap,
        // when it is already a cached supplier (so it is never wrapped twice), or when the file
        // type is not cacheable.
        if (!contentCacheEnabled()
                || original == null
                || original instanceof CachedContentSupplier
                || !cacheable(location)) {
            return original;
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return original;
        }
        return wrapContent(runtime, type, location, original);
    }

    private IoSupplier<InputStream> wrapContent(
            RuntimePack runtime,
            PackType type,
            ResourceLocation location,
            IoSupplier<InputStream> original) {
        // The checks are repeated because PackView calls this overload directly without going
        // through the public one.
        if (!contentCacheEnabled()
                || original == null
                || original instanceof CachedContentSupplier
                || !cacheable(location)) {
            return original;
        }
        // While persisted contents are still loading, pass through untouched: loadContent puts
        // fresh slots into the same map, and those would replace any slot captured now.
        if (!runtime.contentLoad.isDone()) {
            return original;
        }
        awaitContentLoaded(runtime);
        // computeIfAbsent hands every concurrent wrapper of the same key the same slot, so the
        // lock below lets only one of them read the original.
        ContentSlot slot = runtime.contents.computeIfAbsent(
                contentKey(type, location),
                ignored -> new ContentSlot());
        byte[] cached = slot.bytes;
        if (cached != null) {
            contentHits.incrementAndGet();
            return new CachedContentSupplier(cached, contentBytesServed);
        }
        // The flag makes each key count as a miss once, however many times it is wrapped before
        // capture.
        if (slot.missCounted.compareAndSet(false, true)) {
            contentMisses.incrementAndGet();
        }
        // Reads the original once and keeps the bytes if they fit the size budgets.
        return () -> {
            // Double-checked under the slot's lock; the volatile field makes the unlocked read see
            // a fully written array.
            byte[] bytes = slot.bytes;
            if (bytes == null) {
                synchronized (slot) {
                    bytes = slot.bytes;
                    if (bytes == null) {
                        // The original is read when the supplier is opened, not when it is
                        // wrapped. An IOException propagates and leaves the slot empty, so the
                        // next open tries again.
                        try (InputStream input = original.m_247737_()) {
                            bytes = input.readAllBytes();
                        }
                        // Bytes that are too large, or that would exceed the total budget, are
                        // still returned but not kept, so each later open reads the original
                        // again. For example, with a 65536-byte per-file limit a 100000-byte file
                        // is never retained.
                        if (bytes.length <= config.maxCachedResourceBytes()
                                && reserveContent(bytes.length)) {
                            slot.bytes = bytes;
                            contentDirty.set(true);
                            contentCaptures.incrementAndGet();
                        }
                    }
                }
            }
            // A fresh stream over the same array on every call, so callers never share read
            // positions.
            return new ByteArrayInputStream(bytes);
        };
    }

    public int findRoute(String layout, PackType type, ResourceLocation location) {
        if (!routeCacheEnabled()) {
            return UNKNOWN_ROUTE;
        }
        // The first lookup for a layout may block in routeTable while persisted routes finish
        // loading.
        Integer winner = routeTable(layout).get(contentKey(type, location));
        if (winner == null) {
            routeMisses.incrementAndGet();
            return UNKNOWN_ROUTE;
        }
        routeHits.incrementAndGet();
        return winner;
    }

    public void recordRoute(
            String layout, PackType type, ResourceLocation location, int winner) {
        if (!routeCacheEnabled()) {
            return;
        }
        String key = contentKey(type, location);
        // The flag is set only when the stored value actually changes, so recording the same
        // winner again causes no write.
        Integer previous = routeTable(layout).put(key, winner);
        if (!Objects.equals(previous, winner)) {
            routesDirty.set(true);
        }
    }

    public void invalidateRoute(String layout, PackType type, ResourceLocation location) {
        if (!routeCacheEnabled()) {
            return;
        }
        // A repair is counted only when an entry was really removed.
        if (routeTable(layout).remove(contentKey(type, location)) != null) {
            routeRepairs.incrementAndGet();
            routesDirty.set(true);
        }
    }

    public void recordRouteLayouts(int count) {
        // Zero and negative counts are ignored.
        if (count > 0) {
            routeLayouts.addAndGet(count);
        }
    }

    /**
     * Returns null rather than an Optional when the layer is off or the location is unknown; hits
     * and misses share the counters used for pack lookups.
     */
    public Boolean findVanillaExistence(PackType type, ResourceLocation location) {
        if (!existenceCacheEnabled()) {
            return null;
        }
        Boolean result = vanilla(type).get(location.toString());
        if (result == null) {
            misses.incrementAndGet();
        } else {
            hits.incrementAndGet();
        }
        return result;
    }

    public void recordVanillaExistence(PackType type, ResourceLocation location, boolean exists) {
        if (!existenceCacheEnabled()) {
            return;
        }
        Map<String, Boolean> target = vanilla(type);
        Boolean previous = target.put(location.toString(), exists);
        if (!Objects.equals(previous, exists)) {
            vanillaDirty(type).set(true);
        }
    }

    /**
     * Completes at once when persistence is off or every layer is disabled. Otherwise all the work
     * runs on the writer thread.
     */
    public CompletableFuture<Void> persistAsync() {
        if ((!existenceCacheEnabled()
                && !contentCacheEnabled()
                && !routeCacheEnabled()
                && !pathIndexEnabled())
                || !config.persistentCache()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            // Only scans pending at this moment are awaited; exceptionally swallows scan failures
            // so one failed scan does not abort the write.
            CompletableFuture<?>[] scans = pendingPathScans.toArray(new CompletableFuture[0]);
            if (scans.length > 0) {
                CompletableFuture.allOf(scans).exceptionally(failure -> null).join();
            }
            // snapshots() waits for every pack's loads, so each written layer holds the persisted
            // data merged with this session's overrides.
            Map<String, Snapshot> snapshots = snapshots();
            Map<String, Map<String, Integer>> routeSnapshots = routeSnapshots();
            // Contents and routes each go to one shared file written whole; existences and paths
            // below are written per cache id, and only for dirty packs.
            if (contentCacheEnabled() && contentDirty.get()) {
                persistContents(snapshots);
            }
            if (routeCacheEnabled() && routesDirty.get()) {
                persistRoutes(routeSnapshots);
            }
            if (pathIndexEnabled()) {
                snapshots.forEach((id, snapshot) -> {
                    if (snapshot.pathsDirty()) {
                        persistPaths(id, snapshot.fingerprint(), snapshot.paths());
                    }
                });
            }
            if (existenceCacheEnabled()) {
                if (packExistenceCacheEnabled()) {
                    snapshots.forEach((id, snapshot) -> {
                        if (snapshot.existenceDirty()) {
                            persist(id, snapshot.fingerprint(), snapshot.existences());
                        }
                    });
                }
                // The vanilla maps are copied so each write sees a stable view while lookups keep
                // recording.
                if (vanillaClientDirty.get()) {
                    persist("minecraft-client", vanillaClientFingerprint, Map.copyOf(vanillaClient));
                }
                if (vanillaServerDirty.get()) {
                    persist("minecraft-server", vanillaServerFingerprint, Map.copyOf(vanillaServer));
                }
            }
        }, writer);
    }

    public Stats stats() {
        // Entries are the two vanilla map sizes plus each pack's distinct existence keys; packs
        // without runtime state contribute nothing.
        long entries = vanillaClient.size() + vanillaServer.size();
        for (Optional<RuntimePack> optional : runtimePacks.values()) {
            if (optional.isPresent()) {
                entries += existenceEntryCount(optional.get());
            }
        }
        long routeEntries = routeTables.values().stream().mapToLong(Map::size).sum();
        return new Stats(
                hits.get(),
                misses.get(),
                loadedPacks.get(),
                pathPacksLoaded.get(),
                persistedPacks.get(),
                entries,
                store.diskBytes(),
                contentHits.get(),
                contentMisses.get(),
                contentCaptures.get(),
                contentBytesServed.get(),
                retainedContentBytes.get(),
                fileSize(contentFile),
                routeHits.get(),
                routeMisses.get(),
                routeRepairs.get(),
                routeLayouts.get(),
                routeEntries,
                fileSize(routeFile),
                pathIndexHits.get(),
                pathIndexMisses.get(),
                asyncScans.get());
    }

    private Optional<List<String>> findPathGroup(PathPackResources pack, String key) {
        if (!pathIndexEnabled()) {
            return Optional.empty();
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return Optional.empty();
        }
        return findPathGroup(runtime, key);
    }

    /**
     * Same pattern as find: wait for the load and retry only once it has finished, otherwise count
     * a miss without blocking.
     */
    private Optional<List<String>> findPathGroup(RuntimePack runtime, String key) {
        List<String> values = findPathValue(runtime, key);
        if (values == null && runtime.pathsLoad.isDone()) {
            awaitPathsLoaded(runtime);
            values = findPathValue(runtime, key);
        }
        if (values == null) {
            pathIndexMisses.incrementAndGet();
        } else {
            pathIndexHits.incrementAndGet();
        }
        return Optional.ofNullable(values);
    }

    private void recordPathGroup(PathPackResources pack, String key, List<String> values) {
        if (!pathIndexEnabled()) {
            return;
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return;
        }
        recordPathGroup(runtime, key, values);
    }

    /**
     * Compares against the current effective value, the override if present and otherwise the
     * persisted one. For example, recording ["a","b"] when persisted already holds ["a","b"]
     * writes nothing and leaves the dirty flag alone.
     */
    private void recordPathGroup(RuntimePack runtime, String key, List<String> values) {
        List<String> persisted = runtime.persistedPaths.get(key);
        ConcurrentHashMap<String, List<String>> overrides = runtime.pathOverrides;
        List<String> previous = overrides == null ? persisted : overrides.getOrDefault(key, persisted);
        if (Objects.equals(previous, values)) {
            return;
        }
        // The override map is created on first use, so packs that never change keep it null.
        pathOverrides(runtime).put(key, values);
        runtime.pathsDirty.set(true);
    }

    private Optional<Boolean> find(PathPackResources pack, String key) {
        if (!packExistenceCacheEnabled()) {
            return Optional.empty();
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return Optional.empty();
        }
        return find(runtime, key);
    }

    /**
     * A null result while the persisted existences are still loading counts as a miss; the caller
     * then falls back to its own lookup.
     */
    private Optional<Boolean> find(RuntimePack runtime, String key) {
        Boolean result = findExistenceValue(runtime, key);
        if (result == null && runtime.existencesLoad.isDone()) {
            awaitExistencesLoaded(runtime);
            result = findExistenceValue(runtime, key);
        }
        if (result == null) {
            misses.incrementAndGet();
            return Optional.empty();
        }
        hits.incrementAndGet();
        return Optional.of(result);
    }

    private void record(PathPackResources pack, String key, boolean exists) {
        if (!packExistenceCacheEnabled()) {
            return;
        }
        RuntimePack runtime = runtimePack(pack);
        if (runtime == null) {
            return;
        }
        record(runtime, key, exists);
    }

    /**
     * Same rule as recordPathGroup: an override is stored, and the pack marked dirty, only when
     * the answer differs from the effective one.
     */
    private void record(RuntimePack runtime, String key, boolean exists) {
        Boolean persisted = runtime.persistedExistences.get(key);
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        Boolean previous = overrides == null
                ? persisted
                : overrides.getOrDefault(key, persisted);
        if (Objects.equals(previous, exists)) {
            return;
        }
        existenceOverrides(runtime).put(key, exists);
        runtime.existenceDirty.set(true);
    }

    /**
     * computeIfAbsent keeps one RuntimePack per pack, so its loads start at most once until
     * bindModFile removes the entry.
     */
    private RuntimePack runtimePack(PathPackResources pack) {
        return runtimePacks.computeIfAbsent(pack, this::createRuntimePack).orElse(null);
    }

    private Optional<RuntimePack> createRuntimePack(PathPackResources pack) {
        PackBinding binding = bindings.get(pack);
        // Without a binding, the fingerprint comes from the pack's m_5542_ value and getSource,
        // and the id is that value sanitized plus "-" and the source hash in hex.
        Optional<PackFingerprint> fingerprint = binding == null
                ? PackFingerprint.create(pack.m_5542_(), pack.getSource())
                : Optional.of(binding.fingerprint());
        if (fingerprint.isEmpty()) {
            return Optional.empty();
        }
        String id = binding == null
                ? sanitize(pack.m_5542_() + "-"
                + Integer.toUnsignedString(fingerprint.get().source().hashCode(), 16))
                : binding.cacheId();
        RuntimePack runtime = new RuntimePack(id, fingerprint.get());
        // Without persistence the load futures keep their completed defaults, so lookups never
        // wait and use only session overrides.
        if (config.persistentCache()) {
            // Paths and contents chain off the shared whole-file futures; existences are loaded
            // per pack on the loader pool.
            runtime.pathsLoad = pathIndexEnabled()
                    ? persistedPaths.thenAccept(paths -> loadPaths(runtime, paths))
                    : CompletableFuture.completedFuture(null);
            runtime.existencesLoad = packExistenceCacheEnabled()
                    ? CompletableFuture.runAsync(() -> loadExistences(runtime), loader)
                    : CompletableFuture.completedFuture(null);
            runtime.contentLoad = contentCacheEnabled()
                    ? persistedContents.thenAccept(contents -> loadContent(runtime, contents))
                    : CompletableFuture.completedFuture(null);
        }
        return Optional.of(runtime);
    }

    private void loadExistences(RuntimePack runtime) {
        // On a present result the persisted map is installed, overrides equal to it are dropped,
        // and the pack is counted as loaded; a ResourceExistenceIndex result also sets a system
        // property to "compact".
        store.loadExistences(runtime.cacheId, runtime.fingerprint).ifPresent(existences -> {
            if (existences instanceof ResourceExistenceIndex) {
                System.setProperty(
                        "dralerix.resourceExistenceIndex",
                        "compact");
            }
            runtime.persistedExistences = existences;
            reconcileExistenceOverrides(runtime);
            loadedPacks.incrementAndGet();
        });
    }

    private void loadPaths(
            RuntimePack runtime,
            Map<String, ResourcePathStore.PersistedPaths> paths) {
        // The entry is removed from the shared map, so only the first RuntimePack with this cache
        // id picks it up. A fingerprint mismatch discards it, and the pack starts from an empty
        // path index.
        ResourcePathStore.PersistedPaths persisted = paths.remove(runtime.cacheId);
        if (persisted == null || !persisted.fingerprint().equals(runtime.fingerprint)) {
            return;
        }
        runtime.persistedPaths = persisted.groups();
        reconcilePathOverrides(runtime);
        pathPacksLoaded.incrementAndGet();
    }

    private void loadContent(
            RuntimePack runtime,
            Map<String, ResourceContentStore.PackContent> contents) {
        // Persisted contents are keyed by the fingerprint's key() and must match the fingerprint
        // exactly before use.
        ResourceContentStore.PackContent persisted = contents.get(runtime.fingerprint.key());
        if (persisted == null || !persisted.fingerprint().equals(runtime.fingerprint)) {
            return;
        }
        long bytes = persisted.entries().values().stream().mapToLong(value -> value.length).sum();
        // The whole pack is reserved at once and loaded all or nothing; for example, 3 MiB of
        // content with 2 MiB of budget left loads none of it.
        if (reserveContent(bytes)) {
            persisted.entries().forEach((key, value) -> runtime.contents.put(key, new ContentSlot(value)));
        }
    }

    private void loadVanilla(
            String id, PackFingerprint fingerprint, Map<String, Boolean> target) {
        // Returns without loading when persistence is off or the existence layer is disabled.
        if (!config.persistentCache() || !packExistenceCacheEnabled()) {
            return;
        }
        store.loadExistences(id, fingerprint).ifPresent(existences -> {
            target.putAll(existences);
            loadedPacks.incrementAndGet();
        });
    }

    private void awaitExistencesLoaded(RuntimePack runtime) {
        awaitLoaded(runtime, runtime.existencesLoad, runtime.existencesLoaded, "existence");
    }

    private void awaitPathsLoaded(RuntimePack runtime) {
        awaitLoaded(runtime, runtime.pathsLoad, runtime.pathsLoaded, "path");
    }

    private void awaitContentLoaded(RuntimePack runtime) {
        awaitLoaded(runtime, runtime.contentLoad, runtime.contentLoaded, "content");
    }

    // Waits for a layer's load once; a failed load is logged and treated as finished.
    private void awaitLoaded(
            RuntimePack runtime,
            CompletableFuture<Void> load,
            AtomicBoolean loaded,
            String layer) {
        if (loaded.get()) {
            return;
        }
        // Locking on the pack's flag for this layer means concurrent callers wait for the same
        // join. The finally block marks the layer loaded even after a failure, so later calls
        // return at once.
        synchronized (loaded) {
            if (loaded.get()) {
                return;
            }
            try {
                load.join();
            } catch (RuntimeException exception) {
                DralerixMod.LOGGER.warn(
                        "[Dralerix] Could not load {} cache {}",
                        layer,
                        runtime.cacheId,
                        exception);
            } finally {
                loaded.set(true);
            }
        }
    }

    private Map<String, Snapshot> snapshots() {
        Map<String, Snapshot> result = new LinkedHashMap<>();
        runtimePacks.values().stream()
                .flatMap(Optional::stream)
                .forEach(runtime -> {
                    // All three loads are awaited before reading, so a snapshot never misses
                    // persisted data that was still loading.
                    awaitPathsLoaded(runtime);
                    awaitExistencesLoaded(runtime);
                    awaitContentLoaded(runtime);
                    Map<String, byte[]> contents = new LinkedHashMap<>();
                    // Only slots with captured bytes are written; empty slots left by reads that
                    // were not kept are skipped.
                    runtime.contents.forEach((key, slot) -> {
                        if (slot.bytes != null) {
                            contents.put(key, slot.bytes);
                        }
                    });
                    // Dirty flags are read at snapshot time, and persistAsync uses them to decide
                    // which per-pack files to write.
                    result.put(runtime.cacheId, new Snapshot(
                            runtime.fingerprint,
                            existenceSnapshot(runtime),
                            Map.copyOf(contents),
                            pathSnapshot(runtime),
                            runtime.existenceDirty.get(),
                            runtime.pathsDirty.get()));
                });
        return Map.copyOf(result);
    }

    // Values recorded this session take precedence over the persisted map.
    private static Boolean findExistenceValue(RuntimePack runtime, String key) {
        // A null override map means nothing has been recorded for this pack, so the persisted map
        // answers directly.
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        if (overrides != null) {
            Boolean value = overrides.get(key);
            if (value != null) {
                return value;
            }
        }
        return runtime.persistedExistences.get(key);
    }

    private static List<String> findPathValue(RuntimePack runtime, String key) {
        // Overrides win over persisted groups, the same as for existences.
        ConcurrentHashMap<String, List<String>> overrides = runtime.pathOverrides;
        if (overrides != null) {
            List<String> value = overrides.get(key);
            if (value != null) {
                return value;
            }
        }
        return runtime.persistedPaths.get(key);
    }

    /**
     * Double-checked creation under the pack's lock; the field is volatile, so the fast path sees
     * a fully built map.
     */
    private static ConcurrentHashMap<String, Boolean> existenceOverrides(RuntimePack runtime) {
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        if (overrides != null) {
            return overrides;
        }
        synchronized (runtime) {
            if (runtime.existenceOverrides == null) {
                runtime.existenceOverrides = new ConcurrentHashMap<>();
            }
            return runtime.existenceOverrides;
        }
    }

    private static ConcurrentHashMap<String, List<String>> pathOverrides(RuntimePack runtime) {
        ConcurrentHashMap<String, List<String>> overrides = runtime.pathOverrides;
        if (overrides != null) {
            return overrides;
        }
        synchronized (runtime) {
            if (runtime.pathOverrides == null) {
                runtime.pathOverrides = new ConcurrentHashMap<>();
            }
            return runtime.pathOverrides;
        }
    }

    /**
     * Runs after persisted data arrives, leaving only overrides that really differ from disk.
     */
    private static void reconcileExistenceOverrides(RuntimePack runtime) {
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        if (overrides != null) {
            overrides.entrySet().removeIf(entry -> Objects.equals(
                    runtime.persistedExistences.get(entry.getKey()), entry.getValue()));
        }
    }

    private static void reconcilePathOverrides(RuntimePack runtime) {
        ConcurrentHashMap<String, List<String>> overrides = runtime.pathOverrides;
        if (overrides != null) {
            overrides.entrySet().removeIf(entry -> Objects.equals(
                    runtime.persistedPaths.get(entry.getKey()), entry.getValue()));
        }
    }

    /**
     * With no overrides the persisted map itself is returned without copying; otherwise the
     * overrides win in an immutable merged copy.
     */
    private static Map<String, Boolean> existenceSnapshot(RuntimePack runtime) {
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        if (overrides == null || overrides.isEmpty()) {
            return runtime.persistedExistences;
        }
        Map<String, Boolean> merged = new HashMap<>(runtime.persistedExistences);
        merged.putAll(overrides);
        return Map.copyOf(merged);
    }

    private static Map<String, List<String>> pathSnapshot(RuntimePack runtime) {
        ConcurrentHashMap<String, List<String>> overrides = runtime.pathOverrides;
        if (overrides == null || overrides.isEmpty()) {
            return runtime.persistedPaths;
        }
        Map<String, List<String>> merged = new HashMap<>(runtime.persistedPaths);
        merged.putAll(overrides);
        return Map.copyOf(merged);
    }

    /**
     * For example, 10 persisted keys and overrides {a, z}, where only a is already persisted,
     * count 11.
     */
    private static long existenceEntryCount(RuntimePack runtime) {
        long entries = runtime.persistedExistences.size();
        ConcurrentHashMap<String, Boolean> overrides = runtime.existenceOverrides;
        if (overrides == null) {
            return entries;
        }
        for (String key : overrides.keySet()) {
            if (!runtime.persistedExistences.containsKey(key)) {
                entries++;
            }
        }
        return entries;
    }

    private ConcurrentHashMap<String, Integer> routeTable(String layout) {
        // The first call per layout blocks on persistedRoutes; the table is a mutable copy, so the
        // loaded map is never changed.
        return routeTables.computeIfAbsent(layout, key -> {
            Map<String, Integer> persisted = persistedRoutes.join().get(key);
            return persisted == null
                    ? new ConcurrentHashMap<>()
                    : new ConcurrentHashMap<>(persisted);
        });
    }

    private Map<String, Map<String, Integer>> routeSnapshots() {
        Map<String, Map<String, Integer>> snapshots = new LinkedHashMap<>();
        // Each layout table is copied, so the write sees values frozen at this point.
        routeTables.forEach((layout, routes) -> snapshots.put(layout, Map.copyOf(routes)));
        return Map.copyOf(snapshots);
    }

    private void persist(String id, PackFingerprint fingerprint, Map<String, Boolean> existences) {
        // The store decides from the entry count and budget whether to write; when it refuses,
        // this pack is skipped without logging.
        if (!store.canWriteExistences(id, existences.size(), config.maxExistenceCacheBytes())) {
            return;
        }
        try {
            store.writeExistences(id, fingerprint, existences);
            // Counts only writes that succeed.
            persistedPacks.incrementAndGet();
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not persist resource existence cache {}", id, exception);
        }
    }

    private void persistPaths(
            String id,
            PackFingerprint fingerprint,
            Map<String, List<String>> paths) {
        try {
            // Failures are logged and leave the previous file as the store left it; the pack stays
            // dirty in memory.
            store.writePaths(id, fingerprint, paths);
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not persist resource path cache {}", id, exception);
        }
    }

    /**
     * Any read failure yields an empty map, so content caching starts empty for this run.
     */
    private Map<String, ResourceContentStore.PackContent> loadContents() {
        try {
            return ResourceContentStore.read(contentFile, mcVersion(), forgeVersion());
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.info("[Dralerix] Ignoring unavailable resource content cache: {}",
                    exception.getMessage());
            return Map.of();
        }
    }

    private Map<String, Map<String, Integer>> loadRoutes() {
        try {
            return ResourceRouteStore.read(routeFile, mcVersion(), forgeVersion());
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.info("[Dralerix] Ignoring unavailable resource route cache: {}",
                    exception.getMessage());
            return Map.of();
        }
    }

    private void persistContents(Map<String, Snapshot> snapshots) {
        Map<String, ResourceContentStore.PackContent> packs = new LinkedHashMap<>();
        snapshots.values().forEach(snapshot -> {
            // Packs without captured content are left out. Packs are keyed by the fingerprint's
            // key(), which is the key loadContent looks up.
            if (!snapshot.contents().isEmpty()) {
                packs.put(snapshot.fingerprint().key(), new ResourceContentStore.PackContent(
                        snapshot.fingerprint(), snapshot.contents()));
            }
        });
        try {
            ResourceContentStore.write(
                    contentFile,
                    mcVersion(),
                    forgeVersion(),
                    Map.copyOf(packs));
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not persist resource content cache", exception);
        }
    }

    private void persistRoutes(Map<String, Map<String, Integer>> routes) {
        try {
            ResourceRouteStore.write(routeFile, mcVersion(), forgeVersion(), routes);
            // The flag is cleared only after a successful write, so a failed write is tried again
            // on the next persist.
            routesDirty.set(false);
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not persist resource route cache", exception);
        }
    }

    // Atomically claims space in the content budget; false when it would be exceeded.
    private boolean reserveContent(long bytes) {
        // Compare-and-set loop so concurrent captures never overshoot the total. For example, with
        // a limit of 100 and 90 reserved, a request for 20 fails and a request for 10 succeeds.
        while (true) {
            long current = retainedContentBytes.get();
            if (current + bytes > config.maxContentCacheBytes()) {
                return false;
            }
            if (retainedContentBytes.compareAndSet(current, current + bytes)) {
                return true;
            }
        }
    }

    private Map<String, Boolean> vanilla(PackType type) {
        // Any type other than CLIENT_RESOURCES uses the server map.
        return type == PackType.CLIENT_RESOURCES ? vanillaClient : vanillaServer;
    }

    private AtomicBoolean vanillaDirty(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? vanillaClientDirty : vanillaServerDirty;
    }

    private static String fileBaseName(Path path) {
        // Removes only the last extension and keeps names whose only dot is the first character:
        // "a.b.jar" gives "a.b", ".hidden" stays ".hidden", and a path with no file name gives
        // "mod".
        String name = path.getFileName() == null ? "mod" : path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String sanitize(String value) {
        // Keeps only ASCII letters, digits, dots and hyphens; for example, "My Mod_1+2" becomes
        // "MyMod12". An empty result becomes "pack", and longer ids are cut to 180 characters.
        String sanitized = value.replaceAll("[^a-zA-Z0-9.-]", "");
        if (sanitized.isEmpty()) {
            return "pack";
        }
        return sanitized.length() <= 180 ? sanitized : sanitized.substring(0, 180);
    }

    private static String contentKey(PackType type, ResourceLocation location) {
        return type.name() + "|" + location;
    }

    private static boolean cacheable(ResourceLocation location) {
        // Matching on the m_135815_ suffix is case-sensitive, so ".JSON" is not cached.
        String path = location.m_135815_();
        return path.endsWith(".json")
                || path.endsWith(".mcmeta")
                || path.endsWith(".lang")
                || path.endsWith(".properties")
                || path.endsWith(".txt")
                || path.endsWith(".vsh")
                || path.endsWith(".fsh")
                || path.endsWith(".glsl");
    }

    private static long fileSize(Path path) {
        try {
            // A missing or unreadable file counts as zero bytes, so stats() never throws.
            return Files.isRegularFile(path) ? Files.size(path) : 0L;
        } catch (IOException ignored) {
            return 0L;
        }
    }

    private static String mcVersion() {
        try {
            // Falls back to "unknown" when loader version info is absent or throws, so cache files
            // still get a version tag.
            return FMLLoader.versionInfo() == null ? "unknown" : FMLLoader.versionInfo().mcVersion();
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    private static String forgeVersion() {
        try {
            return FMLLoader.versionInfo() == null ? "unknown" : FMLLoader.versionInfo().forgeVersion();
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    private record PackBinding(String cacheId, PackFingerprint fingerprint) {
    }

    /**
     * Per-pack cache state. It is shared through runtimePacks and PackView, with volatile fields
     * for values that background loads replace.
     */
    private static final class RuntimePack {
        private final String cacheId;
        private final PackFingerprint fingerprint;
        private final ConcurrentHashMap<String, ContentSlot> contents = new ConcurrentHashMap<>();
        /**
         * Persisted maps start empty and are replaced whole when a load finishes, so readers see
         * either the old map or the complete new one.
         */
        private volatile Map<String, Boolean> persistedExistences = Map.of();
        private volatile Map<String, List<String>> persistedPaths = Map.of();
        /**
         * These stay null until the first recorded value that differs from the persisted one.
         */
        private volatile ConcurrentHashMap<String, Boolean> existenceOverrides;
        private volatile ConcurrentHashMap<String, List<String>> pathOverrides;
        private final AtomicBoolean existenceDirty = new AtomicBoolean();
        private final AtomicBoolean pathsDirty = new AtomicBoolean();
        /**
         * Completed by default; createRuntimePack replaces these before the pack is returned when
         * persistence is on.
         */
        private volatile CompletableFuture<Void> existencesLoad =
                CompletableFuture.completedFuture(null);
        private volatile CompletableFuture<Void> pathsLoad =
                CompletableFuture.completedFuture(null);
        private volatile CompletableFuture<Void> contentLoad =
                CompletableFuture.completedFuture(null);
        /**
         * Set once the matching load has been awaited; each also serves as the lock in
         * awaitLoaded.
         */
        private final AtomicBoolean existencesLoaded = new AtomicBoolean();
        private final AtomicBoolean pathsLoaded = new AtomicBoolean();
        private final AtomicBoolean contentLoaded = new AtomicBoolean();

        private RuntimePack(String cacheId, PackFingerprint fingerprint) {
            this.cacheId = cacheId;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Bound to one RuntimePack. Each method checks the layer flag itself because the overloads it
     * calls skip that check.
     */
    public static final class PackView {
        private final ResourceIndexCache owner;
        private final RuntimePack runtime;

        private PackView(
                ResourceIndexCache owner,
                RuntimePack runtime) {
            this.owner = owner;
            this.runtime = runtime;
        }

        public Optional<Set<String>> findNamespaces(PackType type) {
            if (!owner.pathIndexEnabled()) {
                return Optional.empty();
            }
            return owner.findPathGroup(runtime, "N|" + type.name()).map(Set::copyOf);
        }

        public void recordNamespaces(PackType type, Set<String> namespaces) {
            if (!owner.pathIndexEnabled()) {
                return;
            }
            owner.recordPathGroup(runtime,
                    "N|" + type.name(),
                    namespaces.stream().sorted().toList());
        }

        public Optional<List<String>> findResourcePaths(PackType type, String namespace) {
            if (!owner.pathIndexEnabled()) {
                return Optional.empty();
            }
            return owner.findPathGroup(runtime,
                    "P|" + type.name() + "|" + namespace);
        }

        public void recordResourcePaths(
                PackType type,
                String namespace,
                List<String> paths) {
            if (!owner.pathIndexEnabled()) {
                return;
            }
            owner.recordPathGroup(runtime,
                    "P|" + type.name() + "|" + namespace,
                    List.copyOf(paths));
        }

        public Optional<Boolean> findExistence(PackType type, ResourceLocation location) {
            if (!owner.packExistenceCacheEnabled()) {
                return Optional.empty();
            }
            return owner.find(runtime, type.name() + "|" + location);
        }

        public void recordExistence(
                PackType type,
                ResourceLocation location,
                boolean exists) {
            if (!owner.packExistenceCacheEnabled()) {
                return;
            }
            owner.record(runtime, type.name() + "|" + location, exists);
        }

        public Optional<Boolean> findRootExistence(String[] paths) {
            if (!owner.packExistenceCacheEnabled()) {
                return Optional.empty();
            }
            return owner.find(runtime, "ROOT|" + Arrays.toString(paths));
        }

        public void recordRootExistence(String[] paths, boolean exists) {
            if (!owner.packExistenceCacheEnabled()) {
                return;
            }
            owner.record(runtime, "ROOT|" + Arrays.toString(paths), exists);
        }

        public IoSupplier<InputStream> wrapContent(
                PackType type,
                ResourceLocation location,
                IoSupplier<InputStream> original) {
            // The private overload repeats the enabled, null, rewrap and file type checks.
            return owner.wrapContent(runtime, type, location, original);
        }
    }

    private static final class ContentSlot {
        /**
         * Null until captured or loaded from disk; volatile for the unlocked read in wrapContent's
         * supplier.
         */
        private volatile byte[] bytes;
        private final AtomicBoolean missCounted = new AtomicBoolean();

        private ContentSlot() {
        }

        private ContentSlot(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * wrapContent recognizes this type and never wraps it again; each open adds the array length
     * to the shared served counter.
     */
    private static final class CachedContentSupplier implements IoSupplier<InputStream> {
        private final byte[] bytes;
        private final AtomicLong served;

        private CachedContentSupplier(byte[] bytes, AtomicLong served) {
            this.bytes = bytes;
            this.served = served;
        }

        @Override
        public InputStream m_247737_() {
            served.addAndGet(bytes.length);
            return new ByteArrayInputStream(bytes);
        }
    }

    /**
     * Immutable per-pack view taken by snapshots() so the writer thread works on stable data.
     */
    private record Snapshot(
            PackFingerprint fingerprint,
            Map<String, Boolean> existences,
            Map<String, byte[]> contents,
            Map<String, List<String>> paths,
            boolean existenceDirty,
            boolean pathsDirty) {
    }

    /**
     * Point-in-time values: diskBytes comes from the shard store, and the content and route disk
     * sizes come from their files.
     */
    public record Stats(
            long hits,
            long misses,
            long loadedPacks,
            long pathPacksLoaded,
            long persistedPacks,
            long entries,
            long diskBytes,
            long contentHits,
            long contentMisses,
            long contentCaptures,
            long contentBytesServed,
            long retainedContentBytes,
            long contentDiskBytes,
            long routeHits,
            long routeMisses,
            long routeRepairs,
            long routeLayouts,
            long routeEntries,
            long routeDiskBytes,
            long pathIndexHits,
            long pathIndexMisses,
            long asyncScans) {
    }
}
