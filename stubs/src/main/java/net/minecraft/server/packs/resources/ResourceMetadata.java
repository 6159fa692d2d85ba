// Stand-in for Minecraft's ResourceMetadata (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The sections of a resource's ".mcmeta" file (for example "animation" of a texture).
 */
public interface ResourceMetadata {
    ResourceMetadata EMPTY = name -> Optional.empty();

    Optional<JsonObject> getSection(String name);

    static ResourceMetadata fromJsonStream(InputStream input) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return name -> json.has(name) ? Optional.of(json.getAsJsonObject(name)) : Optional.empty();
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid metadata: " + malformed.getMessage(), malformed);
        }
    }
}
