/*
 * Replaces ResourceLocation.hashCode with one that computes 31 * f_135804_.hashCode() +
 * f_135805_.hashCode() once and keeps it in an added per-instance field.
 */
package com.dralerix.mixin.client;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ResourceLocation.class)
public abstract class ResourceLocationHashMixin
{
    @Shadow @Final private String f_135804_;
    @Shadow @Final private String f_135805_;

    /**
     * Integer.MIN_VALUE means not computed yet; a location whose real hash is that value is simply
     * recomputed on each call.
     */
    @Unique
    private int dralerix$hash = Integer.MIN_VALUE;

    @Override
    @Overwrite
    public int hashCode()
    {
        int cached = this.dralerix$hash;
        if (cached != Integer.MIN_VALUE)
        {
            return cached;
        }

        int result = 31 * this.f_135804_.hashCode() + this.f_135805_.hashCode();
        // Racing threads may each compute and store it, but they store the same value because both
        // inputs are final.
        this.dralerix$hash = result;
        return result;
    }
}
