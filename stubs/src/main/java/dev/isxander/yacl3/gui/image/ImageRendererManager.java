// Stand-in for YACL's ImageRendererManager (1.20.1): the registered images by location.
package dev.isxander.yacl3.gui.image;

import dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class ImageRendererManager {
    private static final Map<ResourceLocation, AnimatedDynamicTextureImage> IMAGES = new ConcurrentHashMap<>();

    private ImageRendererManager() {
    }

    public static Optional<AnimatedDynamicTextureImage> getImage(ResourceLocation location) {
        return Optional.ofNullable(IMAGES.get(location));
    }

    /** Makes the image with the factory and registers it, replacing an earlier one. */
    public static void registerImage(ResourceLocation location, ImageRendererFactory factory) {
        IMAGES.put(location, factory.prepareImage());
    }
}
