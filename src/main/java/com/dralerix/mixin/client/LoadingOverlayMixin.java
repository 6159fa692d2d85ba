/*
 * Draws the startup-time text supplied by StartupCoordinator over the loading overlay on each
 * render, after the overlay has painted, and only while the coordinator says to show it.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin {
    @Shadow @Final private Minecraft f_96163_;

    /**
     * Injected at RETURN so the text is drawn on top of the overlay's own output; require = 0 lets
     * the game run without the text if this point cannot be found.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void dralerix$drawLoadingTime(GuiGraphics graphics, int mouseX, int mouseY,
                                           float partialTick, CallbackInfo ci) {
        if (!StartupCoordinator.shouldShowLoadingTime()) return;
        final int x = 8;
        // Worked example: if m_280206_() returns 240 and f_92714_ is 9, y = 240 - 9 - 8 = 223; any
        // result under 8 is clamped to 8, so the text keeps at least an 8-pixel margin from the
        // top.
        final int y = Math.max(8, graphics.m_280206_() - f_96163_.f_91062_.f_92714_ - 8);
        graphics.m_280056_(f_96163_.f_91062_, StartupCoordinator.loadingTimeText(), x, y, 0xE0FFFFFF, true);
    }
}
