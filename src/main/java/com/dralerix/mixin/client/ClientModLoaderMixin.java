/*
 * Tells StartupCoordinator that startup is complete once Forge's client mod loading finishes.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.fml.LoadingFailedException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientModLoader.class, remap = false)
public abstract class ClientModLoaderMixin {
    @Shadow private static LoadingFailedException error;

    @Inject(method = "completeModLoading", at = @At("RETURN"), require = 0)
    private static void dralerix$startupCompleted(CallbackInfoReturnable<Boolean> cir) {
        // A recorded loading failure in the shadowed static error skips the notification.
        if (error == null) StartupCoordinator.startupCompleted();
    }
}
