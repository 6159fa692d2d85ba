// Stand-in for Minecraft's MultiPart (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

/** A block-state model made of selectors, each adding its variant to the states it matches. */
public class MultiPart implements UnbakedModel {
    private final List<Selector> selectors;

    public MultiPart(List<Selector> selectors) {
        this.selectors = List.copyOf(selectors);
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        Set<ResourceLocation> dependencies = new LinkedHashSet<>();
        for (Selector selector : selectors) {
            dependencies.addAll(selector.getVariant().getDependencies());
        }
        return dependencies;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        for (Selector selector : selectors) {
            selector.getVariant().resolveParents(modelGetter);
        }
    }
}
