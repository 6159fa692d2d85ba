/*
 * Records, per location, whether the vanilla pack has a resource, and uses that record to cut
 * later lookups short. The HEAD injection on getResource returns null without looking when
 * ResourceIndexCache reports the resource as absent. Otherwise the RETURN injection records
 * whether a supplier came back. Both act only while StartupCoordinator.optimizationsActive() is
 * true and a cache exists.
 */
package com.dralerix.mixin.client;

import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.core.StartupCoordinator;

import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VanillaPackResources.class)
public abstract class VanillaPackResourcesMixin
{
    /*
     * Skip vanilla jar scans for resources that Dralerix has already determined
     * are missing in this Minecraft instance.
     */
    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$skipKnownMissing(
            PackType packType,
            ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir)
    {
        ResourceIndexCache index = StartupCoordinator.cache();

        // Boolean.FALSE.equals treats an unknown (null) answer like TRUE, so only a recorded
        // absence skips the lookup.
        if (StartupCoordinator.optimizationsActive()
                && index != null
                && Boolean.FALSE.equals(index.findVanillaExistence(packType, location)))
        {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getResource", at = @At("RETURN"), require = 0)
    private void dralerix$recordVanillaExistence(
            PackType packType,
            ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir)
    {
        ResourceIndexCache index = StartupCoordinator.cache();

        if (StartupCoordinator.optimizationsActive()
                && index != null)
        {
            // Not reached for a location skipped at HEAD, because that early return bypasses this
            // injection.
            index.recordVanillaExistence(
                    packType,
                    location,
                    cir.getReturnValue() != null);
        }
    }
}
