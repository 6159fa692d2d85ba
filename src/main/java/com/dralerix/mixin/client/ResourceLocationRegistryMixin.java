/*
 * Adds a byte slot to every ResourceLocation and exposes it through RegistryExistenceAccess as a
 * same-named getter and setter.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.RegistryExistenceAccess;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ResourceLocation.class)
public abstract class ResourceLocationRegistryMixin implements RegistryExistenceAccess
{
    /**
     * Starts at 0 for every instance; reads and writes are plain, with no volatile or locking.
     */
    @Unique
    private byte dralerix$registryExistence;

    @Override
    public byte dralerix$registryExistence()
    {
        return this.dralerix$registryExistence;
    }

    @Override
    public void dralerix$registryExistence(byte value)
    {
        this.dralerix$registryExistence = value;
    }
}
