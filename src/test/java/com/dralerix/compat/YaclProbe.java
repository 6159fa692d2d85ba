/*
 * Drives YACL's image reload listener and ImageRendererManager inside CompatProbe's startup
 * scenario. Each reload runs over an in-memory resource manager that lists three empty banner
 * files under yacl_test:textures/pack/. After each step, the test prints the keys of
 * ImageRendererManager's private IMAGES map through CompatProbe.print. duringStartup must run
 * before StartupCoordinator.titleScreenInitialized and afterStartup after it.
 */
package com.dralerix.compat;

import static com.dralerix.compat.CompatProbe.print;

import dev.isxander.yacl3.gui.image.ImageRendererManager;
import dev.isxander.yacl3.gui.image.YACLImageReloadListener;
import dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** In CompatProbe's launch: YACL's reload listener and image lookups before and after completion. */
final class YaclProbe {
    /**
     * Each entry matches a line printed through print by the two methods below. Only the .webp and
     * .gif files appear in the final image set; banner.png and lazy.png are absent.
     */
    static final String[] EXPECTED = {"during.yaclImages=[]", "after.yaclWebp=webp", "after.yaclWebpOnce=true",
            "after.yaclGif=gif", "after.yaclPng=false", "after.yaclImages=[yacl_test:textures/lazy.gif, "
            + "yacl_test:textures/lazy.webp, yacl_test:textures/pack/banner.gif, yacl_test:textures/pack/banner.webp]"};

    private YaclProbe() {
    }

    /** The reload prepares nothing and a lookup registers nothing. */
    static void duringStartup() throws ReflectiveOperationException {
        reload();
        // The lookup result is ignored; only the registry contents printed next are checked.
        ImageRendererManager.getImage(texture("lazy.webp"));
        print("during.yaclImages", registered());
    }

    /** The first lookup of an animated image registers it once; the reload prepares again. */
    static void afterStartup() throws ReflectiveOperationException {
        Optional<AnimatedDynamicTextureImage> webp = ImageRendererManager.getImage(texture("lazy.webp"));
        print("after.yaclWebp", webp.map(image -> image.format).orElse("none"));
        // Compares identity, so the line reads true only if the second lookup returns the very
        // same image object. get throws if either lookup is empty.
        print("after.yaclWebpOnce", ImageRendererManager.getImage(texture("lazy.webp")).get() == webp.get());
        print("after.yaclGif", ImageRendererManager.getImage(texture("lazy.gif")).map(image -> image.format).orElse("none"));
        // Checks that a .png lookup yields no animated image.
        print("after.yaclPng", ImageRendererManager.getImage(texture("lazy.png")).isPresent());
        reload();
        print("after.yaclImages", registered());
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("yacl_test", "textures/" + name);
    }

    private static Set<?> registered() throws ReflectiveOperationException {
        Field images = ImageRendererManager.class.getDeclaredField("IMAGES");
        images.setAccessible(true);
        // The keys are copied into a TreeSet so the printed order does not depend on the map's
        // iteration order.
        return new TreeSet<>(((Map<?, ?>) images.get(null)).keySet());
    }

    /** One reload of YACL's listener over a pack holding banner.webp, banner.gif and banner.png. */
    private static void reload() {
        ResourceManager manager = new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation location) {
                // Single lookups go through listResources with an equality filter. Only the three
                // pack files can be found; any other location yields an empty Optional.
                return Optional.ofNullable(listResources("textures", location::equals).get(location));
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> found = new TreeMap<>();
                // The path argument is ignored. Each candidate is
                // yacl_test:textures/pack/banner.<extension>, kept only if the filter accepts it.
                for (String name : new String[] {"banner.webp", "banner.gif", "banner.png"}) {
                    ResourceLocation location = texture("pack/" + name);
                    if (filter.test(location)) {
                        // Every resource has empty content and a null pack source.
                        found.put(location, new Resource(null, () -> new ByteArrayInputStream(new byte[0]), () -> null));
                    }
                }
                return found;
            }

            @Override
            public Set<String> getNamespaces() {
                return Set.of("yacl_test");
            }
        };
        // The barrier completes at once and both executors run tasks on the calling thread. The
        // preparation and apply stages therefore run inline, and join returns once the whole
        // reload has finished.
        new YACLImageReloadListener().m_5540_(CompletableFuture::completedFuture, manager, null, null,
                Runnable::run, Runnable::run).join();
    }
}
