// Stand-in for Minecraft's BlockBehaviour (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's behaviour: here only its collision shape. */
public abstract class BlockBehaviour {
    protected final VoxelShape collisionShape;

    protected BlockBehaviour(VoxelShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public VoxelShape getCollisionShape() {
        return collisionShape;
    }

    /** One state of a block: its property values and a cache of values derived from its shape. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final ImmutableMap<Property<?>, Comparable<?>> values;
        private Cache cache;

        protected BlockStateBase(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        public Block getBlock() {
            return owner;
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return property.getValueClass().cast(value);
        }

        /** Builds this state's cache from its block's collision shape. */
        public void initCache() {
            // Every state takes its block's one shape here; in Minecraft each state computes its
            // own collision shape, and blocks with dynamic shapes get no cache.
            this.cache = new Cache(owner.getCollisionShape());
        }

        /** initCache */
        public void m_60611_() {
            initCache();
        }

        /** Reads the cache; without one, any shape may reach outside its block. */
        public boolean hasLargeCollisionShape() {
            return cache == null || cache.largeCollisionShape;
        }

        /** hasLargeCollisionShape */
        public boolean m_60779_() {
            return hasLargeCollisionShape();
        }

        @Override
        public String toString() {
            return owner + values.toString();
        }

        static final class Cache {
            final boolean largeCollisionShape;

            Cache(VoxelShape collisionShape) {
                boolean large = false;
                if (!collisionShape.isEmpty()) {
                    double[] bounds = collisionShape.bounds();
                    for (int axis = 0; axis < 3; axis++) {
                        large |= bounds[axis] < 0.0 || bounds[axis + 3] > 1.0;
                    }
                }
                this.largeCollisionShape = large;
            }
        }
    }
}
