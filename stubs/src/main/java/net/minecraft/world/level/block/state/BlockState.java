// Stand-in for Minecraft's BlockState (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with one value for each of its properties. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }
}
