// Stand-in for Minecraft's SimpleReloadInstance (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Runs each listener's reload once the initial task is done. The barrier opens when every listener
 * has reached it; the reload fails as soon as one listener fails.
 */
public class SimpleReloadInstance implements ReloadInstance {
    private final CompletableFuture<Unit> allPreparations = new CompletableFuture<>();
    private final CompletableFuture<Void> allDone = new CompletableFuture<>();
    private final AtomicInteger preparing;

    protected SimpleReloadInstance(ResourceManager resourceManager, List<PreparableReloadListener> listeners,
                                   Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> waitingFor) {
        int listenerCount = listeners.size();
        preparing = new AtomicInteger(listenerCount);
        if (listenerCount == 0) {
            allPreparations.complete(Unit.INSTANCE);
        }
        CompletableFuture<?>[] reloads = new CompletableFuture<?>[listenerCount];
        for (int index = 0; index < listenerCount; index++) {
            PreparableReloadListener listener = listeners.get(index);
            AtomicBoolean passed = new AtomicBoolean();
            Runnable pass = () -> {
                if (passed.compareAndSet(false, true) && preparing.decrementAndGet() == 0) {
                    allPreparations.complete(Unit.INSTANCE);
                }
            };
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    pass.run();
                    return allPreparations.thenApplyAsync(ignored -> value, gameExecutor);
                }
            };
            // Unlike Minecraft, which wraps both executors to count started and finished tasks for
            // the reload's progress, this stub passes the executors through unwrapped and tracks
            // no progress.
            CompletableFuture<Void> reload = waitingFor.thenCompose(ignored -> listener.m_5540_(barrier, resourceManager,
                    ProfilerFiller.INACTIVE, ProfilerFiller.INACTIVE, backgroundExecutor, gameExecutor));
            reload.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    allDone.completeExceptionally(failure);
                }
            });
            reloads[index] = reload;
        }
        CompletableFuture.allOf(reloads).thenRun(() -> allDone.complete(null));
    }

    /** m_203834_ in Forge 1.20.1; profiled reloads are not timed here. */
    public static ReloadInstance create(ResourceManager resourceManager, List<PreparableReloadListener> listeners,
                                        Executor backgroundExecutor, Executor gameExecutor,
                                        CompletableFuture<Unit> waitingFor, boolean profiled) {
        return new SimpleReloadInstance(resourceManager, listeners, backgroundExecutor, gameExecutor, waitingFor);
    }

    @Override
    public CompletableFuture<?> m_7237_() {
        return allDone;
    }
}
