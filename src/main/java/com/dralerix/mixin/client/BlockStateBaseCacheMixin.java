package com.dralerix.mixin.client;

import com.dralerix.core.BlockStateCacheAccess;
import com.dralerix.core.LazyBlockStateCache;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a block state's cache be marked stale at registry bake and rebuilt by the first read that
 * needs it, so states never read are never built.
 */
@Mixin(value = BlockBehaviour.BlockStateBase.class, remap = false)
public abstract class BlockStateBaseCacheMixin implements BlockStateCacheAccess {
    /**
     * Volatile so a reader that sees it cleared also sees the cache built before the clear.
     */
    @Unique private volatile boolean dralerix$cacheStale;

    @Shadow public abstract void m_60611_();

    @Override
    public void dralerix$invalidateCache() {
        dralerix$cacheStale = true;
    }

    /**
     * Either the mapped or the SRG name may be present. require = 1 fails loading if neither is
     * injected.
     */
    @Inject(method = {"hasLargeCollisionShape", "m_60779_"}, at = @At("HEAD"), require = 1, remap = false)
    private void dralerix$buildStaleCache(CallbackInfoReturnable<Boolean> cir) {
        // The lock-free volatile read keeps reads of a fresh cache off the lock.
        if (dralerix$cacheStale) dralerix$rebuildCache();
    }

    /**
     * Double-checked under the state's lock so racing readers build and count the cache once.
     */
    @Unique
    private void dralerix$rebuildCache() {
        synchronized (this) {
            // Another thread may have rebuilt the cache while this one waited for the lock.
            if (!dralerix$cacheStale) return;
            m_60611_();
            // Cleared only after m_60611_ returns. If it throws, the state stays stale and the
            // next read tries again.
            dralerix$cacheStale = false;
        }
        // Reached only by the thread that built, so each rebuild is counted once.
        LazyBlockStateCache.cacheGenerated();
    }
}
