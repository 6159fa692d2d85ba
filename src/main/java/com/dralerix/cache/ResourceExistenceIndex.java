package com.dralerix.cache;

import com.dralerix.core.SortedStringLookup;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A read-only existence map kept as sorted keys beside their flags, looked up by binary search.
 * It holds no hash table and no boxed entries, so a large persisted pack costs little memory.
 */
public final class ResourceExistenceIndex extends AbstractMap<String, Boolean> {
    private final List<String> keys;
    private final boolean[] flags;

    /**
     * The keys must be strictly ascending, which makes them unique and searchable.
     */
    ResourceExistenceIndex(List<String> keys, boolean[] flags) {
        // Flags are matched to keys by position, so the lengths must be equal.
        if (keys.size() != flags.length) {
            throw new IllegalArgumentException("Keys and flags differ in length");
        }
        // The strict order is what lets indexOf search by bisection; a duplicate key fails here
        // too.
        for (int index = 1; index < keys.size(); index++) {
            if (keys.get(index - 1).compareTo(keys.get(index)) >= 0) {
                throw new IllegalArgumentException("Keys are not strictly ascending");
            }
        }
        // Both are copied, so later changes to the caller's list or array cannot break the order.
        this.keys = List.copyOf(keys);
        this.flags = flags.clone();
    }

    /**
     * Sorting any map's keys gives a valid index. A null value throws when it is unboxed into the
     * array.
     */
    static ResourceExistenceIndex of(Map<String, Boolean> existences) {
        List<String> keys = new ArrayList<>(existences.keySet());
        keys.sort(null);
        boolean[] flags = new boolean[keys.size()];
        for (int index = 0; index < flags.length; index++) {
            flags[index] = existences.get(keys.get(index));
        }
        return new ResourceExistenceIndex(keys, flags);
    }

    @Override
    public Boolean get(Object key) {
        int index = indexOf(key);
        // Null for an absent key, as Map.get requires; a present key gives its flag, which may be
        // false.
        return index < 0 ? null : flags[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public Set<Entry<String, Boolean>> entrySet() {
        // Entries are built on demand from the list and array. The iterator has no remove, and
        // AbstractMap's put throws, so the map stays read-only.
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<String, Boolean>> iterator() {
                return new Iterator<>() {
                    private int next;

                    @Override
                    public boolean hasNext() {
                        return next < keys.size();
                    }

                    @Override
                    public Entry<String, Boolean> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        int index = next++;
                        return new SimpleImmutableEntry<>(keys.get(index), flags[index]);
                    }
                };
            }

            @Override
            public int size() {
                return keys.size();
            }
        };
    }

    /**
     * The unmodifiable list in ascending order; writers rely on that order to prefix-code the
     * keys.
     */
    List<String> sortedKeys() {
        return keys;
    }

    boolean flag(int index) {
        return flags[index];
    }

    private int indexOf(Object key) {
        // A key that is not a string cannot be present, so it misses instead of throwing
        // ClassCastException.
        if (!(key instanceof String value)) {
            return -1;
        }
        int index = SortedStringLookup.lowerBound(keys, value);
        // The position is checked for range and equality, so any miss gives -1.
        return index < keys.size() && keys.get(index).equals(value) ? index : -1;
    }
}
