package com.dralerix.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One pack's path groups in one shard file: after the shared header, the pack's fingerprint, then
 * the group keys and, for each key, its list of names.
 */
public final class ResourcePathStore {
    private static final int MAGIC = 0x44525041; // "DRPA"

    private ResourcePathStore() {
    }

    /**
     * A pack's persisted namespaces and listings, keyed as ResourceIndexCache names its groups
     * ("N|type", "P|type|namespace").
     */
    public record PersistedPaths(PackFingerprint fingerprint, Map<String, List<String>> groups) {
    }

    static byte[] encode(String mcVersion, String forgeVersion, PackFingerprint fingerprint,
                         Map<String, List<String>> groups) throws IOException {
        List<String> keys = new ArrayList<>(groups.keySet());
        // Group keys are sorted for prefix coding; the names inside each group keep the order they
        // were given in.
        keys.sort(null);
        return CacheFiles.encode(MAGIC, mcVersion, forgeVersion, out -> {
            CacheFiles.writeFingerprint(out, fingerprint);
            CacheFiles.writeStrings(out, keys);
            for (String key : keys) {
                // Each group's list follows in sorted-key order, which read walks in the same
                // order.
                CacheFiles.writeStrings(out, groups.get(key));
            }
        });
    }

    /**
     * Empty when the shard is missing or from other versions; a damaged shard throws.
     */
    static Optional<PersistedPaths> read(Path file, String mcVersion, String forgeVersion) throws IOException {
        DataInputStream in = CacheFiles.open(file, MAGIC, mcVersion, forgeVersion);
        if (in == null) {
            return Optional.empty();
        }
        // Returned unchecked; the claimant compares it with the live pack before using the groups.
        PackFingerprint fingerprint = CacheFiles.readFingerprint(in);
        List<String> keys = CacheFiles.readStrings(in);
        Map<String, List<String>> groups = new HashMap<>();
        for (String key : keys) {
            // Each listing is made unmodifiable, so callers cannot change what was read.
            groups.put(key, List.copyOf(CacheFiles.readStrings(in)));
        }
        CacheFiles.finish(in);
        return Optional.of(new PersistedPaths(fingerprint, Map.copyOf(groups)));
    }
}
