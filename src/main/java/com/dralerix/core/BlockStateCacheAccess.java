/*
 * Lets a block state mark its cache stale when invalidated.
 */
package com.dralerix.core;

public interface BlockStateCacheAccess {
    void dralerix$invalidateCache();
}
