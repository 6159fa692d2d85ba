// Stand-in for Minecraft's Material (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.resources.model;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A texture within a texture atlas. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = Objects.requireNonNull(atlasLocation);
        this.texture = Objects.requireNonNull(texture);
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Material material
                && atlasLocation.equals(material.atlasLocation) && texture.equals(material.texture);
    }

    @Override
    public int hashCode() {
        return 31 * atlasLocation.hashCode() + texture.hashCode();
    }

    @Override
    public String toString() {
        return "Material{atlas=" + atlasLocation + ", texture=" + texture + "}";
    }
}
