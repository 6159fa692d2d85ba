/*
 * Checks the in-memory key types of the resource cache. ResourceExistenceIndex must behave as a
 * read-only Map sorted by key. PackFingerprint must follow the size and modified time of a jar or
 * folder, while its key follows only the given name. ResourceRouteLayout must name an ordered list
 * of identified packs by their identities. Packs are built with java.lang.reflect.Proxy, answering
 * only the identity method and reference-based equality.
 */
package com.dralerix.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.core.ModFileBackedResourcePack;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceKeysTest {
    @TempDir Path dir;

    @Test
    void existenceIndexLooksUpSortedKeys() {
        // Entries are given unordered, yet the index iterates a, b, c.
        ResourceExistenceIndex index = ResourceExistenceIndex.of(Map.of("b", true, "a", false, "c", true));
        assertEquals(false, index.get("a"));
        assertEquals(true, index.get("c"));
        // "bb" falls between "b" and "c" yet is absent. The Integer key 1 gives null rather than a
        // ClassCastException.
        assertNull(index.get("bb"));
        assertNull(index.get(1));
        assertTrue(index.containsKey("b"));
        assertFalse(index.containsKey("0"));
        // Equality follows the Map contract, so an ordinary map with the same entries compares
        // equal.
        assertEquals(Map.of("a", false, "b", true, "c", true), index);
        assertEquals(List.of("a", "b", "c"), index.keySet().stream().toList());
        // The key list must already be ascending: "b" before "a" is rejected even though the array
        // length matches.
        assertThrows(IllegalArgumentException.class,
                () -> new ResourceExistenceIndex(List.of("b", "a"), new boolean[2]));
        assertThrows(UnsupportedOperationException.class, () -> index.put("d", true));
    }

    @Test
    void fingerprintFollowsFilesAndFolders() throws IOException {
        // A path that does not exist gives an empty Optional instead of an exception.
        assertEquals(Optional.empty(), PackFingerprint.create("x", dir.resolve("missing.jar")));
        Path jar = Files.write(dir.resolve("mod.jar"), new byte[] {1, 2, 3});
        PackFingerprint file = PackFingerprint.create("x", jar).orElseThrow();
        assertEquals(3L, file.size());
        assertEquals(jar.toAbsolutePath().toString(), file.source());

        Path folder = Files.createDirectories(dir.resolve("mod/assets"));
        Files.write(folder.resolve("a.json"), new byte[] {1, 2});
        // Timestamps are set explicitly so the comparison does not depend on when the writes
        // happened.
        Files.setLastModifiedTime(folder.resolve("a.json"), FileTime.fromMillis(1_000_000L));
        PackFingerprint before = PackFingerprint.create("x", dir.resolve("mod")).orElseThrow();
        // The folder's size is the sum of the files beneath it: 2 bytes here, and 2 + 1 = 3 once
        // b.json is added.
        assertEquals(2L, before.size());
        Files.write(folder.resolve("b.json"), new byte[] {3});
        Files.setLastModifiedTime(folder.resolve("b.json"), FileTime.fromMillis(before.modifiedMillis() + 5_000L));
        PackFingerprint after = PackFingerprint.create("x", dir.resolve("mod")).orElseThrow();
        assertEquals(3L, after.size());
        assertTrue(after.modifiedMillis() > before.modifiedMillis());
        // The key names the pack whatever its content, so it survives the change.
        assertNotEquals(before, after);
        assertEquals(before.key(), after.key());
        // The same folder under the name "y" gets a different key.
        assertNotEquals(before.key(), PackFingerprint.create("y", dir.resolve("mod")).orElseThrow().key());
    }

    @Test
    void routeLayoutNamesTheSameIdentifiedPacksInTheSameOrder() {
        PackResources a = pack("a");
        PackResources b = pack("b");
        // A pack whose identity method returns null has no candidate identity. So does a pack that
        // does not implement ModFileBackedResourcePack at all.
        PackResources unbound = pack(null);
        PackResources plain = (PackResources) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PackResources.class}, (proxy, method, args) -> null);
        assertEquals(Optional.of("a"), ResourceRouteLayout.candidateIdentity(a));
        assertEquals(Optional.empty(), ResourceRouteLayout.candidateIdentity(unbound));
        assertEquals(Optional.empty(), ResourceRouteLayout.candidateIdentity(plain));

        Map<PackResources, String> identities = identities(a, b);
        Optional<String> ab = ResourceRouteLayout.create(PackType.CLIENT_RESOURCES, "ns", List.of(a, b), identities);
        assertTrue(ab.isPresent());
        // Other instances of the same packs give the same layout; any other order, type or namespace does not.
        PackResources a2 = pack("a");
        PackResources b2 = pack("b");
        // Distinct objects with the same identities give an equal layout, so the layout rests on
        // identity strings, not object references.
        assertEquals(ab, ResourceRouteLayout.create(PackType.CLIENT_RESOURCES, "ns", List.of(a2, b2), identities(a2, b2)));
        assertNotEquals(ab, ResourceRouteLayout.create(PackType.CLIENT_RESOURCES, "ns", List.of(b, a), identities));
        assertNotEquals(ab, ResourceRouteLayout.create(PackType.SERVER_DATA, "ns", List.of(a, b), identities));
        assertNotEquals(ab, ResourceRouteLayout.create(PackType.CLIENT_RESOURCES, "other", List.of(a, b), identities));
        // A single pack without an identity makes the whole layout empty.
        assertEquals(Optional.empty(),
                ResourceRouteLayout.create(PackType.CLIENT_RESOURCES, "ns", List.of(a, unbound), identities));
    }

    /**
     * Keys by reference and adds only packs that have an identity, so an unbound pack is left out
     * of the map.
     */
    private static Map<PackResources, String> identities(PackResources... packs) {
        Map<PackResources, String> identities = new IdentityHashMap<>();
        for (PackResources pack : packs) {
            ResourceRouteLayout.candidateIdentity(pack).ifPresent(identity -> identities.put(pack, identity));
        }
        return identities;
    }

    /**
     * Implements both interfaces. equals and hashCode use reference identity so the pack works as
     * a map key, and every other method returns null.
     */
    private PackResources pack(String identity) {
        return (PackResources) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PackResources.class, ModFileBackedResourcePack.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "dralerix$cacheIdentity" -> identity;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }
}
