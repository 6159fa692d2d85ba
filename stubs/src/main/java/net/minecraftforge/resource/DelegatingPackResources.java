// Stand-in for Forge's DelegatingPackResources (1.20.1): only what Dralerix uses.
package net.minecraftforge.resource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Several packs served as one (Forge joins the mods' packs this way). Each namespace keeps its
 * candidate packs in order; the first candidate holding a resource serves it.
 */
public class DelegatingPackResources implements PackResources {
    private final String packId;
    private final List<PackResources> delegates;
    private final Map<String, List<PackResources>> namespacesAssets;
    private final Map<String, List<PackResources>> namespacesData;

    /** The metadata is the joined pack's own; it has no files at its root. */
    public DelegatingPackResources(String packId, boolean isBuiltin, PackMetadataSection packInfo,
                                   List<? extends PackResources> packs) {
        // packInfo and isBuiltin are dropped; Forge's class keeps the metadata and serves it as
        // this pack's pack section.
        this.packId = packId;
        this.delegates = List.copyOf(packs);
        this.namespacesAssets = buildNamespaceMap(PackType.CLIENT_RESOURCES, delegates);
        this.namespacesData = buildNamespaceMap(PackType.SERVER_DATA, delegates);
    }

    private static Map<String, List<PackResources>> buildNamespaceMap(PackType type, List<PackResources> packs) {
        Map<String, List<PackResources>> candidates = new LinkedHashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                candidates.computeIfAbsent(namespace, ignored -> new ArrayList<>()).add(pack);
            }
        }
        candidates.replaceAll((namespace, list) -> List.copyOf(list));
        return Map.copyOf(candidates);
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... paths) {
        return null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        Map<String, List<PackResources>> candidates = type == PackType.CLIENT_RESOURCES ? namespacesAssets : namespacesData;
        for (PackResources pack : candidates.getOrDefault(location.m_135827_(), List.of())) {
            IoSupplier<InputStream> resource = pack.m_214146_(type, location);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        for (PackResources pack : delegates) {
            pack.m_8031_(type, namespace, path, output);
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return (type == PackType.CLIENT_RESOURCES ? namespacesAssets : namespacesData).keySet();
    }

    @Override
    public String m_5542_() {
        return packId;
    }

    @Override
    public void close() {
        delegates.forEach(PackResources::close);
    }
}
