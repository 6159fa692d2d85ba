// Stand-in for Minecraft's Resource (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

/**
 * One resource found in a pack: its content and its metadata, both read on demand.
 */
public class Resource {
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata metadata;

    /**
     * Drops the source pack, which Minecraft keeps for source().
     */
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier,
                    IoSupplier<ResourceMetadata> metadataSupplier) {
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.m_247737_();
    }

    /** Read once, on first use. */
    public ResourceMetadata metadata() throws IOException {
        if (metadata == null) {
            metadata = metadataSupplier.m_247737_();
        }
        return metadata;
    }
}
