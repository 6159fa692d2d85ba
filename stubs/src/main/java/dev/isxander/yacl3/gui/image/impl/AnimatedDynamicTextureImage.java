// Stand-in for YACL's AnimatedDynamicTextureImage (1.20.1): the factories for animated texture images only.
package dev.isxander.yacl3.gui.image.impl;

import dev.isxander.yacl3.gui.image.ImageRendererFactory;

import net.minecraft.resources.ResourceLocation;

/** An animated image read from a texture of the given format. */
public final class AnimatedDynamicTextureImage {
    public final ResourceLocation texture;
    public final String format;

    private AnimatedDynamicTextureImage(ResourceLocation texture, String format) {
        this.texture = texture;
        this.format = format;
    }

    public static ImageRendererFactory createWEBPFromTexture(ResourceLocation texture) {
        return () -> new AnimatedDynamicTextureImage(texture, "webp");
    }

    public static ImageRendererFactory createGIFFromTexture(ResourceLocation texture) {
        return () -> new AnimatedDynamicTextureImage(texture, "gif");
    }
}
