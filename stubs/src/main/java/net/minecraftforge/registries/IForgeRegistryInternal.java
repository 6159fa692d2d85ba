// Stand-in for Forge's IForgeRegistryInternal (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraftforge.registries;

/** A Forge registry as its callbacks see it: its values, in registration order. */
public interface IForgeRegistryInternal<V> extends Iterable<V> {
}
