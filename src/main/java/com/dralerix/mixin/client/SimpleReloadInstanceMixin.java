package com.dralerix.mixin.client;

import com.dralerix.core.ResourceReloadFailureGuard;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands every resource reload the listener list with matching modded listeners isolated, so one
 * failing listener does not fail the reload.
 */
@Mixin(value = SimpleReloadInstance.class, remap = false)
public abstract class SimpleReloadInstanceMixin {
    /**
     * Both the mapped and the SRG name of the static create method are listed. At HEAD, the
     * returned list replaces the argument before create uses it.
     */
    @ModifyVariable(method = {"create", "m_203834_"}, at = @At("HEAD"), argsOnly = true, remap = false)
    private static List<PreparableReloadListener> dralerix$guardListeners(List<PreparableReloadListener> listeners) {
        return ResourceReloadFailureGuard.wrap(listeners);
    }
}
