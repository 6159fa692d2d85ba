/*
 * After each return from Main.updateCacheFlags in Lightspeed, calls
 * LightspeedInterop.applyModernFixMode. This runs on every call, after that method has set its
 * flags.
 */
package com.dralerix.mixin.compat;

import com.dralerix.compat.LightspeedInterop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.ccr4ft3r.lightspeed.Main", remap = false)
public abstract class LightspeedMainMixin
{
    @Inject(method = "updateCacheFlags", at = @At("RETURN"), require = 0)
    private void dralerix$applyModernFixInterop(CallbackInfo ci)
    {
        LightspeedInterop.applyModernFixMode();
    }
}
