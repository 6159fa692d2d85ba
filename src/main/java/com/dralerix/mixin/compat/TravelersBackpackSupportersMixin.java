/*
 * Lets StartupNetworkGuard skip Supporters.fetchSupporters in Traveler's Backpack. The guard
 * receives a label and the target class and method names. When it returns true, the static method
 * is cancelled before its body runs. @Pseudo allows the class to be absent, and require = 0 allows
 * the method to be absent.
 */
package com.dralerix.mixin.compat;

import com.dralerix.core.StartupNetworkGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tiviacz.travelersbackpack.util.Supporters", remap = false)
public abstract class TravelersBackpackSupportersMixin
{
    @Inject(method = "fetchSupporters", at = @At("HEAD"), cancellable = true, require = 0)
    private static void dralerix$deferSupporters(CallbackInfo ci)
    {
        if (StartupNetworkGuard.deferOptionalRemoteAction(
                "Traveler's Backpack supporter list",
                "com.tiviacz.travelersbackpack.util.Supporters",
                "fetchSupporters"))
        {
            ci.cancel();
        }
    }
}
