/*
 * Checks the cache's on-disk stores against a temporary directory. ResourceIndexShardStore keeps
 * an existence shard and a path shard per pack id, tagged with the pack fingerprint and the
 * Minecraft and Forge version strings. A shard reads as absent when any of these differs or the
 * store is disabled, and existence shards must stay within a byte budget. ResourceContentStore and
 * ResourceRouteStore each keep one file; it round-trips, reads as empty when missing or written
 * for other versions, and throws when damaged.
 */
package com.dralerix.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceStoresTest {
    /**
     * The two fingerprints differ only in their third value, so a shard written under PACK must
     * not load under CHANGED.
     */
    private static final PackFingerprint PACK = new PackFingerprint("mod/a", "/mods/a.jar", 10L, 20L);
    private static final PackFingerprint CHANGED = new PackFingerprint("mod/a", "/mods/a.jar", 11L, 20L);

    @TempDir Path dir;

    /**
     * The last argument enables the store. A disabled store loads nothing and reports 0 existence
     * bytes.
     */
    private ResourceIndexShardStore store(String mc, String forge) {
        return new ResourceIndexShardStore(dir, mc, forge, true);
    }

    /**
     * existences(n) returns n + 1 entries: n model keys, with each index divisible by 3 mapped to
     * true, plus one root entry. For example, existences(50) has 17 true model keys, for indices
     * 0, 3, …, 48.
     */
    private static Map<String, Boolean> existences(int count) {
        Map<String, Boolean> map = new HashMap<>();
        for (int index = 0; index < count; index++) {
            map.put("CLIENT_RESOURCES|a:models/block/block_" + index + ".json", index % 3 == 0);
        }
        map.put("ROOT|[pack.mcmeta]", true);
        return map;
    }

    @Test
    void existenceShardRoundTripsAndReadsAbsentWhenMissingStaleForeignOrDamaged() throws IOException {
        ResourceIndexShardStore store = store("1.20.1", "47.2.0");
        Map<String, Boolean> written = existences(50);
        // 1L << 20 is a budget of 1,048,576 bytes.
        assertTrue(store.canWriteExistences("a", written.size(), 1L << 20));
        store.writeExistences("a", PACK, written);

        Map<String, Boolean> read = store.loadExistences("a", PACK).orElseThrow();
        // The loaded map is a ResourceExistenceIndex, yet it compares equal to the HashMap that
        // was written.
        assertInstanceOf(ResourceExistenceIndex.class, read);
        assertEquals(written, read);
        // Each of these reads differs from the write in one thing: pack id, fingerprint, Minecraft
        // version, Forge version or the enabled flag. Each reads as absent.
        assertEquals(Optional.empty(), store.loadExistences("b", PACK));
        assertEquals(Optional.empty(), store.loadExistences("a", CHANGED));
        assertEquals(Optional.empty(), store("1.20.2", "47.2.0").loadExistences("a", PACK));
        assertEquals(Optional.empty(), store("1.20.1", "47.3.0").loadExistences("a", PACK));
        assertEquals(Optional.empty(),
                new ResourceIndexShardStore(dir, "1.20.1", "47.2.0", false).loadExistences("a", PACK));

        // Shards live at resource-existence-v1/<pack id>.bin. A file cut short by three bytes, or
        // replaced by nine arbitrary bytes, reads as absent rather than throwing.
        Path shard = dir.resolve("resource-existence-v1/a.bin");
        byte[] bytes = Files.readAllBytes(shard);
        Files.write(shard, java.util.Arrays.copyOf(bytes, bytes.length - 3));
        assertEquals(Optional.empty(), store.loadExistences("a", PACK));
        Files.write(shard, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        assertEquals(Optional.empty(), store.loadExistences("a", PACK));
    }

    @Test
    void existenceBudgetHolds() throws IOException {
        ResourceIndexShardStore store = store("1.20.1", "47.2.0");
        store.writeExistences("a", PACK, existences(200));
        long first = store.existenceDiskBytes();
        // With a single shard on disk, the existence byte count equals that file's size.
        assertEquals(Files.size(dir.resolve("resource-existence-v1/a.bin")), first);

        // Rewriting a pack's own shard replaces its bytes instead of adding to them.
        assertTrue(store.canWriteExistences("a", 201, first + 8192));
        store.writeExistences("a", PACK, existences(201));
        // Another pack that would not fit beside it is refused by the estimate.
        assertFalse(store.canWriteExistences("b", 200, store.existenceDiskBytes() + 1024));
        // A write the estimate let through but whose exact size breaks the budget is refused too.
        assertTrue(store.canWriteExistences("b", 0, store.existenceDiskBytes() + 300));
        assertThrows(IOException.class, () -> store.writeExistences("b", PACK, existences(200)));
        // The refused write leaves no b.bin behind, and the total stays within the first + 8192
        // allowance.
        assertFalse(Files.exists(dir.resolve("resource-existence-v1/b.bin")));
        assertTrue(store.existenceDiskBytes() <= first + 8192);
        // A fresh store measures the same bytes on disk; the path shards count in diskBytes only.
        store.writePaths("a", PACK, Map.of("N|CLIENT_RESOURCES", List.of("a")));
        ResourceIndexShardStore reopened = store("1.20.1", "47.2.0");
        assertEquals(store.existenceDiskBytes(), reopened.existenceDiskBytes());
        assertTrue(reopened.diskBytes() > reopened.existenceDiskBytes());
        // A disabled store reports zero existence bytes even though the shards are on disk.
        assertEquals(0L, new ResourceIndexShardStore(dir, "1.20.1", "47.2.0", false).existenceDiskBytes());
    }

    @Test
    void pathShardsRoundTripAndSkipForeignOrDamagedShards() throws IOException {
        ResourceIndexShardStore store = store("1.20.1", "47.2.0");
        // The group keys are opaque strings here; an empty list is one of the values that must
        // round-trip.
        Map<String, List<String>> groups = Map.of(
                "N|CLIENT_RESOURCES", List.of("a", "b"),
                "P|CLIENT_RESOURCES|a", List.of("models/x.json", "models/y.json", "textures/z.png"),
                "P|CLIENT_RESOURCES|b", List.of());
        store.writePaths("a", PACK, groups);
        // Pack b is written with the CHANGED fingerprint and no groups, and c.bin is not a valid
        // shard.
        store.writePaths("b", CHANGED, Map.of());
        Files.writeString(dir.resolve("resource-paths-v1/c.bin"), "damaged");

        Map<String, ResourcePathStore.PersistedPaths> all = store.loadAllPaths();
        // Only a and b load; the damaged c.bin is skipped rather than failing the whole read.
        assertEquals(2, all.size());
        assertEquals(new ResourcePathStore.PersistedPaths(PACK, groups), all.remove("a"));
        assertEquals(CHANGED, all.get("b").fingerprint());
        assertTrue(store("1.20.1", "47.3.0").loadAllPaths().isEmpty());
        try (Stream<Path> files = Files.list(dir.resolve("resource-paths-v1"))) {
            // After the writes, no .tmp file remains in the path shard folder.
            assertTrue(files.noneMatch(file -> file.toString().endsWith(".tmp")));
        }
    }

    @Test
    void contentAndRouteFilesRoundTripAndReadAbsentWhenMissingOrForeign() throws IOException {
        Path content = dir.resolve("resource-content-v3.bin");
        // A missing content file reads as an empty map.
        assertTrue(ResourceContentStore.read(content, "1.20.1", "47.2.0").isEmpty());
        // An empty byte array is stored next to a three-byte entry and must come back as empty,
        // not missing.
        ResourceContentStore.write(content, "1.20.1", "47.2.0", Map.of(PACK.key(), new ResourceContentStore.PackContent(
                PACK, Map.of("CLIENT_RESOURCES|a:x.json", new byte[] {1, 2, 3}, "CLIENT_RESOURCES|a:e.txt", new byte[0]))));
        ResourceContentStore.PackContent pack = ResourceContentStore.read(content, "1.20.1", "47.2.0").get(PACK.key());
        assertEquals(PACK, pack.fingerprint());
        assertArrayEquals(new byte[] {1, 2, 3}, pack.entries().get("CLIENT_RESOURCES|a:x.json"));
        assertArrayEquals(new byte[0], pack.entries().get("CLIENT_RESOURCES|a:e.txt"));
        assertTrue(ResourceContentStore.read(content, "1.20.2", "47.2.0").isEmpty());
        byte[] bytes = Files.readAllBytes(content);
        Files.write(content, java.util.Arrays.copyOf(bytes, bytes.length - 1));
        // Unlike shards, a content file cut short by one byte throws IOException instead of
        // reading as empty.
        assertThrows(IOException.class, () -> ResourceContentStore.read(content, "1.20.1", "47.2.0"));

        Path routes = dir.resolve("resource-routes-v1.bin");
        assertTrue(ResourceRouteStore.read(routes, "1.20.1", "47.2.0").isEmpty());
        // The route values include -1 and a layout with no entries; both must survive the round
        // trip.
        Map<String, Map<String, Integer>> tables = Map.of(
                "layout1", Map.of("CLIENT_RESOURCES|a:x.json", 2, "CLIENT_RESOURCES|a:y.json", -1),
                "layout2", Map.of());
        ResourceRouteStore.write(routes, "1.20.1", "47.2.0", tables);
        assertEquals(tables, ResourceRouteStore.read(routes, "1.20.1", "47.2.0"));
        assertTrue(ResourceRouteStore.read(routes, "1.20.1", "47.3.0").isEmpty());
        Files.writeString(routes, "not a route file");
        // A file that is not a route file throws, while one written for other versions reads as
        // empty.
        assertThrows(IOException.class, () -> ResourceRouteStore.read(routes, "1.20.1", "47.2.0"));
    }
}
