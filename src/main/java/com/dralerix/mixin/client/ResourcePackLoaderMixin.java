package com.dralerix.mixin.client;

import com.dralerix.core.ModFileBackedResourcePack;
import com.dralerix.core.StartupCoordinator;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.resource.PathPackResources;
import net.minecraftforge.resource.ResourcePackLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds each mod's pack to its mod file as Forge creates it, so the pack's caches are keyed by that
 * file and start loading at once.
 */
@Mixin(value = ResourcePackLoader.class, remap = false)
public abstract class ResourcePackLoaderMixin {
    /**
     * Runs at RETURN, after Forge has built the pack.
     */
    @Inject(method = "createPackForMod", at = @At("RETURN"), remap = false)
    private static void dralerix$bindModFile(IModFileInfo modFileInfo, CallbackInfoReturnable<PathPackResources> cir) {
        // With optimizations off, packs stay unbound and nothing is preloaded.
        if (!StartupCoordinator.optimizationsEnabled()) return;
        // PathPackResourcesMixin makes every PathPackResources, and so the returned pack, a
        // ModFileBackedResourcePack.
        if (cir.getReturnValue() instanceof ModFileBackedResourcePack pack) {
            // Bound before the preload starts, since the pack's caches are keyed by this file.
            pack.dralerix$bindModFile(modFileInfo.getFile());
            pack.dralerix$startCachePreload();
        }
    }
}
