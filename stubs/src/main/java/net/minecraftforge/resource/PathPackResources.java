// Stand-in for Forge's PathPackResources (1.20.1): only what Dralerix uses.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * A pack over a folder (or a path inside a mod file): every file is found through resolve.
 */
public class PathPackResources implements PackResources {
    private final String packId;
    private final Path source;

    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        // isBuiltin is ignored, so the default isBuiltin() gives false; Forge returns the
        // argument.
        this.packId = packId;
        this.source = source;
    }

    public Path getSource() {
        return source;
    }

    /** The path of the given segments under the source. */
    protected Path resolve(String... paths) {
        Path path = source;
        for (String name : paths) {
            path = path.resolve(name);
        }
        return path;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... paths) {
        return open(resolve(paths));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return open(resolve(segments(type, location.m_135827_(), location.m_135815_())));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        listFolder(namespace, resolve(type.m_10305_(), namespace), resolve(segments(type, namespace, path)), output);
    }

    /** Lists every file under folder as a location of the namespace whose root is given. */
    public static void listFolder(String namespace, @Nullable Path root, @Nullable Path folder, ResourceOutput output) {
        if (root == null || folder == null || !Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation location = ResourceLocation.m_214293_(namespace, relative);
                if (location != null) {
                    output.accept(location, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException | UncheckedIOException exception) {
            // An unreadable folder lists what was read before the failure.
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path folder = resolve(type.m_10305_());
        if (folder == null || !Files.isDirectory(folder)) {
            return namespaces;
        }
        try (Stream<Path> children = Files.list(folder)) {
            children.filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString().replace("/", ""))
                    .filter(name -> ResourceLocation.m_214293_(name, "") != null)
                    .forEach(namespaces::add);
        } catch (IOException | UncheckedIOException exception) {
            // An unreadable folder has no namespaces.
        }
        return namespaces;
    }

    @Override
    public String m_5542_() {
        return packId;
    }

    @Override
    public void close() {
    }

    @Nullable
    private static IoSupplier<InputStream> open(@Nullable Path path) {
        return path != null && Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    /** Type folder, namespace, then each part of the path: "a/b.png" gives [assets, ns, a, b.png]. */
    private static String[] segments(PackType type, String namespace, String path) {
        return Stream.concat(Stream.of(type.m_10305_(), namespace), Stream.of(path.split("/")))
                .filter(segment -> !segment.isEmpty())
                .toArray(String[]::new);
    }
}
