// Stand-in for Forge's ModFile: a mod jar or folder; resources are found inside it.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.forgespi.locating.IModFile;

public final class ModFile implements IModFile {
    private final Path filePath;
    private final ModFileInfo info;
    private volatile Path root;

    public ModFile(Path filePath) {
        this.filePath = filePath;
        Path toml = findResource("META-INF", "mods.toml");
        try {
            this.info = Files.isRegularFile(toml) ? ModFileInfo.parse(this, Files.readString(toml)) : null;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    @Override
    public Path findResource(String... pathName) {
        // With no names the root itself is returned; Forge's ModFile throws
        // IllegalArgumentException for an empty path.
        Path path = root();
        for (String part : pathName) {
            path = path.resolve(part);
        }
        return path;
    }

    @Override
    public ModFileInfo getModFileInfo() {
        return info;
    }

    @Override
    public String getFileName() {
        return filePath.getFileName().toString();
    }

    private Path root() {
        Path value = root;
        if (value == null) {
            synchronized (this) {
                if (root == null) {
                    try {
                        root = Files.isDirectory(filePath) ? filePath : openJar(filePath).getPath("/");
                    } catch (IOException exception) {
                        throw new UncheckedIOException(exception);
                    }
                }
                value = root;
            }
        }
        return value;
    }

    private static FileSystem openJar(Path jar) throws IOException {
        return FileSystems.newFileSystem(jar);
    }

    @Override
    public String toString() {
        return "ModFile[" + filePath + "]";
    }
}
