package com.dralerix.mixin.client;

import java.util.Collection;
import java.util.Set;

import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Memoizes the result of {@link MultiPart#getDependencies}.
 *
 * <p>The first non-null result is copied into an immutable set and returned on later calls.
 * Deterministic value with a benign data race.
 */
@Mixin(MultiPart.class)
public abstract class MultiPartDependenciesMixin {
    /**
     * Null means not yet computed; a null result from the original is never cached, so it is
     * recomputed on each call.
     */
    @Unique private volatile Collection<ResourceLocation> dralerix$dependencies;

    @Inject(method = "getDependencies", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findDependencies(CallbackInfoReturnable<Collection<ResourceLocation>> cir) {
        Collection<ResourceLocation> cached = dralerix$dependencies;
        // Later callers all receive the same immutable copy, so they cannot modify the cache.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getDependencies", at = @At("RETURN"), require = 0)
    private void dralerix$rememberDependencies(CallbackInfoReturnable<Collection<ResourceLocation>> cir) {
        if (dralerix$dependencies == null && cir.getReturnValue() != null) {
            // Set.copyOf drops duplicates and rejects null elements, so a result containing null
            // throws here instead of being cached.
            dralerix$dependencies = Set.copyOf(cir.getReturnValue());
        }
    }
}
