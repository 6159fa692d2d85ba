// Stand-in for YACL's YACLImageReloadListener (1.20.1): preloads the animated texture images of the resource packs.
package dev.isxander.yacl3.gui.image;

import dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Lists the .webp and .gif files under textures on the background executor and pairs each with a
 * factory. After the barrier, it registers each one on the game executor, where registerImage
 * builds the image.
 */
public class YACLImageReloadListener implements PreparableReloadListener {
    @Override
    public CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager resourceManager,
                                           ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        return prepare(resourceManager, backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(images -> images.forEach(image ->
                        ImageRendererManager.registerImage(image.getKey(), image.getValue())), gameExecutor);
    }

    /** The .webp and .gif textures of every pack, each with the factory that loads it. */
    private CompletableFuture<List<Map.Entry<ResourceLocation, ImageRendererFactory>>> prepare(
            ResourceManager resourceManager, Executor executor) {
        return CompletableFuture.supplyAsync(() -> resourceManager
                .listResources("textures", location -> location.m_135815_().endsWith(".webp")
                        || location.m_135815_().endsWith(".gif"))
                .keySet().stream()
                .map(location -> Map.entry(location, location.m_135815_().endsWith(".webp")
                        ? AnimatedDynamicTextureImage.createWEBPFromTexture(location)
                        : AnimatedDynamicTextureImage.createGIFFromTexture(location)))
                .toList(), executor);
    }
}
