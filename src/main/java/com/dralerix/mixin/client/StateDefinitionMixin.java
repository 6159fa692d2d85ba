/*
 * Answers StateDefinition.getProperty with a direct lookup in the property map that was passed to
 * the StateDefinition constructor. That map is captured into an added field when the constructor
 * returns.
 */
package com.dralerix.mixin.client;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StateDefinition.class)
public abstract class StateDefinitionMixin
{
    /**
     * Holds a reference to the constructor's map argument. It stays null when the constructor
     * injection did not apply.
     */
    @Unique
    private Map<String, Property<?>> dralerix$propertiesByName;

    @Inject(
            method = "<init>",
            at = @At("RETURN"),
            require = 0)
    private void dralerix$captureProperties(
            Function<?, ?> ownerToState,
            Object owner,
            StateDefinition.Factory<?, ?> factory,
            Map<String, Property<?>> properties,
            CallbackInfo ci)
    {
        this.dralerix$propertiesByName = properties;
    }

    @Inject(
            method = "getProperty",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void dralerix$getProperty(
            String name,
            CallbackInfoReturnable<Property<?>> cir)
    {
        Map<String, Property<?>> properties = this.dralerix$propertiesByName;

        // Without a captured map, the vanilla getProperty runs. Otherwise its result is replaced
        // outright, and an unknown name yields null from Map.get.
        if (properties != null)
        {
            cir.setReturnValue(properties.get(name));
        }
    }
}
