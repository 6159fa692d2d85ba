/*
 * Mixin config plugin that, when its config loads, reflectively calls a static install() method on
 * a bootstrap class unless one of two system properties is true, then loads a Forge class and
 * records in a system property whether that worked. For each mixin it first checks the
 * dralerix.disable property, then walks a fixed sequence of rules keyed on the mixin class name
 * and on CompatibilityManager presence checks; the first rule that matches decides, and a mixin no
 * rule excludes is applied. It adds no mixins, supplies no refmap and leaves the target and apply
 * hooks empty.
 */
package com.dralerix.mixin;

import com.dralerix.core.CompatibilityManager;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class DralerixMixinPlugin implements IMixinConfigPlugin {
    /**
     * Fully qualified mixin names compared with equals against mixinClassName, so a renamed or
     * moved mixin class no longer matches its rule and falls through to the later rules.
     */
    private static final String CABLE_FACADES_MIXIN =
            "com.dralerix.mixin.compat.CableFacadesConfigMixin";
    private static final String MODERNFIX_MODEL_EVENT_MIXIN =
            "com.dralerix.mixin.compat.ModernFixModelBakeEventHelperMixin";
    private static final String MODERNFIX_RESOURCE_NODE_MIXIN =
            "com.dralerix.mixin.compat.ModernFixResourceNodeMixin";
    private static final String VOXEL_SHAPE_CACHE_MIXIN =
            "com.dralerix.mixin.client.ShapesMixin";
    private static final String TITANIUM_REWARD_MIXIN =
            "com.dralerix.mixin.compat.TitaniumRewardMixin";
    private static final String YACL_RELOAD_MIXIN =
            "com.dralerix.mixin.compat.YaclImageReloadListenerMixin";
    private static final String YACL_MANAGER_MIXIN =
            "com.dralerix.mixin.compat.YaclImageRendererManagerMixin";
    private static final String EMBEDDIUM_SRGB_MIXIN =
            "com.dralerix.mixin.compat.EmbeddiumColorSrgbMixin";
    private static final String FRAMED_BLOCKS_STATE_CACHE_MIXIN =
            "com.dralerix.mixin.compat.FramedBlocksStateCacheMixin";
    private static final String AD_ASTRA_STATIONS_MIXIN =
            "com.dralerix.mixin.compat.AdAstraStationLoaderMixin";
    private static final String TRAVELERS_SUPPORTERS_MIXIN =
            "com.dralerix.mixin.compat.TravelersBackpackSupportersMixin";
    private static final String PROBEJS_HTTP_CLIENT_MIXIN =
            "com.dralerix.mixin.compat.ProbeJsHttpClientMixin";
    private static final String WATERMEDIA_HTTP_CLIENT_MIXIN =
            "com.dralerix.mixin.compat.WaterMediaHttpClientMixin";
    private static final String RESOURCE_RELOAD_FAILURE_GUARD_MIXIN =
            "com.dralerix.mixin.client.SimpleReloadInstanceMixin";
    /**
     * The set rules below are checked only after every single-name rule, and one name may sit in
     * more than one set or also in a single-name constant.
     */
    private static final Set<String> MODERNFIX_OVERLAPS = Set.of(
            "com.dralerix.mixin.client.BlockStateBaseCacheMixin",
            "com.dralerix.mixin.client.GameDataBlockCallbacksMixin",
            "com.dralerix.mixin.client.LdlibMetadataCacheMixin");
    /**
     * Members are switched off when modernFixPresent(), lightspeedPresent() or
     * modelCompatibilityRiskPresent() is true.
     */
    private static final Set<String> DERIVED_MODEL_CACHES = Set.of(
            "com.dralerix.mixin.client.MaterialHashMixin",
            "com.dralerix.mixin.client.BlockModelMaterialCacheMixin",
            "com.dralerix.mixin.client.MultiPartDependenciesMixin",
            "com.dralerix.mixin.client.MultiVariantDependenciesMixin",
            "com.dralerix.mixin.client.SelectorPredicateMixin");
    private static final Set<String> LIGHTSPEED_CORE_OVERLAPS = Set.of(
            "com.dralerix.mixin.client.DelegatingPackResourcesMixin",
            "com.dralerix.mixin.client.FilePackResourcesMixin",
            "com.dralerix.mixin.client.FallbackResourceManagerMixin",
            "com.dralerix.mixin.client.FallbackResourceManagerPackEntryAccessor",
            "com.dralerix.mixin.client.KeyValueConditionMixin",
            "com.dralerix.mixin.client.PathPackResourcesMixin",
            "com.dralerix.mixin.client.ResourcePackLoaderMixin",
            "com.dralerix.mixin.client.ResourceLocationHashMixin",
            "com.dralerix.mixin.client.SimpleReloadInstanceMixin",
            "com.dralerix.mixin.client.StateDefinitionMixin",
            "com.dralerix.mixin.client.VanillaPackResourcesMixin");

    /**
     * Mixin calls this once when the config is loaded, before any shouldApplyMixin query; the
     * install attempt runs before the preload.
     */
    @Override
    public void onLoad(String mixinPackage) {
        installRuntimeAgentFallback();
        preloadForgeLazy();
    }

    /**
     * Boolean.getBoolean is true only when the system property holds the text true, ignoring case;
     * any other value or no value lets the reflective install go ahead.
     */
    private static void installRuntimeAgentFallback() {
        if (Boolean.getBoolean("dralerix.runtimeAgent.active")
                || Boolean.getBoolean("dralerix.agent.active")) {
            return;
        }
        try {
            // Passing true initializes the class, and invoke(null) works because install is static
            // with no parameters; an exception thrown inside install arrives wrapped in
            // InvocationTargetException, which the ReflectiveOperationException catch also
            // swallows.
            Class.forName("com.dralerix.bootstrap.RuntimeAgentBootstrap", true,
                    DralerixMixinPlugin.class.getClassLoader())
                    .getMethod("install").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            // Continue without the runtime agent.
        }
    }

    /**
     * Catches Throwable rather than ReflectiveOperationException, so linkage and initializer
     * errors are recorded as unavailable instead of stopping the load; the outcome stays readable
     * process-wide through the system property.
     */
    private static void preloadForgeLazy() {
        try {
            Class.forName("net.minecraftforge.common.util.Lazy", true,
                    DralerixMixinPlugin.class.getClassLoader());
            System.setProperty("dralerix.compat.forgeLazy", "preloaded");
        } catch (Throwable ignored) {
            System.setProperty("dralerix.compat.forgeLazy", "unavailable");
        }
    }

    /**
     * Null tells Mixin to use the refmap named in the config itself.
     */
    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * Rules are checked in order and the first match returns. Example: SimpleReloadInstanceMixin
     * is off when fabricResourceLoaderPresent(); otherwise it falls through to the overlap set and
     * is off when lightspeedPresent(), else applied.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The dralerix.disable property switches off every mixin that passes through this plugin.
        if (Boolean.getBoolean("dralerix.disable")) return false;
        // Needs both presence checks to be true, unlike the single-check rules that follow.
        if ("com.dralerix.mixin.compat.LightspeedMainMixin".equals(mixinClassName)) {
            return CompatibilityManager.modernFixPresent()
                    && CompatibilityManager.lightspeedPresent();
        }
        if (CABLE_FACADES_MIXIN.equals(mixinClassName)) return CompatibilityManager.cableFacadesPresent();
        if (TITANIUM_REWARD_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.titaniumPresent();
        }
        if (YACL_RELOAD_MIXIN.equals(mixinClassName)
                || YACL_MANAGER_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.yaclPresent();
        }
        if (EMBEDDIUM_SRGB_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.embeddiumPresent();
        }
        if (FRAMED_BLOCKS_STATE_CACHE_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.framedBlocksPresent();
        }
        if (AD_ASTRA_STATIONS_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.adAstraPresent();
        }
        if (TRAVELERS_SUPPORTERS_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.travelersBackpackPresent();
        }
        if (PROBEJS_HTTP_CLIENT_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.probeJsPresent();
        }
        if (WATERMEDIA_HTTP_CLIENT_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.waterMediaYoutubePresent();
        }
        // Unlike the rules around it, this one returns only when the presence check is true;
        // otherwise the name continues down the list.
        if (RESOURCE_RELOAD_FAILURE_GUARD_MIXIN.equals(mixinClassName)
                && CompatibilityManager.fabricResourceLoaderPresent()) {
            // Leave reload failure handling to Fabric Resource Loader.
            return false;
        }
        if (MODERNFIX_MODEL_EVENT_MIXIN.equals(mixinClassName)
                || MODERNFIX_RESOURCE_NODE_MIXIN.equals(mixinClassName)) {
            return CompatibilityManager.modernFixPresent();
        }
        // Inverted check: this mixin applies only when lightspeedPresent() is false.
        if (VOXEL_SHAPE_CACHE_MIXIN.equals(mixinClassName)) return !CompatibilityManager.lightspeedPresent();
        // MODERNFIX_OVERLAPS entries are switched off only here, so with modernFixPresent() false
        // they are applied.
        if (CompatibilityManager.modernFixPresent()
                && (MODERNFIX_OVERLAPS.contains(mixinClassName)
                || DERIVED_MODEL_CACHES.contains(mixinClassName))) {
            return false;
        }
        if (CompatibilityManager.lightspeedPresent()
                && LIGHTSPEED_CORE_OVERLAPS.contains(mixinClassName)) {
            return false;
        }
        // Derived model caches stay off alongside Lightspeed or known model-compatibility risks.
        if (DERIVED_MODEL_CACHES.contains(mixinClassName)
                && (CompatibilityManager.lightspeedPresent()
                || CompatibilityManager.modelCompatibilityRiskPresent())) {
            return false;
        }
        // Any mixin not excluded above is applied, including SimpleReloadInstanceMixin when
        // neither fabricResourceLoaderPresent() nor lightspeedPresent() is true.
        return true;
    }

    /**
     * The target and apply hooks do nothing, and getMixins returns null so no mixins are added
     * beyond those the config lists.
     */
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
