/*
 * Reports the start and end of each resource reload built by
 * ReloadableResourceManager.createReload to StartupCoordinator. The start is signalled at the head
 * of createReload, before any reload work exists. The end is hooked onto a future taken from the
 * ReloadInstance it returns. Both injections use require = 0, so either one is dropped rather than
 * failing when its target does not match.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadableResourceManager.class)
public abstract class ReloadableResourceManagerMixin
{
    @Inject(method = "createReload", at = @At("HEAD"), cancellable = false, require = 0)
    private void dralerix$reloadStarted(
            Executor backgroundExecutor,
            Executor gameExecutor,
            CompletableFuture<Unit> initialTask,
            List<PackResources> packs,
            CallbackInfoReturnable<ReloadInstance> cir)
    {
        StartupCoordinator.resourceReloadStarted();
    }

    @Inject(method = "createReload", at = @At("RETURN"), cancellable = false, require = 0)
    private void dralerix$trackReload(
            Executor backgroundExecutor,
            Executor gameExecutor,
            CompletableFuture<Unit> initialTask,
            List<PackResources> packs,
            CallbackInfoReturnable<ReloadInstance> cir)
    {
        ReloadInstance reloadInstance = cir.getReturnValue();
        if (reloadInstance != null)
        {
            // whenComplete runs on normal and exceptional completion alike, so a failed reload
            // still reports finished; neither the result nor the throwable is inspected. A null
            // return registers nothing.
            reloadInstance.m_7237_().whenComplete((ignored, throwable) -> StartupCoordinator.resourceReloadFinished());
        }
    }
}
