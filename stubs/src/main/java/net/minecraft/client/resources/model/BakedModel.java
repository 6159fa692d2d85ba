// Stand-in for Minecraft's BakedModel (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.resources.model;

/** A model ready to render; nothing of it is used here beyond the type. */
public interface BakedModel {
}
