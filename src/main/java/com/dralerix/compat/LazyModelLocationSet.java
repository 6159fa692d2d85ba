package com.dralerix.compat;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * ModernFix's top-level model locations, with a namespace index built on the first select and
 * dropped whenever the set changes.
 */
public final class LazyModelLocationSet extends AbstractSet<ResourceLocation> {
    private final Set<ResourceLocation> delegate;
    /**
     * Volatile so a built index is published to other threads, and a reset made by one thread is
     * seen by the next select.
     */
    private volatile Map<String, List<ResourceLocation>> index;

    public LazyModelLocationSet(Set<ResourceLocation> delegate) {
        // Changes must go through this set; only its own add, remove, clear and iterator removal
        // reset the index.
        this.delegate = delegate;
    }

    /** The locations whose namespace passes the predicate; it is asked once per namespace. */
    public Set<ResourceLocation> select(Predicate<ResourceLocation> predicate) {
        Map<String, List<ResourceLocation>> current = this.index;
        // Double-checked, so only the first select pays for the build and concurrent first calls
        // build it once.
        if (current == null) {
            synchronized (this) {
                current = this.index;
                if (current == null) {
                    // Built from the delegate as it stands; any later change made through this set
                    // drops it.
                    current = ModelVisibilityIndex.build(this.delegate);
                    this.index = current;
                }
            }
        }
        // Uses the local copy, so a concurrent reset cannot take the map away in the middle of a
        // select.
        return ModelVisibilityIndex.select(current, predicate);
    }

    @Override
    public Iterator<ResourceLocation> iterator() {
        Iterator<ResourceLocation> iterator = this.delegate.iterator();
        // Wrapped so that removal through the iterator also drops the index.
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public ResourceLocation next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
                index = null;
            }
        };
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public boolean contains(Object location) {
        return this.delegate.contains(location);
    }

    @Override
    public boolean add(ResourceLocation location) {
        // Only a real change drops the index, so adding a location already present keeps it.
        boolean changed = this.delegate.add(location);
        if (changed) {
            this.index = null;
        }
        return changed;
    }

    @Override
    public boolean remove(Object location) {
        boolean changed = this.delegate.remove(location);
        if (changed) {
            this.index = null;
        }
        return changed;
    }

    @Override
    public void clear() {
        this.delegate.clear();
        // Dropped even when the delegate was already empty.
        this.index = null;
    }
}
