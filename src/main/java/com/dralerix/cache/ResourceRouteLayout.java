package com.dralerix.cache;

import com.dralerix.core.ModFileBackedResourcePack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Names the ordered candidate packs of one namespace, so a cached route (an index into that list)
 * is only used again for the same packs, unchanged, in the same order.
 */
public final class ResourceRouteLayout {
    private ResourceRouteLayout() {
    }

    /**
     * The pack's cache identity when it is bound to its mod file and safe to route; empty otherwise.
     */
    public static Optional<String> candidateIdentity(PackResources pack) {
        // A null identity reads as empty, the same as for a pack not bound to a mod file.
        return pack instanceof ModFileBackedResourcePack backed
                ? Optional.ofNullable(backed.dralerix$cacheIdentity())
                : Optional.empty();
    }

    /**
     * A SHA-256 of the type, the namespace and each candidate's identity in order, each part
     * length-prefixed so no two lists give the same input. Empty when any candidate has no
     * identity.
     */
    public static Optional<String> create(
            PackType type, String namespace, List<PackResources> candidates, Map<PackResources, String> identities) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256; without it the result is simply no layout.
            return Optional.empty();
        }
        update(digest, type.name());
        update(digest, namespace);
        // Candidate order goes into the hash, so reordering the packs gives another layout and old
        // route indexes are not reused.
        for (PackResources candidate : candidates) {
            String identity = identities.get(candidate);
            if (identity == null) {
                // One candidate without an identity leaves the whole namespace without a layout.
                return Optional.empty();
            }
            update(digest, identity);
        }
        return Optional.of(HexFormat.of().formatHex(digest.digest()));
    }

    private static void update(MessageDigest digest, String part) {
        byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
        // A four-byte big-endian length goes before each part; without it, namespace "ab" with
        // identity "c" would hash the same as "a" with "bc".
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
