// Stand-in for LDLib's LDLMetadataSection (1.20.1): the texture-path helper and the metadata cache only.
package com.lowdragmc.lowdraglib.client.model.custommodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class LDLMetadataSection {
    private static final Map<ResourceLocation, LDLMetadataSection> METADATA_CACHE = new ConcurrentHashMap<>();

    /** The sprite the section belongs to and its texture file. */
    public final ResourceLocation sprite;
    public final ResourceLocation texture;

    private LDLMetadataSection(ResourceLocation sprite, ResourceLocation texture) {
        this.sprite = sprite;
        this.texture = texture;
    }

    /** "ns:block/stone" becomes "ns:textures/block/stone.png". */
    public static ResourceLocation spriteToAbsolute(ResourceLocation sprite) {
        String path = sprite.m_135815_();
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return new ResourceLocation(sprite.m_135827_(), path);
    }

    /** The cached section of a sprite, or a new one made for it and cached. */
    public static LDLMetadataSection getMetadata(ResourceLocation sprite) {
        LDLMetadataSection cached = METADATA_CACHE.get(sprite);
        if (cached != null) {
            return cached;
        }
        LDLMetadataSection section = new LDLMetadataSection(sprite, spriteToAbsolute(sprite));
        METADATA_CACHE.put(sprite, section);
        return section;
    }

    public static void clearCache() {
        METADATA_CACHE.clear();
    }
}
