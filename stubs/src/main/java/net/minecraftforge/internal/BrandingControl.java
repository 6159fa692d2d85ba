// Stand-in for Forge's BrandingControl (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraftforge.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * The version lines shown at the bottom left of the title screen.
 */
public class BrandingControl {
    /** Forge, Minecraft (when included) and the mod count, top first unless reversed. */
    public static List<String> getBrandings(boolean includeMC, boolean reverse) {
        List<String> lines = new ArrayList<>();
        lines.add("Forge " + FMLLoader.versionInfo().forgeVersion());
        if (includeMC) {
            lines.add("Minecraft " + FMLLoader.versionInfo().mcVersion());
        }
        int mods = ModList.get().getModFiles().stream().mapToInt(modFile -> modFile.getMods().size()).sum();
        lines.add(mods + " mods loaded");
        if (reverse) {
            Collections.reverse(lines);
        }
        return List.copyOf(lines);
    }
}
