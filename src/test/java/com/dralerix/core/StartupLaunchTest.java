/*
 * Each test starts the game one or more times in a child JVM through Launches, using a fresh game
 * directory. It asserts on the printed output and on marker files under cache/dralerix. A
 * startup.lock or warmup.lock left behind by an earlier launch changes how the next launch
 * behaves. Markers are removed, and cache files written, only when startup completes. Later
 * launches in a test depend on the files earlier ones left, so their order within a test matters.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.testing.Launches;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launch, crash recovery and completion: launches of the README's start in a child JVM, as a player
 * would launch twice.
 */
class StartupLaunchTest {
    /**
     * JUnit creates a new directory for each test, so markers and settings never carry over
     * between tests.
     */
    @TempDir Path game;

    private Path lock(String name) {
        return game.resolve("cache").resolve("dralerix").resolve(name);
    }

    @Test
    void launchReadsSettingsAndCanBeSwitchedOff() throws Exception {
        Launches.Result defaults = Launches.start(game);
        assertEquals(0, defaults.exitCode(), defaults.output());
        assertTrue(defaults.output().contains("Adaptive startup optimizations are enabled"), defaults.output());

        // The system property disables the optimizations even with a default settings file.
        Launches.Result property = Launches.start(game, "-Ddralerix.disable=true");
        assertTrue(property.output().contains("Startup optimizations are disabled"), property.output());

        // The same switch set in the settings file instead.
        Launches.configure(game, "enabled=false");
        Launches.Result file = Launches.start(game);
        assertTrue(file.output().contains("Startup optimizations are disabled"), file.output());
        assertFalse(file.output().contains("Adaptive startup optimizations are enabled"), file.output());
    }

    @Test
    void installedModsChooseTheMixins() throws Exception {
        String vanilla = Launches.run(game, "com.dralerix.testing.MixinProbe", List.of()).output();
        // With no other mods installed, both mixins apply; installing lightspeed turns both off.
        assertTrue(vanilla.contains("shapesShared=true") && vanilla.contains("pathPackBound=true"), vanilla);

        Launches.installMod(game, "lightspeed");
        String lightspeed = Launches.run(game, "com.dralerix.testing.MixinProbe", List.of()).output();
        assertTrue(lightspeed.contains("shapesShared=false") && lightspeed.contains("pathPackBound=false"), lightspeed);
    }

    @Test
    void unfinishedLaunchRunsTheNextOneWithoutCaches() throws Exception {
        Launches.configure(game, "profiling=true");
        // lock("x").getParent() is just the cache directory; the name x is never used as a file.
        Files.createDirectories(lock("x").getParent());
        Files.writeString(lock("startup.lock"), "1");
        // Both markers exist, as after a crash. The output shows that only the startup-marker
        // recovery is reported.
        Files.writeString(lock("warmup.lock"), "1");

        String recovery = Launches.start(game).output();
        assertTrue(recovery.contains("Previous startup did not complete"), recovery);
        assertFalse(recovery.contains("Previous background warmup did not finish"), recovery);
        assertTrue(recovery.contains("recovery=true"), recovery);

        // The recovery launch finished and cleared its marker, so the next launch runs normally
        // with aggressive features on.
        String next = Launches.start(game).output();
        assertFalse(next.contains("Previous startup did not complete"), next);
        assertTrue(next.contains("recovery=false") && next.contains("aggressive=true"), next);
    }

    @Test
    void unfinishedWarmupTurnsAggressiveFeaturesOffOnce() throws Exception {
        Launches.configure(game, "profiling=true");
        // WorldProbe's warmup run is expected to leave warmup.lock behind.
        Launches.run(game, "com.dralerix.core.WorldProbe", List.of(), "warmup");
        assertTrue(Files.exists(lock("warmup.lock")));

        String warmup = Launches.start(game).output();
        assertTrue(warmup.contains("Previous background warmup did not finish"), warmup);
        assertTrue(warmup.contains("aggressive=false") && warmup.contains("lazyBlockStateCache=false"), warmup);
        // The effect lasts for one launch only; the launch after it is aggressive again.
        assertTrue(Launches.start(game).output().contains("aggressive=true"));
    }

    @Test
    void completionClearsMarkersWritesCachesAndLogsTheSummary() throws Exception {
        Launches.configure(game, "profiling=true");
        String output = Launches.start(game).output();

        assertFalse(Files.exists(lock("startup.lock")), output);
        assertFalse(Files.exists(lock("warmup.lock")), output);
        try (var files = Files.list(lock("x").getParent())) {
            // At least one file that is not a marker must remain, which shows that caches were
            // written.
            assertTrue(files.anyMatch(file -> !file.getFileName().toString().endsWith(".lock")), output);
        }
        // The capture groups are not read; find only checks that a summary line with all three
        // timings was logged.
        var summary = Pattern.compile("Startup summary: observed=\\d+ ms, minecraft=(\\d+) ms, firstReload=(\\d+) ms")
                .matcher(output);
        assertTrue(summary.find(), output);
    }

    @Test
    void failedModLoadingLeavesTheStartupMarker() throws Exception {
        Launches.configure(game, "profiling=true");
        Path toml = game.resolve("mods").resolve("broken").resolve("META-INF").resolve("mods.toml");
        Files.createDirectories(toml.getParent());
        // Declares a mod with a mandatory dependency on a mod that is never installed, so mod
        // loading fails before completion.
        Files.writeString(toml, "[[mods]]\nmodId=\"broken\"\n[[dependencies.broken]]\nmodId=\"absent\"\nmandatory=true\n");

        String output = Launches.start(game).output();
        assertTrue(Files.exists(lock("startup.lock")), output);
        assertFalse(output.contains("Startup summary"), output);
    }
}
