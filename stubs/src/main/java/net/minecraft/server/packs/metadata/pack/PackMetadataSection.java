// Stand-in for Minecraft's PackMetadataSection (1.20.1): only what Dralerix and the stand-in packs use.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * The "pack" section of pack.mcmeta: a description and the pack format.
 */
public class PackMetadataSection {
    private final String description;
    private final int packFormat;

    public PackMetadataSection(String description, int packFormat) {
        this.description = description;
        this.packFormat = packFormat;
    }

    /** The section of the pack's pack.mcmeta; null when the file is missing or malformed. */
    @Nullable
    public static PackMetadataSection read(PackResources pack) {
        IoSupplier<InputStream> metadata = pack.m_8017_("pack.mcmeta");
        if (metadata == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(metadata.m_247737_(), StandardCharsets.UTF_8)) {
            JsonObject section = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            // This needs a string description, else null; the game also accepts a text component
            // object.
            return new PackMetadataSection(section.get("description").getAsString(), section.get("pack_format").getAsInt());
        } catch (IOException | RuntimeException malformed) {
            return null;
        }
    }

    @Override
    public String toString() {
        return description + " (format " + packFormat + ")";
    }
}
