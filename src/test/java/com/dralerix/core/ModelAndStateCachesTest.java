/*
 * Uses reflection to prove that values are served from memo fields rather than recomputed.
 * Material and ResourceLocation hash codes are cached, and block-model materials are memoised
 * until parents resolve. Unbaked-model dependencies are kept as one unmodifiable collection.
 * Selector predicates are cached per state definition, and StateDefinition.getProperty reads the
 * live build map. setMemo writes a wrong value into a memo field; if the next call returns that
 * value, the call was answered from the memo.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

/**
 * Model memoisation, state-definition lookups and location hashes in the shared JVM, where no
 * ModernFix, Lightspeed or model-risk mod is installed.
 */
class ModelAndStateCachesTest {
    private static final ResourceLocation STONE = new ResourceLocation("block/stone");
    private static final ResourceLocation DIRT = new ResourceLocation("block/dirt");
    private final Property<Boolean> lit = new Property<>("lit", Boolean.class, List.of(false, true));

    /** Writes a memoised value, so the next call shows whether it is answered from the memo. */
    private static void setMemo(Object target, String field, int value) throws ReflectiveOperationException {
        // Looks only at fields declared on the object's runtime class, and the field must be an
        // int.
        Field memo = target.getClass().getDeclaredField(field);
        memo.setAccessible(true);
        memo.setInt(target, value);
    }

    @Test
    void modelWorkIsRememberedAndMaterialsForgottenWhenParentsResolve() throws Exception {
        BlockModel parent = new BlockModel(null, Map.of("all", "block/stone"));
        BlockModel model = new BlockModel(new ResourceLocation("block/cube_all"), Map.of("side", "#all"));
        // Before parents resolve, #side points to #all, which nothing defines yet, so the missing
        // texture comes back.
        Material unresolved = model.getMaterial("#side");
        assertEquals(BlockModel.MISSING_TEXTURE, unresolved.texture());
        // The same instance is returned, so the unresolved answer was memoised.
        assertSame(unresolved, model.getMaterial("#side"));
        model.resolveParents(id -> parent);
        // After resolving, side resolves through #all to the parent's block/stone. This proves the
        // memo was dropped when the parents resolved.
        assertEquals(STONE, model.getMaterial("#side").texture());

        Material material = new Material(BlockModel.BLOCK_ATLAS, STONE);
        int hash = material.hashCode();
        assertEquals(new Material(BlockModel.BLOCK_ATLAS, STONE).hashCode(), hash);
        setMemo(material, "dralerix$cachedHash", hash + 1);
        assertEquals(hash + 1, material.hashCode());

        // STONE is listed twice, so the dependencies reduce to the two distinct locations.
        MultiVariant variant = new MultiVariant(List.of(STONE, DIRT, STONE));
        MultiPart part = new MultiPart(List.of(new Selector(Map.of("lit", "true"), variant)));
        for (UnbakedModel unbaked : List.<UnbakedModel>of(variant, part)) {
            assertEquals(Set.of(STONE, DIRT), Set.copyOf(unbaked.getDependencies()));
            Collection<ResourceLocation> remembered = unbaked.getDependencies();
            assertSame(remembered, unbaked.getDependencies());
            // The remembered collection is unmodifiable, so a caller cannot alter the shared copy.
            assertThrows(UnsupportedOperationException.class, () -> remembered.add(STONE));
        }

        Selector selector = new Selector(Map.of("lit", "true"), variant);
        Block lamp = new Block(Shapes.box(0, 0, 0, 1, 1, 1), lit);
        Block torch = new Block(Shapes.box(0.4, 0, 0.4, 0.6, 0.6, 0.6), lit);
        Predicate<BlockState> lampPredicate = selector.getPredicate(lamp.m_49965_());
        // States are listed in the property's value order, so the lamp's states give false then
        // true for lit=true.
        assertEquals(List.of(false, true), lamp.m_49965_().m_61056_().stream().map(lampPredicate::test).toList());
        assertSame(lampPredicate, selector.getPredicate(lamp.m_49965_()));
        Predicate<BlockState> torchPredicate = selector.getPredicate(torch.m_49965_());
        // Each block's state definition gets its own cached predicate, while repeated calls for
        // the same definition return the same one.
        assertNotSame(lampPredicate, torchPredicate);
        assertSame(torchPredicate, selector.getPredicate(torch.m_49965_()));
    }

    @Test
    void propertiesAreReadFromTheBuildMapAndLocationHashesCached() throws Exception {
        Property<Boolean> powered = new Property<>("powered", Boolean.class, List.of(false, true));
        Map<String, Property<?>> properties = new HashMap<>(Map.of("lit", lit));
        StateDefinition<Block, BlockState> definition = new StateDefinition<>(
                block -> null, new Block(Shapes.box(0, 0, 0, 1, 1, 1)), BlockState::new, properties);
        assertSame(lit, definition.getProperty("lit"));
        assertNull(definition.getProperty("powered"));
        // The stand-in's own lookup keeps a copy; only the mixin sees a property added to the build map.
        properties.put("powered", powered);
        assertSame(powered, definition.getProperty("powered"));

        ResourceLocation location = new ResourceLocation("dralerix", "textures/block/lamp.png");
        int hash = location.hashCode();
        // The hash combines namespace and path as 31 × namespace hash + path hash.
        assertEquals(31 * "dralerix".hashCode() + "textures/block/lamp.png".hashCode(), hash);
        // The parsed "namespace:path" form gives the same hash as the two-argument form.
        assertEquals(hash, new ResourceLocation("dralerix:textures/block/lamp.png").hashCode());
        setMemo(location, "dralerix$hash", hash + 1);
        assertEquals(hash + 1, location.hashCode());
    }
}
