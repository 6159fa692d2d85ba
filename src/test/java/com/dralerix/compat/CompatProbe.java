/*
 * Runs in a child JVM and prints key=value lines to standard output for the parent test to read.
 * It first prints, for every compat mixin, whether the mixin plugin would apply it. It then runs
 * the scenario named by the first argument. "startup" calls several mods' download entry points
 * before and after StartupCoordinator.titleScreenInitialized. "modernfix" runs the Lightspeed
 * check and then drives ModelBakeEventHelper. Any other value runs only the Lightspeed check. The
 * results are read back from static fields of those mod classes after the calls, so each scenario
 * needs a fresh JVM.
 */
package com.dralerix.compat;

import com.ccr4ft3r.lightspeed.Main;
import com.ccr4ft3r.lightspeed.cache.GlobalCache;
import com.dralerix.core.StartupCoordinator;
import com.dralerix.core.StartupNetworkGuard;
import com.dralerix.mixin.DralerixMixinPlugin;
import com.hrznstudio.titanium.reward.Reward;
import com.portingdeadmods.cable_facades.CFConfig;
import com.tiviacz.travelersbackpack.util.Supporters;

import earth.terrarium.adastra.common.utils.radio.StationLoader;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;

import org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper;

/** Child-JVM side of CompatJobsTest: calls the other mods' stand-ins as those mods do and prints what happened. */
public final class CompatProbe {
    /**
     * Short mixin names. main prefixes each with com.dralerix.mixin.compat. and prints the answer
     * under the key apply.<name>.
     */
    private static final String[] COMPAT_MIXINS = {"AdAstraStationLoaderMixin", "CableFacadesConfigMixin",
            "EmbeddiumColorSrgbMixin", "LightspeedMainMixin", "ModernFixModelBakeEventHelperMixin",
            "ProbeJsHttpClientMixin", "TitaniumRewardMixin", "TravelersBackpackSupportersMixin",
            "WaterMediaHttpClientMixin", "YaclImageReloadListenerMixin", "YaclImageRendererManagerMixin"};

    private CompatProbe() {
    }

    public static void main(String[] args) throws Exception {
        DralerixMixinPlugin plugin = new DralerixMixinPlugin();
        for (String mixin : COMPAT_MIXINS) {
            // The target class name is passed as an empty string, so the printed answer depends
            // only on the mixin name and the plugin's own state.
            System.out.println("apply." + mixin + "=" + plugin.shouldApplyMixin("", "com.dralerix.mixin.compat." + mixin));
        }
        // A first argument is required; with none, args[0] throws ArrayIndexOutOfBoundsException.
        // Any unrecognised value falls through to the Lightspeed scenario.
        switch (args[0]) {
            case "startup" -> startup();
            case "modernfix" -> modernFix();
            default -> lightspeed();
        }
        // Flushes standard output so every printed line reaches the parent before main returns.
        System.out.flush();
    }

    /** Held downloads, YACL's images and the guard's branches, before and after completion. */
    private static void startup() throws Exception {
        StationLoader.init();
        // init is called a second time, so the output shows the station list after a repeated call
        // made while downloads are held.
        StationLoader.init();
        Supporters.fetchSupporters();
        // Both lists go into one value; the empty string forces string concatenation of the two
        // results.
        print("during.cf", CFConfig.downloadListFromGithub("whitelist") + "" + CFConfig.downloadListFromGithub("blacklist"));
        print("during.cfOther", CFConfig.downloadListFromGithub("other"));
        Thread started = new Thread(() -> { });
        // The guard is handed a thread that has not been started, and its answer is printed before
        // the thread is started on the next line.
        print("during.heldStarted", StartupNetworkGuard.deferTitaniumRewardRequest(started));
        started.start();
        // The launcher must set the titanium.rewards.url system property; without it, constructing
        // the URL fails.
        URL rewards = new URL(System.getProperty("titanium.rewards.url"));
        Reward reward = new Reward(new ResourceLocation("titanium", "reward"), rewards, () -> dist -> { }, new String[0]);
        // The pause gives any background download time to finish, so an empty "during" value
        // reflects a held request rather than one still in flight.
        Thread.sleep(300);
        print("during.stations", StationLoader.stations);
        print("during.supporters", Supporters.supporters);
        print("during.rewards", reward.players);
        print("during.deferred", StartupNetworkGuard.deferredRequests());
        YaclProbe.duringStartup();

        // Marks startup as complete. Everything printed after this is compared with the "during"
        // lines above.
        StartupCoordinator.titleScreenInitialized();
        // Waits until all three lists are filled. await gives up silently after about 10 s, so a
        // timeout shows up as empty "after" values rather than as an exception.
        await(() -> !StationLoader.stations.isEmpty() && !Supporters.supporters.isEmpty() && !reward.players.isEmpty());
        print("after.stations", StationLoader.stations);
        print("after.supporters", Supporters.supporters);
        print("after.rewards", reward.players);
        print("after.cf", CFConfig.downloadListFromGithub("whitelist"));
        // A Reward created after completion, to check that a request made later is not held.
        Reward later = new Reward(new ResourceLocation("titanium", "later"), rewards, () -> dist -> { }, new String[0]);
        await(() -> !later.players.isEmpty());
        print("after.laterRewards", later.players);
        print("after.deferred", StartupNetworkGuard.deferredRequests());
        YaclProbe.afterStartup();
    }

    /** ModernFix's bake helper and Lightspeed's flags with both mods installed. */
    private static void modernFix() throws Exception {
        lightspeed();
        Map<ResourceLocation, BakedModel> models = new HashMap<>();
        for (String id : new String[] {"minecraft:stone", "cfm:chair", "mekanism:pipe"}) {
            ResourceLocation location = new ResourceLocation(id);
            // Each id is registered as both a block and an item. For example, cfm:chair also gets
            // the model keys cfm:block/chair and cfm:item/chair, so models ends with six keys.
            Registry.m_122965_(BuiltInRegistries.f_256975_, location, new Block(Shapes.box(0, 0, 0, 1, 1, 1)));
            Registry.m_122965_(BuiltInRegistries.f_257033_, location, new Item());
            models.put(new ResourceLocation(location.m_135827_(), "block/" + location.m_135815_()), null);
            models.put(new ResourceLocation(location.m_135827_(), "item/" + location.m_135815_()), null);
        }
        // An item without a model: ModernFix's own loop would add a location for it.
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("cfm", "lamp"), new Item());
        ModelBakeEventHelper helper = new ModelBakeEventHelper(models);
        // Private fields of the helper are read reflectively through field.
        Set<?> locations = (Set<?>) field(helper, "topLevelModelLocations");
        print("mf.lazy", locations instanceof LazyModelLocationSet);
        print("mf.sameLocations", locations.equals(models.keySet()));
        print("mf.blockStateCount", field(helper, "blockStateCount"));
        print("mf.namespaces", new TreeSet<>((Set<?>) field(helper, "namespacesWithModels")));
        Set<ResourceLocation> cfm = helper.wrapRegistry("cfm");
        print("mf.cfmFrom", cfm.getClass().getSimpleName());
        // The cfm lookup should equal exactly the cfm-namespace keys of models: the block and item
        // models of chair.
        print("mf.cfm", cfm.equals(models.keySet().stream().filter(l -> l.m_135827_().equals("cfm")).collect(Collectors.toSet())));
        // For a namespace with no models, the result is compared with the full key set.
        print("mf.other", helper.wrapRegistry("othermod").equals(models.keySet()));
        // Passing a null owner reads a static field. The map is copied into a TreeMap so the
        // printed order is stable.
        print("mf.visibility", new TreeMap<>((Map<?, ?>) field(null, "MOD_VISIBILITY_CONFIGURATION")));
    }

    /** Lightspeed's flags after its own refresh. */
    private static void lightspeed() {
        // Constructing Main is what triggers Lightspeed's own refresh of its GlobalCache flags.
        // The flags are then printed comma-separated in a fixed order.
        new Main();
        print("ls.flags", GlobalCache.shouldCacheWalkedPaths + "," + GlobalCache.shouldCacheEmptyNamespaces + ","
                + GlobalCache.shouldCacheResourceExistence + "," + GlobalCache.shouldCacheMaterials + ","
                + GlobalCache.shouldUseDedicatedResourceReloadExecutor);
    }

    /**
     * Only fields declared directly on ModelBakeEventHelper are found. The owner is null for
     * static fields.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = ModelBakeEventHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void print(String key, Object value) {
        System.out.println(key + "=" + value);
    }

    /**
     * Polls at most 200 times, 50 ms apart, and returns as soon as the condition holds or the
     * attempts run out.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
