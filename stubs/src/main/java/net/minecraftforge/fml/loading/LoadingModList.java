// Stand-in for Forge's LoadingModList: the mod files the launcher found (host.launcher.TransformingClassLoader.modFiles),
// each read from its META-INF/mods.toml.
package net.minecraftforge.fml.loading;

import host.launcher.TransformingClassLoader;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    static LoadingModList discover() {
        List<ModFileInfo> files = new ArrayList<>();
        for (var path : TransformingClassLoader.modFiles()) {
            ModFileInfo info = new ModFile(path).getModFileInfo();
            if (info != null) {
                files.add(info);
            }
        }
        return new LoadingModList(files);
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) {
            if (file.getMods().stream().anyMatch(mod -> mod.getModId().equals(modId))) {
                return file;
            }
        }
        return null;
    }
}
