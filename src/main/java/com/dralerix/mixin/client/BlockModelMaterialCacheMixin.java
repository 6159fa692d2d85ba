/*
 * Remembers each material name this block model resolves, per model instance. The HEAD hook
 * answers a lookup from the remembered map and cancels the original, the RETURN hook stores each
 * non-null result, and parent resolution empties the map so results from an earlier parent chain
 * are not reused. The map is created on the first store.
 */
package com.dralerix.mixin.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockModel.class)
public abstract class BlockModelMaterialCacheMixin {
    /**
     * Volatile so that the double-checked creation below hands other threads a fully built map; it
     * stays null until a first non-null material is stored.
     */
    @Unique private volatile Map<String, Material> dralerix$materials;

    @Inject(method = "getMaterial", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findMaterial(String name, CallbackInfoReturnable<Material> cir) {
        Map<String, Material> values = dralerix$materials;
        if (values != null) {
            Material value = values.get(name);
            // A missing entry lets the original lookup run, and its result is then stored by the
            // RETURN hook.
            if (value != null) cir.setReturnValue(value);
        }
    }

    @Inject(method = "getMaterial", at = @At("RETURN"), require = 0)
    private void dralerix$rememberMaterial(String name, CallbackInfoReturnable<Material> cir) {
        Material value = cir.getReturnValue();
        // putIfAbsent keeps whichever value was stored first when two threads resolve the same
        // name at once.
        if (value != null) dralerix$materialCache().putIfAbsent(name, value);
    }

    @Inject(method = "resolveParents", at = @At("HEAD"), require = 0)
    private void dralerix$invalidateMaterials(Function<ResourceLocation, UnbakedModel> modelGetter, CallbackInfo ci) {
        Map<String, Material> values = dralerix$materials;
        // Clears rather than nulls the map, so later lookups refill the same instance.
        if (values != null) values.clear();
    }

    @Unique
    private Map<String, Material> dralerix$materialCache() {
        Map<String, Material> values = dralerix$materials;
        if (values != null) return values;
        // Second check under the lock, so racing threads end up sharing one map.
        synchronized (this) {
            if (dralerix$materials == null) dralerix$materials = new ConcurrentHashMap<>();
            return dralerix$materials;
        }
    }
}
