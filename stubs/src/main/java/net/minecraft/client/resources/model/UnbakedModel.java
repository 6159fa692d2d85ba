// Stand-in for Minecraft's UnbakedModel (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.resources.model;

import java.util.Collection;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** A model as read from its json: the models it depends on, and linking to them. */
public interface UnbakedModel {
    /**
     * This stub lacks the game's bake method.
     */
    Collection<ResourceLocation> getDependencies();

    void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter);
}
