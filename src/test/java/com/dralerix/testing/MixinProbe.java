package com.dralerix.testing;

import com.dralerix.core.ModFileBackedResourcePack;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.resource.PathPackResources;

/** Prints which of the plugin-chosen mixins this JVM applied, for a child launch with other mods installed. */
public final class MixinProbe {
    private MixinProbe() {
    }

    public static void main(String[] args) {
        // True only when the shapes mixin was applied in this JVM, so equal boxes are shared.
        System.out.println("shapesShared=" + (Shapes.box(0, 0, 0, 1, 1, 1) == Shapes.box(0, 0, 0, 1, 1, 1)));
        // True only when a mixin made PathPackResources a ModFileBackedResourcePack in this JVM.
        System.out.println("pathPackBound=" + ModFileBackedResourcePack.class.isAssignableFrom(PathPackResources.class));
    }
}
