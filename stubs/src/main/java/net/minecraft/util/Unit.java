// Stand-in for Minecraft's Unit (1.20.1): only what Dralerix uses.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
