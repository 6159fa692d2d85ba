// Stand-in for Minecraft's BuiltInRegistries (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The root registry of registries, holding the block and item registries. */
public final class BuiltInRegistries {
    /** REGISTRY */
    public static final Registry<Registry<?>> f_257047_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));
    /** BLOCK */
    public static final DefaultedRegistry<Block> f_256975_ = builtIn("block", new DefaultedMappedRegistry<>("air",
            ResourceKey.m_135788_(new ResourceLocation("block"))));
    /** ITEM */
    public static final DefaultedRegistry<Item> f_257033_ = builtIn("item", new DefaultedMappedRegistry<>("air",
            ResourceKey.m_135788_(new ResourceLocation("item"))));

    private BuiltInRegistries() {
    }

    private static <T extends Registry<?>> T builtIn(String name, T registry) {
        return Registry.m_122965_(f_257047_, new ResourceLocation(name), registry);
    }
}
