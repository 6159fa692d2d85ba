// Stand-in for Minecraft's Registry (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by id, iterated in registration order. */
public interface Registry<T> extends Iterable<T> {
    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** get: null when the id is not registered (a defaulted registry answers its default). */
    T m_7745_(ResourceLocation id);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** entrySet */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** register: adds value under id to a writable (mapped) registry and returns it. */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        // This throws IllegalArgumentException where the game's cast gives ClassCastException.
        if (!(registry instanceof MappedRegistry<V> mapped)) {
            throw new IllegalArgumentException("Registry is not writable: " + registry);
        }
        mapped.add(id, value);
        return value;
    }
}
