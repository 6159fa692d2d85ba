package com.dralerix;

import com.dralerix.core.StartupCoordinator;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. Its mixins start everything else; construction starts the coordinator,
 * which nothing else does when the mixins are switched off.
 */
@Mod(DralerixMod.MOD_ID)
public final class DralerixMod {
    public static final String MOD_ID = "dralerix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Dralerix");

    public DralerixMod() {
        // Forge builds the mod object once at load, so this is the one start of the coordinator
        // that does not depend on the mixins.
        StartupCoordinator.initialize();
    }
}
