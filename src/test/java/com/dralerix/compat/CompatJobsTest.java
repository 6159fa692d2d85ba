/*
 * Checks the mod's compatibility hooks for other mods, either directly in this JVM or by launching
 * CompatProbe in a child JVM with a mode argument. In child launches, mods are installed into the
 * temp game directory first, then the test asserts on the probe's "key=value" lines:
 * "apply.<Mixin>" shows which mixins the plugin chose, and "during."/"after." show state before
 * and after start-up completes. In-JVM tests use reflection on private fields and methods to see
 * whether a DeferredHttpClient has built its delegate, to recompute ColorSRGB results from its
 * table and the cache, and to check that LDLMetadataSection and LazyModelLocationSet reuse their
 * results.
 */
package com.dralerix.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.core.DeferredHttpClient;
import com.dralerix.mixin.DralerixMixinPlugin;
import com.dralerix.testing.Launches;
import com.lowdragmc.lowdraglib.client.model.custommodel.LDLMetadataSection;
import com.probejs.ProbeJS;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.jellysquid.mods.sodium.client.util.color.ColorSRGB;
import net.minecraft.resources.ResourceLocation;
import org.watermedia.youtube.patch.YouTubePatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The other mods' stand-ins called as those mods call them, here or in a child launch (CompatProbe). */
class CompatJobsTest {
    @TempDir Path game;

    private String probe(String mode, String... jvmArguments) throws Exception {
        // The mode is passed after the JVM arguments; a non-zero exit fails the test with the
        // output as the message.
        Launches.Result result = Launches.run(game, CompatProbe.class.getName(), List.of(jvmArguments), mode);
        assertEquals(0, result.exitCode(), result.output());
        return result.output();
    }

    private static void expect(String output, String... lines) {
        for (String line : lines) {
            // The line separator is appended so the expected text must end where a line ends and
            // cannot match the start of a longer value.
            assertTrue(output.contains(line + System.lineSeparator()), line + " in:\n" + output);
        }
    }

    private static int count(String output, String text) {
        // Pattern.quote makes the text literal. With limit -1, two occurrences give three pieces,
        // so the count is 2.
        return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void downloadsAndImagesAreHeldUntilStartupCompletes() throws Exception {
        // These installed mods are the ones whose mixins are expected to apply in this launch.
        for (String mod : List.of("ad_astra", "travelersbackpack", "cable_facades", "titanium", "yet_another_config_lib_v3")) {
            Launches.installMod(game, mod);
        }
        Path lists = Files.createDirectories(game.resolve("remote"));
        for (String list : List.of("stations", "supporters", "rewards", "whitelist", "blacklist", "other")) {
            // Each list file holds "<name>-1" and "<name>-2", so the output shows which file was
            // fetched.
            Files.writeString(lists.resolve(list + ".txt"), list + "-1\n" + list + "-2\n");
        }
        // A file: URI to the folder; Cable Facades gets the folder, the other properties a single
        // file in it.
        String remote = lists.toUri().toString();
        // Debug logging for Dralerix makes the deferral messages counted below appear.
        String output = probe("startup", "-Dorg.slf4j.simpleLogger.log.Dralerix=debug",
                "-Dadastra.stations.url=" + remote + "stations.txt",
                "-Dtravelersbackpack.supporters.url=" + remote + "supporters.txt",
                "-Dtitanium.rewards.url=" + remote + "rewards.txt",
                "-Dcable_facades.lists.url=" + remote);
        expect(output, "apply.AdAstraStationLoaderMixin=true", "apply.CableFacadesConfigMixin=true",
                "apply.TitaniumRewardMixin=true", "apply.TravelersBackpackSupportersMixin=true",
                "apply.YaclImageReloadListenerMixin=true", "apply.ProbeJsHttpClientMixin=false",
                "apply.EmbeddiumColorSrgbMixin=false", "apply.WaterMediaHttpClientMixin=false");
        // During start-up: nothing fetched, each request held once (the repeated Ad Astra key too).
        expect(output, "during.cf=[][]", "during.cfOther=[other-1, other-2]", "during.heldStarted=true",
                "during.stations=[]", "during.supporters=[]", "during.rewards=[]", "during.deferred=6");
        // After completion: each held download ran once; nothing more is held.
        expect(output, "after.stations=[stations-1, stations-2]", "after.supporters=[supporters-1, supporters-2]",
                "after.rewards=[rewards-1, rewards-2]", "after.cf=[whitelist-1, whitelist-2]",
                "after.laterRewards=[rewards-1, rewards-2]", "after.deferred=6");
        // Each notice must be logged exactly once, even though requests repeat.
        assertEquals(1, count(output, "Ad Astra station list will load after the first screen is ready"), output);
        assertEquals(1, count(output, "Traveler's Backpack supporter list will load after"), output);
        assertEquals(1, count(output, "Using Cable Facades local configuration during startup"), output);
        assertEquals(1, count(output, "Titanium reward list downloads will start after"), output);
        assertTrue(output.contains("Deferred Titanium request was already started"), output);
        expect(output, YaclProbe.EXPECTED);
    }

    @Test
    void httpClientsAreBuiltOnFirstUseWithTheirSettings() throws Exception {
        // Port 0 picks any free port, and the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length 4 matches the four bytes of "pong".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HttpClient probeJs = ProbeJS.HTTP_CLIENT;
            assertInstanceOf(DeferredHttpClient.class, probeJs);
            // The delegate is not built yet, and the first send must build it.
            assertFalse(built(probeJs));
            assertEquals("pong", probeJs.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            assertTrue(built(probeJs));

            YouTubePatch.WaterMediaDownloader downloader = new YouTubePatch.WaterMediaDownloader();
            // The downloader's private "client" field is read to reach the same
            // DeferredHttpClient.
            Field field = downloader.getClass().getDeclaredField("client");
            field.setAccessible(true);
            HttpClient client = (HttpClient) field.get(downloader);
            assertInstanceOf(DeferredHttpClient.class, client);
            assertFalse(built(client));
            assertEquals("pong", downloader.get(url));
            assertTrue(built(client));
            // After building, the client reports the settings it was given: a 10-second connect
            // timeout and NORMAL redirects.
            assertEquals(Optional.of(Duration.ofSeconds(10)), client.connectTimeout());
            assertEquals(HttpClient.Redirect.NORMAL, client.followRedirects());
        } finally {
            server.stop(0);
        }
    }

    private static boolean built(HttpClient client) throws ReflectiveOperationException {
        // delegateInitialized is private, so it is called by reflection on the given client.
        Method method = DeferredHttpClient.class.getDeclaredMethod("delegateInitialized");
        method.setAccessible(true);
        return (boolean) method.invoke(client);
    }

    @Test
    void srgbConversionGoesThroughTheCache() throws Exception {
        int[] table = (int[]) staticField(ColorSRGB.class, "TO_SRGB8_TABLE");
        long[] cache = (long[]) staticField(com.dralerix.core.SrgbConversionCache.class, "ENTRIES");
        // The inputs include values below zero, tiny values, values inside the range, exactly 1
        // and above 1, so both clamp edges are hit.
        for (float x : new float[] {-1f, 0f, 0.0001f, 0.002f, 0.18f, 0.5f, 0.99f, 1f, 4f}) {
            int channel = ColorSRGB.packLinearToSrgb(x, x, x, 255) & 0xFF;
            // Clamps x between 0x1p-13f and the float whose bits are 0x3f7fffff, then takes the
            // raw bits; -1 and 0 land on the low bound, 1 and 4 on the high one.
            int bits = Float.floatToRawIntBits(Math.min(Math.max(x, 0x1p-13f), Float.intBitsToFloat(0x3f7fffff)));
            int entry = table[(bits - 0x39000000) >> 20];
            // Recomputes the channel from the table entry: the high 16 bits shifted left by 9,
            // plus the low 16 bits times bits 12 to 19 of the input, keeping the top 16 bits of
            // the sum.
            assertEquals((((entry >>> 16) << 9) + (entry & 0xFFFF) * (bits >>> 12 & 0xFF)) >>> 16, channel, "x=" + x);
            // The slot index comes from int multiplication, which wraps, and keeps the top 16
            // bits. The slot must hold the input bits in its high half and the channel in its low
            // half.
            assertEquals((long) bits << 32 | channel, cache[bits * 0x9E3779B9 >>> 16], "x=" + x);
        }
        // NaN inputs must give the same packed colour as 0.
        assertEquals(ColorSRGB.packLinearToSrgb(0f, 0f, 0f, 255), ColorSRGB.packLinearToSrgb(Float.NaN, Float.NaN, Float.NaN, 255));
    }

    @Test
    void ldlibAnswersRepeatsFromItsCachesUntilCleared() {
        ResourceLocation sprite = new ResourceLocation("ldlib_test", "block/glass");
        ResourceLocation texture = LDLMetadataSection.spriteToAbsolute(sprite);
        assertEquals("ldlib_test:textures/block/glass.png", texture.toString());
        // Repeated calls return the same instance until clearCache, after which new instances are
        // built.
        assertSame(texture, LDLMetadataSection.spriteToAbsolute(sprite));
        LDLMetadataSection section = LDLMetadataSection.getMetadata(sprite);
        assertSame(section, LDLMetadataSection.getMetadata(sprite));
        LDLMetadataSection.clearCache();
        assertNotSame(texture, LDLMetadataSection.spriteToAbsolute(sprite));
        assertNotSame(section, LDLMetadataSection.getMetadata(sprite));
    }

    @Test
    void modernFixAndLightspeedTogether() throws Exception {
        Launches.installMod(game, "modernfix");
        Launches.installMod(game, "lightspeed");
        // Only mekanism is set here; the expected map shows it kept EVERYTHING while the other
        // listed mods have SELF_AND_DEPS.
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("modernfix-visibility.properties"),
                "mekanism=EVERYTHING\n");
        String output = probe("modernfix");
        // With both mods installed, the Cable Facades and YACL renderer mixins are not applied,
        // and all five Lightspeed flags read false.
        expect(output, "apply.ModernFixModelBakeEventHelperMixin=true", "apply.LightspeedMainMixin=true",
                "apply.CableFacadesConfigMixin=false", "apply.YaclImageRendererManagerMixin=false",
                "ls.flags=false,false,false,false,false",
                "mf.lazy=true", "mf.sameLocations=true", "mf.blockStateCount=0",
                "mf.namespaces=[cfm, mekanism, minecraft]", "mf.cfmFrom=HashSet", "mf.cfm=true", "mf.other=true",
                "mf.visibility={cfm=SELF_AND_DEPS, elevatorid=SELF_AND_DEPS, embers=SELF_AND_DEPS, "
                        + "industrialforegoing=SELF_AND_DEPS, mekanism=EVERYTHING, vampirism=SELF_AND_DEPS}");
    }

    @Test
    void lightspeedAloneKeepsItsFlags() throws Exception {
        Launches.installMod(game, "lightspeed");
        String output = probe("lightspeed");
        // With Lightspeed alone, its mixin is not applied and all five of its flags stay true.
        expect(output, "apply.LightspeedMainMixin=false", "apply.ModernFixModelBakeEventHelperMixin=false",
                "apply.TitaniumRewardMixin=false", "apply.AdAstraStationLoaderMixin=false",
                "ls.flags=true,true,true,true,true");
    }

    @Test
    void modelIndexAsksOncePerNamespaceAndFollowsChanges() {
        // Three locations over two namespaces: a holds two and b holds one.
        LazyModelLocationSet set = new LazyModelLocationSet(new HashSet<>(List.of(
                new ResourceLocation("a:x"), new ResourceLocation("a:y"), new ResourceLocation("b:z"))));
        List<String> asked = new ArrayList<>();
        // ArrayList.add always returns true, so every call is recorded before the namespace test;
        // recording only "a" and "b" shows one call per namespace, not one per location.
        assertEquals(Set.of(new ResourceLocation("a:x"), new ResourceLocation("a:y")),
                set.select(location -> asked.add(location.m_135827_()) && location.m_135827_().equals("a")));
        assertEquals(List.of("a", "b"), asked.stream().sorted().toList());
        // A location added after a select must be seen by the next select.
        set.add(new ResourceLocation("c:w"));
        assertEquals(Set.of(new ResourceLocation("c:w")), set.select(location -> location.m_135827_().equals("c")));
    }

    @Test
    void pluginChoosesEachCompatMixinByTheInstalledMods() {
        DralerixMixinPlugin plugin = new DralerixMixinPlugin();
        for (String mixin : List.of("AdAstraStationLoaderMixin", "CableFacadesConfigMixin", "EmbeddiumColorSrgbMixin",
                "ProbeJsHttpClientMixin", "TitaniumRewardMixin", "TravelersBackpackSupportersMixin",
                "WaterMediaHttpClientMixin", "YaclImageReloadListenerMixin", "YaclImageRendererManagerMixin")) {
            // The first argument is empty; only the mixin class name is given.
            assertTrue(plugin.shouldApplyMixin("", "com.dralerix.mixin.compat." + mixin), mixin);
        }
        assertFalse(plugin.shouldApplyMixin("", "com.dralerix.mixin.compat.LightspeedMainMixin"));
        assertFalse(plugin.shouldApplyMixin("", "com.dralerix.mixin.compat.ModernFixModelBakeEventHelperMixin"));
    }

    private static Object staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so get is called with null as the owner.
        return field.get(null);
    }
}
