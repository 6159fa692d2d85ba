// Stand-in for Forge's GameData (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraftforge.registries;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Forge's registry callbacks for the game's own registries. */
public class GameData {
    private GameData() {
    }

    /** Callbacks of the block registry. */
    public static class BlockCallbacks {
        public static final BlockCallbacks INSTANCE = new BlockCallbacks();

        /** Runs when the block registry is baked: builds the cache of every state of every block. */
        public void onBake(IForgeRegistryInternal<Block> owner, RegistryManager stage) {
            for (Block block : owner) {
                for (BlockState state : block.m_49965_().m_61056_()) {
                    state.initCache();
                }
            }
        }
    }
}
