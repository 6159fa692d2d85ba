/*
 * Answers whether particular mods are installed, by mod id through Forge's mod lists and in one
 * case also by class lookup. From that and DralerixConfig it derives which optimization profile
 * applies. Many getters share one pattern: a volatile Boolean per mod that is set only once the
 * mod is found, so a negative answer is asked again on every call. isLoaded is the single route to
 * the loader, and the package-private setters let the cached fields be forced or cleared.
 */
package com.dralerix.core;

import com.dralerix.config.DralerixConfig;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

public final class CompatibilityManager {
    /**
     * Result of optimizationProfile: which of ModernFix and Lightspeed are taken as present, with
     * VANILLA_STACK covering neither as well as the forced full setting.
     */
    public enum OptimizationProfile {
        VANILLA_STACK,
        MODERNFIX_STACK,
        MODERNFIX_LIGHTSPEED_STACK,
        LIGHTSPEED_STACK
    }

    /**
     * Null means not yet found; once true, the getter never consults the loader again. A false
     * only arrives through the test setters, and it then sticks because any non-null value is
     * returned as is.
     */
    private static volatile Boolean modernFixPresent;
    private static volatile Boolean lightspeedPresent;
    private static volatile Boolean cableFacadesPresent;
    private static volatile Boolean titaniumPresent;
    private static volatile Boolean framedBlocksPresent;
    private static volatile Boolean adAstraPresent;
    private static volatile Boolean travelersBackpackPresent;
    private static volatile Boolean probeJsPresent;
    private static volatile Boolean waterMediaYoutubePresent;
    private static volatile Boolean fabricResourceLoaderPresent;

    private CompatibilityManager() {
    }

    /**
     * Unlike its siblings it wraps isLoaded in its own catch, so a runtime or linkage error
     * reports absence without caching anything.
     */
    public static boolean modernFixPresent() {
        Boolean value = modernFixPresent;
        if (value != null) {
            return value;
        }
        try {
            if (!isLoaded("modernfix")) {
                return false;
            }
            modernFixPresent = true;
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Not cached: each call asks the loader, and the class lookup runs only when the mod id is
     * absent because || short-circuits.
     */
    public static boolean optiFinePresent() {
        return isLoaded("optifine") || classPresent("optifine.OptiFineTransformationService");
    }

    /**
     * Only true is stored, so a false answer given before the loader reports the mod can turn true
     * on a later call.
     */
    public static boolean lightspeedPresent() {
        Boolean value = lightspeedPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("lightspeed")) {
            return false;
        }
        lightspeedPresent = true;
        return true;
    }

    public static boolean cableFacadesPresent() {
        Boolean value = cableFacadesPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("cable_facades")) {
            return false;
        }
        cableFacadesPresent = true;
        return true;
    }

    public static boolean titaniumPresent() {
        Boolean value = titaniumPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("titanium")) {
            return false;
        }
        titaniumPresent = true;
        return true;
    }

    public static boolean yaclPresent() {
        return isLoaded("yet_another_config_lib_v3");
    }

    public static boolean embeddiumPresent() {
        return isLoaded("embeddium");
    }

    public static boolean framedBlocksPresent() {
        Boolean value = framedBlocksPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("framedblocks")) {
            return false;
        }
        framedBlocksPresent = true;
        return true;
    }

    public static boolean adAstraPresent() {
        Boolean value = adAstraPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("ad_astra")) {
            return false;
        }
        adAstraPresent = true;
        return true;
    }

    public static boolean travelersBackpackPresent() {
        Boolean value = travelersBackpackPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("travelersbackpack")) {
            return false;
        }
        travelersBackpackPresent = true;
        return true;
    }

    public static boolean probeJsPresent() {
        Boolean value = probeJsPresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("probejs")) {
            return false;
        }
        probeJsPresent = true;
        return true;
    }

    public static boolean waterMediaYoutubePresent() {
        Boolean value = waterMediaYoutubePresent;
        if (value != null) {
            return value;
        }
        if (!isLoaded("watermedia_youtube_plugin")) {
            return false;
        }
        waterMediaYoutubePresent = true;
        return true;
    }

    /**
     * True if any of the five listed mod ids is loaded or OptiFine is detected; the checks stop at
     * the first hit.
     */
    public static boolean modelCompatibilityRiskPresent() {
        return isLoaded("ctm")
                || isLoaded("ldlib")
                || isLoaded("custommachinery")
                || isLoaded("supermartijn642corelib")
                || isLoaded("multiblocked")
                || optiFinePresent();
    }

    /**
     * Either of the two ids counts as Connector being present.
     */
    public static boolean connectorPresent() {
        return isLoaded("connectormod") || isLoaded("connector");
    }

    public static boolean fabricResourceLoaderPresent() {
        Boolean value = fabricResourceLoaderPresent;
        if (value != null) {
            return value;
        }
        // Any one of the three ids sets the cache; all three must be absent for false.
        if (!isLoaded("fabric_resource_loader_v0")
                && !isLoaded("forgified_fabric_api")
                && !isLoaded("fabric_api")) {
            return false;
        }
        fabricResourceLoaderPresent = true;
        return true;
    }

    public static boolean resourcePathCompatibilityRiskPresent() {
        // Connector alone is enough, while sophisticatedstorage and jsonthings count only when
        // both are loaded.
        return connectorPresent()
                || (isLoaded("sophisticatedstorage") && isLoaded("jsonthings"));
    }

    /**
     * "dralerix_full" always gives VANILLA_STACK whatever is installed; otherwise the profile
     * follows which of ModernFix and Lightspeed are loaded.
     */
    public static OptimizationProfile optimizationProfile(DralerixConfig config) {
        String profile = config.optimizationProfile();
        if ("dralerix_full".equals(profile)) {
            return OptimizationProfile.VANILLA_STACK;
        }
        if ("conservative".equals(profile)
                && modernFixPresent()) {
            return lightspeedPresent()
                    ? OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK
                    : OptimizationProfile.MODERNFIX_STACK;
        }
        // Example: with a profile other than "dralerix_full", ModernFix loaded and Lightspeed
        // absent, this check fails and the next returns MODERNFIX_STACK; with neither mod loaded
        // the result is VANILLA_STACK.
        if (modernFixPresent() && lightspeedPresent()) {
            return OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK;
        }
        if (modernFixPresent()) {
            return OptimizationProfile.MODERNFIX_STACK;
        }
        if (lightspeedPresent()) {
            return OptimizationProfile.LIGHTSPEED_STACK;
        }
        return OptimizationProfile.VANILLA_STACK;
    }

    /**
     * Needs both the config switch and the MODERNFIX_LIGHTSPEED_STACK profile, so "dralerix_full"
     * turns the interop off even when both mods are loaded.
     */
    public static boolean lightspeedModernFixInteropEnabled(DralerixConfig config) {
        return config.lightspeedModernFixInterop()
                && optimizationProfile(config) == OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK;
    }

    /**
     * A false from the final ModList does not end the search, because the loading list is asked
     * next. Errors from either source are swallowed, so the result is false only when neither
     * source reports the id.
     */
    public static boolean isLoaded(String modId) {
        try {
            ModList modList = ModList.get();
            if (modList != null && modList.isLoaded(modId)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Fall back to the loading mod list when the final mod list is not available yet
        try {
            return FMLLoader.getLoadingModList() != null
                    && FMLLoader.getLoadingModList().getModFileById(modId) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean classPresent(String className) {
        try {
            // initialize is false so the class's static initializers do not run; a linkage error
            // while loading also counts as absent.
            Class.forName(className, false, CompatibilityManager.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Package-private hook that overwrites the cached answer: null restores lazy detection, while
     * true or false is then returned by the getter without asking the loader.
     */
    static void setModernFixPresentForTests(Boolean value) {
        modernFixPresent = value;
    }

    static void setLightspeedPresentForTests(Boolean value) {
        lightspeedPresent = value;
    }

    static void setCableFacadesPresentForTests(Boolean value) {
        cableFacadesPresent = value;
    }

    static void setTitaniumPresentForTests(Boolean value) {
        titaniumPresent = value;
    }

    static void setFramedBlocksPresentForTests(Boolean value) {
        framedBlocksPresent = value;
    }

    static void setAdAstraPresentForTests(Boolean value) {
        adAstraPresent = value;
    }

    static void setTravelersBackpackPresentForTests(Boolean value) {
        travelersBackpackPresent = value;
    }

    static void setProbeJsPresentForTests(Boolean value) {
        probeJsPresent = value;
    }

    static void setWaterMediaYoutubePresentForTests(Boolean value) {
        waterMediaYoutubePresent = value;
    }

    static void setFabricResourceLoaderPresentForTests(Boolean value) {
        fabricResourceLoaderPresent = value;
    }
}
