// Stand-in for Forge's ModList: answers which mods are loaded, from the loading mod list.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Reads the discovered mod files; Forge checks its constructed mod containers instead.
     */
    public boolean isLoaded(String modId) {
        return getModFileById(modId) != null;
    }

    public List<IModFileInfo> getModFiles() {
        return List.copyOf(FMLLoader.getLoadingModList().getModFiles());
    }

    public IModFileInfo getModFileById(String modId) {
        return FMLLoader.getLoadingModList().getModFileById(modId);
    }
}
