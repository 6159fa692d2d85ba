/*
 * During Forge's block registry bake, skips each block state's cache initialization when
 * LazyBlockStateCache is enabled and asks it to invalidate its caches for that registry
 * afterwards; when disabled the original call runs.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.LazyBlockStateCache;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.IForgeRegistryInternal;
import net.minecraftforge.registries.RegistryManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraftforge/registries/GameData$BlockCallbacks")
public abstract class GameDataBlockCallbacksMixin {

    @Redirect(method = "onBake", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;initCache()V"))
    private void dralerix$deferBlockStateCache(BlockState state) {
        // Calls the state's own m_60611_, which the redirect target names as initCache, only when
        // lazy caching is disabled.
        if (!LazyBlockStateCache.enabled()) state.m_60611_();
    }

    @Inject(method = "onBake", at = @At("TAIL"), remap = false)
    private void dralerix$invalidateBlockStateCaches(IForgeRegistryInternal<Block> owner, RegistryManager stage, CallbackInfo ci) {
        // Runs at the end of onBake, after every redirected call for this bake.
        if (LazyBlockStateCache.enabled()) LazyBlockStateCache.invalidate(owner);
    }
}
