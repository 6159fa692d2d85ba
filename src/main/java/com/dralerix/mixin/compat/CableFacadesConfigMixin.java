package com.dralerix.mixin.compat;

import com.dralerix.core.StartupNetworkGuard;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During startup a remote list download returns no entries, so Cable Facades keeps its local
 * configuration.
 */
@Pseudo
@Mixin(targets = "com.portingdeadmods.cable_facades.CFConfig", remap = false)
public abstract class CableFacadesConfigMixin
{
    @Inject(method = "downloadListFromGithub", at = @At("HEAD"), cancellable = true, require = 0)
    private static void dralerix$deferListDownload(String listType, CallbackInfoReturnable<List<String>> cir)
    {
        // A mutable list, as the download would give, in case the caller merges into it.
        if (StartupNetworkGuard.deferCableFacadesRequest(listType))
        {
            cir.setReturnValue(new ArrayList<>());
        }
    }
}
