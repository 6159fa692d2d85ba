/*
 * Routes Shapes.box and Shapes.joinUnoptimized through VoxelShapeStartupCache. Each method has a
 * HEAD injection and a RETURN injection. The HEAD injection returns a cached shape and skips the
 * vanilla work when the cache has one. The RETURN injection hands the freshly computed shape to
 * the cache and returns whatever the cache gives back. Because a HEAD injection that sets a value
 * returns early, the RETURN injection runs only on cache misses.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.VoxelShapeStartupCache;

import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Shapes.class)
public abstract class ShapesMixin
{
    @Inject(method = "box", at = @At("HEAD"), cancellable = true)
    private static void dralerix$findBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            CallbackInfoReturnable<VoxelShape> cir)
    {
        VoxelShape cached = VoxelShapeStartupCache.findBox(
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ);

        // A null from findBox means no cached shape, so box runs normally with the same six
        // bounds.
        if (cached != null)
        {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "box", at = @At("RETURN"), cancellable = true)
    private static void dralerix$cacheBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            CallbackInfoReturnable<VoxelShape> cir)
    {
        // The value from cacheBox replaces the computed shape as the result of box, so callers
        // receive the instance the cache chooses.
        cir.setReturnValue(VoxelShapeStartupCache.cacheBox(
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                cir.getReturnValue()));
    }

    @Inject(method = "joinUnoptimized", at = @At("HEAD"), cancellable = true)
    private static void dralerix$findJoin(
            VoxelShape first,
            VoxelShape second,
            BooleanOp operation,
            CallbackInfoReturnable<VoxelShape> cir)
    {
        VoxelShape cached = VoxelShapeStartupCache.findJoin(
                first,
                second,
                operation);

        // A null lets joinUnoptimized compute the join of first and second under operation as
        // usual.
        if (cached != null)
        {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "joinUnoptimized", at = @At("RETURN"), cancellable = true)
    private static void dralerix$cacheJoin(
            VoxelShape first,
            VoxelShape second,
            BooleanOp operation,
            CallbackInfoReturnable<VoxelShape> cir)
    {
        cir.setReturnValue(VoxelShapeStartupCache.cacheJoin(
                first,
                second,
                operation,
                cir.getReturnValue()));
    }
}
