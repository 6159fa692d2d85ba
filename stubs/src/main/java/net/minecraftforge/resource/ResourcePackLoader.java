// Stand-in for Forge's ResourcePackLoader (1.20.1): only what Dralerix uses.
package net.minecraftforge.resource;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ResourcePackLoader {
    /** The mod file's pack: an anonymous subclass (ResourcePackLoader$1) finding each path in the mod file. */
    public static PathPackResources createPackForMod(IModFileInfo modFileInfo) {
        return new PathPackResources(modFileInfo.getFile().getFileName(), false, modFileInfo.getFile().getFilePath()) {
            private final IModFile modFile = modFileInfo.getFile();

            @Override
            protected Path resolve(String... paths) {
                return modFile.findResource(paths);
            }
        };
    }
}
