// Stand-in for Forge's FMLPaths: the game directory comes from the command line (--gameDir, kept in
// the system property fml.gameDir); config/ and mods/ lie under it.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path path = Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize().resolve(relative);
        try {
            return Files.createDirectories(path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
