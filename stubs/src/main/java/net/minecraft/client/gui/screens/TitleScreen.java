// Stand-in for Minecraft's TitleScreen (1.20.1, with Forge's branding): only what Dralerix and the stand-in client use.
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.internal.BrandingControl;

/**
 * The main menu. It has no widgets here; it draws the branding lines at the bottom left, the
 * first line lowest.
 */
public class TitleScreen extends Screen {
    @Override
    protected void init() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<String> lines = BrandingControl.getBrandings(true, true);
        for (int line = 0; line < lines.size(); line++) {
            graphics.m_280056_(font, lines.get(line), 2, height - (10 + line * (font.f_92714_ + 1)), 0xFFFFFF, true);
        }
    }
}
