// Stand-in for ModernFix's ModelBakeEventHelper (1.20.1): the top-level model locations and wrapRegistry only.
package org.embeddedt.modernfix.forge.dynresources;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class ModelBakeEventHelper {
    /** Which model namespaces a mod's bake handler sees; read from config/modernfix-visibility.properties. */
    private static final Map<String, UniverseVisibility> MOD_VISIBILITY_CONFIGURATION = loadVisibility();

    private final Map<ResourceLocation, BakedModel> modelRegistry;
    private final int blockStateCount;
    private final Set<ResourceLocation> topLevelModelLocations;
    private final Set<String> namespacesWithModels = new HashSet<>();

    private enum UniverseVisibility {
        NONE,
        SELF_AND_DEPS,
        EVERYTHING
    }

    /**
     * Collects the top-level model locations: the registry's own keys plus one block model per
     * registered block and one item model per registered item.
     */
    public ModelBakeEventHelper(Map<ResourceLocation, BakedModel> modelRegistry) {
        this.modelRegistry = modelRegistry;
        int states = 0;
        for (Block block : BuiltInRegistries.f_256975_) {
            states += block.m_49965_().m_61056_().size();
        }
        this.blockStateCount = states;
        this.topLevelModelLocations = new HashSet<>(modelRegistry.size() + states);
        this.topLevelModelLocations.addAll(modelRegistry.keySet());
        // One location per block under block/ and one per item under item/; ModernFix lists a
        // model location for each block state and an inventory location for each item.
        BuiltInRegistries.f_256975_.m_6579_().forEach(entry ->
                addModel(entry.getKey().m_135782_(), "block/"));
        BuiltInRegistries.f_257033_.m_6566_().forEach(id -> addModel(id, "item/"));
    }

    private void addModel(ResourceLocation id, String folder) {
        this.topLevelModelLocations.add(new ResourceLocation(id.m_135827_(), folder + id.m_135815_()));
        this.namespacesWithModels.add(id.m_135827_());
    }

    /** The top-level model locations the given mod may see, as its visibility setting says (default EVERYTHING). */
    public Set<ResourceLocation> wrapRegistry(String modId) {
        UniverseVisibility visibility = MOD_VISIBILITY_CONFIGURATION.getOrDefault(modId, UniverseVisibility.EVERYTHING);
        Set<String> visible = visibleNamespaces(modId, visibility);
        // ModernFix returns a filtered map of baked models here; this stub returns a filtered set
        // of locations.
        return Sets.filter(this.topLevelModelLocations,
                location -> visibility == UniverseVisibility.EVERYTHING || visible.contains(location.m_135827_()));
    }

    /** The mod itself and the mods its mods.toml names as its dependencies. */
    private static Set<String> visibleNamespaces(String modId, UniverseVisibility visibility) {
        Set<String> namespaces = new HashSet<>();
        if (visibility == UniverseVisibility.SELF_AND_DEPS) {
            namespaces.add(modId);
            ModFileInfo file = FMLLoader.getLoadingModList().getModFileById(modId);
            if (file != null) {
                file.getDependencies().stream()
                        .filter(dependency -> modId.equals(dependency.owner()))
                        .forEach(dependency -> namespaces.add(dependency.modId()));
            }
        }
        return namespaces;
    }

    private static Map<String, UniverseVisibility> loadVisibility() {
        Map<String, UniverseVisibility> configuration = new HashMap<>();
        Path file = FMLPaths.CONFIGDIR.get().resolve("modernfix-visibility.properties");
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException ignored) {
                return configuration;
            }
            properties.forEach((modId, value) -> configuration.put((String) modId,
                    UniverseVisibility.valueOf(((String) value).trim())));
        }
        return configuration;
    }
}
