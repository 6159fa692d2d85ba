// Stand-in for Forge's VersionInfo: the game and loader versions of this launch.
package net.minecraftforge.fml.loading;

public record VersionInfo(String mcVersion, String forgeVersion) {
}
