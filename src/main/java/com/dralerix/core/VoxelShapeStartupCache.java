/*
 * Deduplicates VoxelShape instances during startup, with box shapes keyed by the bit patterns of
 * their six coordinates and join results keyed by the identity of both operands and the operation,
 * each held in a size-capped ConcurrentHashMap. Lookups probe the maps with a per-thread mutable
 * key, so a lookup allocates no key and only a first insert copies it into an immutable key. The
 * find methods return a stored shape or null, and the cache methods store a shape and return
 * whichever shape ends up held for that key. Shared LongAdder counters tally hits, new inserts and
 * rejections, and after finishStartup() every call bypasses the maps.
 */
package com.dralerix.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Bounded startup-only deduplication of voxel shapes and their join results. */
public final class VoxelShapeStartupCache {
    /**
     * Caps on distinct keys per map; once a map holds this many, later cache calls store nothing
     * and count as rejected.
     */
    private static final int MAX_BOXES = 65_536;
    private static final int MAX_JOINS = 262_144;

    /**
     * Stored keys are BoxKey records; a MutableBoxKey probe finds them because its equals accepts
     * a BoxKey and both hash through boxHash.
     */
    private static final ConcurrentHashMap<Object, VoxelShape> BOXES =
            new ConcurrentHashMap<>();
    /**
     * Stored keys are JoinKey; since operands are compared by reference, two distinct shape
     * objects with the same geometry give separate entries.
     */
    private static final ConcurrentHashMap<Object, VoxelShape> JOINS =
            new ConcurrentHashMap<>();
    /**
     * One reusable probe per thread; it is never put into a map itself, because the next set() on
     * the same thread would rewrite a stored key's fields and hash.
     */
    private static final ThreadLocal<MutableBoxKey> BOX_LOOKUP =
            ThreadLocal.withInitial(MutableBoxKey::new);
    private static final ThreadLocal<MutableJoinKey> JOIN_LOOKUP =
            ThreadLocal.withInitial(MutableJoinKey::new);
    /**
     * HITS counts shapes returned by the find methods; MISSES counts keys newly stored by the
     * cache methods, not failed finds; REJECTED counts cache calls refused because a map was full.
     */
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();
    private static final LongAdder REJECTED = new LongAdder();
    /**
     * Volatile so a finishStartup() call on one thread is seen by every thread's next enabled()
     * check.
     */
    private static volatile boolean startup = true;

    private VoxelShapeStartupCache() {}

    /**
     * Returns the shape stored for these exact coordinate bit patterns, or null when none is
     * stored or the cache is off; a null result is not counted anywhere.
     */
    public static VoxelShape findBox(double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ) {
        if (!enabled()) return null;
        VoxelShape shape = BOXES.get(BOX_LOOKUP.get().set(
                minX, minY, minZ, maxX, maxY, maxZ));
        if (shape != null) HITS.increment();
        return shape;
    }

    public static VoxelShape cacheBox(double minX, double minY, double minZ,
                                      double maxX, double maxY, double maxZ,
                                      VoxelShape shape) {
        if (!enabled()) return shape;
        // The cap is checked before the key is looked up, so a full map returns the caller's shape
        // even when an equal key is already stored.
        if (BOXES.size() >= MAX_BOXES) {
            REJECTED.increment();
            return shape;
        }
        MutableBoxKey lookup = BOX_LOOKUP.get().set(
                minX, minY, minZ, maxX, maxY, maxZ);
        // A plain get first avoids allocating an immutable key when the shape is already stored.
        VoxelShape existing = BOXES.get(lookup);
        if (existing != null) return existing;
        // putIfAbsent settles a race with another thread storing the same key: the loser gets the
        // winner's shape back, and only the winner counts a miss.
        existing = BOXES.putIfAbsent(lookup.immutable(), shape);
        if (existing == null) {
            MISSES.increment();
            return shape;
        }
        return existing;
    }

    /**
     * Matches only the same operand and operation instances that were passed to cacheJoin, not
     * shapes that are merely equal.
     */
    public static VoxelShape findJoin(VoxelShape first, VoxelShape second,
                                      BooleanOp operation) {
        if (!enabled()) return null;
        VoxelShape shape = JOINS.get(JOIN_LOOKUP.get().set(
                first, second, operation));
        if (shape != null) HITS.increment();
        return shape;
    }

    /**
     * Same capped lookup, insert and race handling as cacheBox, keyed by operand identity.
     */
    public static VoxelShape cacheJoin(VoxelShape first, VoxelShape second,
                                       BooleanOp operation, VoxelShape shape) {
        if (!enabled()) return shape;
        if (JOINS.size() >= MAX_JOINS) {
            REJECTED.increment();
            return shape;
        }
        MutableJoinKey lookup = JOIN_LOOKUP.get().set(first, second, operation);
        VoxelShape existing = JOINS.get(lookup);
        if (existing != null) return existing;
        existing = JOINS.putIfAbsent(lookup.immutable(), shape);
        if (existing == null) {
            MISSES.increment();
            return shape;
        }
        return existing;
    }

    /**
     * Turns the cache off before clearing, so calls arriving afterwards see enabled() false and
     * leave the maps empty; the counters keep their totals.
     */
    public static void finishStartup() {
        startup = false;
        BOXES.clear();
        JOINS.clear();
    }

    public static long hits() {
        return HITS.sum();
    }

    public static long misses() {
        return MISSES.sum();
    }

    /**
     * Live count across both maps; clear() in finishStartup() brings it back to zero.
     */
    public static int entries() {
        return BOXES.size() + JOINS.size();
    }

    public static long rejected() {
        return REJECTED.sum();
    }

    private static boolean enabled() {
        // Active only until finishStartup(); can be switched off by system property.
        return startup && Boolean.parseBoolean(System.getProperty(
                "dralerix.voxelShapeCache.enabled", "true"));
    }

    /**
     * Stored form of a box key holding the raw bits of each coordinate; doubleToLongBits makes 0.0
     * and -0.0 distinct keys and folds every NaN into one bit pattern.
     */
    private record BoxKey(long minX, long minY, long minZ,
                          long maxX, long maxY, long maxZ) {
        private static BoxKey of(double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ) {
            return new BoxKey(Double.doubleToLongBits(minX),
                    Double.doubleToLongBits(minY),
                    Double.doubleToLongBits(minZ),
                    Double.doubleToLongBits(maxX),
                    Double.doubleToLongBits(maxY),
                    Double.doubleToLongBits(maxZ));
        }

        /**
         * Overrides the record hash so it equals the MutableBoxKey hash for the same bits, while
         * the generated equals still compares all six components.
         */
        @Override
        public int hashCode() {
            return boxHash(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * Polynomial hash with multiplier 31 over the six long hashes, where Long.hashCode xors the
     * high and low 32 bits of each value; int overflow simply wraps.
     */
    private static int boxHash(long minX, long minY, long minZ,
                               long maxX, long maxY, long maxZ) {
        int hash = Long.hashCode(minX);
        hash = hash * 31 + Long.hashCode(minY);
        hash = hash * 31 + Long.hashCode(minZ);
        hash = hash * 31 + Long.hashCode(maxX);
        hash = hash * 31 + Long.hashCode(maxY);
        return hash * 31 + Long.hashCode(maxZ);
    }

    /**
     * Per-thread probe with the same fields as BoxKey plus a cached hash, so the map's hashCode
     * calls do no work.
     */
    private static final class MutableBoxKey {
        private long minX;
        private long minY;
        private long minZ;
        private long maxX;
        private long maxY;
        private long maxZ;
        private int hash;

        /**
         * Converts the coordinates exactly as BoxKey stores them and recomputes the hash,
         * returning this so the call can be passed straight to the map.
         */
        private MutableBoxKey set(double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ) {
            this.minX = Double.doubleToLongBits(minX);
            this.minY = Double.doubleToLongBits(minY);
            this.minZ = Double.doubleToLongBits(minZ);
            this.maxX = Double.doubleToLongBits(maxX);
            this.maxY = Double.doubleToLongBits(maxY);
            this.maxZ = Double.doubleToLongBits(maxZ);
            this.hash = boxHash(this.minX, this.minY, this.minZ,
                    this.maxX, this.maxY, this.maxZ);
            return this;
        }

        /**
         * Copies the current bits into a fresh record for storage, leaving the probe free for
         * reuse.
         */
        private BoxKey immutable() {
            return new BoxKey(minX, minY, minZ, maxX, maxY, maxZ);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Accepts a BoxKey because the map compares the probe argument against stored keys through
         * the probe's equals; comparing longs rather than doubles keeps equality consistent with
         * the bit-based hash.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof BoxKey key) {
                return minX == key.minX() && minY == key.minY()
                        && minZ == key.minZ() && maxX == key.maxX()
                        && maxY == key.maxY() && maxZ == key.maxZ();
            }
            return other instanceof MutableBoxKey key
                    && minX == key.minX && minY == key.minY
                    && minZ == key.minZ && maxX == key.maxX
                    && maxY == key.maxY && maxZ == key.maxZ;
        }
    }

    /**
     * Stored join key whose hash is fixed at construction from identity hashes with the same
     * formula as MutableJoinKey, so a probe lands in the same bucket.
     */
    private static final class JoinKey {
        private final VoxelShape first;
        private final VoxelShape second;
        private final BooleanOp operation;
        private final int hash;

        private JoinKey(VoxelShape first, VoxelShape second,
                        BooleanOp operation) {
            this.first = first;
            this.second = second;
            this.operation = operation;
            // Example: identity hashes 1, 2 and 3 give (1*31+2)*31+3 = 1026.
            this.hash = (System.identityHashCode(first) * 31
                    + System.identityHashCode(second)) * 31
                    + System.identityHashCode(operation);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof JoinKey key
                    && first == key.first && second == key.second
                    && operation == key.operation;
        }
    }

    /**
     * Per-thread probe for joins; like MutableBoxKey it is copied with immutable() before being
     * stored.
     */
    private static final class MutableJoinKey {
        private VoxelShape first;
        private VoxelShape second;
        private BooleanOp operation;
        private int hash;

        private MutableJoinKey set(VoxelShape first, VoxelShape second,
                                   BooleanOp operation) {
            this.first = first;
            this.second = second;
            this.operation = operation;
            this.hash = (System.identityHashCode(first) * 31
                    + System.identityHashCode(second)) * 31
                    + System.identityHashCode(operation);
            return this;
        }

        private JoinKey immutable() {
            return new JoinKey(first, second, operation);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Handles the stored JoinKey that the map passes in, while the MutableJoinKey branch
            // covers comparison with another probe.
            if (other instanceof JoinKey key) {
                return first == key.first && second == key.second
                        && operation == key.operation;
            }
            return other instanceof MutableJoinKey key
                    && first == key.first && second == key.second
                    && operation == key.operation;
        }
    }
}
