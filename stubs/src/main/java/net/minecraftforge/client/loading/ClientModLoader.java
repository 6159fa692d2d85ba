// Stand-in for Forge's ClientModLoader (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraftforge.client.loading;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraftforge.fml.LoadingFailedException;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.resource.DelegatingPackResources;
import net.minecraftforge.resource.PathPackResources;
import net.minecraftforge.resource.ResourcePackLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mods during the client's start: constructs them, gives their resources to the game as
 * one pack, and reports the outcome once the first resource reload is done.
 */
public class ClientModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientModLoader.class);
    private static LoadingFailedException error;

    /** Constructs the mods; a failure is kept for completeModLoading. */
    public static void begin() {
        try {
            ModLoader.get().constructMods();
        } catch (LoadingFailedException exception) {
            error = exception;
        }
    }

    /** One pack per mod file, joined in the pack "mod_resources". */
    public static DelegatingPackResources buildModResources() {
        List<PathPackResources> packs = new ArrayList<>();
        for (IModFileInfo modFile : ModList.get().getModFiles()) {
            PathPackResources pack = ResourcePackLoader.createPackForMod(modFile);
            PackMetadataSection metadata = PackMetadataSection.read(pack);
            LOGGER.debug("Pack for mod file {}: {}", modFile.getFile().getFileName(),
                    metadata == null ? "no valid pack.mcmeta" : metadata);
            packs.add(pack);
        }
        return new DelegatingPackResources("mod_resources", true,
                new PackMetadataSection("Resources of " + packs.size() + " mod files", 15), packs);
    }

    /** True when loading failed, so the game shows no title screen. */
    public static boolean completeModLoading() {
        // Only a failure is checked, and only logged; Forge also counts load warnings and shows
        // them on its loading error screen.
        if (error != null) {
            LOGGER.error("Mod loading failed", error);
            return true;
        }
        return false;
    }
}
