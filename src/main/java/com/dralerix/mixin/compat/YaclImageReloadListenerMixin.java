/*
 * When StartupCoordinator.shouldDeferYaclImagePreload() is true, replaces the prepare step of
 * YACL's image reload listener with an already completed future holding an empty list. None of its
 * preloading runs, and whatever consumes the prepared value gets no entries.
 */
package com.dralerix.mixin.compat;

import com.dralerix.core.StartupCoordinator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.isxander.yacl3.gui.image.YACLImageReloadListener", remap = false)
public abstract class YaclImageReloadListenerMixin
{
    @Inject(method = "prepare", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$deferAnimatedImages(
            ResourceManager resourceManager,
            Executor executor,
            CallbackInfoReturnable<CompletableFuture<?>> cir)
    {
        if (StartupCoordinator.shouldDeferYaclImagePreload())
        {
            // The future is already complete, so nothing is scheduled on the given executor.
            cir.setReturnValue(CompletableFuture.completedFuture(List.of()));
        }
    }
}
