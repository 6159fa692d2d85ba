// Stand-in for Minecraft's Block (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type with a collision shape and a state for each combination of its property values. */
public class Block extends BlockBehaviour {
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(VoxelShape collisionShape, Property<?>... properties) {
        super(collisionShape);
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            if (byName.put(property.getName(), property) != null) {
                throw new IllegalArgumentException("Duplicate property " + property.getName());
            }
        }
        this.stateDefinition = new StateDefinition<>(block -> block.m_49965_().m_61056_().get(0), this,
                BlockState::new, byName);
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return stateDefinition;
    }
}
