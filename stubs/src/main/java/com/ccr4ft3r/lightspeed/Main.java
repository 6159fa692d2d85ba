// Stand-in for Lightspeed's mod class Main (1.20.1): its constructor and updateCacheFlags only.
package com.ccr4ft3r.lightspeed;

import com.ccr4ft3r.lightspeed.cache.GlobalCache;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("lightspeed")
public class Main {
    public Main() {
        updateCacheFlags();
    }

    /** Sets the cache flags from config/lightspeed.properties; a missing file or key means on. */
    public void updateCacheFlags() {
        Properties config = new Properties();
        Path file = FMLPaths.CONFIGDIR.get().resolve("lightspeed.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config.load(reader);
            } catch (IOException ignored) {
                // Unreadable config: every flag keeps its default.
            }
        }
        GlobalCache.shouldCacheWalkedPaths = flag(config, "cacheWalkedPaths");
        GlobalCache.shouldCacheEmptyNamespaces = flag(config, "cacheEmptyNamespaces");
        GlobalCache.shouldCacheResourceExistence = flag(config, "cacheResourceExistence");
        GlobalCache.shouldCacheMaterials = flag(config, "cacheMaterials");
        GlobalCache.shouldUseDedicatedResourceReloadExecutor = flag(config, "dedicatedResourceReloadExecutor");
    }

    private static boolean flag(Properties config, String key) {
        return Boolean.parseBoolean(config.getProperty(key, "true"));
    }
}
