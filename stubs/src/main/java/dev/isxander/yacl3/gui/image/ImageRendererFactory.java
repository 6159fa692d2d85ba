// Stand-in for YACL's ImageRendererFactory (1.20.1): makes the image a location is registered with.
package dev.isxander.yacl3.gui.image;

import dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage;

@FunctionalInterface
public interface ImageRendererFactory {
    AnimatedDynamicTextureImage prepareImage();
}
