// Stand-in for Minecraft's GuiGraphics (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.client.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws one frame of the GUI. The stand-in renderer prints each text, once per position and
 * content: "[draw] (x,y) text".
 */
public class GuiGraphics {
    private static final Map<String, String> LAST_DRAWN = new ConcurrentHashMap<>();
    private final int guiHeight;

    public GuiGraphics(int guiHeight) {
        this.guiHeight = guiHeight;
    }

    /** guiHeight. */
    public int m_280206_() {
        return guiHeight;
    }

    /** drawString: returns the x just after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Prints instead of drawing, and only changed text per position.
        if (!text.equals(LAST_DRAWN.put(x + "," + y, text))) {
            System.out.println("[draw] (" + x + "," + y + ") " + text);
        }
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }
}
