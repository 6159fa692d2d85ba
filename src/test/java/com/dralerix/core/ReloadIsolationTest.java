/*
 * Runs listeners through SimpleReloadInstance.create with inline executors, so the returned
 * completion future settles within the call chain. A listener that throws directly or returns a
 * failed future with an ordinary exception must not stop the others from reaching their apply
 * stage. An Error such as StackOverflowError must still fail the whole reload. patternRules checks
 * ResourceReloadFailureGuard.matches on its own.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.Test;

/** Reload isolation through SimpleReloadInstanceMixin, with default settings (isolation on, pattern "*"). */
class ReloadIsolationTest {
    @Test
    void failingModdedListenersDropOutAndTheReloadCompletes() throws Exception {
        AtomicBoolean applied = new AtomicBoolean();
        PreparableReloadListener atOnce = (barrier, manager, p, r, background, game) -> {
            // Fails synchronously, before any future is returned.
            throw new IllegalStateException("fails at once");
        };
        PreparableReloadListener later = (barrier, manager, p, r, background, game) ->
                CompletableFuture.failedFuture(new IllegalStateException("fails in its future"));
        PreparableReloadListener works = (barrier, manager, p, r, background, game) ->
                barrier.wait(Unit.INSTANCE).thenRun(() -> applied.set(true));
        reload(atOnce, later, works).get(10, TimeUnit.SECONDS);
        assertTrue(applied.get());
    }

    @Test
    void errorsOfTheVmStillFailTheReload() {
        PreparableReloadListener fatal = (barrier, manager, p, r, background, game) ->
                CompletableFuture.failedFuture(new StackOverflowError());
        // The Error is not absorbed, so the completion future fails and get wraps the failure in
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> reload(fatal).get(10, TimeUnit.SECONDS));
    }

    @Test
    void patternRules() {
        String name = "com.example.client.Listener";
        assertTrue(ResourceReloadFailureGuard.matches(name, "*"));
        // Entries are comma-separated and trimmed, and any entry matching is enough.
        assertTrue(ResourceReloadFailureGuard.matches(name, " org.other , com.example.* "));
        // An entry without a wildcard matches as a prefix: "List" matches "Listener".
        assertTrue(ResourceReloadFailureGuard.matches(name, "com.example.client.List"));
        // "com.example.*" requires the dot, so the package com.examples does not match.
        assertFalse(ResourceReloadFailureGuard.matches("com.examples.Listener", "com.example.*"));
        // Blank entries match nothing, and a null pattern gives false.
        assertFalse(ResourceReloadFailureGuard.matches(name, " , "));
        assertFalse(ResourceReloadFailureGuard.matches(name, null));
    }

    private static CompletableFuture<?> reload(PreparableReloadListener... listeners) {
        // Both executors run tasks inline; m_7237_ returns the reload's completion future.
        return SimpleReloadInstance.create(new ReloadableResourceManager(PackType.CLIENT_RESOURCES), List.of(listeners),
                Runnable::run, Runnable::run, CompletableFuture.completedFuture(Unit.INSTANCE), false).m_7237_();
    }
}
