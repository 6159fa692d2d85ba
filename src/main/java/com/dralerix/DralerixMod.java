package com.dralerix;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. Everything it does is started by its mixins (StartupCoordinator runs
 * from Minecraft's constructor), so construction itself has nothing left to start.
 */
@Mod(DralerixMod.MOD_ID)
public final class DralerixMod {
    public static final String MOD_ID = "dralerix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Dralerix");

    public DralerixMod() {
    }
}
