/*
 * Adds a localized startup-time line to Forge's branding list when StartupCoordinator allows it,
 * placing it last when reverse is true and first otherwise, and returns an unmodifiable copy.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeI18n;
import net.minecraftforge.internal.BrandingControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BrandingControl.class, remap = false)
public abstract class BrandingControlMixin {
    @Inject(method = "getBrandings", at = @At("RETURN"), cancellable = true, require = 0)
    private static void dralerix$addStartupTime(boolean includeMinecraft, boolean reverse, CallbackInfoReturnable<List<String>> cir) {
        if (!StartupCoordinator.shouldShowLoadingTime()) return;
        String startupTime = ForgeI18n.parseMessage(
                "dralerix.startup_time",
                StartupCoordinator.completedStartupTimeText()
        );
        List<String> original = cir.getReturnValue();
        List<String> withStartupTime = new ArrayList<>(original.size() + 1);
        // For original [A, B], reverse gives [A, B, time]; otherwise [time, A, B].
        if (reverse) {
            withStartupTime.addAll(original);
            withStartupTime.add(startupTime);
        } else {
            withStartupTime.add(startupTime);
            withStartupTime.addAll(original);
        }
        // List.copyOf returns an unmodifiable list and throws on null elements.
        cir.setReturnValue(List.copyOf(withStartupTime));
    }
}
