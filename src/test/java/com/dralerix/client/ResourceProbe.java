/*
 * Child-JVM entry point: starts the client with the game directory from the fml.gameDir property,
 * prints one "read" line for every resource the manager lists, then the title-screen branding, and
 * exits with status 0. Each read line gives the CRC32 of the listed resource and of a fresh
 * getResource lookup of the same location, so ResourceLaunchTest can compare launches.
 */
package com.dralerix.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.internal.BrandingControl;

/**
 * The README's start (as host.ClientStart runs it), then one line per resource the game's resource
 * manager serves: "read <location> <crc of the listed resource> <crc of getResource, or missing>".
 */
public final class ResourceProbe {
    private ResourceProbe() {
    }

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = new Minecraft(new GameConfig(Path.of(System.getProperty("fml.gameDir"))));
        minecraft.run();
        ResourceManager resources = minecraft.getResourceManager();
        // An empty path with an accept-all filter lists every resource. The listed value and the
        // separate getResource lookup are checksummed independently, so a difference between them
        // shows up.
        for (var entry : resources.listResources("", location -> true).entrySet()) {
            System.out.println("read " + entry.getKey() + " " + crc(entry.getValue()) + " "
                    + (resources.getResource(entry.getKey()).isPresent()
                    ? crc(resources.getResource(entry.getKey()).get()) : "missing"));
        }
        System.out.println("Title screen branding: " + BrandingControl.getBrandings(true, false));
        // The parent checks for exit status 0, which the explicit exit gives after all lines are
        // printed.
        System.exit(0);
    }

    private static long crc(Resource resource) throws IOException {
        CRC32 crc = new CRC32();
        // Reads the whole resource and closes the stream before taking the checksum.
        try (InputStream input = resource.open()) {
            crc.update(input.readAllBytes());
        }
        return crc.getValue();
    }
}
