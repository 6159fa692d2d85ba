// Stand-in for Minecraft's PreparableReloadListener (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * A reload step: prepares in the background, waits at the barrier for every other listener, then
 * applies on the game thread.
 */
public interface PreparableReloadListener {
    /** reload. */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager resourceManager,
                                    ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                    Executor backgroundExecutor, Executor gameExecutor);

    /** getName. */
    default String m_7812_() {
        return getClass().getSimpleName();
    }

    interface PreparationBarrier {
        /** Completes with the value once every listener of the reload has finished preparing. */
        <T> CompletableFuture<T> wait(T value);
    }
}
