/*
 * Holds back optional network work until startup completes, with the decision made through
 * StartupCoordinator. Cable Facades list requests are refused so the caller keeps its local
 * configuration. Titanium reward threads are queued without being started, and named optional
 * actions are queued once per key as reflective static calls. StartupCoordinator.startupCompleted
 * calls releaseDeferredRequests, which starts the queued threads and submits the actions
 * asynchronously. A shared counter records deferrals for the startup summary.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;

import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

public final class StartupNetworkGuard {

    /**
     * These flags limit each informational log line to once per JVM.
     */
    private static final AtomicBoolean CABLE_FACADES_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TITANIUM_LOGGED = new AtomicBoolean();
    private static final LongAdder DEFERRED_REQUESTS = new LongAdder();
    private static final Queue<Thread> DEFERRED_THREADS = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> DEFERRED_ACTIONS = new ConcurrentLinkedQueue<>();
    /**
     * Keys are never removed, so a key is queued at most once per JVM, even after release.
     */
    private static final Set<String> DEFERRED_ACTION_KEYS = ConcurrentHashMap.newKeySet();

    private StartupNetworkGuard() {
    }

    public static boolean deferCableFacadesRequest(String listType) {
        // True tells the caller to skip the request. Nothing is queued here, but every refused
        // call adds to the counter.
        if (isCableFacadesList(listType)
                && StartupCoordinator.shouldDeferRemoteConfigDownloads()) {
            DEFERRED_REQUESTS.increment();
            if (CABLE_FACADES_LOGGED.compareAndSet(false, true)) {
                DralerixMod.LOGGER.info(
                        "[Dralerix] Using Cable Facades local configuration during startup; remote list requests are deferred");
            }
            return true;
        }
        return false;
    }

    public static long deferredRequests() {
        return DEFERRED_REQUESTS.sum();
    }

    public static boolean deferTitaniumRewardRequest(Thread thread) {
        // True means the thread was queued unstarted and will be started on release.
        if (thread == null
                || !StartupCoordinator.shouldDeferRemoteConfigDownloads()) {
            return false;
        }
        DEFERRED_THREADS.add(thread);
        DEFERRED_REQUESTS.increment();
        if (TITANIUM_LOGGED.compareAndSet(false, true)) {
            DralerixMod.LOGGER.info(
                    "[Dralerix] Titanium reward list downloads will start after the first screen is ready");
        }
        return true;
    }

    public static void releaseDeferredRequests() {
        Thread thread;
        while ((thread = DEFERRED_THREADS.poll()) != null) {
            try {
                thread.start();
            } catch (IllegalThreadStateException exception) {
                DralerixMod.LOGGER.debug("[Dralerix] Deferred Titanium request was already started", exception);
            }
        }
        Runnable action;
        while ((action = DEFERRED_ACTIONS.poll()) != null) {
            // Actions go to the common pool and are not awaited, and their failures are handled
            // inside invokeOptionalRemoteAction.
            CompletableFuture.runAsync(action);
        }
    }

    public static boolean deferOptionalRemoteAction(String key, String className, String methodName) {
        if (!StartupCoordinator.shouldGuardOptionalStartupNetwork()) {
            return false;
        }
        // A repeated key is not queued again, yet the call still returns true, so the caller skips
        // its own call while the guard is on.
        if (DEFERRED_ACTION_KEYS.add(key)) {
            DEFERRED_ACTIONS.add(() -> invokeOptionalRemoteAction(key, className, methodName));
            DEFERRED_REQUESTS.increment();
            DralerixMod.LOGGER.info("[Dralerix] {} will load after the first screen is ready", key);
        }
        return true;
    }

    private static void invokeOptionalRemoteAction(String key, String className, String methodName) {
        // The class is initialized and a public no-argument static method is called. Catching
        // Throwable turns any loading or invocation failure into a warning.
        try {
            var type = Class.forName(className, true, StartupNetworkGuard.class.getClassLoader());
            type.getMethod(methodName).invoke(null);
        } catch (Throwable throwable) {
            DralerixMod.LOGGER.warn(
                    "[Dralerix] Deferred {} could not be loaded; continuing without optional online data",
                    key, throwable);
        }
    }

    static boolean isCableFacadesList(String listType) {
        if (listType == null) {
            return false;
        }
        // Locale.ROOT keeps case folding independent of the default locale, so "WhiteList"
        // matches.
        return switch (listType.toLowerCase(Locale.ROOT)) {
            case "whitelist", "blacklist", "zfighting" -> true;
            default -> false;
        };
    }
}
