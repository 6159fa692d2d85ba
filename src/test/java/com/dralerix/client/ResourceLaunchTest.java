/*
 * Builds one game directory with a folder mod whose assets span the namespaces demo and extra,
 * plus four resource packs: two are zipped and two stay as folders. It then launches ResourceProbe
 * in a child JVM four times in a fixed order and keeps each run's output in a static string. The
 * tests only read those strings and the cache files the launches leave under cache/dralerix, so
 * every test depends on launch() having run, and on the config and file changes made between
 * launches. figure() pulls counters out of the output, reads() pulls out the "read" lines, and
 * crc() gives checksums to compare with them.
 */
package com.dralerix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.testing.Launches;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launch time and the resource caches across launches of the start (ResourceProbe, in child
 * JVMs) on one game directory: a mod with assets in two namespaces, two zip and two folder resource
 * packs, profiling on. Launches: cold, warm, caches and loading time off, then with a changed mod
 * file and a vanilla file added.
 */
class ResourceLaunchTest {
    @TempDir static Path game;
    /**
     * Output of the first launch, made while no cache files exist yet.
     */
    static String cold;
    /**
     * Output of the second launch with the same config and files, so it can use what the cold
     * launch stored.
     */
    static String warm;
    /**
     * Output of the launch with enabled=false and showLoadingTime=false, used as the reference for
     * what the game reads without caches.
     */
    static String off;
    /**
     * Output of the last launch, made after the blockstate was rewritten and a vanilla file was
     * added.
     */
    static String changed;

    @BeforeAll
    static void launch() throws Exception {
        // The mod id and version written here make up the shard name prefix "demo1.2.0-demo-" that
        // modPacksAreBoundToTheirModFilesAndPreloaded looks for.
        Path mod = game.resolve("mods/demo");
        write(mod, "META-INF/mods.toml", "[[mods]]\nmodId=\"demo\"\nversion=\"1.2.0\"\n");
        write(mod, "pack.mcmeta", "{\"pack\":{\"description\":\"Demo\",\"pack_format\":15}}");
        write(mod, "assets/demo/blockstates/thing.json", "{\"variants\":{\"\":{\"model\":\"demo:block/thing\"}}}");
        write(mod, "assets/demo/models/block/thing.json", "{\"parent\":\"minecraft:block/cube_all\"}");
        write(mod, "assets/demo/models/item/thing.json", "{\"parent\":\"demo:block/thing\"}");
        write(mod, "assets/demo/lang/en_us.json", "{\"block.demo.thing\":\"Thing\"}");
        write(mod, "assets/demo/textures/block/thing.png", "png bytes");
        write(mod, "assets/demo/textures/block/thing.png.mcmeta", "{\"animation\":{}}");
        write(mod, "assets/extra/models/block/other.json", "{\"parent\":\"demo:block/thing\"}");
        write(mod, "assets/extra/lang/en_us.json", "{\"item.extra.other\":\"Other\"}");
        // Each pack overrides the same lang key with its own letter and adds a model that only it
        // has. Packs a and c are zipped and their folders deleted, while b and d stay as folders.
        for (String pack : List.of("a", "b", "c", "d")) {
            Path folder = game.resolve("resourcepacks/rp_" + pack);
            write(folder, "assets/demo/lang/en_us.json", "{\"block.demo.thing\":\"Thing " + pack + "\"}");
            write(folder, "assets/demo/models/block/rp_" + pack + ".json", "{}");
            if (pack.equals("a") || pack.equals("c")) {
                zip(folder, game.resolve("resourcepacks/rp_" + pack + ".zip"));
            }
        }
        Launches.configure(game, "profiling=true");
        // The order matters: warm must follow cold so that cache files already exist when it
        // starts.
        cold = probe();
        warm = probe();
        Launches.configure(game, "profiling=true", "enabled=false", "showLoadingTime=false");
        off = probe();
        // Profiling is turned back on with the other settings left at their defaults before the
        // blockstate content is changed, so its checksum differs from the one in the earlier
        // launches.
        Launches.configure(game, "profiling=true");
        write(mod, "assets/demo/blockstates/thing.json", "{\"variants\":{}}");
        // This file is written under game/vanilla, and vanillaMissingResourcesAreRemembered
        // expects the game to still report it as missing.
        write(game.resolve("vanilla"), "assets/minecraft/models/block/cube_all.json", "{}");
        changed = probe();
    }

    @Test
    void launchTimeShowsOnOverlayTitleScreenAndLog() {
        // (?s) lets .* cross line breaks, so this matches a draw at x=8, any y, reading "Dralerix
        // <n>s" anywhere in the output.
        assertTrue(cold.matches("(?s).*\\[draw] \\(8,\\d+\\) Dralerix \\d+s.*"), cold);
        // The group captures the y of the draw at x=2, so it can be compared with the y of the
        // "Forge" branding line.
        Matcher time = Pattern.compile("\\[draw] \\(2,(\\d+)\\) Startup time: \\d+s").matcher(cold);
        Matcher forge = Pattern.compile("\\[draw] \\(2,(\\d+)\\) Forge ").matcher(cold);
        assertTrue(time.find() && forge.find(), cold);
        // A smaller y is taken to mean higher on screen, per the assertion message.
        assertTrue(Integer.parseInt(time.group(1)) < Integer.parseInt(forge.group(1)), "time line above the others");
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // match count even if the output ends with a match; one match gives two pieces, so 1.
        assertEquals(1, cold.split("Launch took \\d+s", -1).length - 1, cold);
        // With both settings off, neither the overlay draw nor the title line may appear.
        assertFalse(off.matches("(?s).*\\[draw] \\(8,\\d+\\) Dralerix.*") || off.contains("Startup time"), off);
    }

    @Test
    void modPacksAreBoundToTheirModFilesAndPreloaded() throws IOException {
        // The stream from Files.list holds the directory open, so it is closed by the try block.
        try (Stream<Path> shards = Files.list(game.resolve("cache/dralerix/resource-existence-v1"))) {
            assertTrue(shards.anyMatch(shard -> shard.getFileName().toString().startsWith("demo1.2.0-demo-")));
        }
        // figure returns -1 for a missing key, so "> 0" also fails when the counter is absent.
        assertTrue(figure(warm, "pathPacksLoaded") > 0 && figure(warm, "cachePacksLoaded") > 0, warm);
    }

    @Test
    void existenceIsAnsweredFromTheCache() {
        assertTrue(figure(warm, "existenceHits") > 0, warm);
    }

    @Test
    void contentIsServedFromTheCache() {
        // Captures are counted in the cold run and hits in the warm run, which reads what cold
        // stored.
        assertTrue(figure(cold, "contentCaptures") > 0 && figure(warm, "contentHits") > 0, warm);
        assertTrue(Files.isRegularFile(game.resolve("cache/dralerix/resource-content-v3.bin")));
    }

    @Test
    void listingsComeFromThePathIndex() {
        assertTrue(figure(cold, "asyncPathScans") > 0 && figure(warm, "pathIndexHits") > 0, warm);
    }

    @Test
    void vanillaMissingResourcesAreRemembered() {
        // The vanilla pack only changes with the game version, so a file added since is still missing.
        assertTrue(changed.contains("read minecraft:models/block/cube_all.json " + crc("{}") + " missing"), changed);
    }

    @Test
    void routesAreUsedAcrossLaunches() {
        assertTrue(Files.isRegularFile(game.resolve("cache/dralerix/resource-routes-v1.bin")));
        assertTrue(figure(warm, "routeHits") > 0, warm);
    }

    @Test
    void lookupsRunInParallel() {
        assertTrue(figure(cold, "parallelLookups") > 0, cold);
    }

    @Test
    void theGameReadsTheSameWithCachesOnAndOff() {
        // Without this check, the equality tests would pass on two empty lists.
        assertFalse(reads(cold).isEmpty());
        // reads() keeps output order, so equality also requires the same listing order.
        assertEquals(reads(off), reads(cold));
        assertEquals(reads(off), reads(warm));
    }

    @Test
    void aChangedModFileGetsAFreshCache() {
        // The new content's checksum must appear as both the listed and the looked-up value, so
        // neither path served an old cached copy.
        long crc = crc("{\"variants\":{}}");
        assertTrue(changed.contains("read demo:blockstates/thing.json " + crc + " " + crc), changed);
    }

    private static String probe() throws Exception {
        // No extra JVM arguments are given; a non-zero exit fails the test with the child's output
        // as the message.
        Launches.Result result = Launches.run(game, "com.dralerix.client.ResourceProbe", List.of());
        assertEquals(0, result.exitCode(), result.output());
        return result.output();
    }

    private static List<String> reads(String output) {
        return output.lines().filter(line -> line.startsWith("read ")).toList();
    }

    private static long figure(String output, String key) {
        // The key must follow a space or comma, so it never matches the tail of a longer key, and
        // only the first match counts. For example, in "x, routeHits=3" the key routeHits gives 3.
        Matcher matcher = Pattern.compile("[ ,]" + key + "=(\\d+)").matcher(output);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1L;
    }

    /**
     * This is the same CRC32 over raw bytes that ResourceProbe prints; for these strings the UTF-8
     * bytes are the file bytes, so the values line up.
     */
    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * Package-private so that ResourcePacksTest can import it; it creates missing parent folders
     * and overwrites an existing file.
     */
    static void write(Path root, String path, String content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static void zip(Path folder, Path zip) throws IOException {
        // Entry names are relative to the folder and use forward slashes whatever the OS separator
        // is, so the zip root matches the folder root.
        try (OutputStream output = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(output);
             Stream<Path> files = Files.walk(folder)) {
            // Only regular files get entries, so the zip holds no directory entries.
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                entries.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                entries.write(Files.readAllBytes(file));
            }
        }
        // Sorting in reverse puts each child before its parent, because a parent path is a prefix
        // of its child and compares lower. Each directory is therefore empty when deleted, leaving
        // only the zip.
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.sorted((x, y) -> y.compareTo(x)).toList()) {
                Files.delete(file);
            }
        }
    }
}
