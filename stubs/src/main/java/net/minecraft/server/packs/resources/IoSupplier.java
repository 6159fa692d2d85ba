// Stand-in for Minecraft's IoSupplier (1.20.1): only what Dralerix uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    /** get. */
    T m_247737_() throws IOException;
}
