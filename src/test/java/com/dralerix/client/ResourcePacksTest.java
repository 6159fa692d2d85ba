/*
 * Checks, inside the test JVM itself, behaviour the mod's mixins add to the game and Forge
 * classes: mod packs carry a cache identity and can be bound to a mod file, multi-pack lookups
 * keep their order, zip listing matches a full scan, a stale route is repaired, and a size limit
 * applies to the content cache. Each test builds its own packs in a fresh temp directory with
 * ResourceLaunchTest.write and mod(), and reads resources whole through read(). Counters from
 * ResourceLookupOptimizer and the shared ResourceIndexCache are read before and after an action,
 * so only the change is asserted.
 */
package com.dralerix.client;

import static com.dralerix.client.ResourceLaunchTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.core.ModFileBackedResourcePack;
import com.dralerix.core.ResourceLookupOptimizer;
import com.dralerix.core.StartupCoordinator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.resource.DelegatingPackResources;
import net.minecraftforge.resource.PathPackResources;
import net.minecraftforge.resource.ResourcePackLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mod pack binding, parallel lookup, zip listing and the branches of the content and route caches,
 * through the mixins in this (the launcher's) JVM.
 */
class ResourcePacksTest {
    /**
     * Client resources, so locations resolve under assets/.
     */
    static final PackType ASSETS = PackType.CLIENT_RESOURCES;
    @TempDir Path dir;

    @BeforeAll
    static void optimizationsOn() {
        // Every test below assumes the optimized paths are active; this fails the whole class at
        // once when they are not.
        assertTrue(StartupCoordinator.optimizationsEnabled());
    }

    @Test
    void modPackIsBoundToItsModFile() throws IOException {
        var modFile = ModList.get().getModFileById("dralerix");
        PathPackResources pack = ResourcePackLoader.createPackForMod(modFile);
        // The pack returned is a class nested in ResourcePackLoader, not a plain
        // PathPackResources.
        assertTrue(pack.getClass().getName().startsWith("net.minecraftforge.resource.ResourcePackLoader$"));
        // The cast only works if ModFileBackedResourcePack was added to the pack's class.
        String identity = ((ModFileBackedResourcePack) pack).dralerix$cacheIdentity();
        // Only the prefix is checked: the pack's m_5542_ value, a newline, then the mod file's
        // absolute path.
        assertTrue(identity.startsWith(pack.m_5542_() + "\n" + modFile.getFile().getFilePath().toAbsolutePath()), identity);
        assertTrue(read(pack.m_214146_(ASSETS, new ResourceLocation("dralerix", "lang/en_us.json"))).contains("startup_time"));

        // A plain path pack bound to a mod file resolves every path in that file.
        PathPackResources plain = new PathPackResources("plain", false, Files.createDirectories(dir.resolve("empty")));
        ((ModFileBackedResourcePack) plain).dralerix$bindModFile(modFile.getFile());
        // The plain pack's folder is empty, so the lang file can only have come from the bound mod
        // file.
        assertTrue(read(plain.m_214146_(ASSETS, new ResourceLocation("dralerix", "lang/en_us.json"))).contains("startup_time"));
    }

    @Test
    void parallelLookupKeepsPackOrderAndFilters() throws IOException {
        // Every pack has other.json, but only p1 and p3 have x.json, each with its own text.
        ResourceLocation x = new ResourceLocation("demo", "x.json");
        FallbackResourceManager manager = new FallbackResourceManager(ASSETS, "demo");
        for (int index = 0; index < 5; index++) {
            write(dir.resolve("p" + index), "assets/demo/other.json", "{}");
            if (index == 1 || index == 3) {
                write(dir.resolve("p" + index), "assets/demo/x.json", "pack " + index);
            }
            // Packs are pushed in index order, and the expected "pack 3" means the later of the
            // two holders wins, so the parallel lookup must keep that order.
            manager.push(new PathPackResources("p" + index, false, dir.resolve("p" + index)));
        }
        // The counter is read before the lookup so that only the rise caused by this lookup is
        // checked.
        long parallel = ResourceLookupOptimizer.parallelLookups();
        assertEquals("pack 3", read(manager.getResource(x).orElseThrow().open()));
        assertTrue(ResourceLookupOptimizer.parallelLookups() > parallel);

        write(dir.resolve("top"), "assets/demo/other.json", "{}");
        // The filter x::equals hides x in the packs below, and top has no x, so the lookup finds
        // nothing.
        manager.push(new PathPackResources("top", false, dir.resolve("top")), x::equals);
        assertTrue(manager.getResource(x).isEmpty());
    }

    @Test
    void zipListingEqualsAFullScan() throws IOException {
        Path zip = dir.resolve("pack.zip");
        try (OutputStream output = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(output)) {
            // The entries include a directory entry, a nested file, a sibling "modelsx" whose name
            // starts with "models", another namespace and a root file; none of them has data.
            for (String name : List.of("assets/demo/models/", "assets/demo/models/b.json", "assets/demo/models/a/c.json",
                    "assets/demo/modelsx/d.json", "assets/demo/textures/e.png", "assets/other/models/f.json", "pack.mcmeta")) {
                entries.putNextEntry(new ZipEntry(name));
            }
        }
        FilePackResources pack = new FilePackResources("zip", zip.toFile(), false);
        // The listing is checked for "models" and for the empty path, which covers the whole
        // namespace.
        for (String path : List.of("models", "")) {
            Set<String> listed = new TreeSet<>();
            pack.listResources(ASSETS, "demo", path, (location, resource) -> listed.add(location.m_135815_()));
            Set<String> scanned = new TreeSet<>();
            // The trailing slash keeps "modelsx/d.json" out of the "models" listing; the empty
            // path gives "assets/demo/".
            String root = "assets/demo/" + (path.isEmpty() ? "" : path + "/");
            try (ZipFile file = new ZipFile(zip.toFile())) {
                // Names are made relative to assets/demo/ to match the listed location paths; for
                // example, "assets/demo/models/a/c.json" becomes "models/a/c.json".
                file.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(root))
                        .forEach(entry -> scanned.add(entry.getName().substring("assets/demo/".length())));
            }
            assertEquals(scanned, listed);
        }
    }

    @Test
    void aStaleRouteIsRepaired() throws IOException {
        ResourceIndexCache cache = StartupCoordinator.cache();
        List<PathPackResources> first = new ArrayList<>();
        List<PathPackResources> second = new ArrayList<>();
        // Both mods contain the shared namespace, and first and second are separate pack objects
        // over the same two folders.
        for (String mod : List.of("route_a", "route_b")) {
            Path folder = mod(mod, "assets/shared/base.json");
            first.add(ResourcePackLoader.createPackForMod(new ModFile(folder).getModFileInfo()));
            second.add(ResourcePackLoader.createPackForMod(new ModFile(folder).getModFileInfo()));
        }
        ResourceLocation x = new ResourceLocation("shared", "x.json");
        write(dir.resolve("route_b"), "assets/shared/x.json", "from b");
        // On the first read, x exists only in route_b.
        assertEquals("from b", read(joined(first).m_214146_(ASSETS, x)));

        // x now lives only in route_a, so a route remembered from the first read points at a pack
        // without the file. Reading through the second pack set must still find x and raise the
        // repair count by exactly one.
        Files.delete(dir.resolve("route_b/assets/shared/x.json"));
        write(dir.resolve("route_a"), "assets/shared/x.json", "from a");
        long repairs = cache.stats().routeRepairs();
        assertEquals("from a", read(joined(second).m_214146_(ASSETS, x)));
        assertEquals(repairs + 1, cache.stats().routeRepairs());
    }

    @Test
    void resourcesOverTheSizeLimitAreReadButNotKept() throws IOException {
        long limit = StartupCoordinator.config().maxCachedResourceBytes();
        Path folder = mod("budget", "assets/budget/small.json");
        // Exactly one byte over the limit; with a limit of 1000, the file would have 1001 bytes.
        write(folder, "assets/budget/large.json", "x".repeat((int) limit + 1));
        PathPackResources pack = ResourcePackLoader.createPackForMod(new ModFile(folder).getModFileInfo());
        ResourceIndexCache cache = StartupCoordinator.cache();
        long captures = cache.stats().contentCaptures();
        // Both files are read in two rounds, and captures rise by exactly one in total: only
        // small.json is kept, while large.json is read in full each time.
        for (int round = 0; round < 2; round++) {
            assertEquals(limit + 1, read(pack.m_214146_(ASSETS, new ResourceLocation("budget", "large.json"))).length());
            assertEquals("{}", read(pack.m_214146_(ASSETS, new ResourceLocation("budget", "small.json"))));
        }
        assertEquals(captures + 1, cache.stats().contentCaptures());
    }

    private Path mod(String id, String resource) throws IOException {
        Path folder = dir.resolve(id);
        // A minimal mods.toml with the given id and version 1, plus one resource holding "{}".
        write(folder, "META-INF/mods.toml", "[[mods]]\nmodId=\"" + id + "\"\nversion=\"1\"\n");
        write(folder, resource, "{}");
        return folder;
    }

    private static DelegatingPackResources joined(List<PathPackResources> packs) {
        // A DelegatingPackResources named mod_resources, with pack format 15, over the given packs
        // in list order.
        return new DelegatingPackResources("mod_resources", true, new PackMetadataSection("mods", 15), packs);
    }

    private static String read(IoSupplier<InputStream> resource) throws IOException {
        // m_247737_ opens the supplier's stream, which the other overload reads and closes.
        return read(resource.m_247737_());
    }

    private static String read(InputStream input) throws IOException {
        // try (input) closes the stream once all of its bytes have been read.
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
