/*
 * Changes how ModernFix's ModelBakeEventHelper gathers model namespaces and picks model locations.
 * Static initialization narrows MOD_VISIBILITY_CONFIGURATION through ModelVisibilityIndex. The
 * constructor skips its registry walk over blocks and fills namespacesWithModels straight from its
 * two Set.forEach calls. It then wraps topLevelModelLocations in a LazyModelLocationSet.
 * wrapRegistry replaces its Sets.filter call with an index-based selection.
 */
package com.dralerix.mixin.compat;

import com.google.common.base.Predicate;
import com.dralerix.compat.LazyModelLocationSet;
import com.dralerix.compat.ModelVisibilityIndex;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper", remap = false)
public abstract class ModernFixModelBakeEventHelperMixin
{
    @Shadow @Final @Mutable private static Map<String, Object> MOD_VISIBILITY_CONFIGURATION;
    @Shadow @Final @Mutable private Set<ResourceLocation> topLevelModelLocations;
    @Shadow @Final private Set<String> namespacesWithModels;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void dralerix$restrictNamespaceLocalScanners(CallbackInfo ci)
    {
        MOD_VISIBILITY_CONFIGURATION =
                ModelVisibilityIndex.restrictKnownScanners(MOD_VISIBILITY_CONFIGURATION);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void dralerix$buildNamespaceIndex(Map<ResourceLocation, BakedModel> modelRegistry, CallbackInfo ci)
    {
        this.topLevelModelLocations = new LazyModelLocationSet(this.topLevelModelLocations);
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/DefaultedRegistry;iterator()Ljava/util/Iterator;"))
    private Iterator<Block> dralerix$skipEagerBlockStateCount(DefaultedRegistry<Block> registry)
    {
        // Any loop in the constructor driven by this registry iterator runs zero times.
        return Collections.emptyIterator();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V", ordinal = 0))
    private void dralerix$collectBlockNamespaces(Set<?> blocks, Consumer<?> ignored)
    {
        for (Object value : blocks)
        {
            // Assumes the first Set.forEach iterates Map.Entry<ResourceKey<Block>, Block>
            // elements; any other element type throws ClassCastException. The passed Consumer is
            // never called, and each key contributes the string from m_135782_().m_135827_().
            @SuppressWarnings("unchecked")
            Map.Entry<ResourceKey<Block>, Block> entry =
                    (Map.Entry<ResourceKey<Block>, Block>)value;
            this.namespacesWithModels.add(entry.getKey().m_135782_().m_135827_());
        }
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V", ordinal = 1))
    private void dralerix$collectItemNamespaces(Set<?> items, Consumer<?> ignored)
    {
        for (Object value : items)
        {
            // The second forEach is taken to hold ResourceLocation elements. namespacesWithModels
            // is a Set, so repeated strings add nothing.
            this.namespacesWithModels.add(((ResourceLocation)value).m_135827_());
        }
    }

    @Redirect(method = "wrapRegistry", at = @At(value = "INVOKE", target = "Lcom/google/common/collect/Sets;filter(Ljava/util/Set;Lcom/google/common/base/Predicate;)Ljava/util/Set;"))
    private Set<ResourceLocation> dralerix$selectIndexedNamespaces(
            Set<ResourceLocation> locations,
            Predicate<? super ResourceLocation> predicate)
    {
        // Results are drawn from topLevelModelLocations instead of the set handed to Sets.filter.
        // predicate::apply adapts the Guava predicate for select.
        if (this.topLevelModelLocations instanceof LazyModelLocationSet lazy)
        {
            return lazy.select(predicate::apply);
        }

        // Without the lazy wrapper, for example when the constructor injection did not apply, a
        // fresh index is built on every call.
        return ModelVisibilityIndex.select(
                ModelVisibilityIndex.build(this.topLevelModelLocations),
                predicate::apply);
    }
}
