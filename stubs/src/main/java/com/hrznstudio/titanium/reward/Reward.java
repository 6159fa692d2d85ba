// Stand-in for Titanium's Reward (1.20.1): its constructor, which downloads the reward list on a new thread.
package com.hrznstudio.titanium.reward;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

public class Reward {
    public final ResourceLocation name;
    public final URL url;
    public final Supplier<Consumer<Dist>> register;
    public final String[] options;
    /** The entries (one per line) the download thread read from url. */
    public final List<String> players = new CopyOnWriteArrayList<>();

    public Reward(ResourceLocation name, URL url, Supplier<Consumer<Dist>> register, String[] options) {
        this.name = name;
        this.url = url;
        this.register = register;
        this.options = options;
        new Thread(this::download, "Titanium Reward Downloader " + name).start();
    }

    private void download() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(players::add);
        } catch (IOException ignored) {
            // No list: nobody gets the reward.
        }
    }
}
