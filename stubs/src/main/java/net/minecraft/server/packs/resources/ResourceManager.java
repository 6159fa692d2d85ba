// Stand-in for Minecraft's ResourceManager (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Resources of every pack in a reload, the topmost pack winning.
 */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Every resource under the folder whose location passes the filter, by location. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Set<String> getNamespaces();
}
