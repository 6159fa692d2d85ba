/*
 * Routes Forge's delegating pack lookups by namespace. Listing is forwarded only to the packs
 * registered for the requested namespace. At construction each namespace gets a layout key from
 * ResourceRouteLayout, built from the delegate packs' identities. getResource uses that key with
 * ResourceIndexCache to remember which candidate index served a location, or that none did, and
 * tries a remembered route before falling back to an ordered search through
 * ResourceLookupOptimizer.
 */
package com.dralerix.mixin.client;

import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.cache.ResourceRouteLayout;
import com.dralerix.core.ResourceLookupOptimizer;
import com.dralerix.core.StartupCoordinator;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.resource.DelegatingPackResources;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DelegatingPackResources.class, remap = false)
public abstract class DelegatingPackResourcesMixin {
    @Shadow @Final private List<PackResources> delegates;
    @Shadow @Final private Map<String, List<PackResources>> namespacesAssets;
    @Shadow @Final private Map<String, List<PackResources>> namespacesData;
    /**
     * Namespace to layout key; empty until the constructor hook fills it, and left empty when
     * neither the cache nor the optimizer is active.
     */
    @Unique private Map<String, String> dralerix$assetLayouts = Map.of();
    @Unique private Map<String, String> dralerix$dataLayouts = Map.of();

    /**
     * Always cancels, so the original listing never runs; a namespace with no registered packs
     * outputs nothing.
     */
    @Inject(method = {"listResources", "m_8031_"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dralerix$listNamespaceResources(PackType type, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        Map<String, List<PackResources>> candidatesByNamespace =
                type == PackType.CLIENT_RESOURCES ? namespacesAssets : namespacesData;
        List<PackResources> candidates = candidatesByNamespace.get(namespace);
        if (candidates != null) {
            for (PackResources candidate : candidates) candidate.m_8031_(type, namespace, path, output);
        }
        ci.cancel();
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 1, remap = false)
    private void dralerix$prepareRouteLayouts(String packId, boolean builtin, PackMetadataSection metadata, List<? extends PackResources> packs, CallbackInfo ci) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (cache == null && !ResourceLookupOptimizer.enabled()) return;
        // Keyed by object identity rather than equals; packs that yield no identity are left out
        // of the map.
        Map<PackResources, String> identities = new IdentityHashMap<>();
        delegates.forEach(candidate -> ResourceRouteLayout.candidateIdentity(candidate).ifPresent(identity -> identities.put(candidate, identity)));
        dralerix$assetLayouts = dralerix$buildLayouts(PackType.CLIENT_RESOURCES, namespacesAssets, identities);
        dralerix$dataLayouts = dralerix$buildLayouts(PackType.SERVER_DATA, namespacesData, identities);
        // Records the total across both pack types, e.g. three asset and two data namespaces
        // record 5.
        if (cache != null) cache.recordRouteLayouts(dralerix$assetLayouts.size() + dralerix$dataLayouts.size());
    }

    @Inject(method = {"getResource", "m_214146_"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dralerix$findRoutedResource(PackType type, ResourceLocation location, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        // Without an enabled route cache the original getResource runs unchanged.
        if (cache == null || !cache.routeCacheEnabled()) return;
        Map<String, List<PackResources>> candidatesByNamespace =
                type == PackType.CLIENT_RESOURCES ? namespacesAssets : namespacesData;
        Map<String, String> layouts = type == PackType.CLIENT_RESOURCES ? dralerix$assetLayouts : dralerix$dataLayouts;
        if (layouts == null) layouts = Map.of();
        List<PackResources> candidates = candidatesByNamespace.get(location.m_135827_());
        String layout = layouts.get(location.m_135827_());
        // A namespace no delegate serves is left to the original method.
        if (candidates == null) return;
        // Without a layout key for this namespace, no route is read or written and only the full
        // search below runs.
        if (cache != null && cache.routeCacheEnabled() && layout != null) {
            int route = cache.findRoute(layout, type, location);
            // MISSING_ROUTE marks a location known to be missing from every candidate
            if (route == ResourceIndexCache.MISSING_ROUTE) {
                cir.setReturnValue(null);
                return;
            }
            // A route outside the candidate list, e.g. 4 with three candidates, is ignored and the
            // full search runs.
            if (route >= 0 && route < candidates.size()) {
                IoSupplier<InputStream> resource = candidates.get(route).m_214146_(type, location);
                if (resource != null) {
                    cir.setReturnValue(resource);
                    return;
                }
                // The remembered pack no longer has this location, so the route is dropped and the
                // search below finds a fresh one.
                cache.invalidateRoute(layout, type, location);
            }
        }
        ResourceLookupOptimizer.LookupResult found = ResourceLookupOptimizer.findFirst(candidates, type, location);
        if (found != null) {
            // found.index() is the position in candidates, which is what the route check above
            // reads back.
            if (cache != null && cache.routeCacheEnabled() && layout != null) cache.recordRoute(layout, type, location, found.index());
            cir.setReturnValue(found.resource());
            return;
        }
        // Remembers the miss, so the next lookup for this location returns null without touching
        // any pack.
        if (cache != null && cache.routeCacheEnabled() && layout != null) cache.recordRoute(layout, type, location, ResourceIndexCache.MISSING_ROUTE);
        cir.setReturnValue(null);
    }

    @Unique
    private static Map<String, String> dralerix$buildLayouts(PackType type, Map<String, List<PackResources>> candidatesByNamespace, Map<PackResources, String> identities) {
        Map<String, String> layouts = new LinkedHashMap<>();
        candidatesByNamespace.forEach((namespace, candidates) ->
                ResourceRouteLayout.create(type, namespace, candidates, identities)
                        .ifPresent(layout -> layouts.put(namespace, layout)));
        // Map.copyOf gives an immutable map whose iteration order is unspecified, so the insertion
        // order is not kept.
        return Map.copyOf(layouts);
    }
}
