package com.dralerix.mixin.compat;

import com.dralerix.core.StartupNetworkGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Holds a reward's download thread until startup completes; the guard starts it then.
 */
@Pseudo
@Mixin(targets = "com.hrznstudio.titanium.reward.Reward", remap = false)
public abstract class TitaniumRewardMixin
{
    /**
     * Every Thread.start in the constructor passes through here. require = 0 leaves a Titanium
     * without such a call untouched.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/lang/Thread;start()V"), require = 0)
    private void dralerix$deferRewardDownload(Thread thread)
    {
        // Started here only when the guard did not take it.
        if (!StartupNetworkGuard.deferTitaniumRewardRequest(thread))
        {
            thread.start();
        }
    }
}
