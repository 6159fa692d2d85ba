// Stand-in for Forge's RegistryManager (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** The Forge registries of one stage, by registry name. */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, IForgeRegistryInternal<?>> registries = new ConcurrentHashMap<>();

    /** Adds a registry under its name; a name can be used once. */
    public <V> IForgeRegistryInternal<V> addRegistry(ResourceLocation name, IForgeRegistryInternal<V> registry) {
        if (registries.putIfAbsent(name, registry) != null) {
            throw new IllegalStateException("Registry " + name + " already exists");
        }
        return registry;
    }

    /** The registry with the given name, or null. */
    @SuppressWarnings("unchecked")
    public <V> IForgeRegistryInternal<V> getRegistry(ResourceLocation name) {
        return (IForgeRegistryInternal<V>) registries.get(name);
    }
}
