// Stand-in for Minecraft's VanillaPackResources (1.20.1): only what Dralerix uses.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.resource.PathPackResources;

/**
 * The game's own pack, holding the minecraft namespace; here it reads assets/ and data/ under a
 * root folder.
 */
public class VanillaPackResources implements PackResources {
    private final Path root;

    public VanillaPackResources(Path root) {
        this.root = root;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... paths) {
        return open(root.resolve(String.join("/", paths)));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return getResource(type, location);
    }

    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return open(root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.m_10305_()).resolve(namespace);
        PathPackResources.listFolder(namespace, namespaceRoot, path.isEmpty() ? namespaceRoot : namespaceRoot.resolve(path), output);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Always answers only minecraft, whatever folders lie under the root; Minecraft's vanilla
        // pack answers the namespaces it was built with.
        return Set.of("minecraft");
    }

    @Override
    public String m_5542_() {
        return "vanilla";
    }

    @Override
    public void close() {
    }

    @Nullable
    private static IoSupplier<InputStream> open(Path path) {
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }
}
