// Stand-in for Minecraft's Item (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.item;

/** An item type, as held by BuiltInRegistries' item registry. */
public class Item {
}
