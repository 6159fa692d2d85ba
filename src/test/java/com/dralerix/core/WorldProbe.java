/*
 * Prints key=value lines for the child launches to search. With "warmup" it only completes
 * start-up while a background scan runs. With "shapes" it first traces the shape cache and its
 * counters across start-up completion. Apart from warmup it then checks that MultiVariant
 * dependencies are reused, that BlockState carries the lazy cache interface, and what a bake
 * deferred and generated.
 */
package com.dralerix.core;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;

/** Prints what the model, block-state and shape mixins did in this JVM, for child launches. */
public final class WorldProbe {
    private WorldProbe() {
    }

    public static void main(String[] args) {
        if (List.of(args).contains("warmup")) {
            // Start-up completes while a background path scan is still running, then the JVM ends.
            StartupCoordinator.cache().scanAsync(LockSupport::park);
            StartupCoordinator.titleScreenInitialized();
            return;
        }
        if (List.of(args).contains("shapes")) {
            shapes();
        }
        MultiVariant variant = new MultiVariant(List.of(new ResourceLocation("block/stone")));
        // The first call may fill a cache, and the next two are compared by identity, so true
        // means the same object came back.
        variant.getDependencies();
        System.out.println("modelCaches=" + (variant.getDependencies() == variant.getDependencies()));
        System.out.println("lazyStates=" + BlockStateCacheAccess.class.isAssignableFrom(BlockState.class));
        Block lamp = new Block(Shapes.box(0, 0, 0, 1, 1, 1), new Property<>("lit", Boolean.class, List.of(false, true)));
        GameData.BlockCallbacks.INSTANCE.onBake(List.of(lamp)::iterator, RegistryManager.ACTIVE);
        boolean large = lamp.m_49965_().m_61056_().get(0).m_60779_();
        System.out.println("bake=" + LazyBlockStateCache.deferredCaches() + "/"
                + LazyBlockStateCache.generatedCaches() + "/" + large);
    }

    /** Shape sharing, counters and the box cap, then start-up completion as the title screen signals it. */
    private static void shapes() {
        VoxelShape half = Shapes.box(0, 0, 0, 1, 0.5, 1);
        VoxelShape top = Shapes.box(0, 0.5, 0, 1, 1, 1);
        System.out.println("boxShared=" + (half == Shapes.box(0, 0, 0, 1, 0.5, 1)));
        VoxelShape join = Shapes.joinUnoptimized(half, top, BooleanOp.OR);
        System.out.println("joinShared=" + (join == Shapes.joinUnoptimized(half, top, BooleanOp.OR)));
        System.out.println("counts=" + counts());
        // maxZ runs from 0.000001 up to 0.065536, so no two of these boxes are equal and none
        // equals an earlier shape.
        for (int i = 1; i <= 65_536; i++) {
            Shapes.box(0, 0, 0, 1, 1, i / 1_000_000.0);
        }
        System.out.println("full=" + counts());
        // These two equal boxes come after the cap is reached, yet half, stored before it, is
        // still handed back.
        System.out.println("lateShared=" + (Shapes.box(0, 0, 0, 0.25, 0.25, 0.25) == Shapes.box(0, 0, 0, 0.25, 0.25, 0.25)));
        System.out.println("keptShared=" + (half == Shapes.box(0, 0, 0, 1, 0.5, 1)));
        // After completion the same box is no longer half, and the test expects entries to drop to
        // 0 while hits stay at 3.
        StartupCoordinator.titleScreenInitialized();
        System.out.println("afterShared=" + (half == Shapes.box(0, 0, 0, 1, 0.5, 1)));
        System.out.println("after=" + counts());
    }

    private static String counts() {
        // The order is hits, misses, entries, rejected, joined with slashes, which is the format
        // the tests match.
        return VoxelShapeStartupCache.hits() + "/" + VoxelShapeStartupCache.misses() + "/"
                + VoxelShapeStartupCache.entries() + "/" + VoxelShapeStartupCache.rejected();
    }
}
