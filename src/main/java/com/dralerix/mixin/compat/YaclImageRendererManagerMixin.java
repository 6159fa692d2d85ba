/*
 * Loads YACL animated images when they are first requested, once startup has finished. At the head
 * of getImage, a location not seen before is matched by suffix to a factory method on
 * AnimatedDynamicTextureImage. That factory is created by reflection and passed to
 * ImageRendererManager.registerImage, and then the original getImage continues. A static set
 * records each attempted location, so each is tried at most once.
 */
package com.dralerix.mixin.compat;

import com.dralerix.DralerixMod;
import com.dralerix.core.StartupCoordinator;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.isxander.yacl3.gui.image.ImageRendererManager", remap = false)
public abstract class YaclImageRendererManagerMixin
{
    @Unique
    private static final Set<ResourceLocation> DRALERIX$REQUESTED =
            ConcurrentHashMap.newKeySet();

    @Inject(method = "getImage", at = @At("HEAD"), require = 0)
    private static void dralerix$lazyLoadImage(
            ResourceLocation location,
            CallbackInfoReturnable<Optional<?>> cir)
    {
        // The add is checked last, so locations requested before startup completes, or while the
        // option is off, are not marked and can still load later.
        if (!StartupCoordinator.startupIsComplete()
                || !StartupCoordinator.lazyYaclImagesEnabled()
                || !DRALERIX$REQUESTED.add(location))
        {
            return;
        }

        String path = location.m_135815_();
        // Example: a path ending in .gif picks createGIFFromTexture, while one ending in .png gets
        // null and returns, leaving the location marked.
        String factoryName = path.endsWith(".webp")
                ? "createWEBPFromTexture"
                : path.endsWith(".gif") ? "createGIFFromTexture" : null;
        if (factoryName == null)
        {
            return;
        }

        try
        {
            ClassLoader loader = YaclImageRendererManagerMixin.class.getClassLoader();
            // With initialize set to false the class is only loaded; it is initialized when one of
            // its static methods is invoked.
            Class<?> animatedType = Class.forName(
                    "dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage",
                    false,
                    loader);
            Object factory = animatedType
                    .getMethod(factoryName, ResourceLocation.class)
                    .invoke(null, location);
            Class<?> factoryType = Class.forName(
                    "dev.isxander.yacl3.gui.image.ImageRendererFactory",
                    false,
                    loader);
            Class<?> managerType = Class.forName(
                    "dev.isxander.yacl3.gui.image.ImageRendererManager",
                    false,
                    loader);
            Method register = managerType.getMethod(
                    "registerImage",
                    ResourceLocation.class,
                    factoryType);
            register.invoke(null, location, factory);
        }
        catch (ReflectiveOperationException exception)
        {
            // InvocationTargetException is a ReflectiveOperationException, so a failure inside the
            // factory or registerImage also lands here. The location stays recorded and is not
            // retried.
            DralerixMod.LOGGER.warn(
                    "[Dralerix] Could not lazily load YACL image {}",
                    location,
                    exception);
        }
    }
}
