package com.dralerix.cache;

import com.dralerix.DralerixMod;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Per-pack shard files under the cache directory: resource-existence-v1/<id>.bin holds a pack's
 * existence map and resource-paths-v1/<id>.bin its path groups. Each shard carries the Minecraft
 * and Forge versions and the pack's fingerprint; a shard that is missing, from other versions,
 * of another fingerprint or damaged reads as absent.
 */
public final class ResourceIndexShardStore {
    private static final int EXISTENCE_MAGIC = 0x44524558; // "DREX"
    private static final String SHARD_SUFFIX = ".bin";
    /**
     * Used to judge a write before encoding it: a header with a typical fingerprint, and a typical
     * prefix-coded key such as "CLIENT_RESOURCES|mod:models/block/x.json" after its predecessor.
     */
    private static final long ESTIMATED_HEADER_BYTES = 256L;
    /**
     * With 200,000 entries the estimate is 256 + 200,000 × 24 = 4,800,256 bytes.
     */
    private static final long ESTIMATED_ENTRY_BYTES = 24L;

    private final Path existenceDirectory;
    private final Path pathDirectory;
    private final String mcVersion;
    private final String forgeVersion;
    private final boolean existenceEnabled;
    /**
     * Sizes of the existence shards on disk by id, listed once and then kept up to date by the
     * writes, so budget checks do not list the directory for every pack.
     */
    private Map<String, Long> existenceSizes;
    /**
     * Until canWriteExistences sets a budget, writeExistences accepts any size.
     */
    private long existenceBudget = Long.MAX_VALUE;

    public ResourceIndexShardStore(
            Path cacheDirectory, String mcVersion, String forgeVersion, boolean existenceEnabled) {
        this.existenceDirectory = cacheDirectory.resolve("resource-existence-v1");
        this.pathDirectory = cacheDirectory.resolve("resource-paths-v1");
        this.mcVersion = mcVersion;
        this.forgeVersion = forgeVersion;
        this.existenceEnabled = existenceEnabled;
    }

    /**
     * Bytes of the existence shards on disk; zero when the existence layer is off, which neither
     * lists, reads nor writes its shards.
     */
    public synchronized long existenceDiskBytes() {
        if (!existenceEnabled) {
            return 0L;
        }
        // Uses the kept sizes; the directory is listed only on first use.
        return existenceSizes().values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Bytes of all shards on disk, existence and paths, listed afresh.
     */
    public long diskBytes() {
        // Neither locked nor based on the kept sizes, so it reflects the directories at call time,
        // counting existence shards even when that layer is off.
        long bytes = 0L;
        for (Path shard : shards(existenceDirectory)) {
            bytes += CacheFiles.size(shard);
        }
        for (Path shard : shards(pathDirectory)) {
            bytes += CacheFiles.size(shard);
        }
        return bytes;
    }

    /**
     * Every readable path shard of these versions by pack id, in a concurrent map because the
     * cache removes each pack's entry as the pack claims it. Fingerprints are checked by the
     * claimant.
     */
    public Map<String, ResourcePathStore.PersistedPaths> loadAllPaths() {
        ConcurrentHashMap<String, ResourcePathStore.PersistedPaths> paths = new ConcurrentHashMap<>();
        for (Path shard : shards(pathDirectory)) {
            String name = shard.getFileName().toString();
            // Every listed shard ends in SHARD_SUFFIX, so cutting it off gives the id: "abc.bin"
            // gives "abc".
            String id = name.substring(0, name.length() - SHARD_SUFFIX.length());
            try {
                ResourcePathStore.read(shard, mcVersion, forgeVersion)
                        .ifPresent(persisted -> paths.put(id, persisted));
            } catch (IOException | RuntimeException exception) {
                DralerixMod.LOGGER.debug("[Dralerix] Ignoring unreadable resource path shard {}: {}",
                        shard, exception.getMessage());
            }
        }
        return paths;
    }

    /**
     * The pack's existence map as a compact sorted index, or empty when the shard is missing,
     * from other versions, of another fingerprint or damaged.
     */
    public Optional<Map<String, Boolean>> loadExistences(String id, PackFingerprint fingerprint) {
        if (!existenceEnabled) {
            return Optional.empty();
        }
        Path shard = shard(existenceDirectory, id);
        try {
            DataInputStream in = CacheFiles.open(shard, EXISTENCE_MAGIC, mcVersion, forgeVersion);
            // A different fingerprint means the pack changed since the shard was written; the
            // stale shard is ignored, not deleted.
            if (in == null || !CacheFiles.readFingerprint(in).equals(fingerprint)) {
                return Optional.empty();
            }
            List<String> keys = CacheFiles.readStrings(in);
            // Flags are packed eight to a byte, in key order.
            byte[] packed = new byte[(keys.size() + 7) / 8];
            // Too few bytes throw EOFException; extra bytes are caught by finish. Nine keys take
            // (9 + 7) / 8 = 2 bytes.
            in.readFully(packed);
            CacheFiles.finish(in);
            boolean[] flags = new boolean[keys.size()];
            for (int index = 0; index < flags.length; index++) {
                // Key 10 is bit 10 & 7 = 2 of byte 10 >> 3 = 1.
                flags[index] = (packed[index >> 3] & (1 << (index & 7))) != 0;
            }
            return Optional.of(new ResourceExistenceIndex(keys, flags));
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.debug("[Dralerix] Ignoring unreadable resource existence shard {}: {}",
                    shard, exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Judges by entry count whether the pack's new shard keeps all existence shards within
     * maxBytes, counting the other packs' shards and replacing this pack's own. The budget is kept
     * for writeExistences, which checks the exact size.
     */
    public synchronized boolean canWriteExistences(String id, int entries, long maxBytes) {
        if (!existenceEnabled) {
            return false;
        }
        // Kept even when the estimate fails, so the next writeExistences checks against this
        // budget.
        existenceBudget = maxBytes;
        // ESTIMATED_ENTRY_BYTES is long, so the product is computed in long and cannot overflow
        // int.
        return otherExistenceBytes(id) + ESTIMATED_HEADER_BYTES + entries * ESTIMATED_ENTRY_BYTES
                <= maxBytes;
    }

    /**
     * Throws when the layer is off or when the encoded shard would break the budget last given to
     * canWriteExistences; the file on disk is then left as it was.
     */
    public void writeExistences(String id, PackFingerprint fingerprint, Map<String, Boolean> existences)
            throws IOException {
        // Encoding happens outside the lock, since it is the costly part and uses no shared state.
        // A null flag in the map throws here.
        ResourceExistenceIndex index = ResourceExistenceIndex.of(existences);
        byte[] bytes = CacheFiles.encode(EXISTENCE_MAGIC, mcVersion, forgeVersion, out -> {
            CacheFiles.writeFingerprint(out, fingerprint);
            CacheFiles.writeStrings(out, index.sortedKeys());
            byte[] packed = new byte[(index.size() + 7) / 8];
            for (int position = 0; position < index.size(); position++) {
                if (index.flag(position)) {
                    packed[position >> 3] |= (byte) (1 << (position & 7));
                }
            }
            out.write(packed);
        });
        // The check, the write and the size update share one lock, so two packs cannot each pass
        // against the same total and together exceed it.
        synchronized (this) {
            if (!existenceEnabled) {
                throw new IOException("Resource existence cache is off");
            }
            // Checked against the real encoded length, which can exceed the estimate that
            // canWriteExistences accepted.
            if (otherExistenceBytes(id) + bytes.length > existenceBudget) {
                throw new IOException("Existence shard of " + bytes.length
                        + " bytes would exceed the " + existenceBudget + " byte budget");
            }
            CacheFiles.replace(shard(existenceDirectory, id), bytes);
            // Kept in step with the file just written, so later budget checks see this pack's new
            // size.
            existenceSizes().put(id, (long) bytes.length);
        }
    }

    public void writePaths(String id, PackFingerprint fingerprint, Map<String, List<String>> groups)
            throws IOException {
        // Path shards have no budget and are written even when the existence layer is off.
        CacheFiles.replace(shard(pathDirectory, id),
                ResourcePathStore.encode(mcVersion, forgeVersion, fingerprint, groups));
    }

    private long otherExistenceBytes(String id) {
        Map<String, Long> sizes = existenceSizes();
        // This pack's current shard is subtracted because the new one will replace it.
        return sizes.values().stream().mapToLong(Long::longValue).sum() - sizes.getOrDefault(id, 0L);
    }

    private Map<String, Long> existenceSizes() {
        // Listed once on first use. Every caller holds this object's lock, which guards the map.
        if (existenceSizes == null) {
            existenceSizes = new HashMap<>();
            for (Path shard : shards(existenceDirectory)) {
                String name = shard.getFileName().toString();
                existenceSizes.put(name.substring(0, name.length() - SHARD_SUFFIX.length()),
                        CacheFiles.size(shard));
            }
        }
        return existenceSizes;
    }

    private static Path shard(Path directory, String id) {
        // Ids are sanitized by the cache; one that could leave the directory is refused.
        if (id.isEmpty() || id.contains("/") || id.contains("\\")) {
            throw new IllegalArgumentException("Bad cache id " + id);
        }
        return directory.resolve(id + SHARD_SUFFIX);
    }

    private static List<Path> shards(Path directory) {
        // A missing directory means there are no shards yet, not an error.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Only regular files ending in .bin count; the temporary files made by replace end in
            // .tmp and are skipped.
            return files.filter(file -> file.getFileName().toString().endsWith(SHARD_SUFFIX))
                    .filter(Files::isRegularFile)
                    .toList();
        } catch (IOException | RuntimeException exception) {
            // A failed listing counts as no shards, so sums and loads come out empty instead of
            // throwing.
            return List.of();
        }
    }
}
