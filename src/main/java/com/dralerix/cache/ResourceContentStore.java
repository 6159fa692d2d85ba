package com.dralerix.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The packs' captured resource bytes in one file: after the shared header, for each pack its key,
 * its fingerprint, its entry keys, then each entry's length and bytes.
 */
public final class ResourceContentStore {
    private static final int MAGIC = 0x4452434F; // "DRCO"

    private ResourceContentStore() {
    }

    /**
     * One pack's captured bytes, keyed as ResourceIndexCache keys content ("type|namespace:path").
     */
    public record PackContent(PackFingerprint fingerprint, Map<String, byte[]> entries) {
    }

    /**
     * Packs by fingerprint key; empty when the file is missing or from other versions. A damaged
     * file throws.
     */
    public static Map<String, PackContent> read(Path file, String mcVersion, String forgeVersion)
            throws IOException {
        DataInputStream in = CacheFiles.open(file, MAGIC, mcVersion, forgeVersion);
        if (in == null) {
            return Map.of();
        }
        int packCount = CacheFiles.readCount(in);
        Map<String, PackContent> packs = new HashMap<>();
        for (int pack = 0; pack < packCount; pack++) {
            String packKey = in.readUTF();
            PackFingerprint fingerprint = CacheFiles.readFingerprint(in);
            List<String> keys = CacheFiles.readStrings(in);
            Map<String, byte[]> entries = new HashMap<>();
            for (String key : keys) {
                // readCount bounds the length by the bytes left, so a damaged length throws
                // instead of allocating a huge array.
                byte[] bytes = new byte[CacheFiles.readCount(in)];
                in.readFully(bytes);
                entries.put(key, bytes);
            }
            // The entries are made unmodifiable, so callers cannot change what was read.
            packs.put(packKey, new PackContent(fingerprint, Map.copyOf(entries)));
        }
        CacheFiles.finish(in);
        // If the file holds the same pack key twice, the later pack replaces the earlier one.
        return Map.copyOf(packs);
    }

    /**
     * Replaces the file with these packs, atomically.
     */
    public static void write(Path file, String mcVersion, String forgeVersion, Map<String, PackContent> packs)
            throws IOException {
        byte[] bytes = CacheFiles.encode(MAGIC, mcVersion, forgeVersion, out -> {
            out.writeInt(packs.size());
            for (Map.Entry<String, PackContent> pack : packs.entrySet()) {
                out.writeUTF(pack.getKey());
                CacheFiles.writeFingerprint(out, pack.getValue().fingerprint());
                // Sorted so neighbouring keys share long prefixes for writeStrings. The bytes
                // follow in the same order, and read pairs them with the keys by position.
                List<String> keys = new ArrayList<>(pack.getValue().entries().keySet());
                keys.sort(null);
                CacheFiles.writeStrings(out, keys);
                for (String key : keys) {
                    byte[] entry = pack.getValue().entries().get(key);
                    // Each length is written as an int; read checks it against the bytes
                    // remaining.
                    out.writeInt(entry.length);
                    out.write(entry);
                }
            }
        });
        CacheFiles.replace(file, bytes);
    }
}
