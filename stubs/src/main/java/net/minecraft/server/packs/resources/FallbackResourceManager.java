// Stand-in for Minecraft's FallbackResourceManager (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The packs of one namespace, bottom first. A lookup walks them top-down; a pack's filter hides
 * what lies below it.
 */
public class FallbackResourceManager implements ResourceManager {
    private static final Logger f_10600_ = LoggerFactory.getLogger(FallbackResourceManager.class);
    public final List<PackEntry> f_10599_ = new ArrayList<>();
    private final PackType f_10601_;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.f_10601_ = type;
        this.namespace = namespace;
    }

    public void push(PackResources pack) {
        f_10599_.add(new PackEntry(pack.m_5542_(), pack, null));
    }

    public void push(PackResources pack, Predicate<ResourceLocation> filter) {
        f_10599_.add(new PackEntry(pack.m_5542_(), pack, filter));
    }

    /** A pack without resources in this namespace whose filter still hides the packs below. */
    public void pushFilterOnly(String name, Predicate<ResourceLocation> filter) {
        f_10599_.add(new PackEntry(name, null, filter));
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int index = f_10599_.size() - 1; index >= 0; index--) {
            PackEntry entry = f_10599_.get(index);
            PackResources pack = entry.resources();
            if (pack != null) {
                IoSupplier<InputStream> resource = pack.m_214146_(f_10601_, location);
                if (resource != null) {
                    return Optional.of(createResource(pack, location, resource, createStackMetadataFinder(location, index)));
                }
            }
            if (entry.isFiltered(location)) {
                f_10600_.warn("Resource {} not found, but was filtered by pack {}", location, entry.name());
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        record Listed(PackResources pack, IoSupplier<InputStream> resource, int index) {
        }
        Map<ResourceLocation, Listed> found = new TreeMap<>();
        for (int index = 0; index < f_10599_.size(); index++) {
            PackEntry entry = f_10599_.get(index);
            if (entry.filter() != null) {
                found.keySet().removeIf(entry::isFiltered);
            }
            PackResources pack = entry.resources();
            if (pack != null) {
                int packIndex = index;
                pack.m_8031_(f_10601_, namespace, path, (location, resource) -> {
                    if (!location.m_135815_().endsWith(".mcmeta") && filter.test(location)) {
                        found.put(location, new Listed(pack, resource, packIndex));
                    }
                });
            }
        }
        Map<ResourceLocation, Resource> resources = new TreeMap<>();
        found.forEach((location, listed) -> resources.put(location, createResource(listed.pack(), location,
                listed.resource(), createStackMetadataFinder(location, listed.index()))));
        return resources;
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of(namespace);
    }

    /** Reads "<path>.mcmeta" from the topmost pack down to the one at index that holds it. */
    IoSupplier<ResourceMetadata> createStackMetadataFinder(ResourceLocation location, int index) {
        return () -> {
            ResourceLocation metadataLocation = new ResourceLocation(location.m_135827_(), location.m_135815_() + ".mcmeta");
            for (int current = f_10599_.size() - 1; current >= index; current--) {
                PackEntry entry = f_10599_.get(current);
                PackResources pack = entry.resources();
                IoSupplier<InputStream> metadata = pack == null ? null : pack.m_214146_(f_10601_, metadataLocation);
                if (metadata != null) {
                    return ResourceMetadata.fromJsonStream(metadata.m_247737_());
                }
                if (entry.isFiltered(metadataLocation)) {
                    break;
                }
            }
            return ResourceMetadata.EMPTY;
        };
    }

    private static Resource createResource(PackResources pack, ResourceLocation location,
                                           IoSupplier<InputStream> resource, IoSupplier<ResourceMetadata> metadata) {
        // The location is ignored in this stub; Minecraft's version, when debug logging is on,
        // wraps the stream so that it warns about a stream left unclosed.
        return new Resource(pack, resource, metadata);
    }

    record PackEntry(String name, @Nullable PackResources resources, @Nullable Predicate<ResourceLocation> filter) {
        boolean isFiltered(ResourceLocation location) {
            return filter != null && filter.test(location);
        }
    }
}
