package com.dralerix.mixin.client;

import net.minecraft.client.resources.model.Material;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Memoizes {@link Material#hashCode} after its first computation.
 *
 * <p>The value is a pure function of the {@link Material}, so the {@code hashCode} result is unchanged.
 * Uses a plain int with a separate flag; the data race is benign (deterministic value, write-once flag).
 */
@Mixin(Material.class)
public abstract class MaterialHashMixin {
    /**
     * Written before the flag, so a reader that sees the flag set also sees the hash through the
     * volatile write.
     */
    @Unique private int dralerix$cachedHash;
    @Unique private volatile boolean dralerix$hashCached;

    @Inject(method = "hashCode", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$useCachedHash(CallbackInfoReturnable<Integer> cir) {
        // Skips the original computation entirely once a value is cached.
        if (dralerix$hashCached) cir.setReturnValue(dralerix$cachedHash);
    }

    /**
     * Runs only when the head injection did not cancel, so it sees freshly computed values.
     */
    @Inject(method = "hashCode", at = @At("RETURN"), require = 0)
    private void dralerix$cacheHash(CallbackInfoReturnable<Integer> cir) {
        if (!dralerix$hashCached) {
            dralerix$cachedHash = cir.getReturnValueI();
            // Set after the hash so no thread can read the flag as true with an unwritten hash.
            dralerix$hashCached = true;
        }
    }
}
