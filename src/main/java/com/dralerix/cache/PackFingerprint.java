package com.dralerix.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * What a pack's cached answers are valid for: its id, its source (the absolute path of its jar or
 * folder, or the game version for vanilla), its size and its modification time. Any change to
 * these gives a different fingerprint, so old answers are never reused for changed content.
 */
public record PackFingerprint(String packId, String source, long size, long modifiedMillis) {

    /**
     * A file gives its own size and time. A folder gives the total size of its files and the newest
     * time of the folder, its subfolders and its files, so adding, removing, renaming or editing
     * a file changes it. Empty when the path is missing or cannot be read.
     */
    public static Optional<PackFingerprint> create(String packId, Path path) {
        // Null input gives no fingerprint instead of throwing.
        if (packId == null || path == null) {
            return Optional.empty();
        }
        try {
            // Made absolute and normalized, so one pack reached by different relative paths gets
            // one source and one key.
            Path source = path.toAbsolutePath().normalize();
            BasicFileAttributes attributes = Files.readAttributes(source, BasicFileAttributes.class);
            if (!attributes.isDirectory()) {
                return Optional.of(new PackFingerprint(packId, source.toString(),
                        attributes.size(), attributes.lastModifiedTime().toMillis()));
            }
            long size = 0L;
            long modified = attributes.lastModifiedTime().toMillis();
            // The walk starts with the folder itself. The stream is closed so directory handles
            // are released.
            try (Stream<Path> entries = Files.walk(source)) {
                // Errors met during the walk come out as UncheckedIOException, which is caught
                // below.
                for (Path entry : (Iterable<Path>) entries::iterator) {
                    BasicFileAttributes entryAttributes =
                            Files.readAttributes(entry, BasicFileAttributes.class);
                    if (entryAttributes.isRegularFile()) {
                        size += entryAttributes.size();
                    }
                    // The newest time anywhere wins, so editing one deep file changes the whole
                    // fingerprint.
                    modified = Math.max(modified, entryAttributes.lastModifiedTime().toMillis());
                }
            }
            return Optional.of(new PackFingerprint(packId, source.toString(), size, modified));
        } catch (IOException | UncheckedIOException | SecurityException | UnsupportedOperationException exception) {
            return Optional.empty();
        }
    }

    /**
     * Names the pack across launches whatever its size and time: the same pack id at the same
     * source gives the same key, and callers compare the whole fingerprint before trusting data.
     */
    public String key() {
        // Pack id "mod" at source "/mods/x.jar" gives "mod|/mods/x.jar", unchanged by the pack's
        // size or time.
        return packId + "|" + source;
    }
}
