// Stand-in for Minecraft's MappedRegistry (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values held by id and by key in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Called by Registry.register; an id can be registered once. */
    synchronized void add(ResourceLocation id, T value) {
        // Unlike Minecraft's MappedRegistry, nothing here freezes the registry, so a registration
        // is never refused for coming too late.
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byLocation.put(id, value);
        byKey.put(ResourceKey.m_135785_(key, id), value);
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        return id == null ? null : byLocation.get(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        return Collections.unmodifiableMap(byKey).entrySet();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byLocation.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
