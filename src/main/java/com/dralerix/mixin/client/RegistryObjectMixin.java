package com.dralerix.mixin.client;

import com.dralerix.core.ForgeRegistryExistenceCache;
import com.dralerix.core.RegistryExistenceAccess;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Caches the result of {@link RegistryObject#registryExists} per {@link ResourceLocation} via
 * {@link RegistryExistenceAccess}.
 *
 * <p>When the cache is disabled, the plain lookup against {@link RegistryManager} and the built-in
 * registry root runs on every call. Only an existing registry is cached, stored as 1; 0 means not
 * yet found, since a missing registry may still be created later during mod loading. A benign data
 * race is harmless because a registry, once created, stays.
 */
@Mixin(value = RegistryObject.class, remap = false)
public abstract class RegistryObjectMixin {
    /**
     * Replaces the original check; the uncached branch repeats the same two lookups on every call.
     */
    @Overwrite
    private static boolean registryExists(ResourceLocation registryName) {
        if (!ForgeRegistryExistenceCache.enabled()) {
            return RegistryManager.ACTIVE.getRegistry(registryName) != null
                || BuiltInRegistries.f_257047_.m_7804_(registryName);
        }
        // The cached state lives on the ResourceLocation itself, so equal but distinct instances
        // each look up once.
        final RegistryExistenceAccess access = (RegistryExistenceAccess) (Object) registryName;
        final byte cached = access.dralerix$registryExistence();
        // Any nonzero value is a prior answer that the registry exists.
        if (cached != 0) { ForgeRegistryExistenceCache.recordHit(); return cached > 0; }
        final boolean exists = RegistryManager.ACTIVE.getRegistry(registryName) != null
            || BuiltInRegistries.f_257047_.m_7804_(registryName);
        if (exists) access.dralerix$registryExistence((byte) 1);
        ForgeRegistryExistenceCache.recordMiss(exists);
        return exists;
    }
}
