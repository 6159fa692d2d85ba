/*
 * Lets StartupNetworkGuard skip the static StationLoader.init of Ad Astra. The guard receives a
 * label and the target class and method names. When it returns true, init is cancelled before its
 * body runs. @Pseudo allows the target class to be absent.
 */
package com.dralerix.mixin.compat;

import com.dralerix.core.StartupNetworkGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "earth.terrarium.adastra.common.utils.radio.StationLoader", remap = false)
public abstract class AdAstraStationLoaderMixin
{
    @Inject(method = "init", at = @At("HEAD"), cancellable = true, require = 0)
    private static void dralerix$deferOnlineStations(CallbackInfo ci)
    {
        if (StartupNetworkGuard.deferOptionalRemoteAction(
                "Ad Astra station list",
                "earth.terrarium.adastra.common.utils.radio.StationLoader",
                "init"))
        {
            ci.cancel();
        }
    }
}
