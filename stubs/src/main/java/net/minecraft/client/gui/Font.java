// Stand-in for Minecraft's Font (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.client.gui;

/**
 * The stand-in client's font: fixed 6-pixel glyphs on 9-pixel lines.
 */
public class Font {
    /** lineHeight. */
    public final int f_92714_;

    public Font() {
        this.f_92714_ = 9;
    }

    public int width(String text) {
        // Unlike Minecraft, every character is 6 pixels wide.
        return text.length() * 6;
    }
}
