/*
 * Replaces FallbackResourceManager.getResource with a search that batches runs of plain packs.
 * Entries are walked from last to first, and each unfiltered pack with resources that
 * ResourceLookupOptimizer accepts joins a segment. Reaching any other entry searches the pending
 * segment first, then checks that entry alone and honours its filter, then starts a new segment.
 * Hits are wrapped through the manager's own resource creation with metadata taken from the same
 * stack index. The original runs when the optimizer is off or there is at most one entry.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.ResourceLookupOptimizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FallbackResourceManager.class)
public abstract class FallbackResourceManagerMixin {
    @Shadow @Final private static Logger f_10600_;
    @Shadow @Final public List<?> f_10599_;
    @Shadow @Final private PackType f_10601_;
    @Invoker("createStackMetadataFinder") protected abstract IoSupplier<ResourceMetadata> dralerix$metadata(ResourceLocation location, int index);
    /**
     * The body is replaced when the mixin is applied, so the throw is never reached.
     */
    @Invoker("createResource") private static Resource dralerix$createResource(PackResources pack, ResourceLocation location, IoSupplier<InputStream> resource, IoSupplier<ResourceMetadata> metadata) { throw new AssertionError(); }

    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findResource(ResourceLocation location, CallbackInfoReturnable<Optional<Resource>> cir) {
        if (!ResourceLookupOptimizer.enabled() || f_10599_.size() <= 1) return;
        List<IndexedPack> segment = new ArrayList<>();
        // Example: entries [A safe, B filtered, C safe, D safe] form segment D, C; at B that
        // segment is searched, then B alone, then B's filter; A forms a new segment searched after
        // the loop.
        for (int index = f_10599_.size() - 1; index >= 0; index--) {
            FallbackResourceManagerPackEntryAccessor entry = (FallbackResourceManagerPackEntryAccessor) f_10599_.get(index);
            PackResources pack = entry.dralerix$resources();
            // An entry without resources, with a filter, or rejected by isSafe cannot be batched
            // and ends the current segment.
            if (pack == null || entry.dralerix$filter() != null || !ResourceLookupOptimizer.isSafe(pack)) {
                // The pending segment holds later entries, which are checked before this one,
                // matching the walk order.
                Optional<Resource> found = dralerix$searchSegment(segment, location);
                if (found != null) { cir.setReturnValue(found); return; }
                segment.clear();
                if (pack != null) {
                    IoSupplier<InputStream> resource = pack.m_214146_(f_10601_, location);
                    if (resource != null) { cir.setReturnValue(Optional.of(dralerix$resource(pack, location, resource, index))); return; }
                }
                // A filtered location stops the search with an empty result, so earlier entries
                // are never consulted.
                if (entry.dralerix$isFiltered(location)) {
                    f_10600_.warn("Resource {} not found, but was filtered by pack {}", location, entry.dralerix$name());
                    cir.setReturnValue(Optional.empty());
                    return;
                }
            } else {
                segment.add(new IndexedPack(index, pack));
            }
        }
        Optional<Resource> found = dralerix$searchSegment(segment, location);
        // A null segment result means no segment pack had the location.
        cir.setReturnValue(found == null ? Optional.empty() : found);
    }

    @Unique private Optional<Resource> dralerix$searchSegment(List<IndexedPack> segment, ResourceLocation location) {
        // Null means not found in this segment, unlike Optional.empty, which ends the whole
        // search.
        if (segment.isEmpty()) return null;
        List<PackResources> packs = segment.stream().map(IndexedPack::pack).toList();
        ResourceLookupOptimizer.LookupResult found = ResourceLookupOptimizer.findFirst(packs, f_10601_, location);
        if (found == null) return null;
        // found.index() is a segment position and is mapped back to the manager index, e.g.
        // segment [(3, D), (2, C)] with index 1 gives C at 2.
        IndexedPack winner = segment.get(found.index());
        return Optional.of(dralerix$resource(winner.pack(), location, found.resource(), winner.index()));
    }

    @Unique private Resource dralerix$resource(PackResources pack, ResourceLocation location, IoSupplier<InputStream> resource, int index) {
        return dralerix$createResource(pack, location, resource, dralerix$metadata(location, index));
    }

    /**
     * Pairs a pack with its position in the manager's entry list, which the metadata finder needs.
     */
    @Unique private record IndexedPack(int index, PackResources pack) {}
}
