/*
 * Binds a resource pack to a mod file, preloads its cache, reports identity.
 */
package com.dralerix.core;

import net.minecraftforge.forgespi.locating.IModFile;

public interface ModFileBackedResourcePack {
    void dralerix$bindModFile(IModFile modFile);

    void dralerix$startCachePreload();

    String dralerix$cacheIdentity();
}
