// Stand-in for Minecraft's GameConfig (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.client.main;

import java.nio.file.Path;

/**
 * The launch settings the client is constructed with; here only the game directory.
 */
public class GameConfig {
    public final Path gameDirectory;

    public GameConfig(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }
}
