/*
 * Adds caching to a Forge path-backed resource pack: resolved paths, namespace sets, sorted
 * per-namespace file lists and resource existence are kept on the instance and in the shared
 * ResourceIndexCache pack view, so repeat lookups skip the file system. Each HEAD hook answers
 * from what is known and cancels; otherwise the original method runs and the matching RETURN hook
 * records its result, so RETURN hooks only see results the original computed. File lists are
 * filled by background scans, queued once per type and namespace. Hooks do nothing without a
 * cache, and the namespace, listing and content caches stand aside when FusionPackCompat reports
 * overrides.
 */
package com.dralerix.mixin.client;

import com.dralerix.cache.PackFingerprint;
import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.core.FusionPackCompat;
import com.dralerix.core.ModFileBackedResourcePack;
import com.dralerix.core.SortedStringLookup;
import com.dralerix.core.StartupCoordinator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.resource.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PathPackResources.class, remap = false)
public abstract class PathPackResourcesMixin implements ModFileBackedResourcePack {
    /**
     * Calls to resolve from the helpers below pass through the resolve hooks, so they both reuse
     * and fill the path cache.
     */
    @Shadow protected abstract Path resolve(String... paths);

    /**
     * Keyed by Arrays.toString of the segments, e.g. {"assets","minecraft","a.json"} becomes
     * "[assets, minecraft, a.json]"; created lazily by the accessor of the same name.
     */
    @Unique private volatile Map<String, Path> dralerix$resolvedPaths;
    /**
     * Set only by dralerix$bindModFile; while it is null, resolve falls back to the original body.
     */
    @Unique private IModFile dralerix$modFile;
    @Unique private String dralerix$cacheIdentity;
    /**
     * True only when an identity exists and FusionPackCompat reported no overrides at bind time;
     * it gates dralerix$cacheIdentity.
     */
    @Unique private boolean dralerix$routeSafe;
    /**
     * Holds "TYPE|namespace" keys already handed to a scan, so each pair is scanned at most once
     * per instance.
     */
    @Unique private volatile Set<String> dralerix$scheduledPathScans;
    @Unique private volatile Map<PackType, Set<String>> dralerix$namespaceIndex;
    @Unique private volatile Map<String, List<String>> dralerix$resourcePathIndex;
    /**
     * A null view is a valid looked-up answer; dralerix$packViewResolved tells it apart from one
     * not yet looked up.
     */
    @Unique private volatile ResourceIndexCache.PackView dralerix$packView;
    @Unique private volatile boolean dralerix$packViewResolved;

    @Override
    public void dralerix$bindModFile(IModFile modFile) {
        dralerix$modFile = modFile;
        // Pack id, source, size and modification millis are joined with newlines, so a change in
        // any of them yields a different identity; an empty fingerprint leaves the identity null.
        dralerix$cacheIdentity = PackFingerprint.create(dralerix$self().m_5542_(), modFile.getFilePath())
            .map(fingerprint -> fingerprint.packId() + "\n" + fingerprint.source() + "\n"
                + fingerprint.size() + "\n" + fingerprint.modifiedMillis())
            .orElse(null);
        // Computed once here; overrides reported later do not change this flag.
        dralerix$routeSafe = dralerix$cacheIdentity != null && !FusionPackCompat.hasOverrides(this);
        ResourceIndexCache cache = StartupCoordinator.cache();
        // The view is written before its flag, as in dralerix$view, so a thread that sees the flag
        // set also sees the view.
        if (cache != null) { cache.bindModFile(dralerix$self(), modFile); dralerix$packView = cache.packView(dralerix$self()); dralerix$packViewResolved = true; }
    }

    @Override
    public void dralerix$startCachePreload() {
        ResourceIndexCache cache = StartupCoordinator.cache();
        // Resolving the view during preload lets later hooks find it without taking the lock.
        if (cache != null) { cache.startCachePreload(dralerix$self()); dralerix$view(cache); }
    }

    @Override
    public String dralerix$cacheIdentity() {
        // Returns null both when no identity exists and when routing is not safe, so callers get
        // one signal for both.
        return dralerix$routeSafe ? dralerix$cacheIdentity : null;
    }

    @Inject(method = "resolve", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findResolvedPath(String[] paths, CallbackInfoReturnable<Path> cir) {
        // With optimizations off, the original resolve runs untouched and nothing is cached.
        if (!StartupCoordinator.optimizationsActive()) return;
        final String key = Arrays.toString(paths);
        final Map<String, Path> resolvedPaths = dralerix$resolvedPaths();
        final Path cached = resolvedPaths.get(key);
        // A cached path on a closed file system counts as a miss; it is resolved again and the
        // fresh result replaces the stale entry.
        if (dralerix$isUsable(cached)) {
            cir.setReturnValue(cached);
            return;
        }
        // Without a bound mod file, the original body runs and the RETURN hook records its result.
        if (dralerix$modFile == null) return;
        final Path resolved = dralerix$modFile.findResource(paths);
        if (dralerix$isUsable(resolved)) resolvedPaths.put(key, resolved);
        // The mod file's answer is returned even when null or unusable, so for a bound pack the
        // original resolve body never runs; only usable paths are cached.
        cir.setReturnValue(resolved);
    }

    @Inject(method = "resolve", at = @At("RETURN"), require = 0)
    private void dralerix$recordResolvedPath(String[] paths, CallbackInfoReturnable<Path> cir) {
        // Bound packs were already answered at HEAD, so only packs without a mod file are recorded
        // here.
        if (!StartupCoordinator.optimizationsActive() || dralerix$modFile != null) return;
        final Path resolved = cir.getReturnValue();
        if (dralerix$isUsable(resolved)) dralerix$resolvedPaths().put(Arrays.toString(paths), resolved);
    }

    @Inject(method = {"getNamespaces", "m_5698_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dralerix$findNamespaces(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (cache == null || !cache.pathIndexEnabled() || FusionPackCompat.hasOverrides(this)) return;
        final Set<String> local = dralerix$namespaceIndex().get(type);
        // The local index is checked before the shared view, which avoids asking the view again.
        if (local != null) { cir.setReturnValue(local); return; }
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        // An empty Optional leaves cir unset, so the original method runs and the RETURN hook
        // records what it finds.
        view.findNamespaces(type).ifPresent(namespaces -> {
            dralerix$namespaceIndex().put(type, namespaces);
            cir.setReturnValue(namespaces);
        });
    }

    @Inject(method = {"getNamespaces", "m_5698_"}, at = @At("RETURN"), require = 0, remap = false)
    private void dralerix$recordNamespaces(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        Set<String> namespaces = cir.getReturnValue();
        if (cache == null || !cache.pathIndexEnabled() || namespaces == null || FusionPackCompat.hasOverrides(this)) return;
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        view.recordNamespaces(type, namespaces);
        dralerix$namespaceIndex().put(type, namespaces);
        // Each namespace the original method found gets a background file scan that fills the
        // lists listResources reads; repeated requests are dropped by dralerix$schedulePathScan.
        namespaces.forEach(namespace -> dralerix$schedulePathScan(cache, type, namespace));
    }

    @Inject(method = {"listResources", "m_8031_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dralerix$listIndexedResources(PackType type, String namespace, String path,
                                                PackResources.ResourceOutput output, CallbackInfo ci) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (cache == null || !cache.pathIndexEnabled() || FusionPackCompat.hasOverrides(this)) return;
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        // Key example: CLIENT_RESOURCES with namespace minecraft gives
        // "CLIENT_RESOURCES|minecraft".
        final String indexKey = type.name() + "|" + namespace;
        List<String> indexed = dralerix$resourcePathIndex().get(indexKey);
        if (indexed == null) {
            final Optional<List<String>> cached = view.findResourcePaths(type, namespace);
            // With no list known yet, a scan is queued and this call falls through to the original
            // listing without caching anything.
            if (cached.isEmpty()) { dralerix$schedulePathScan(cache, type, namespace); return; }
            indexed = cached.get();
            dralerix$resourcePathIndex().put(indexKey, indexed);
        }
        // A trailing slash is added so that "textures" matches "textures/a.png" but not
        // "textures2/a.png"; an empty path keeps an empty prefix, which matches every entry.
        final String requested = path.isEmpty() ? "" : path.endsWith("/") ? path : path + "/";
        // Lists from dralerix$scanPaths are sorted, so all entries with one prefix are contiguous
        // and the walk can start at the lower bound.
        int first = requested.isEmpty() ? 0 : SortedStringLookup.lowerBound(indexed, requested);
        for (int index = first; index < indexed.size(); index++) {
            final String relative = indexed.get(index);
            if (!relative.startsWith(requested)) {
                // With a non-empty prefix, the first non-match after the lower bound ends the run
                // of matches.
                if (!requested.isEmpty()) break;
                continue;
            }
            final ResourceLocation location = ResourceLocation.m_214293_(namespace, relative);
            // Entries for which m_214293_ yields null are skipped, and the rest of the listing
            // continues.
            if (location == null) continue;
            final IoSupplier<InputStream> resource = dralerix$openResource(type, location);
            // The supplier opens the file only when it is read; the view may wrap it before it
            // reaches the output.
            output.accept(location, view.wrapContent(type, location, resource));
        }
        // Cancelling stops the original listing from running and reporting the same resources a
        // second time.
        ci.cancel();
    }

    @Unique private void dralerix$schedulePathScan(ResourceIndexCache cache, PackType type, String namespace) {
        final String key = type.name() + "|" + namespace;
        // add returns false for a key already present, so each pair is queued once; if its scan
        // yields null, this instance does not retry it.
        if (!dralerix$scheduledPathScans().add(key)) return;
        // The scan resolves the namespace folder under m_10305_ through resolve and records only a
        // non-null list into a non-null view.
        cache.scanAsync(() -> { final Path root = resolve(type.m_10305_(), namespace); List<String> paths = dralerix$scanPaths(root); ResourceIndexCache.PackView view = dralerix$view(cache); if (paths != null && view != null) view.recordResourcePaths(type, namespace, paths); });
    }

    @Unique private static List<String> dralerix$scanPaths(Path root) {
        if (root == null) return Collections.emptyList();
        // Walks every depth and keeps only regular files; a NoSuchFileException yields an empty
        // list, while any other I/O or runtime failure yields null, so nothing is recorded.
        try (Stream<Path> files = Files.find(root, Integer.MAX_VALUE, (path, attributes) -> attributes.isRegularFile())) {
            final String separator = root.getFileSystem().getSeparator();
            // Paths are made relative and use "/" on any file system, e.g.
            // root/textures/block/a.png becomes "textures/block/a.png", then sorted for the prefix
            // walk in listResources.
            return files.map(root::relativize).map(Path::toString).map(value -> value.replace(separator, "/")).sorted().toList();
        } catch (NoSuchFileException missing) { return Collections.emptyList(); } catch (IOException | RuntimeException unreadable) { return null; }
    }

    /**
     * require = 1 makes the mixin fail to apply if this method cannot be found, rather than
     * skipping the hook.
     */
    @Inject(method = {"getResource", "m_214146_"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dralerix$findResource(PackType type, ResourceLocation location,
                                        CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) return;
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        final Optional<Boolean> exists = cache.packExistenceCacheEnabled() && view != null
            ? view.findExistence(type, location) : Optional.empty();
        // A remembered absence returns null without touching the pack.
        if (exists.isPresent() && !exists.get()) {
            cir.setReturnValue(null);
            return;
        }
        // Content caching is skipped for packs with overrides, but the existence check above still
        // applies to them.
        if (!FusionPackCompat.hasOverrides(this)) {
            Optional<IoSupplier<InputStream>> content = cache.findCachedContent(dralerix$self(), type, location);
            if (content.isPresent()) {
                cir.setReturnValue(content.get());
                return;
            }
        }
        // Here exists can only be true, so a lazy opener replaces the original lookup; when
        // existence is unknown, the original runs and the RETURN hook records the result.
        if (exists.isPresent()) cir.setReturnValue(dralerix$openResource(type, location));
    }

    @Inject(method = {"getResource", "m_214146_"}, at = @At("RETURN"), cancellable = true, require = 1, remap = false)
    private void dralerix$recordResource(PackType type, ResourceLocation location,
                                          CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) return;
        final IoSupplier<InputStream> original = cir.getReturnValue();
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        // Both hits and misses are recorded, so a later HEAD call can answer either way.
        if (cache.packExistenceCacheEnabled() && view != null) view.recordExistence(type, location, original != null);
        if (original != null && !FusionPackCompat.hasOverrides(this)) {
            // Only resources the original method found reach this point, and each is passed
            // through the cache's wrapper.
            cir.setReturnValue(cache.wrapContent(dralerix$self(), type, location, original));
        }
    }

    @Inject(method = {"getRootResource", "m_8017_"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dralerix$findRootResource(String[] paths, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        // Root lookups use only the existence cache and never the content cache.
        if (!StartupCoordinator.optimizationsActive() || cache == null || !cache.packExistenceCacheEnabled()) return;
        final ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        final Optional<Boolean> exists = view.findRootExistence(paths);
        if (exists.isEmpty()) return;
        // The segments are copied because the opener runs later and must not see later changes to
        // the caller's array.
        cir.setReturnValue(exists.get() ? dralerix$openRootResource(Arrays.copyOf(paths, paths.length)) : null);
    }

    @Inject(method = {"getRootResource", "m_8017_"}, at = @At("RETURN"), require = 1, remap = false)
    private void dralerix$recordRootResource(String[] paths, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (StartupCoordinator.optimizationsActive() && cache != null && cache.packExistenceCacheEnabled()) {
            ResourceIndexCache.PackView view = dralerix$view(cache);
            // A null result is recorded as absent and a non-null one as present, for the same
            // segments.
            if (view != null) view.recordRootExistence(paths, cir.getReturnValue() != null);
        }
    }

    @Unique private IoSupplier<InputStream> dralerix$openResource(PackType type, ResourceLocation location) {
        // Segments are m_10305_, then m_135827_, then each "/"-separated part of m_135815_; e.g. a
        // path "textures/block/a.png" adds "textures", "block" and "a.png".
        final String[] parts = location.m_135815_().split("/");
        final String[] resolved = new String[parts.length + 2];
        resolved[0] = type.m_10305_();
        resolved[1] = location.m_135827_();
        System.arraycopy(parts, 0, resolved, 2, parts.length);
        // Resolving and opening are both deferred until the supplier is called.
        return () -> Files.newInputStream(resolve(resolved));
    }

    @Unique private IoSupplier<InputStream> dralerix$openRootResource(String[] paths) {
        return () -> {
            final Path resolved = resolve(paths);
            // A path that does not resolve when the supplier is called surfaces as
            // NoSuchFileException naming the segments.
            if (resolved == null) throw new NoSuchFileException(Arrays.toString(paths));
            return Files.newInputStream(resolved);
        };
    }

    @Unique private PathPackResources dralerix$self() {
        // The cast goes through Object because the mixin class is not statically a subtype of the
        // target.
        return (PathPackResources) (Object) this;
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the map exists, and the
     * second check under the lock stops two threads from each creating a map.
     */
    @Unique private Map<String, Path> dralerix$resolvedPaths() {
        final Map<String, Path> paths = dralerix$resolvedPaths;
        if (paths != null) return paths;
        synchronized (this) {
            if (dralerix$resolvedPaths == null) dralerix$resolvedPaths = new ConcurrentHashMap<>();
            return dralerix$resolvedPaths;
        }
    }

    /**
     * Same lazy pattern as dralerix$resolvedPaths, locking on this pack instance.
     */
    @Unique private Set<String> dralerix$scheduledPathScans() {
        final Set<String> scans = dralerix$scheduledPathScans;
        if (scans != null) return scans;
        synchronized (this) {
            if (dralerix$scheduledPathScans == null) dralerix$scheduledPathScans = ConcurrentHashMap.newKeySet();
            return dralerix$scheduledPathScans;
        }
    }

    @Unique private Map<PackType, Set<String>> dralerix$namespaceIndex() {
        final Map<PackType, Set<String>> index = dralerix$namespaceIndex;
        if (index != null) return index;
        synchronized (this) {
            if (dralerix$namespaceIndex == null) dralerix$namespaceIndex = new ConcurrentHashMap<>();
            return dralerix$namespaceIndex;
        }
    }

    @Unique private Map<String, List<String>> dralerix$resourcePathIndex() {
        final Map<String, List<String>> index = dralerix$resourcePathIndex;
        if (index != null) return index;
        synchronized (this) {
            if (dralerix$resourcePathIndex == null) dralerix$resourcePathIndex = new ConcurrentHashMap<>();
            return dralerix$resourcePathIndex;
        }
    }

    @Unique private ResourceIndexCache.PackView dralerix$view(ResourceIndexCache cache) {
        // The flag is tested instead of a null check, so a null view costs one lookup rather than
        // one per call.
        if (dralerix$packViewResolved) return dralerix$packView;
        synchronized (this) {
            if (!dralerix$packViewResolved) { dralerix$packView = cache.packView(dralerix$self()); dralerix$packViewResolved = true; }
            return dralerix$packView;
        }
    }

    @Unique private static boolean dralerix$isUsable(Path path) {
        // A file system that throws while being checked is treated as unusable.
        try { return path != null && path.getFileSystem().isOpen(); } catch (RuntimeException ignored) { return false; }
    }
}
