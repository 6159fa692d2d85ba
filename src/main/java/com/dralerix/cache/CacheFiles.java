package com.dralerix.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary layout shared by the cache files: a magic number, a format number and the Minecraft
 * and Forge versions, then each store's body. Files are read whole and replaced atomically.
 */
final class CacheFiles {
    /**
     * Written after the magic. A file of another format reads as absent rather than damaged, so
     * raising this discards old caches without errors.
     */
    private static final int FORMAT = 1;

    private CacheFiles() {
    }

    /**
     * A store's part of the file, written after the header; any exception it throws leaves encode
     * without a result.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The header comes first so open can turn a file away before touching its body. writeUTF
     * throws when a version string encodes to more than 65535 bytes.
     */
    static byte[] encode(int magic, String mcVersion, String forgeVersion, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(magic);
            out.writeInt(FORMAT);
            out.writeUTF(mcVersion);
            out.writeUTF(forgeVersion);
            body.write(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the stream positioned after the header, or null when the file is missing or was
     * written by another format or other Minecraft or Forge versions. A file that is not a cache
     * file of this kind throws.
     */
    static DataInputStream open(Path file, int magic, String mcVersion, String forgeVersion)
            throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // Fewer than eight bytes cannot hold the magic and the format, so such a file fails here
        // with its path named instead of as an end-of-file error.
        if (bytes.length < 8 || in.readInt() != magic) {
            throw new IOException("Not a Dralerix cache file: " + file);
        }
        // A well-formed file from another game or Forge version reads as absent, so an update
        // rebuilds the cache instead of failing.
        if (in.readInt() != FORMAT
                || !in.readUTF().equals(mcVersion)
                || !in.readUTF().equals(forgeVersion)) {
            return null;
        }
        return in;
    }

    /**
     * Checks that the whole file was read; trailing bytes mean the file is damaged.
     */
    static void finish(DataInputStream in) throws IOException {
        // On a stream over a byte array, available() is exactly the count of unread bytes, so this
        // is a true end-of-file check.
        if (in.available() != 0) {
            throw new IOException("Trailing bytes in cache file");
        }
    }

    /**
     * Reads a count and rejects one larger than the bytes left, so a damaged count cannot make a
     * reader allocate a huge array.
     */
    static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Every counted item in these files takes at least one byte, so a count above the bytes
        // left cannot be right. With 10 bytes left, 11 is refused.
        if (count < 0 || count > in.available()) {
            throw new IOException("Bad count " + count + " in cache file");
        }
        return count;
    }

    static void writeFingerprint(DataOutputStream out, PackFingerprint fingerprint) throws IOException {
        out.writeUTF(fingerprint.packId());
        out.writeUTF(fingerprint.source());
        out.writeLong(fingerprint.size());
        out.writeLong(fingerprint.modifiedMillis());
    }

    static PackFingerprint readFingerprint(DataInputStream in) throws IOException {
        return new PackFingerprint(in.readUTF(), in.readUTF(), in.readLong(), in.readLong());
    }

    /**
     * Each string is written as the length it shares with the previous one and the rest, so sorted
     * keys like "CLIENT_RESOURCES|mod:models/block/..." cost little more than their last part.
     */
    static void writeStrings(DataOutputStream out, List<String> values) throws IOException {
        out.writeInt(values.size());
        String previous = "";
        for (String value : values) {
            // The shared length goes out as an unsigned short, hence the 0xFFFF cap; a longer
            // common prefix just leaves more in the suffix. After "a:b/c", the value "a:b/d" is
            // written as 4 and "d".
            int limit = Math.min(0xFFFF, Math.min(previous.length(), value.length()));
            int shared = 0;
            while (shared < limit && previous.charAt(shared) == value.charAt(shared)) {
                shared++;
            }
            out.writeShort(shared);
            out.writeUTF(value.substring(shared));
            previous = value;
        }
    }

    static List<String> readStrings(DataInputStream in) throws IOException {
        int count = readCount(in);
        List<String> values = new ArrayList<>(count);
        String previous = "";
        for (int index = 0; index < count; index++) {
            int shared = in.readUnsignedShort();
            // A prefix longer than the previous string can only come from a damaged file; without
            // this check, substring would throw an index exception instead of an IOException.
            if (shared > previous.length()) {
                throw new IOException("Bad shared prefix in cache file");
            }
            previous = previous.substring(0, shared) + in.readUTF();
            values.add(previous);
        }
        return values;
    }

    /**
     * Writes a temporary file beside the target and moves it over the target, so readers see the
     * old file or the new one, never a partial write.
     */
    static void replace(Path file, byte[] bytes) throws IOException {
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The temporary file sits beside the target so the move stays on one file system, where it
        // can be atomic.
        Path temporary = Files.createTempFile(directory, file.getFileName().toString() + ".", ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Used when the file system offers no atomic move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Zero for a missing, non-regular or unreadable file, so summing sizes never throws.
     */
    static long size(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.size(file) : 0L;
        } catch (IOException ignored) {
            return 0L;
        }
    }
}
