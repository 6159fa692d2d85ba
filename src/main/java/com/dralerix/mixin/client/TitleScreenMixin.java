package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The title screen's first layout ends the launch: the timer freezes and start-up completes.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    /**
     * init runs again on each resize and each return to the title screen, so
     * titleScreenInitialized may be called many times.
     */
    @Inject(method = {"init()V", "m_7856_()V"}, at = @At("RETURN"), remap = false)
    private void dralerix$titleScreenInitialized(CallbackInfo ci) {
        StartupCoordinator.titleScreenInitialized();
    }
}
