/*
 * Finds the first pack in list order that supplies a resource, either by a plain scan or by
 * running the per-pack lookups on a shared daemon thread pool. findFirst checks enabled(), a
 * pack-count threshold and isSafe on every pack. It then wraps each pack's call as a Supplier for
 * findFirstOrdered, which starts the lookups in waves and reads results in index order, so a lower
 * index always wins. The pool is built lazily once and reused, and a counter records hits found
 * through the parallel path.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.resource.PathPackResources;

public final class ResourceLookupOptimizer {
    private static final int MAX_LOOKUP_WORKERS = 8;
    /**
     * Wave size equals the worker cap, so one wave never holds more tasks than the largest pool
     * can run at once.
     */
    private static final int LOOKUP_WAVE_SIZE = MAX_LOOKUP_WORKERS;
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    private static final LongAdder PARALLEL_LOOKUPS = new LongAdder();
    private static volatile ExecutorService executor;

    private ResourceLookupOptimizer() {
    }

    /**
     * Besides the config switch, Connector or Lightspeed being loaded turns the parallel path off.
     */
    public static boolean enabled() {
        if (!StartupCoordinator.optimizationsActive()) {
            return false;
        }
        DralerixConfig config = StartupCoordinator.config();
        return config.parallelResourceLookup()
                && !CompatibilityManager.connectorPresent()
                && !CompatibilityManager.lightspeedPresent();
    }

    public static LookupResult findFirst(List<PackResources> packs, PackType type, ResourceLocation location) {
        if (packs == null || packs.isEmpty()) {
            return null;
        }
        int parallelThreshold = StartupCoordinator.config().parallelLookupMinPacks();
        // Example: a configured minimum of 4 becomes 16 with ModernFix loaded, so a 10-pack list
        // is scanned sequentially.
        if (CompatibilityManager.modernFixPresent()) {
            parallelThreshold = Math.max(parallelThreshold, 16);
        }
        // A single pack failing isSafe sends the whole list down the sequential scan.
        if (!enabled() || packs.size() < parallelThreshold || packs.stream().anyMatch(pack -> !isSafe(pack))) {
            return sequential(packs, type, location);
        }

        List<Supplier<IoSupplier<InputStream>>> lookups = new ArrayList<>(packs.size());
        for (PackResources pack : packs) {
            // Each supplier makes the same pack call the sequential scan uses, so the result index
            // lines up with the packs list.
            lookups.add(() -> pack.m_214146_(type, location));
        }
        OrderedResult<IoSupplier<InputStream>> result = findFirstOrdered(
                lookups,
                parallelThreshold,
                executor());
        if (result == null) {
            return null;
        }
        // Counted only when a resource was found; a null result leaves the counter unchanged.
        PARALLEL_LOOKUPS.increment();
        return new LookupResult(result.index(), result.value());
    }

    public static long parallelLookups() {
        return PARALLEL_LOOKUPS.sum();
    }

    // Runs lookups in fixed-size waves and returns the lowest-index non-null result,
    // falling back to a sequential scan if any lookup fails
    static <T> OrderedResult<T> findFirstOrdered(
            List<? extends Supplier<T>> lookups,
            int parallelThreshold,
            Executor executor) {
        if (lookups.isEmpty()) {
            return null;
        }
        // findFirst has already checked the threshold; this repeats the check for direct callers.
        if (lookups.size() < parallelThreshold) {
            return sequentialOrdered(lookups);
        }

        List<CompletableFuture<T>> activeWave = List.of();
        try {
            // Example: 20 lookups run as waves of indices 0-7, 8-15 and 16-19, and a later wave
            // starts only after every earlier one returned all nulls.
            for (int waveStart = 0; waveStart < lookups.size(); waveStart += LOOKUP_WAVE_SIZE) {
                int waveEnd = Math.min(lookups.size(), waveStart + LOOKUP_WAVE_SIZE);
                List<CompletableFuture<T>> wave = new ArrayList<>(waveEnd - waveStart);
                activeWave = wave;
                for (int index = waveStart; index < waveEnd; index++) {
                    wave.add(CompletableFuture.supplyAsync(lookups.get(index), executor));
                }
                for (int offset = 0; offset < wave.size(); offset++) {
                    // Joining in offset order means a hit at offset 2 wins over one at offset 5
                    // even if offset 5 finished first. join throws a CompletionException when a
                    // lookup throws, and the catch below handles it.
                    T value = wave.get(offset).join();
                    if (value != null) {
                        // cancel(false) only marks the remaining futures cancelled and does not
                        // interrupt them, so their lookups may still run to completion.
                        cancel(wave, offset + 1);
                        return new OrderedResult<>(waveStart + offset, value);
                    }
                }
            }
            return null;
        } catch (RuntimeException ignored) {
            // The sequential rerun starts from index 0, so lookups from earlier waves run again,
            // and an exception during it reaches the caller.
            cancel(activeWave, 0);
            return sequentialOrdered(lookups);
        }
    }

    private static void cancel(List<? extends CompletableFuture<?>> futures, int fromIndex) {
        for (int index = fromIndex; index < futures.size(); index++) {
            futures.get(index).cancel(false);
        }
    }

    /**
     * Same first-non-null rule as findFirstOrdered, run on the calling thread.
     */
    private static LookupResult sequential(List<PackResources> packs, PackType type, ResourceLocation location) {
        for (int i = 0; i < packs.size(); i++) {
            IoSupplier<InputStream> resource = packs.get(i).m_214146_(type, location);
            if (resource != null) {
                return new LookupResult(i, resource);
            }
        }
        return null;
    }

    private static <T> OrderedResult<T> sequentialOrdered(List<? extends Supplier<T>> lookups) {
        for (int index = 0; index < lookups.size(); index++) {
            T value = lookups.get(index).get();
            if (value != null) {
                return new OrderedResult<>(index, value);
            }
        }
        return null;
    }

    // Only plain Forge path packs and vanilla file packs without Fusion overrides are queried in parallel
    public static boolean isSafe(PackResources pack) {
        Class<?> type = pack.getClass();
        // Accepts PathPackResources itself or a class whose name starts with ResourcePackLoader's
        // nested-class prefix. FilePackResources must match exactly, so its subclasses are
        // rejected.
        boolean builtIn = pack instanceof PathPackResources
                && (type == PathPackResources.class
                || type.getName().startsWith("net.minecraftforge.resource.ResourcePackLoader$"));
        return (builtIn || type == FilePackResources.class)
                && !FusionPackCompat.hasOverrides(pack);
    }

    private static ExecutorService executor() {
        ExecutorService value = executor;
        if (value != null) {
            return value;
        }
        synchronized (ResourceLookupOptimizer.class) {
            value = executor;
            if (value == null) {
                // Half the processors, clamped to 2..8: 12 cores give 6, 32 give 8, and 2 give 2.
                int workers = Math.max(2, Math.min(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), MAX_LOOKUP_WORKERS));
                value = Executors.newFixedThreadPool(workers, runnable -> {
                    Thread thread = new Thread(runnable, "Dralerix-Resource-" + THREAD_ID.incrementAndGet());
                    // Daemon threads do not keep the JVM alive, and a priority one below normal
                    // (4) ranks them under normal-priority threads.
                    thread.setDaemon(true);
                    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return thread;
                });
                executor = value;
                DralerixMod.LOGGER.debug("[Dralerix] Resource lookup executor started with {} workers", workers);
            }
            return value;
        }
    }

    /**
     * index is the position, in the packs list given to findFirst, of the pack that supplied the
     * resource.
     */
    public record LookupResult(int index, IoSupplier<InputStream> resource) {
    }

    record OrderedResult<T>(int index, T value) {
    }
}
