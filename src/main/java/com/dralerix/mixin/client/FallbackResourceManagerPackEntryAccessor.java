/*
 * Mixin-generated accessors for the pack-entry record inside FallbackResourceManager. They read
 * its name, pack and filter fields and call its isFiltered method; the pack and filter may be
 * null.
 */
package com.dralerix.mixin.client;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reads a FallbackResourceManager pack entry (a package-private record) for
 * FallbackResourceManagerMixin.
 */
@Mixin(targets = "net.minecraft.server.packs.resources.FallbackResourceManager$PackEntry")
public interface FallbackResourceManagerPackEntryAccessor {
    @Accessor("name")
    String dralerix$name();

    /** Null for an entry that only filters. */
    @Nullable
    @Accessor("resources")
    PackResources dralerix$resources();

    @Nullable
    @Accessor("filter")
    Predicate<ResourceLocation> dralerix$filter();

    /**
     * Runs the entry's own filter check instead of re-deriving it from the filter field.
     */
    @Invoker("isFiltered")
    boolean dralerix$isFiltered(ResourceLocation location);
}
