// Stand-in for Minecraft's BlockModel (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

/**
 * A block model json: an optional parent and texture variables, each a texture location or a
 * reference "#name" to another variable of this model or its parents.
 */
public class BlockModel implements UnbakedModel {
    public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation MISSING_TEXTURE = new ResourceLocation("missingno");

    private final ResourceLocation parentLocation;
    private final Map<String, String> textureMap;
    private BlockModel parent;

    public BlockModel(ResourceLocation parentLocation, Map<String, String> textureMap) {
        this.parentLocation = parentLocation;
        this.textureMap = Map.copyOf(textureMap);
    }

    /** The texture a variable resolves to, or the missing texture when it resolves to none. */
    public Material getMaterial(String name) {
        String variable = name.startsWith("#") ? name.substring(1) : name;
        List<String> seen = new ArrayList<>();
        while (true) {
            String value = findTexture(variable);
            if (value == null || seen.contains(variable)) {
                return new Material(BLOCK_ATLAS, MISSING_TEXTURE);
            }
            if (!value.startsWith("#")) {
                return new Material(BLOCK_ATLAS, new ResourceLocation(value));
            }
            seen.add(variable);
            variable = value.substring(1);
        }
    }

    private String findTexture(String variable) {
        for (BlockModel model = this; model != null; model = model.parent) {
            String value = model.textureMap.get(variable);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        return parentLocation == null ? Set.of() : Set.of(parentLocation);
    }

    /** Links each model of the parent chain that is not linked yet to its parent block model. */
    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        List<BlockModel> chain = new ArrayList<>();
        for (BlockModel model = this; model.parentLocation != null && model.parent == null; model = model.parent) {
            chain.add(model);
            // A missing or looping parent ends linking here. The game warns and links the missing
            // model instead, and throws when a parent is not a block model.
            if (!(modelGetter.apply(model.parentLocation) instanceof BlockModel parentModel)
                    || chain.contains(parentModel)) {
                return;
            }
            model.parent = parentModel;
        }
    }
}
