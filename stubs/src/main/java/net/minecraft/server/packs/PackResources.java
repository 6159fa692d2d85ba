// Stand-in for Minecraft's PackResources (1.20.1): only what Dralerix uses.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * A resource pack: files under assets/ or data/, plus root files such as pack.mcmeta.
 */
public interface PackResources extends AutoCloseable {
    /** getRootResource: a file at the pack's root, null when absent. */
    @Nullable
    IoSupplier<InputStream> m_8017_(String... paths);

    /** getResource: null when the pack lacks the resource. */
    @Nullable
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources: every resource of the namespace under the path (a folder). */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces. */
    Set<String> m_5698_(PackType type);

    /** packId. */
    String m_5542_();

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
