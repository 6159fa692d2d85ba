package com.dralerix.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Route tables by layout in one file: after the shared header, for each layout its key, its
 * resource keys ("type|namespace:path") and the winning candidate index of each (-1 for missing).
 */
public final class ResourceRouteStore {
    private static final int MAGIC = 0x4452524F; // "DRRO"

    private ResourceRouteStore() {
    }

    /**
     * Tables by layout; empty when the file is missing or from other versions. A damaged file
     * throws.
     */
    public static Map<String, Map<String, Integer>> read(Path file, String mcVersion, String forgeVersion)
            throws IOException {
        DataInputStream in = CacheFiles.open(file, MAGIC, mcVersion, forgeVersion);
        if (in == null) {
            return Map.of();
        }
        int layoutCount = CacheFiles.readCount(in);
        Map<String, Map<String, Integer>> layouts = new HashMap<>();
        for (int layout = 0; layout < layoutCount; layout++) {
            String layoutKey = in.readUTF();
            Map<String, Integer> routes = new HashMap<>();
            for (String key : CacheFiles.readStrings(in)) {
                // An index into the layout's candidate list; -1 records that no candidate has the
                // resource.
                routes.put(key, in.readInt());
            }
            // Each table is made unmodifiable, so callers cannot change what was loaded.
            layouts.put(layoutKey, Map.copyOf(routes));
        }
        CacheFiles.finish(in);
        return Map.copyOf(layouts);
    }

    /**
     * Replaces the file with these tables, atomically.
     */
    public static void write(Path file, String mcVersion, String forgeVersion,
                             Map<String, Map<String, Integer>> layouts) throws IOException {
        byte[] bytes = CacheFiles.encode(MAGIC, mcVersion, forgeVersion, out -> {
            out.writeInt(layouts.size());
            for (Map.Entry<String, Map<String, Integer>> layout : layouts.entrySet()) {
                out.writeUTF(layout.getKey());
                List<String> keys = new ArrayList<>(layout.getValue().keySet());
                // Sorted so writeStrings can prefix-code them. Each index follows in the same
                // order, and read pairs them by position.
                keys.sort(null);
                CacheFiles.writeStrings(out, keys);
                for (String key : keys) {
                    // A null route value throws when unboxed here, and the file is then not
                    // replaced.
                    out.writeInt(layout.getValue().get(key));
                }
            }
        });
        // The old file stays in place until encoding has fully succeeded.
        CacheFiles.replace(file, bytes);
    }
}
