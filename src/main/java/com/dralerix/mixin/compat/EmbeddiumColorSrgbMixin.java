/*
 * Overwrites the static linearToSrgb of the ColorSRGB class so every call goes through
 * SrgbConversionCache.convert. The input is passed along with the class's own TO_SRGB8_TABLE,
 * MIN_BOUND and MAX_BOUND.
 */
package com.dralerix.mixin.compat;

import com.dralerix.core.SrgbConversionCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.util.color.ColorSRGB", remap = false)
public abstract class EmbeddiumColorSrgbMixin
{
    @Shadow @Final private static int[] TO_SRGB8_TABLE;
    @Shadow @Final private static float MIN_BOUND;
    @Shadow @Final private static float MAX_BOUND;

    @Overwrite
    private static int linearToSrgb(float x)
    {
        // The shadowed statics are passed as they are, so convert uses the same table and bounds
        // that the class itself holds.
        return SrgbConversionCache.convert(x, TO_SRGB8_TABLE, MIN_BOUND, MAX_BOUND);
    }
}
