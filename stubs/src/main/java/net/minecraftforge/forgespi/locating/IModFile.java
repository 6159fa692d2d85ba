// Stand-in for Forge's IModFile: a mod jar or folder and the resources inside it.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModFileInfo;

public interface IModFile {
    Path getFilePath();

    /** The path of a resource inside the mod file; it may not exist. */
    Path findResource(String... pathName);

    IModFileInfo getModFileInfo();

    String getFileName();
}
