// Stand-in for Minecraft's LoadingOverlay (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadInstance;

/**
 * Covers the screen while a resource reload runs; on the first frame after the reload is done it
 * removes itself and reports the outcome.
 */
public class LoadingOverlay {
    private final Minecraft f_96163_;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private boolean finished;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish) {
        this.f_96163_ = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game's overlay, this one draws nothing and has no fade-out.
        if (finished || !reload.isDone()) {
            return;
        }
        finished = true;
        f_96163_.setOverlay(null);
        Optional<Throwable> failure;
        try {
            reload.checkExceptions();
            failure = Optional.empty();
        } catch (RuntimeException exception) {
            failure = Optional.of(exception);
        }
        onFinish.accept(failure);
    }
}
