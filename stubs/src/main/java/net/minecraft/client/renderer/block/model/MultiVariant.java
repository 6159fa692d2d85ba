// Stand-in for Minecraft's MultiVariant (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.renderer.block.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

/** The models one block state may show, one picked per placement. */
public class MultiVariant implements UnbakedModel {
    /**
     * This holds model locations only; the game's variants also carry rotation and weight.
     */
    private final List<ResourceLocation> variants;

    public MultiVariant(List<ResourceLocation> variants) {
        this.variants = List.copyOf(variants);
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        return new LinkedHashSet<>(variants);
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        for (ResourceLocation dependency : getDependencies()) {
            modelGetter.apply(dependency).resolveParents(modelGetter);
        }
    }
}
