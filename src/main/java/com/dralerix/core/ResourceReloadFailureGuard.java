/*
 * Wraps selected resource reload listeners so that a non-fatal exception in one of them is logged
 * and absorbed instead of failing the whole reload. The wrap method runs only when isolation is
 * enabled, and it wraps only listeners whose class names match the configured patterns and lie
 * outside the core packages. Each wrapper hands its delegate a barrier proxy that records whether
 * the barrier was reached. On a synchronous throw or a failed future, handle unwraps the cause. It
 * passes fatal errors on as a failed future; otherwise it logs the failure, passes the barrier
 * once for the delegate, and completes normally.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ResourceReloadFailureGuard {
    private ResourceReloadFailureGuard() {}

    /**
     * Order is kept slot for slot. Already-guarded listeners are left as they are, so calling wrap
     * twice does not nest wrappers. The changed flag makes the caller get the very same list back
     * when nothing matched; otherwise it gets a new unmodifiable list.
     */
    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> listeners) {
        if (!StartupCoordinator.shouldIsolateModdedReloadFailures()) {
            return listeners;
        }
        boolean changed = false;
        PreparableReloadListener[] result = new PreparableReloadListener[listeners.size()];
        for (int i = 0; i < listeners.size(); i++) {
            PreparableReloadListener listener = listeners.get(i);
            if (listener instanceof GuardedReloadListener || !shouldWrap(listener)) {
                result[i] = listener;
                continue;
            }
            changed = true;
            result[i] = new GuardedReloadListener(listener);
        }
        return changed ? List.of(result) : listeners;
    }

    /**
     * Patterns are comma-separated, trimmed, and blank entries are skipped; a null or blank
     * setting matches nothing. "*" matches any class, and "com.example.*" keeps "com.example." as
     * a prefix. Any other pattern also matches as a plain prefix, so "com.ex" matches
     * "com.example.Foo".
     */
    static boolean matches(String className, String configuredPatterns) {
        if (configuredPatterns == null || configuredPatterns.isBlank()) {
            return false;
        }
        return Arrays.stream(configuredPatterns.split(","))
                .map(String::trim)
                .filter(pattern -> !pattern.isEmpty())
                .anyMatch(pattern -> "*".equals(pattern)
                        || pattern.endsWith(".*")
                        && className.startsWith(pattern.substring(0, pattern.length() - 1))
                        || className.equals(pattern)
                        || className.startsWith(pattern));
    }

    /**
     * Core classes are never wrapped, even under "*". The check uses the runtime class name, so
     * nested classes appear with their binary names, such as Outer$Inner.
     */
    private static boolean shouldWrap(PreparableReloadListener listener) {
        String className = listener.getClass().getName();
        return !isCore(className)
                && matches(className, StartupCoordinator.config().isolatedResourceReloadListenerPatterns());
    }

    private static boolean isCore(String className) {
        return className.startsWith("net.minecraft.")
                || className.startsWith("net.minecraftforge.")
                || className.startsWith("com.mojang.")
                || className.startsWith("java.")
                || className.startsWith("javax.");
    }

    /**
     * Peels wrapper layers until it reaches another type or a wrapper with no cause. For example,
     * CompletionException(ExecutionException(IOException)) yields the IOException, while a wrapper
     * with a null cause is returned itself.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable result = failure;
        while ((result instanceof CompletionException || result instanceof ExecutionException)
                && result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }

    /**
     * Errors such as OutOfMemoryError are never absorbed, so they still end the reload.
     */
    private static boolean fatal(Throwable failure) {
        return failure instanceof VirtualMachineError || failure instanceof ThreadDeath;
    }

    private record GuardedReloadListener(PreparableReloadListener delegate)
            implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> m_5540_(
                PreparationBarrier barrier,
                ResourceManager resourceManager,
                ProfilerFiller preparationProfiler,
                ProfilerFiller reloadProfiler,
                Executor backgroundExecutor,
                Executor gameExecutor) {
            CompletableFuture<Void> reload;
            // Records whether the delegate reached the barrier, so a failure before it can still
            // signal the barrier and the other listeners are not held.
            AtomicBoolean reached = new AtomicBoolean();
            // Every wait call is marked before it is forwarded, so release will not pass the real
            // barrier a second time.
            PreparationBarrier tracked = new PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    reached.set(true);
                    return barrier.wait(value);
                }
            };
            // A synchronous throw from the delegate gets the same treatment as a failure of its
            // future.
            try {
                reload = delegate.m_5540_(tracked, resourceManager, preparationProfiler, reloadProfiler, backgroundExecutor, gameExecutor);
            } catch (Throwable failure) {
                return handle(failure, barrier, reached);
            }
            // A failure of the returned future is handled the same way: non-fatal ones complete
            // normally with null, fatal ones still fail the future.
            return reload.exceptionallyCompose(failure -> handle(failure, barrier, reached));
        }

        @Override
        public String m_7812_() {
            return delegate.m_7812_();
        }

        /**
         * A non-fatal failure yields a future completed with null, so the reload treats this
         * listener as finished. A fatal one returns the unwrapped cause, dropping the outer
         * wrapper.
         */
        private CompletableFuture<Void> handle(Throwable failure, PreparationBarrier barrier, AtomicBoolean reached) {
            Throwable cause = unwrap(failure);
            if (fatal(cause)) {
                return CompletableFuture.failedFuture(cause);
            }
            log(cause);
            release(barrier, reached);
            return CompletableFuture.completedFuture(null);
        }

        /** A listener that dropped out before the barrier still passes it once. */
        private static void release(PreparationBarrier barrier, AtomicBoolean reached) {
            // The compare-and-set allows at most one pass. If the delegate already waited before
            // failing, nothing more is sent, and the future returned by the barrier is ignored.
            if (reached.compareAndSet(false, true)) {
                barrier.wait(null);
            }
        }

        private void log(Throwable failure) {
            DralerixMod.LOGGER.error("[Dralerix] Isolated resource reload failure in {} ({})",
                    delegate.m_7812_(), delegate.getClass().getName(), failure);
        }
    }
}
