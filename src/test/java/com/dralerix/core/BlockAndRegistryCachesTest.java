/*
 * Runs inside the shared test JVM and checks two caches through their counters. Baking blocks
 * should defer each block state's cache until that state is first read. RegistryObject creation
 * should answer registry existence from a per-location cache that stores only found registries.
 * Each test takes counter snapshots before acting and asserts deltas, so other tests in the JVM do
 * not affect the results.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** Lazy block-state caches and the registry cache in the shared JVM, whose settings turn both on. */
class BlockAndRegistryCachesTest {
    @Test
    void blockBakeLeavesEachStateCacheToItsFirstRead() {
        // The lamp has a two-valued property and so two states; the fence has one. That makes
        // three states in total, which is why deferred rises by 3.
        Block lamp = new Block(Shapes.box(0, 0, 0, 1, 1, 1), new Property<>("lit", Boolean.class, List.of(false, true)));
        Block fence = new Block(Shapes.box(0.375, 0, 0.375, 0.625, 1.5, 0.625));
        long deferred = LazyBlockStateCache.deferredCaches();
        long generated = LazyBlockStateCache.generatedCaches();

        GameData.BlockCallbacks.INSTANCE.onBake(List.of(lamp, fence)::iterator, RegistryManager.ACTIVE);
        assertTrue(LazyBlockStateCache.enabled());
        assertEquals(deferred + 3, LazyBlockStateCache.deferredCaches());
        // Baking alone builds no cache.
        assertEquals(generated, LazyBlockStateCache.generatedCaches());

        // Without a cache the reader would answer true for every state, so false shows it was built.
        BlockState off = lamp.m_49965_().m_61056_().get(0);
        assertFalse(off.m_60779_());
        // A second read of the same state adds nothing; only the first read of off raised
        // generated by 1.
        assertFalse(off.hasLargeCollisionShape());
        assertEquals(generated + 1, LazyBlockStateCache.generatedCaches());
        assertFalse(lamp.m_49965_().m_61056_().get(1).hasLargeCollisionShape());
        assertTrue(fence.m_49965_().m_61056_().get(0).m_60779_());
        // The lamp's lit state and the fence's only state add one each: 1 + 2 = 3.
        assertEquals(generated + 3, LazyBlockStateCache.generatedCaches());
    }

    @Test
    void registryExistenceIsAnsweredFromTheLocation() {
        assertTrue(ForgeRegistryExistenceCache.enabled());
        ResourceLocation stone = new ResourceLocation("stone");
        ResourceLocation blocks = new ResourceLocation("block");
        ResourceLocation forgeOnly = new ResourceLocation("dralerix", "test_things");
        ResourceLocation unknown = new ResourceLocation("dralerix", "later_things");
        RegistryManager.ACTIVE.addRegistry(forgeOnly, List.<Item>of()::iterator);
        long hits = ForgeRegistryExistenceCache.hits();
        long misses = ForgeRegistryExistenceCache.misses();
        int entries = ForgeRegistryExistenceCache.entries();

        // Round one misses blocks, forgeOnly and unknown. Round two hits blocks and forgeOnly but
        // misses unknown again. That gives 4 misses, 2 hits and 2 new entries.
        for (int round = 0; round < 2; round++) {
            assertEquals(blocks, RegistryObject.create(stone, blocks, "minecraft").getRegistryName());
            assertEquals(forgeOnly, RegistryObject.create(stone, forgeOnly, "dralerix").getRegistryName());
            assertThrows(IllegalArgumentException.class, () -> RegistryObject.create(stone, unknown, "dralerix"));
        }
        // A missing registry is looked up again each time: it may be created later.
        assertEquals(misses + 4, ForgeRegistryExistenceCache.misses());
        assertEquals(hits + 2, ForgeRegistryExistenceCache.hits());
        assertEquals(entries + 2, ForgeRegistryExistenceCache.entries());
        RegistryManager.ACTIVE.addRegistry(unknown, List.<Item>of()::iterator);
        // Now that the registry exists, this lookup succeeds; it is the fifth miss.
        assertEquals(unknown, RegistryObject.create(stone, unknown, "dralerix").getRegistryName());

        // An equal but new location holds no answer yet, so it looks up once more.
        RegistryObject.create(stone, new ResourceLocation("block"), "minecraft");
        assertEquals(misses + 6, ForgeRegistryExistenceCache.misses());
    }
}
