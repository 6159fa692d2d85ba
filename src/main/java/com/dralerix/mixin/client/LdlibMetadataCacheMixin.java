/*
 * Adds caching to a library's metadata section class; @Pseudo lets the mixin target a class that
 * may be absent. Absolute texture locations from spriteToAbsolute are memoized in a static map
 * that is emptied after clearCache returns, and getMetadata answers directly from the class's own
 * METADATA_CACHE when it already holds an entry.
 */
package com.dralerix.mixin.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.lowdragmc.lowdraglib.client.model.custommodel.LDLMetadataSection", remap = false)
public abstract class LdlibMetadataCacheMixin {
    @Shadow @Final private static Map<ResourceLocation, Object> METADATA_CACHE;
    /**
     * Static and shared by all callers; grows until clearCache runs.
     */
    @Unique private static final Map<ResourceLocation, ResourceLocation> DRALERIX$ABSOLUTE_TEXTURES = new ConcurrentHashMap<>();

    @Inject(method = "spriteToAbsolute(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true)
    private static void dralerix$reuseAbsoluteTexture(ResourceLocation texture, CallbackInfoReturnable<ResourceLocation> cir) {
        ResourceLocation cached = DRALERIX$ABSOLUTE_TEXTURES.get(texture);
        // A miss lets the original conversion run, and the RETURN hook stores its result.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "spriteToAbsolute(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/resources/ResourceLocation;", at = @At("RETURN"))
    private static void dralerix$rememberAbsoluteTexture(ResourceLocation texture, CallbackInfoReturnable<ResourceLocation> cir) {
        // putIfAbsent keeps the first stored value if two threads convert the same texture at
        // once.
        DRALERIX$ABSOLUTE_TEXTURES.putIfAbsent(texture, cir.getReturnValue());
    }

    @Inject(method = "getMetadata(Lnet/minecraft/resources/ResourceLocation;)Lcom/lowdragmc/lowdraglib/client/model/custommodel/LDLMetadataSection;", at = @At("HEAD"), cancellable = true)
    private static void dralerix$singleMetadataLookup(ResourceLocation texture, CallbackInfoReturnable<Object> cir) {
        Object cached = METADATA_CACHE.get(texture);
        // Only a non-null cached entry short-circuits; otherwise the original lookup runs.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "clearCache", at = @At("RETURN"))
    private static void dralerix$clearAbsoluteTextures(CallbackInfo ci) {
        // Runs after the original clearCache, so both caches are emptied together.
        DRALERIX$ABSOLUTE_TEXTURES.clear();
    }
}
