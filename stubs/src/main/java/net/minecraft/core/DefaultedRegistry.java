// Stand-in for Minecraft's DefaultedRegistry (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.core;

/** A registry whose get answers its default value for an unknown id. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
