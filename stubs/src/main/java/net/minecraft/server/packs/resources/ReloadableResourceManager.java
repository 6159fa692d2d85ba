// Stand-in for Minecraft's ReloadableResourceManager (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the registered reload listeners; each reload puts a new stack of packs in place (one
 * FallbackResourceManager per namespace) and runs the listeners over it.
 */
public class ReloadableResourceManager implements ResourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadableResourceManager.class);
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private Map<String, FallbackResourceManager> namespaces = Map.of();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public ReloadInstance createReload(Executor backgroundExecutor, Executor gameExecutor,
                                       CompletableFuture<Unit> waitingFor, List<PackResources> packs) {
        LOGGER.info("Reloading ResourceManager: {}", packs.stream().map(PackResources::m_5542_).toList());
        // Unlike Minecraft, which closes the resource manager of the previous reload before
        // putting the new one in place, this stub only replaces the namespace map and closes
        // nothing.
        namespaces = stack(packs);
        // Minecraft hands the listeners the new pack stack itself, so a later reload cannot change
        // what they read. This stub hands them this manager, whose namespaces a later createReload
        // replaces.
        return SimpleReloadInstance.create(this, List.copyOf(listeners), backgroundExecutor, gameExecutor,
                waitingFor, LOGGER.isDebugEnabled());
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        FallbackResourceManager manager = namespaces.get(location.m_135827_());
        return manager == null ? Optional.empty() : manager.getResource(location);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> resources = new TreeMap<>();
        namespaces.values().forEach(manager -> resources.putAll(manager.listResources(path, filter)));
        return resources;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespaces.keySet();
    }

    /** Pushes each pack, bottom first, onto the managers of its namespaces and of those its filter hides. */
    private Map<String, FallbackResourceManager> stack(List<PackResources> packs) {
        Set<String> all = new LinkedHashSet<>();
        packs.forEach(pack -> all.addAll(pack.m_5698_(type)));
        Map<String, FallbackResourceManager> managers = new TreeMap<>();
        for (PackResources pack : packs) {
            List<Pattern[]> blocks = filterBlocks(pack);
            Set<String> own = pack.m_5698_(type);
            for (String namespace : all) {
                List<Pattern[]> hiding = blocks.stream().filter(block -> block[0].matcher(namespace).matches()).toList();
                Predicate<ResourceLocation> filter = hiding.isEmpty() ? null
                        : location -> hiding.stream().anyMatch(block -> block[1].matcher(location.m_135815_()).matches());
                if (own.contains(namespace) || filter != null) {
                    FallbackResourceManager manager = managers.computeIfAbsent(namespace,
                            ignored -> new FallbackResourceManager(type, namespace));
                    if (!own.contains(namespace)) {
                        manager.pushFilterOnly(pack.m_5542_(), filter);
                    } else if (filter != null) {
                        manager.push(pack, filter);
                    } else {
                        manager.push(pack);
                    }
                }
            }
        }
        return managers;
    }

    /** The "filter"."block" entries of the pack's pack.mcmeta as {namespace, path} patterns; a missing key matches all. */
    private static List<Pattern[]> filterBlocks(PackResources pack) {
        IoSupplier<InputStream> metadata = pack.m_8017_("pack.mcmeta");
        if (metadata == null) {
            return List.of();
        }
        try (InputStreamReader reader = new InputStreamReader(metadata.m_247737_(), StandardCharsets.UTF_8)) {
            JsonObject filter = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("filter");
            List<Pattern[]> blocks = new ArrayList<>();
            if (filter != null) {
                for (JsonElement element : filter.getAsJsonArray("block")) {
                    JsonObject block = element.getAsJsonObject();
                    blocks.add(new Pattern[] {pattern(block, "namespace"), pattern(block, "path")});
                }
            }
            return blocks;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Invalid pack.mcmeta in pack {}: {}", pack.m_5542_(), exception.toString());
            return List.of();
        }
    }

    private static Pattern pattern(JsonObject block, String key) {
        return Pattern.compile(block.has(key) ? block.get(key).getAsString() : ".*");
    }
}
