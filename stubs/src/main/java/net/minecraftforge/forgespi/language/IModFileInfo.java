// Stand-in for Forge's IModFileInfo: what Dralerix and the stand-ins read of a mod file's description.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    String moduleName();

    String versionString();

    List<IModInfo> getMods();
}
