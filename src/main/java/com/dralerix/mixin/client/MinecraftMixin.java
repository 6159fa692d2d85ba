/*
 * Reports client start-up milestones to StartupCoordinator: the start and the end of the Minecraft
 * constructor, and the class name of each non-null screen passed to setScreen.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * Runs first in the client constructor, before its super() call, so it must be static; marks
     * the start of construction.
     */
    @Inject(method = "<init>", at = @At("HEAD"))
    private static void dralerix$beforeMinecraftConstructed(GameConfig gameConfig, CallbackInfo ci) {
        StartupCoordinator.minecraftConstructionStarted();
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void dralerix$afterMinecraftConstructed(GameConfig gameConfig, CallbackInfo ci) {
        // Pairs with the HEAD hook to bound construction; require = 0 lets the game run without
        // this end mark if the point is not found.
        StartupCoordinator.minecraftConstructionFinished();
    }

    @Inject(method = "setScreen", at = @At("RETURN"), require = 0)
    private void dralerix$noticeStartupScreen(Screen screen, CallbackInfo ci) {
        // A null screen is not reported, and only the class name is passed, so the coordinator
        // holds no reference to the screen instance.
        if (screen != null) StartupCoordinator.startupScreenShown(screen.getClass().getName());
    }
}
