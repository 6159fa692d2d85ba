/*
 * Decides whether lazy block state caching applies and invalidates the caches of given blocks'
 * states. It keeps LongAdder totals of states marked stale and of caches reported as generated
 * later.
 */
package com.dralerix.core;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class LazyBlockStateCache {
    private static final LongAdder DEFERRED = new LongAdder();
    private static final LongAdder GENERATED = new LongAdder();
    private static volatile Boolean enabled;

    private LazyBlockStateCache() {
    }

    public static boolean enabled() {
        Boolean value = enabled;
        if (value != null) {
            return value;
        }
        // Requires ModernFix to be absent on top of the two StartupCoordinator checks; the first
        // result, true or false, is kept.
        boolean computed = StartupCoordinator.aggressiveOptimizationsEnabled()
                && StartupCoordinator.config().lazyBlockStateCache()
                && !CompatibilityManager.modernFixPresent();
        enabled = computed;
        return computed;
    }

    // States with lazy caching are marked stale; any others rebuild their cache right away
    public static void invalidate(Iterable<Block> blocks) {
        long invalidated = 0;
        // Locking BlockStateBase's class object serializes invalidation passes with each other and
        // with any code locking the same class.
        synchronized (BlockBehaviour.BlockStateBase.class) {
            for (Block block : blocks) {
                for (BlockState state : block.m_49965_().m_61056_()) {
                    if (state instanceof BlockStateCacheAccess access) {
                        access.dralerix$invalidateCache();
                        invalidated++;
                    } else {
                        state.m_60611_();
                    }
                }
            }
        }
        // Only states marked stale are counted, added in one step after the lock is released.
        DEFERRED.add(invalidated);
    }

    public static void cacheGenerated() {
        GENERATED.increment();
    }

    public static long deferredCaches() {
        return DEFERRED.sum();
    }

    public static long generatedCaches() {
        return GENERATED.sum();
    }
}
