// Stand-in host start: plays Forge's part in launching the client (not a Minecraft or Forge class).
package host;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.GameConfig;
import net.minecraftforge.internal.BrandingControl;

/**
 * Usage: ClientStart --gameDir &lt;dir&gt;. Constructs the client on that game directory and runs it
 * until the title screen has shown, then prints the title screen's branding lines and exits
 * (status 1 when loading failed and no title screen opened).
 */
public final class ClientStart {
    private ClientStart() {
    }

    public static void main(String[] args) {
        Path gameDirectory = Path.of(".");
        for (int index = 0; index + 1 < args.length; index++) {
            if ("--gameDir".equals(args[index])) {
                gameDirectory = Path.of(args[index + 1]);
            }
        }
        System.setProperty("fml.gameDir", gameDirectory.toAbsolutePath().toString());
        Minecraft minecraft = new Minecraft(new GameConfig(gameDirectory));
        minecraft.run();
        if (!(minecraft.screen instanceof TitleScreen)) {
            System.out.println("Loading failed: no title screen");
            System.exit(1);
        }
        System.out.println("Title screen branding:");
        BrandingControl.getBrandings(true, false).forEach(line -> System.out.println("  " + line));
        System.exit(0);
    }
}
